package com.baidu.panocam.app.view.pano3d.base;

/**
 * Generation token guarding access to the native renderer. Each new token increments a global
 * generation counter; only the token of the latest generation is current, and a released
 * token is never current again.
 */
public class RenderToken {
	/**
	 * A one-element array serves as both the shared counter and the monitor guarding it.
	 */
	private static final int[] generationCounter = new int[] { 0 };
	private int generation = 0;
	
	public RenderToken() {
		synchronized (generationCounter) {
			generation = ++generationCounter[0];
		}
	}
	
	public boolean isCurrent() {
		synchronized (generationCounter) {
			return generationCounter[0] == generation;
		}
	}
	
	/**
	 * Marks this token as released.
	 * @return True if this token was current.
	 */
	public boolean release() {
		synchronized (generationCounter) {
			boolean result = (generationCounter[0] == generation);
			// The counter is incremented before use, so it is at least 1 and a released token with
			// generation 0 is never current again.
			generation = 0;
			return result;
		}
	}
}
