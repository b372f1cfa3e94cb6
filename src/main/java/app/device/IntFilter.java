/*
 * Single-method test that accepts or rejects one int value.
 */
package app.device;

public interface IntFilter
{
	boolean isValid(int value);
}
