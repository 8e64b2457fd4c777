/*
 * Contract for a no-argument callback that is invoked through onFinished.
 */
package com.talradex.worldsecure.callbacks;

public interface FinishedCallback {
	public void onFinished();
}
