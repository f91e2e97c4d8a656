/*
 * Settings screen that copies the shared AppCommon settings into checkboxes and a printer spinner,
 * then writes them back when the apply button is pressed. The spinner is built from two resource
 * arrays: an index array whose entries are printer numbers and also positions in the printer-name
 * array. On apply, the selected spinner position is mapped back through that index copy to get the
 * stored printer number. PrefCommit is then called and the screen closes. In light mode the extra
 * controls are hidden, but apply still reads their states, so their loaded values are written back
 * unchanged.
 */
package jp.co.syrator.carewing2;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

public class OptionActivity extends CommonFragmentActivity {
    /**
     * Printer numbers in spinner order, read from the index resource; each entry also selects a
     * name in the printer list.
     */
    int[] indics;
    /**
     * Copy of indics used to turn a spinner position back into a printer number on apply.
     */
    int[] listIndics;
    /**
     * Printer number stored when the screen opens; used only to choose the initial spinner
     * selection.
     */
    int printerNumber=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        noTimeOut();
        setContentView(R.layout.option);
        Toolbar myToolbar = (Toolbar)this.findViewById(R.id.tool_bar);
        this.setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("設定");
        ((CheckBox)this.findViewById(R.id.checkBoxClearLogin)).setChecked(false);
        ((CheckBox)this.findViewById(R.id.checkBoxCopySijisyo)).setChecked(AppCommon.SettingCopyShijisyo);
        ((CheckBox)this.findViewById(R.id.checkBoxUseSchedule)).setChecked(AppCommon.SettingUseSchedule);
        ((CheckBox)this.findViewById(R.id.checkBoxUsePrinter)).setChecked(AppCommon.SettingUsePrinter);
        MyLog.out(this,getString(R.string.MyLogOutOption));

        if (AppCommon.SettingCopyShijisyo==true) MyLog.out(this,getString(R.string.MyLogOutOptionSettingCopySijisyo));
        if (AppCommon.SettingUseSchedule==true) MyLog.out(this,getString(R.string.MyLogOutOptionSettingSettingUserShchedule));

        ((TextView)this.findViewById(R.id.connectTextView)).setText("接続先: "+AppCommon.getLoginUserID(0));

        printerNumber= AppCommon.SettingPrinterNumber;
        Spinner spinner = (Spinner)findViewById(R.id.spinner1);
        ArrayAdapter<String> adapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        indics=this.getResources().getIntArray(R.array.optionPrinterIndex);
        String lists[]=this.getResources().getStringArray(R.array.optionPrinterList);
        // Defaults to 0, so a stored number found in no entry selects the first item. Example:
        // indexes {2,0,1} and stored number 1 give selectNumber 2, and the spinner shows lists[1].
        int selectNumber=0;
        listIndics=new int[indics.length];
        for (int i=0; i<indics.length; i++) {
            listIndics[i] = indics[i];
            // Each index entry must be a valid position in the name array, or this lookup throws.
            adapter.add(lists[listIndics[i]]);
            if (listIndics[i]==printerNumber) selectNumber=i;
        }
        spinner.setAdapter(adapter);
        spinner.setSelection(selectNumber);

        if (AppCommon.isLight()) {
            ((CheckBox)this.findViewById(R.id.checkBoxCopySijisyo)).setVisibility(View.GONE);
            ((CheckBox)this.findViewById(R.id.checkBoxUseSchedule)).setVisibility(View.GONE);
            ((CheckBox)this.findViewById(R.id.checkBoxUsePrinter)).setVisibility(View.GONE);
            ((Spinner)this.findViewById(R.id.spinner1)).setVisibility(View.GONE);
        }

        ((Button) findViewById(R.id.optionSettingButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyLog.out(OptionActivity.this,getString(R.string.MyLogOutOptionApplySetting));
                // --- ユーザの消去確認 ---
                if (((CheckBox)findViewById(R.id.checkBoxClearLogin)).isChecked()) {
                    // Slot 0's URL root is reset only when the clear-login box is ticked;
                    // otherwise it is left as it was.
                    AppCommon.setUrlRoot(0, "");
                }
                AppCommon.SettingCopyShijisyo=((CheckBox)findViewById(R.id.checkBoxCopySijisyo)).isChecked();
                AppCommon.SettingUseSchedule=((CheckBox)findViewById(R.id.checkBoxUseSchedule)).isChecked();
                AppCommon.SettingUsePrinter=((CheckBox)findViewById(R.id.checkBoxUsePrinter)).isChecked();

                Spinner spinner = (Spinner)findViewById(R.id.spinner1);
                int pos=spinner.getSelectedItemPosition();
                AppCommon.SettingPrinterNumber = listIndics[pos];
                // Called only after every setting above has been assigned; finish then closes the
                // screen.
                AppCommon.PrefCommit(OptionActivity.this);
                finish();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only delegates to the superclass; this screen adds no permission handling.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
