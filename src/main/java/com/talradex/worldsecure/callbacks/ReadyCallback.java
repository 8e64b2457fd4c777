package com.talradex.worldsecure.callbacks;

/**
 * Single-method callback that implementers receive through onReady.
 */
public interface ReadyCallback {
	public void onReady();
}
