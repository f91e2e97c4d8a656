/*
 * Safety-check tab that shows and edits currentRecord.anpiKakuninData. onCreateView fills the
 * status radio buttons, the check time and the memo label from the record, then attaches
 * listeners. Choosing a status stores it, marks the record as recorded and stamps the device date
 * and time. The time is shown for every status except unchecked. The memo button opens
 * TokkiActivity, and its returned text is stored as the memo. This fragment does no record
 * validation or service-record output: those overrides are empty.
 */
package jp.co.syrator.carewing2;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 安否確認タブ
 * 安否確認ステータスと記録したか否かの情報が格納されているDBを参照する。
 * 現在時刻を取得し、ボタン押下時に参照するDBにボタンごとに定義してある定数を設定する
 */
public class TabAnpiKakuninFragment extends TabCommonFragment implements
        View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    private static final String TAG = "TabAnpiKakuninFragment";
    private RadioGroup mRadioGroupStatus = null;
    private TextView mStatusCheckTimeHour = null;
    private TextView mStatusCheckTimeMinute = null;
    private Button mEditMemoButton = null;

    /** 安否確認ステータス:未確認 */
    private final int ANPI_STATUS_UNCHECK = 0;
    /** 安否確認ステータス: OK */
    private final int ANPI_STATUS_OK = 1;
    /** 安否確認ステータス: 不要 */
    private final int ANPI_STATUS_NOT_CHECK = 2;
    /** 安否確認ステータス: 確認できず */
    private final int ANPI_STATUS_UNKNOWN = 3;
    
    final private int INTENT_TokkiActivity = 1;

    /**
     * Stores the connection id under "connectid" in the fragment arguments.
     */
    public static TabAnpiKakuninFragment newInstance(int connectid) {
        TabAnpiKakuninFragment fragment = new TabAnpiKakuninFragment();
        Bundle args = new Bundle();
        args.putInt("connectid", connectid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");

        View view;
        // The stored status is applied to the radio buttons before the listener is attached. As a
        // result, the initial check does not run onCheckedChanged, set the recorded flag or
        // overwrite the timestamps.
        view = inflater.inflate ( R.layout.tab_anpi_rec, container, false);
        // 安否確認ステータスを受け取る
        receivedAnpiStatus(view);
        // 安否確認ステータスボタンの選択を待ち受ける
        selectAnpiStatus(view);
        // メモ入力ボタン
        editMemoText(view);
        
        return view;
    }

    /**
     * 安否確認ステータスを受け取る
     * @param view
     */
    private void receivedAnpiStatus (View view) {
        try {
            // A missing anpiKakuninData throws NullPointerException, which is caught below; the
            // views then keep their layout values.
            int status = currentRecord.anpiKakuninData.anpi_stat;
            switch ( status ) {
            case ANPI_STATUS_UNCHECK:
                ((RadioButton)view.findViewById(R.id.StatusButtonUnCheck)).setChecked(true);
                break;
            case ANPI_STATUS_OK:
                ((RadioButton)view.findViewById(R.id.StatusButtonOk)).setChecked(true);
                break;
            case ANPI_STATUS_NOT_CHECK:
                ((RadioButton)view.findViewById(R.id.StatusButtonNotCheck)).setChecked(true);
                break;
            case ANPI_STATUS_UNKNOWN:
                ((RadioButton)view.findViewById(R.id.StatusButtonUnknown)).setChecked(true);
                break;
            default:
                ((RadioButton)view.findViewById(R.id.StatusButtonUnCheck)).setChecked(true);
                break;
            }
            
            String anpi_time = currentRecord.anpiKakuninData.anpi_time;

            String hour = getString(R.string.CheckedTimeDash);
            String minute = getString(R.string.CheckedTimeDash);

            //時刻情報がサーバーから提供されなかった場合,端末から時刻情報を取得
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.JAPAN);
            // Date and device time default to now and are replaced when the server supplied
            // anpi_time; this happens even if no status is chosen.
            currentRecord.anpiKakuninData.anpi_date = sdf.format(calendar.getTime());
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
            String fotmat = sdf1.format(calendar.getTime());
            currentRecord.anpiKakuninData.anpi_device_time = fotmat;

            // anpi_time must be "yyyy-MM-dd HH:mm:ss"; a time part of 09:05:00 shows "09" and
            // "05". A ParseException skips the label updates, leaving the device-time defaults in
            // the record.
            if(anpi_time != null && !anpi_time.equals("") ) {
                SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
                Date date = sdf2.parse(anpi_time);
                Timestamp ts = new Timestamp(date.getTime());
                sdf = new SimpleDateFormat("HH", Locale.JAPAN);
                hour = sdf.format(ts.getTime());
                sdf = new SimpleDateFormat("mm", Locale.JAPAN);
                minute = sdf.format(ts.getTime());
                currentRecord.anpiKakuninData.anpi_device_time = anpi_time;
                sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.JAPAN);
                currentRecord.anpiKakuninData.anpi_date = sdf.format(date);
            }

            TextView tv1 = (TextView) view.findViewById(R.id.CheckedTimeHour);
            TextView tv2 = (TextView) view.findViewById(R.id.CheckedTimeMinute);
            tv1.setText(hour);
            tv2.setText(minute);

            // メモ内容
            String memo = currentRecord.anpiKakuninData.anpi_memo;
            // メモ入力ボタンを取得
            Button btn = (Button) view.findViewById(R.id.editMemoButton);
            // An empty or null memo keeps the button's layout label.
            if(memo != null && !memo.equals("") ) {
                btn.setText(memo);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * 安否確認ステータスの情報を登録するDBに値を設定
     * ＝＞View画面にも設定
     * @param view
     */
    private void selectAnpiStatus(View view) {
        // Only attaches the listener and keeps the time labels that setDeviceDateAndTime writes
        // to.
        mRadioGroupStatus =  (RadioGroup)view.findViewById(R.id.StatusButtonsGroup);
        mRadioGroupStatus.setOnCheckedChangeListener(this);
        mStatusCheckTimeHour =  (TextView)view.findViewById(R.id.CheckedTimeHour);
        mStatusCheckTimeMinute = (TextView)view.findViewById(R.id.CheckedTimeMinute);
    }
    
    /**
     * 端末日時を取得して、安否確認日、時刻をDBに設定
     * ＝＞View画面にも表示する
     * @param anpiStatus
     */
    private void setDeviceDateAndTime(int anpiStatus) {        
        // cal = 現在日時
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
        String fotmat = sdf1.format(cal.getTime());
        sdf1 = new SimpleDateFormat("yyyy-MM-dd", Locale.JAPAN);
        String datetime = sdf1.format(cal.getTime());
        SimpleDateFormat sdf2 = new SimpleDateFormat("HH", Locale.JAPAN);
        SimpleDateFormat sdf3 = new SimpleDateFormat("mm", Locale.JAPAN);
        String hour = sdf2.format(cal.getTime());
        String minute = sdf3.format(cal.getTime());

        // Every branch stores the same device time and date; only the log message differs.
        switch (anpiStatus) {
        case ANPI_STATUS_OK:
            MyLog.out(getActivity(), getString(R.string.AnpiKakuninCheckedOkBtn));
            currentRecord.anpiKakuninData.anpi_device_time = fotmat;
            currentRecord.anpiKakuninData.anpi_date = datetime;
            break;
        case ANPI_STATUS_UNKNOWN:
            MyLog.out(getActivity(), getString(R.string.AnpiKakuninCheckedUnknownBtn));
            currentRecord.anpiKakuninData.anpi_device_time = fotmat;
            currentRecord.anpiKakuninData.anpi_date = datetime;
            break;
        case ANPI_STATUS_NOT_CHECK:
            MyLog.out(getActivity(), getString(R.string.AnpiKakuninCheckedHuyouBtn));
            currentRecord.anpiKakuninData.anpi_device_time = fotmat;
            currentRecord.anpiKakuninData.anpi_date = datetime;
            break;
        case ANPI_STATUS_UNCHECK:
        default:
            MyLog.out(getActivity(), getString(R.string.AnpiKakuninCheckedUncheckBtn));
            currentRecord.anpiKakuninData.anpi_device_time = fotmat;
            currentRecord.anpiKakuninData.anpi_date = datetime;
            break;
        }

        // Unchecked (0) shows dashes; OK, not needed and unknown show the current hour and minute.
        if (anpiStatus > ANPI_STATUS_UNCHECK) {
            String strTime = hour +":"+minute;
            MyLog.out(getActivity(), getString(R.string.AnpiKakuninSetKakuninTime)+strTime);
            mStatusCheckTimeHour.setText(hour);
            mStatusCheckTimeMinute.setText(minute);
        } else {
            String noData = getString(R.string.CheckedTimeDash);
            mStatusCheckTimeHour.setText(noData);
            mStatusCheckTimeMinute.setText(noData);
        }
    }

    /**
     * RadioGroup内容が変更されたときの処理
     * @param group
     * @param checkedId
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
        case R.id.StatusButtonUnCheck:          //未確認
            currentRecord.anpiKakuninData.anpi_stat = ANPI_STATUS_UNCHECK;
            break;
        case R.id.StatusButtonOk:               //OK
            currentRecord.anpiKakuninData.anpi_stat = ANPI_STATUS_OK;
            break;
        case R.id.StatusButtonNotCheck:         //不要
            currentRecord.anpiKakuninData.anpi_stat = ANPI_STATUS_NOT_CHECK;
            break;
        case R.id.StatusButtonUnknown:          //確認出来ず
            currentRecord.anpiKakuninData.anpi_stat = ANPI_STATUS_UNKNOWN;
            break;
        default:
            // Any unexpected id is stored as unchecked.
            currentRecord.anpiKakuninData.anpi_stat = ANPI_STATUS_UNCHECK;
            break;
        }

        // 安否確認を記録しているように、フラグを変更する
        currentRecord.anpiKakuninData.is_record_anpi_data = true;

        // Runs for every change, including a switch back to unchecked, so the record is always
        // flagged and re-stamped.
        setDeviceDateAndTime(currentRecord.anpiKakuninData.anpi_stat);
    }

    /**
     * メモ入力ボタン
     * @param view
     */
    private void editMemoText (View view) {
        mEditMemoButton =  (Button)view.findViewById(R.id.editMemoButton);
        mEditMemoButton.setOnClickListener(this);
    }

    /**
     * メモ入力ボタンを押された時の処理
     * @param view 選択された項目を示すView
     */
    @Override
    public void onClick(View view) {
        try {
            switch(view.getId()) {

                case R.id.editMemoButton:
                    MyLog.out(getActivity(), getString(R.string.AnpiKakuninShowMemoInputAct));

                    // The memo screen title is the user's name followed by " 様".
                    String title = currentRecord.anpiKakuninData.riyousya_name + " 様";

                    Intent intent = new Intent();
                    intent.putExtra("title", title);
                    // The current memo is sent so TokkiActivity starts from the saved text; the
                    // result comes back under "content".
                    intent.putExtra("content", currentRecord.anpiKakuninData.anpi_memo);
                    intent.setClass(getActivity(), TokkiActivity.class);
                    startActivityForResult(intent, INTENT_TokkiActivity );
                    break;
            }

        } catch (NullPointerException e) {
            // A NullPointerException, such as a missing anpiKakuninData, is logged with its stack
            // trace instead of opening the screen.
            MyLog.out(getActivity(), getString(R.string.AnpiKakuninShowMemoInputActErr));
            StringWriter s = new StringWriter();
            e.printStackTrace(new PrintWriter(s));
            MyLog.out(getActivity(), s.toString());
        }
    }

    /**
     * TokkiActivity からの結果
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        switch(requestCode) {
        case INTENT_TokkiActivity:
            // The result code is not checked: any returned "content" is stored, and only a null
            // intent or a missing extra is ignored.
            if ( data != null ) {
                String memo = data.getStringExtra("content");
                if ( memo != null) {

                    // An empty string is stored and flags the record too; it just isn't logged.
                    currentRecord.anpiKakuninData.anpi_memo = memo;
                    if (!memo.equals("")) {
                        MyLog.out(getActivity(), getString(R.string.AnpiKakuninDetectMemoInput));
                    }
                    
                    // An empty memo clears the button text rather than restoring the layout label.
                    mEditMemoButton.setText(memo);
                    // 安否確認を記録しているように、フラグを変更する
                    currentRecord.anpiKakuninData.is_record_anpi_data = true;
                }
            }
            break;
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected String getTAG() {
        return TAG;
    }

    @Override
    void setServiceRecord(UserDataBase.ServiceData serviceData) throws Exception {

    }

    @Override
    boolean isNotEmptyRecord(boolean showMessage) {
        // Always reports the tab as empty, whatever the showMessage flag.
        return false;
    }
    
}
