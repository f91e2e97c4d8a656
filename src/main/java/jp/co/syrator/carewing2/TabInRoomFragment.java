/*
 * Fragment for entering indoor monitoring records. onCreate calls restoreRecord, then builds one
 * RoomRecordData per entry of currentRecord.RoomServiceLists and restores each row's choice from
 * the encoded string service.roomServiceRecord. The user picks a row's option through
 * InputSelectionDialog, then optionally a duration through InputTimeDialog, and sets the start
 * hour, start minute and duration through StartEndDialog. Each dialog calls back into this
 * fragment as its target fragment, and the private setters write the results into
 * currentRecord.service. onPause encodes the list back into roomServiceRecord.
 */
package jp.co.syrator.carewing2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 室内見守り向けレコード入力フラグメントクラス
 */
public class TabInRoomFragment extends TabCommonFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = "TabInRoomFragment";

    /**
     * Index 0 is the start-hour button, 1 the start-minute button and 2 the end-time button; the
     * array is filled in onCreateView and then read by the setters, so setters must not run before
     * the view exists.
     */
    private Button[] mButtons;
    /**
     * Start time split into {hour, minute}; mEndTime below uses the same layout.
     */
    private int[] mStartTime;
    private int[] mEndTime;
    /**
     * Because this field is static, it holds the adapter from whichever instance last ran
     * onCreateView; setTime refreshes that adapter.
     */
    private static ListViewAdapter mAdapter;
    /**
     * Rows appear in the iteration order of currentRecord.RoomServiceLists, which also fixes the
     * order of entries written by setServiceRecord.
     */
    private List<RoomRecordData> mList = null;
    private boolean mEditMode = false;
    /// 終了日付 0(当日)/1(翌日)
    private int mEndDay = 0;
    /// レコード時間に改変的な操作があった
    private boolean mTimeModified = false;
    /**
     * isRoomRecord and sd_num are copied from the service in onCreateView and handed to the
     * adapter for its per-row limit check.
     */
    private boolean isRoomRecord;
    private String sd_num;

    /**
     * インスタンスを生成する
     * @param edit 編集モードか否か
     */
    public static TabInRoomFragment newInstance(boolean edit, int connectId) {
        // Only "editmode" is read back in this file, in onCreate.
        TabInRoomFragment mInstance = new TabInRoomFragment();
        Bundle args = new Bundle();
        args.putBoolean("editmode", edit);
        args.putInt("connectid", connectId);
        mInstance.setArguments(args);
        return mInstance;
    }

    /**
     * オーバーライド
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // restoreRecord runs before anything else so that currentRecord is populated before the
        // code below reads it.
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");

        // 親からレコードを復元
        restoreRecord();

        mEditMode = getArguments().getBoolean("editmode");
        mStartTime = new int[2];
        mEndTime = new int[2];
        // 編集モードでない場合は現在時刻
        if (!mEditMode) {
            currentRecord.service.r_start_time = new Date();
            currentRecord.service.r_end_time = currentRecord.service.r_start_time;
        }

        // StartTime, EndTimeの時分を分解して保持する
        Calendar s_cal = Calendar.getInstance();
        Calendar e_cal = Calendar.getInstance();
        s_cal.setTime(currentRecord.service.r_start_time);
        e_cal.setTime(currentRecord.service.r_end_time);
        mStartTime[0] = s_cal.get(Calendar.HOUR_OF_DAY);
        mStartTime[1] = s_cal.get(Calendar.MINUTE);
        mEndTime[0] = e_cal.get(Calendar.HOUR_OF_DAY);
        mEndTime[1] = e_cal.get(Calendar.MINUTE);

        // 室内ミマモリリスト(クラス)を生成
        mList = new ArrayList<RoomRecordData>();
        if (currentRecord.RoomServiceLists != null) {
            for (Map.Entry<Integer, UserDataBase.RoomService> e : currentRecord.RoomServiceLists.entrySet()) {
                UserDataBase.RoomService room = e.getValue();
                RoomRecordData item = new RoomRecordData();
                item.itemName = room.name;
                item.id = e.getKey();
                makeSelectionArray(room.selections, item);
                item.needTime = room.isTime;
                item.selected = 0;
                item.minute = 0;
                mList.add(item);
            }
        }
        // リストに現在の状態を反映
        if (currentRecord.service.roomServiceRecord !=  null && currentRecord.service.roomServiceRecord.length() > 0) {
            String[] entry = currentRecord.service.roomServiceRecord.split(";");
            for (int i = 0; i < entry.length; i++) {
                // The "$" is escaped because split takes a regular expression, in which a bare "$"
                // means end of input.
                String[] both = entry[i].split("\\$");
                // "0/0" is the marker that setServiceRecord writes when nothing is selected, so it
                // carries no row.
                if (both[0].equals("0/0")) {
                    continue;
                }
                String[] ids = both[0].split("/");
                int id = Integer.parseInt(ids[0]);
                for (int j = 0; j < mList.size(); j++) {
                    RoomRecordData item = mList.get(j);
                    if (item.id == id) {
                        if (both.length == 1) {
                            // The saved value is a selection id, not a position; selectPos turns
                            // it back into an index into items, and an unknown id falls back to 0,
                            // which means unselected.
                            item.selected = selectPos(item.itemIds, Integer.parseInt(ids[1]));
                            item.minute = 0;
                        } else {
                            item.selected = selectPos(item.itemIds, Integer.parseInt(ids[1]));
                            item.minute = Integer.parseInt(both[1]);
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Linear search over the ids. It returns the first matching index, or 0 when there is no
     * match, so a missing id reads as "未選択".
     */
    private int selectPos(int[] src, int value) {
        for (int i = 0; i < src.length; i++) {
            if (src[i] == value)
                return i;
        }
        return 0;
    }

    /**
     * Fills the parallel arrays items and itemIds in the map's iteration order. It then overwrites
     * the label at index 0 with "未選択", so whatever entry iterates first becomes the "not selected"
     * slot, and selected 0 means nothing was chosen throughout the class. An empty selections map
     * gives zero-length arrays, and the write to index 0 then throws.
     */
    private void makeSelectionArray(Map<Integer,String> selections, RoomRecordData data) {
        data.items = new String[selections.size()];
        data.itemIds = new int[selections.size()];
        int i = 0;
        for (Map.Entry<Integer,String> e : selections.entrySet()) {
            data.itemIds[i] = e.getKey();
            data.items[i++] = e.getValue();
        }
        data.items[0] = "未選択";
    }

    /**
     * オーバーライド
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");
        View view = inflater.inflate(R.layout.tab_inroom, container, false);

        ListView listView = (ListView) view.findViewById(R.id.listView1);
        listView.setOnItemClickListener(this);

        // The same limit check, with these same arguments, decides whether the time buttons here
        // and the row radio buttons in the adapter are usable.
        boolean kannnaiLimitFlg = currentRecord.isSupportKannaiLimit();
        isRoomRecord = currentRecord.service.recordFlag;
        sd_num = currentRecord.service.sd_num;

        // This fragment is passed as the adapter's click listener, so a tap on a row's radio
        // button arrives in onClick(View).
        mAdapter = new ListViewAdapter(getActivity(), R.layout.inroom_row, mList, this, isRoomRecord, sd_num, kannnaiLimitFlg);
        listView.setAdapter(mAdapter);

        mButtons = new Button[3];
        // 開始時間：時のボタン
        Button startH = (Button) view.findViewById(R.id.sh_button);
        mButtons[0] = startH;
        startH.setText(String.format("%02d", mStartTime[0]));
        startH.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The type argument picks the dialog's list: 0 is hours, 1 is minutes and 2 is the
                // duration. The dialog calls back into this fragment through setTargetFragment.
                StartEndDialog dialog = StartEndDialog.newInstance(TabInRoomFragment.this, 0, "時", 0, -1);
                dialog.show(getFragmentManager(), "select H");
            }
        });
        // 開始時間：分のボタン
        Button startM = (Button) view.findViewById(R.id.sm_button);
        mButtons[1] = startM;
        startM.setText(String.format("%02d", mStartTime[1]));
        startM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StartEndDialog dialog = StartEndDialog.newInstance(TabInRoomFragment.this, 1, "分", 0, -1);
                dialog.show(getFragmentManager(), "select M");
            }
        });
        // 終了時間：のボタン
        Button endB = (Button) view.findViewById(R.id.e_button);
        mButtons[2] = endB;
        // The end button shows a single hh:mm label, while the start time is split over two
        // buttons.
        endB.setText(String.format("%02d:%02d", mEndTime[0], mEndTime[1]));
        endB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StartEndDialog dialog = StartEndDialog.newInstance(TabInRoomFragment.this, 2, "分", 0, -1);
                dialog.show(getFragmentManager(), "select M");
            }
        });

        // When the limit check holds, all three time buttons are disabled and made unfocusable, so
        // the record's times cannot change from this screen.
        if (AppCommon.kannnaiLimitCheck(getContext(),currentRecord.service.sd_num,currentRecord.service.recordFlag,kannnaiLimitFlg)){
            mButtons[0].setEnabled(false);
            mButtons[0].setFocusable(false);
            mButtons[1].setEnabled(false);
            mButtons[1].setFocusable(false);
            mButtons[2].setEnabled(false);
            mButtons[2].setFocusable(false);
        }

        return view;
    }

    /**
     * Only the start time changes here, keeping its date. r_end_time is not recalculated, so the
     * stored end keeps its old value until a duration is chosen again.
     */
    private void setStartHTime(int value) {
        mStartTime[0] = value;
        mButtons[0].setText(String.format("%02d", value));
        currentRecord.service.r_start_time = getTime(mStartTime);
        mTimeModified = true;
    }
    private void setStartMTime(int value) {
        mStartTime[1] = value;
        mButtons[1].setText(String.format("%02d", value));
        currentRecord.service.r_start_time = getTime(mStartTime);
        mTimeModified = true;
    }
    /**
     * Keeps the record's start date and replaces only the hour and minute.
     */
    private Date getTime(int[] time) {
        // Starting from the current start time keeps its date, and its seconds and milliseconds
        // carry over into the result.
        Calendar cal = Calendar.getInstance();
        cal.setTime(currentRecord.service.r_start_time);
        cal.set(Calendar.HOUR_OF_DAY, time[0]);
        cal.set(Calendar.MINUTE, time[1]);
        return cal.getTime();
    }
    /**
     * Adds the chosen duration in minutes to the start time. For example, a start of 23:50 with
     * cmin 30 gives min 80, so the hour becomes 24 and min 20. Because 24 is at least 24, mEndDay
     * becomes 1 and the hour wraps to 0, so the label reads 00:20 and the end date is one day
     * after the start date.
     */
    private void setEndTime(int cmin) {
        int min = mStartTime[1] + cmin;
        mEndTime[0] = mStartTime[0];
        mEndTime[1] = mStartTime[1];
        // Carries whole hours out of the minute sum, for example 80 minutes becomes 1 hour and 20
        // minutes.
        while(min >= 60) {
            mEndTime[0]++;
            min -= 60;
        }
        mEndTime[1] = min;
        // 終了時間(時)が24以上なら翌日扱い
        if (mEndTime[0] >= 24) {
            mEndDay = 1;
            mEndTime[0] -= 24;
        } else {
            mEndDay = 0;
        }
        mButtons[2].setText(String.format("%02d:%02d", mEndTime[0], mEndTime[1]));

        // The end date is built from the start date, and a day is added only when the end crossed
        // midnight.
        Calendar cal = Calendar.getInstance();
        cal.setTime(currentRecord.service.r_start_time);
        cal.set(Calendar.HOUR_OF_DAY, mEndTime[0]);
        cal.set(Calendar.MINUTE, mEndTime[1]);
        if (mEndDay == 1) cal.add(Calendar.DATE, 1);
        currentRecord.service.r_end_time = cal.getTime();
        mTimeModified = true;
    }

    /**
     * リスト選択時のイベントを処理する
     */
    @Override
    public void onClick(View v) {
        // The tag is the row position, set on the radio button in the adapter's getView.
        int pos = (Integer) v.getTag();
        RoomRecordData item = mList.get(pos);
        // チェックを外す
        ((RadioButton)v).setChecked(false);
        InputSelectionDialog dialog = InputSelectionDialog.newInstance(
            this, item.itemName, pos, item.needTime, item.items);
        dialog.show(getFragmentManager(), "selection");
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
        long id) {
        RoomRecordData item = mList.get(position);
        boolean kannnaiLimitFlg = currentRecord.isSupportKannaiLimit();
        // The selection dialog opens only while the limit check is false.
        if (!AppCommon.kannnaiLimitCheck(getContext(),currentRecord.service.sd_num,currentRecord.service.recordFlag,kannnaiLimitFlg)) {
            InputSelectionDialog dialog = InputSelectionDialog.newInstance(
                this, item.itemName, position, item.needTime, item.items);
            dialog.show(getFragmentManager(), "selection");
        }
    }
    /**
     * Shared callback for both item dialogs. selected is an index into the row's items array, and
     * min is minutes, or 0 when no time is asked for.
     */
    private void setTime(int pos, int selected, int min) {
        RoomRecordData item = mList.get(pos);
        item.selected = selected;
        item.minute = min;
        // Redraws the list so that colours, labels and the time column follow the new choice.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 項目の内容選択ダイアログフラグメントクラス
     *
     */
    public static class InputSelectionDialog extends DialogFragment implements DialogInterface.OnClickListener {
        public static InputSelectionDialog newInstance(Fragment parent,
            String name, int pos, boolean timeInput, String[] array) {
            InputSelectionDialog mInstance = new InputSelectionDialog();
            Bundle arg = new Bundle();
            arg.putInt("pos", pos);
            arg.putString("name", name);
            arg.putBoolean("needTime", timeInput);
            arg.putStringArray("items", array);
            mInstance.setArguments(arg);
            // The target fragment is how onClick finds the TabInRoomFragment to call setTime on.
            mInstance.setTargetFragment(parent, 0);
            return mInstance;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String[] items = getArguments().getStringArray("items");
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("name") + "の内容を選択してください")
                .setItems(items, this)
                .create();
            return dialog;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            boolean needTime = getArguments().getBoolean("needTime");
            int pos = getArguments().getInt("pos");
            TabInRoomFragment target = (TabInRoomFragment)getTargetFragment();
            // The time picker follows only for rows that need a time and only for a real choice;
            // picking index 0, "未選択", clears the row straight away with 0 minutes. The sub-dialog
            // gets the same target, so its result also goes to setTime.
            if (needTime != false && which != 0) {
                InputTimeDialog subDialog = InputTimeDialog.newInstance(
                    getArguments().getString("name") + "の時間を選択してください", pos, which);
                subDialog.setTargetFragment(target, 0);
                subDialog.show(getFragmentManager(), "selectTime");
            } else {
                target.setTime(pos, which, 0);
            }
        }
    }

    /**
     * 項目の時間選択ダイアログフラグメントクラス
     *
     */
    public static class InputTimeDialog extends DialogFragment implements DialogInterface.OnClickListener {
        String[] times;

        public static InputTimeDialog newInstance(String name, int pos, int selected) {
            InputTimeDialog mInstance = new InputTimeDialog();
            Bundle arg = new Bundle();
            arg.putString("title", name);
            arg.putInt("pos", pos);
            arg.putInt("selected", selected);
            mInstance.setArguments(arg);
            return mInstance;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Builds 20 options from 5 to 100 minutes in steps of 5, formatted by timeString. For
            // example, 5 gives "05", 60 gives "1:00" and 95 gives "1:35".
            times = new String[20];
            for (int i = 0; i < times.length; i++) {
                times[i] = timeString((i+1)*5, "--");

            }
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                    .setItems(times, this)
                    .create();
            return dialog;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            int pos = getArguments().getInt("pos");
            int selected = getArguments().getInt("selected");
            // Parses the chosen label back into minutes: "1:35" gives 1*60+35 = 95, and "05",
            // which has no colon, gives 5.
            String[] each = times[which].split(":");
            int min = 0;
            if (each.length > 1) {
                min = timeMinute(each[0], each[1]);
            } else {
                min = timeMinute("0", each[0]);
            }
            ((TabInRoomFragment)getTargetFragment()).setTime(pos, selected, min);
        }
    }

    /**
     * 分数をhh:mm形式に変換する
     * @param min 変更対象の数値
     * @param blank 0の場合に設定する文字列
     * @return hh:mm形式の文字列
     */
    private static String timeString(int min, String blank) {
        // For example, 0 gives the blank text, 45 gives "45" and 125 gives "2:05".
        if (min == 0) return blank;
        else if (min < 60) return String.format("%02d", min);
        else return String.format("%d:%02d", min/60, min%60);
    }

    /**
     * hh:mm形式を分単位に変換する
     * @param hour 時
     * @param min 分
     * @return 変換結果（変換失敗時は0）
     */
    private static int timeMinute(String hour, String min) {
        // Any parse failure, such as a non-numeric part, makes the whole result 0 rather than a
        // partial sum.
        int result = 0;
        try {
            result = Integer.parseInt(hour) * 60;
            result += Integer.parseInt(min);
        } catch (Exception e) {
            return 0;
        }
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The |= only ever raises the flag, so once this tab has held data the service stays
        // marked even if the user later clears every choice.
        currentRecord.service.isExistDataRoomRec |= isNotEmptyRecord(false);
        // レコードデータの更新
        try {
            // Exceptions are only printed, so a failure leaves the previous roomServiceRecord
            // unchanged and pausing continues.
            setServiceRecord(currentRecord.service);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    void setServiceRecord(UserDataBase.ServiceData service) throws Exception {
        // Writes one entry per selected row, in list order. For example, item 3 at position 2 with
        // itemIds[2] = 12, needing a time, with 15 minutes, gives "3/12$15". Rows at selected 0
        // are left out, and this is the same format that onCreate parses.
        StringBuffer str = new StringBuffer();
        for (RoomRecordData item : mList) {
            if (item.selected > 0) {
                if (str.length() > 0) {
                    str.append(";");
                }
                str.append(item.id);
                str.append("/");
                str.append(item.itemIds[item.selected]);
                if (item.needTime) {
                    str.append("$");
                    str.append(Integer.valueOf(item.minute).toString());
                }
            }
        }
        service.roomServiceRecord = str.toString();
        // An empty result is stored as "0/0", which onCreate skips when restoring.
        if(service.roomServiceRecord.length()==0){
            service.roomServiceRecord="0/0";
        }

    }

    /**
     *
     * 室内見守り項目のリストアダプタクラス
     *
     */
    public static class ListViewAdapter extends ArrayAdapter<RoomRecordData> {
        private final LayoutInflater mInflater;
        View.OnClickListener listener;
        private boolean isRoomRecord;
        private String sd_num;
        private Boolean kannnaiLimitFlg;


        public ListViewAdapter(Context context, int resource, List<RoomRecordData> objects,
                View.OnClickListener listener, boolean isRoomRecord, String sdNum, boolean limit) {
            // The resource passed to the superclass is 0 because getView inflates
            // R.layout.inroom_row itself.
            super(context, 0, objects);
            this.listener = listener;
            this.isRoomRecord=isRoomRecord;
            this.sd_num = sdNum;
            this.kannnaiLimitFlg=limit;
            mInflater = (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // 再利用ビューを取り出す。
            View view = convertView;

            // 新しくビューを生成する場合はLayoutInflaterを使用する。
            if (view == null) {
                // Inflating with a null parent means the row's layout parameters come from the
                // ListView rather than from the layout's root.
                view = mInflater.inflate(R.layout.inroom_row, null);
            }

            // 指定位置のデータを取り出す。
            RoomRecordData item = getItem(position);

            // Magenta marks rows that have a real choice, and black marks "未選択".
            int color = item.selected != 0 ? Color.MAGENTA : Color.BLACK;
            TextView textView1 = (TextView)view.findViewById(R.id.textView1);
            textView1.setText(item.itemName);
            textView1.setTextColor(color);
            TextView textView2 = (TextView)view.findViewById(R.id.textView2);
            // Rows that need a time show "--" for 0 minutes; other rows show nothing in this
            // column.
            textView2.setText(item.needTime ? timeString(item.minute, "--") : "");
            TextView textView3 = (TextView)view.findViewById(R.id.textView3);
            textView3.setText(item.selected != 0 ? item.items[item.selected] : "");
            textView3.setTextColor(color);

            // RadioButtonにリスナを登録する
            RadioButton radioButton = (RadioButton)view.findViewById(R.id.radioButton1);
            // The position tag ties the radio button to its row, and onClick reads it back to look
            // up the RoomRecordData.
            radioButton.setTag(position);
            radioButton.setOnClickListener(listener);
            // The radio button is hidden under the same limit check that disables the time
            // buttons, so no dialog can be opened from it.
            if (AppCommon.kannnaiLimitCheck(getContext(),sd_num,isRoomRecord,kannnaiLimitFlg)){
                radioButton.setVisibility(View.INVISIBLE);
            }

            return view;
        }
        

    }

    class RoomRecordData {
        /// タイトル文字列
        public String itemName;
        /// 計測項目ID
        public int id;
        /// リスト用選択項目文字列配列
        public String[] items;
        /// 選択されたアイテムインデックス
        public int selected;
        /// 選択項目ID配列
        public int[] itemIds;
        /// 時間を指定する
        public boolean needTime = false;
        /// 選択アイテムの色
        public int color = Color.BLACK;
        /// 分数
        public int minute;

        public RoomRecordData() {
        }
    }

    /**
     * 開始終了時刻などの時間選択ダイアログ
     *
     */
    public static class StartEndDialog extends DialogFragment implements DialogInterface.OnClickListener {
        String[] times;

        /**
         * The type argument chooses the list built in onCreateDialog and the setter that onClick
         * calls; the fragment argument becomes the target that receives the result.
         */
        public static StartEndDialog newInstance(Fragment parent, int type, String name, int pos, int selected) {
            StartEndDialog mInstance = new StartEndDialog();
            Bundle arg = new Bundle();
            arg.putInt("type", type);
            arg.putString("title", name);
            arg.putInt("pos", pos);
            arg.putInt("selected", selected);
            mInstance.setArguments(arg);
            mInstance.setTargetFragment(parent, 0);
            return mInstance;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int type = getArguments().getInt("type");
            // Type 0 lists the hours "00" to "23", and type 1 lists the minutes "00" to "59". A
            // type outside 0 to 2 leaves times unset.
            if (type == 0) {
                times = new String[24];
                for (int i = 0; i < times.length; i++) {
                    times[i] = String.format("%02d", i);
                }
            } else if (type == 1) {
                times = new String[60];
                for (int i = 0; i < times.length; i++) {
                    times[i] = String.format("%02d", i);
                }
            } else if (type == 2) {
                // Type 2 lists 60 durations from 5 to 300 minutes. Each label starts with the
                // minute count padded to width 3, and from 60 onward an hours-and-minutes note is
                // appended; for example, 90 becomes " 90    1時間 30分".
                times = new String[60];
                for (int i = 0; i < times.length; i++) {
                    times[i] = String.format("%3d", (i+1)*5);
                    if ((i+1)*5 >= 60) {
                        times[i] += "    " + String.format("%d", (i+1)*5/60) + "時間 ";
                        if (((i+1)*5)%60 != 0) {
                            times[i] += String.format("%2d分", ((i+1)*5)%60);
                        }
                    }
                }
            }
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                    .setItems(times, this)
                    .create();
            return dialog;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            int type = getArguments().getInt("type");
            int pos = getArguments().getInt("pos");
            int selected = getArguments().getInt("selected");
            TabInRoomFragment target = (TabInRoomFragment)getTargetFragment();
            String str = times[which];
            switch(type) {
            case 0:     // 時
                // The label is the zero-padded number itself, so parsing "07" gives 7.
                target.setStartHTime(Integer.parseInt(str));
                break;
            case 1:     // 分
                target.setStartMTime(Integer.parseInt(str));
                break;
            case 2:     // 終了
                // Trimming drops the leading padding, and the first space-separated token is the
                // minute count; for example, " 90    1時間 30分" yields "90".
                String[] time = str.trim().split(" ");
                target.setEndTime(Integer.parseInt(time[0]));
                break;
            }
        }
    }

    @Override
    protected String getTAG() {
        return TAG;
    }

    /**
     * フォームにデータが存在するかをチェックする
     * @param isForce 保存ボタンを押下時の保存可否判定かどうか
     * @return true:データ有 false:データ無
     */
    @Override
    boolean isNotEmptyRecord(boolean isForce) {
        // The form counts as non-empty when any row has a real choice, or when any time setter has
        // run since onCreate.
        for (RoomRecordData item : mList) {
            if (item.selected > 0) {
                return true;
            }
        }
        return mTimeModified;
    }
}
