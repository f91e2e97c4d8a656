/*
 * Checked exception that carries only a message, which it passes to Exception's constructor.
 */
package jp.co.syrator.carewing2;

public class MyException extends Exception {
	public MyException(String message) {
		super(message);
	}
}
