/*
 * Base class for list dialogs that pick a start hour, a start minute or a duration. initInstance
 * stores type, title, pos and selected as arguments. onCreateDialog builds the labels for the
 * type, and onClick parses the chosen label back to an int and passes it to the abstract setter
 * for that type. Subclasses decide what the setters do.
 */
package jp.co.syrator.carewing2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * 開始時間・終了時間設定用ダイアログの基底ベースクラス
 */

public abstract class StartEndDialog extends  DialogFragment implements DialogInterface.OnClickListener {
    /** ダイアログで表示するテキスト */
    String[] times;
    
    /**
     * The caller passes a subclass instance; the same instance is returned with its arguments set.
     * Type 0 is hour, 1 is minute, 2 is duration.
     */
    public static StartEndDialog initInstance ( StartEndDialog instance, int type,String title ,int pos,int selected) {        
        Bundle arg = new Bundle();
        arg.putInt ( "type", type );
        arg.putString ( "title", title );
        arg.putInt ( "pos" , pos );
        arg.putInt ( "selected", selected);
        instance.setArguments ( arg );

        return instance;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
        int type = getArguments().getInt("type");

        // For any type other than 0 to 2, times is left unfilled.
        switch (type){
        case 0: //開始時間(時)
            times = new String[24];
            for ( int i =0; i < 24 ; i++) {
                times [i] = String.format("%02d",i);
            }
            break;
        case 1: //開始時間(分)
            times = new String[60];
            for ( int i =0; i < 60 ; i++) {
                times [i] = String.format("%02d", i );
            }
            break;
        case 2: //終了時間
            //5分単位(5～300分)
            times = new String[60];
            for ( int i =0; i < 60 ; i++) {
                // Gives 5-minute steps from 5 to 300. For example, i=0 gives "  5"; i=11 gives "
                // 60    1時間 "; i=12 gives " 65    1時間  5分".
                int time = (i+1)*5;
                times [i] = String.format("%3d", time );
                if ( time >= 60 ) {
                    times [i] += String.format("    %d時間 ", time / 60 );
                    if ( time % 60 != 0 ) {
                        times [i] += String.format("%2d分", time % 60 );
                    }
                }
            }
            break;
        default:
            break;
        }

        return new AlertDialog.Builder(getActivity())
                        .setTitle(getArguments().getString("title"))
                        .setItems(times, this)
                        .create();
    }
    
    @Override
    public void onClick( DialogInterface dialog, int which ) {
        int type = getArguments().getInt("type");
        int pos  = getArguments().getInt("pos");
        int selected = getArguments().getInt("selected");
        // which indexes the same times array built in onCreateDialog, so both methods must agree
        // on the type.
        String time = times[which];

        switch (type) {
        case 0: //開始時間(時)
            // The "%02d" labels parse directly, so "07" gives 7.
            setStartHTime(Integer.parseInt(time));
            break;
        case 1: //開始時間(分)
            setStartMTime(Integer.parseInt(time));
            break;
        case 2: //終了時間(先頭の分数のみ使用)
            // trim drops the width padding and split keeps the leading minute count, so " 65
            // 1時間  5分" gives 65.
            setEndTime(Integer.parseInt(time.trim().split(" ")[0]));
            break;
        default:
            break;
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    /**
     * 開始時刻の時間設定
     * @param start
     */
    abstract void setStartHTime(int start);
    /**
     * 開始時刻の分設定
     * @param start
     */
    abstract void setStartMTime(int start);
    /**
     * 終了時刻(継続時間)設定
     * @param end
     */
    abstract void setEndTime(int end);
    
}
