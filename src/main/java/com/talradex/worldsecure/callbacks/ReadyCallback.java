package com.talradex.worldsecure.callbacks;

/**
 * Single-method callback that implementers receive through onReady3.
 */
public interface ReadyCallback {
	public void onReady3();
}
