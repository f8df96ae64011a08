/*
 * Abstract callback with one method, shakeDetected, for subclasses to implement.
 */
package jp.co.jalmelin.sushi;

public abstract class ShakeDetectActivityListener {
	public abstract void shakeDetected();
}
