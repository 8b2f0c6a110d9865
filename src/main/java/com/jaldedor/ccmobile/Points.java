/*
 * Holds one fixed x, y pair; Pad appends one per touch event and onDraw reads them back in order.
 */
package com.jaldedor.ccmobile;

/**
 * One point of a signature stroke, in pixels of the signature area.
 */
public class Points {
	private final float x;
	private final float y;

	public Points(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}
}
