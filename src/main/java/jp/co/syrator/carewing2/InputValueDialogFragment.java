/*
 * Collects one value in a dialog: either a number typed into a text field, or a time picked with
 * hour and minute buttons. The "kubun" argument, stored by setArgs before the dialog is shown,
 * chooses which. onCreateDialog reads that argument, inflates the matching layout and keeps the
 * widgets in tv, bt1 and bt2. The OK handler reads them back, checks the range and passes the
 * result to the subclass through onInputValue with kind 0, 1 or 2. The hour and minute buttons
 * open list dialogs that target this fragment and write the picked entry back through setHour and
 * setMinute.
 */
package jp.co.syrator.carewing2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

//--------------------------------------------------------------------------------
// 数量入力ダイアログのFragment class
//--------------------------------------------------------------------------------
public abstract class InputValueDialogFragment extends DialogFragment implements DialogInterface.OnClickListener, View.OnClickListener {

    /**
     * Text field for the two numeric kinds; it stays null in time mode, where only bt1 and bt2 are
     * set.
     */
    EditText tv = null;
    /**
     * Hour button in time mode; its text is both what the user sees and what the OK handler
     * parses.
     */
    Button   bt1 = null;
    /**
     * Minute button in time mode, read back the same way as bt1.
     */
    Button   bt2 = null;

    //--------------------------------------------------------------------------------
    // 引数セット関数
    //--------------------------------------------------------------------------------
    void setArgs( String title, int kubun, String initv ) {
        // The bundle survives fragment re-creation, so onCreateDialog and the OK handler read
        // these keys rather than fields. "kubun" picks 201 (0 to 999), 211 (-999999 to 999999) or,
        // for any other value, time input; "initv" is the starting text.
        Bundle args = new Bundle();
        args.putString( "name", title );
        args.putInt( "kubun", kubun );
        args.putString( "initv", initv );
        setArguments( args );
    }

    /**
     * Same as the overload above plus a "code" entry, which nothing in this class reads.
     */
    void setArgs( String title, int kubun, String initv, String code ) {
        Bundle args = new Bundle();
        args.putString( "name", title );
        args.putInt( "kubun", kubun );
        args.putString( "initv", initv );
        args.putString( "code", code );
        setArguments( args );
    }

    //--------------------------------------------------------------------------------
    // 画面表示を作成
    //    Dialogを戻り値とするので、setContentView()ではなく、AlertDialog.Builderを使って
    //    画面を作っている
    //--------------------------------------------------------------------------------
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Uses the same switch values as the OK handler; the two switches must agree on which
        // kinds exist.
        switch( getArguments().getInt( "kubun" ) ) {

            case 201:
                view = inflater.inflate(R.layout.quantity_input, null);
                // Kept in the field so the OK handler, which runs later, can read what was typed.
                tv = (EditText)view.findViewById( R.id.quantityEditText );
                tv.setText( getArguments().getString("initv") );
                tv.setHint( "0 ～ 999" );
                builder.setView(view);
                builder.setPositiveButton("OK",this);
                break;

            case 211:
                view = inflater.inflate(R.layout.quantity_input, null);
                tv = (EditText)view.findViewById( R.id.quantityEditText );
                tv.setText( getArguments().getString("initv") );
                tv.setHint( "-999999～999999" );
                builder.setView(view);
                builder.setPositiveButton("OK",this);
                break;

            default:
                // 時刻入力
                view = inflater.inflate( R.layout.time_input, null );
                bt1= (Button)view.findViewById( R.id.idouHButton );
                bt2= (Button)view.findViewById( R.id.Button2 );
                // In time mode "initv" is a count of minutes since midnight as text, or empty for
                // no time.
                String initv = getArguments().getString("initv");
                if ( !initv.equals("") ) {

                    // For example "615" gives v 615, h "10" (615/60) and m "15" (615%60 padded to
                    // two digits); "5" would give "0" and "05".
                    int v = Integer.parseInt(initv);
                    String h = String.format("%d",v/60);
                    String m = String.format("%02d",v%60);

                    bt1.setText( h );
                    bt2.setText( m );

                } else {

                    // An empty start value leaves both buttons blank, which the OK handler counts
                    // as zero.
                    bt1.setText("");
                    bt2.setText("");

                }
                // イベントリスナー登録
                bt1.setOnClickListener(this);
                bt2.setOnClickListener(this);
                builder.setView(view);
                builder.setPositiveButton("OK",this);
                break;
        }

        String title = getArguments().getString( "name" );
        // The title is set only when it is non-empty, so an empty or missing name leaves the
        // dialog without title text.
        if ( title != null && title.length() > 0 ) builder.setTitle(title);

        return builder.create();
    }

    //--------------------------------------------------------------------------------
    // 時・分ボタン押下 （時刻を選択するダイアログを開く）
    //--------------------------------------------------------------------------------
    public void onClick(View v) {

        if ( v.getId() == R.id.idouHButton ) {

            // Hour choices are "0" to "23", unpadded to match how onCreateDialog writes the hour.
            String[] items = new String[24];
            for( int i = 0; i < 24; i++) {
                items[i] = String.format("%d", i );
            }
            // setTargetFragment lets the list dialog reach this fragment through getTargetFragment
            // and call setHour on it.
            SelectHourDialog	dialog = SelectHourDialog.newInstance( "", items, -1 );
            dialog.setTargetFragment( this, 0 );
            dialog.show( getFragmentManager(), "selectHour" );
        }

        if ( v.getId() == R.id.Button2 ) {

            // Minute choices are "00" to "59", two digits like the minute text built in
            // onCreateDialog.
            String[] items = new String[60];
            for( int i = 0; i < 60; i++) {
                items[i] = String.format("%02d", i );
            }
            SelectMinuteDialog dialog = SelectMinuteDialog.newInstance( "", items, -1 );
            dialog.setTargetFragment( this, 0 );
            dialog.show( getFragmentManager(), "selectMinute" );

        }

        return;
    }

    //--------------------------------------------------------------------------------
    // 時を選択 選択用ダイアログのFragment class
    //--------------------------------------------------------------------------------
    public static class SelectHourDialog extends MySelectDialogFragment {

        //--------------------------------------------------------------------------------
        // 初期セット
        //--------------------------------------------------------------------------------
        public static SelectHourDialog newInstance( String title, String[] items, int itemSelect ) {
            SelectHourDialog dialog = new SelectHourDialog();
            dialog.setArgs( title, items, itemSelect );
            return dialog;
        }

        //-------------------------------------------
        // 選択ボタン押下
        //-------------------------------------------
        public void onClick(DialogInterface dialog, int which) {
            ((InputValueDialogFragment)getTargetFragment()).setHour( getArguments().getStringArray("items"), which );
            // After the line above has copied items[which] into the parent's hour button, the list
            // closes itself. The cast assumes the target was set to an InputValueDialogFragment,
            // as onClick(View) does.
            dialog.dismiss();
        }
    }

    //---------------------------------------------------------------------------
    // 時設定
    //---------------------------------------------------------------------------
    private void setHour( String[] items, int which ) {
        // which is the list position, so it indexes the same array the list was built from;
        // position 9 sets "9".
        bt1.setText( items[which] );
    }

    //---------------------------------------------------------------------------
    // 分設定
    //---------------------------------------------------------------------------
    private void setMinute( String[] items, int which ) {
        bt2.setText( items[which] );
    }

    //--------------------------------------------------------------------------------
    // 分を選択 選択用ダイアログのFragment class
    //--------------------------------------------------------------------------------
    public static class SelectMinuteDialog extends MySelectDialogFragment {

        //--------------------------------------------------------------------------------
        // 初期セット
        //--------------------------------------------------------------------------------
        public static SelectMinuteDialog newInstance( String title, String[] items, int itemSelect ) {
            SelectMinuteDialog dialog = new SelectMinuteDialog();
            dialog.setArgs( title, items, itemSelect );
            return dialog;
        }

        //-------------------------------------------
        // 選択ボタン押下
        //-------------------------------------------
        public void onClick(DialogInterface dialog, int which) {
            ((InputValueDialogFragment)getTargetFragment()).setMinute( getArguments().getStringArray("items"), which );
            // The line above writes items[which] into the parent's minute button (position 5 gives
            // "05") before this list closes.
            dialog.dismiss();
        }
    }
    //---------------------------------------------------------------------------
    // 数量入力ダイアログのボタンが押された場合
    //---------------------------------------------------------------------------
    public void onClick(DialogInterface dialog, int which) {

        String value;
        int n;

        // The kind passed to onInputValue follows the case: 0 for 201, 1 for 211, 2 for time.
        switch( getArguments().getInt( "kubun" ) ) {

            case 201:
                try {

                    value = tv.getText().toString();
                    // Empty or non-numeric text throws NumberFormatException here and lands in the
                    // same catch as the range check. The user then sees the range toast and
                    // onInputValue is not called.
                    n = Integer.parseInt( value );
                    if ( n < 0 || 999 < n ) throw new Exception();
                    // Formatting with %d normalizes the text, so "007" is reported as "7".
                    onInputValue( String.format("%d", n), 0 );
                    dialog.dismiss();

                } catch(Exception e) {
                    Toast.makeText(getActivity(), "値の範囲は 0 ～ 999 です", Toast.LENGTH_SHORT).show();
                }
                break;

            case 211:
                try {

                    value = tv.getText().toString();
                    n = Integer.parseInt( value );
                    // Same parse-and-range pattern as case 201 with wider bounds; only values from
                    // -999999 to 999999 reach onInputValue.
                    if ( n < -999999 || 999999 < n ) throw new Exception();
                    onInputValue( String.format("%d", n), 1 );

                } catch(Exception e) {
                    Toast.makeText(getActivity(), "値の範囲は -999999～999999 です", Toast.LENGTH_SHORT).show();
                }
                break;

            default:
                // 時刻入力（時×60＋分）
                n = 0;
                // Each part is parsed on its own, and a failure leaves that part at zero. Hour
                // "10" with minute "15" gives 615, a blank hour with minute "15" gives 15, and
                // both blank give 0.
                try{ n = Integer.parseInt( bt1.getText().toString() ) * 60; } catch(Exception e) {};
                try{ n += Integer.parseInt( bt2.getText().toString() );     }catch(Exception e) {};
                // The time is never rejected; it is always reported as a minute count.
                onInputValue( String.format("%d", n), 2 );
                break;

        }
    }

    //--------------------------------------------------------------------------------
    // 数量入力 ［抽象メソッド］
    //--------------------------------------------------------------------------------
    abstract void onInputValue( String v, int kubun );

}
