/*
 * Keeps all behaviour of PrintSATOActivity and overrides only getFormatResId, returning
 * R.raw.format.
 */
package jp.co.syrator.carewing2;

public class PrintPT200Activity extends PrintSATOActivity {
    @Override
    int getFormatResId() { return R.raw.format; }
}
