/*
 * Reuses PrintSATOActivity's printing unchanged except for supplying the R.raw.format_vp208 format
 * resource.
 */
package jp.co.syrator.carewing2;

public class PrintVP208Activity extends PrintSATOActivity {
    @Override
    int getFormatResId() {
        return R.raw.format_vp208;
    }
}
