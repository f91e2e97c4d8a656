/*
 * Limits an EditText to numbers up to 99.9 with at most one decimal. onTextChanged sets a length
 * limit of 3 when the second character is '.', otherwise 4. afterTextChanged rewrites the value:
 * integers over 99 are cut to two digits, leading zeros are dropped, decimals over 99.9 become
 * 99.9, and a lone "." becomes "0.". Each handler removes itself before changing the field and
 * re-adds itself afterwards, so its own edits do not trigger it again.
 */
package jp.co.syrator.carewing2.utility;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.widget.EditText;

public class NumberTextWatcher implements TextWatcher {
    private static final String TAG = "NumberTextWatcher";
    private EditText et;

    public NumberTextWatcher(EditText editText) {
        et = editText;
    }

    private boolean isStringInt(String s) {
        try {
            //String 型の文字を Integer 型にパースします。
            Integer.parseInt(s);
            //パースに問題が無ければ、true を返します。
            return true;
        } catch (NumberFormatException ex) {
            //パースに失敗すると例外が発生するので、それを検知して false を返します。
            return false;
        }
    }

    private boolean isStringDouble(String s) {
        try {
            Double.parseDouble(s);
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Reads the field itself rather than the charSequence argument.
        String str = et.getText().toString();

        et.removeTextChangedListener(this);

        // Example: "5." limits input to 3 characters, allowing "5.2"; "12" keeps 4, allowing
        // "12.3".
        if (str.length() > 1 && Character.toString(str.charAt(1)).equals(".")) {
            et.setFilters(new InputFilter[] {
                    new InputFilter.LengthFilter(3)
            });
        } else {
            et.setFilters(new InputFilter[] {
                    new InputFilter.LengthFilter(4)
            });
        }
        et.addTextChangedListener(this);
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Empty text is left alone, so the field can be cleared.
        if (!editable.toString().isEmpty()) {
            et.removeTextChangedListener(this);
            try {
                String s = et.getText().toString();
                if (isStringInt(s)) {
                    int intValue = Integer.parseInt(s);

                    // Example: "123" becomes "12".
                    if (intValue > 99) {
                        et.setText(s.substring(0, 2));
                    } else if (s.equals("00")) {
                        et.setText("0");

                        et.setFilters(new InputFilter[] {
                                new InputFilter.LengthFilter(3)
                        });

                    } else if (intValue < 10) {
                        et.setText(intValue + "");
                    }

                } else if (isStringDouble(s)) {
                    double doubleValue = Double.parseDouble(s);
                    // Example: "150." does not parse as an int, parses as 150.0 and becomes
                    // "99.9".
                    if (doubleValue > 99.9) {
                        et.setText("99.9");
                    }

                }else if (s.equals(".")){
                    et.setText("0.");
                }

                // Puts the caret back at the end after any rewrite.
                et.setSelection(et.getText().length());

            }catch (NumberFormatException ex){
                ex.printStackTrace();
                // Unparseable input falls back to "0.0".
                et.setText("0.0");
            }catch (NullPointerException npe){
                npe.printStackTrace();
                et.setText("0.0");
            }

            et.addTextChangedListener(this);
        }

    }
}
