/*
 * Lets the user edit the start time, end time and service name of one record and hands the edited
 * values back to the calling screen. A caller packs the connection index, times and name into an
 * Intent with setArgs. onCreate unpacks them, splits each time into hour and minute arrays, and
 * shows them in buttons, edit fields and an expandable list of service names taken from the
 * current record. Text watchers, dialog callbacks and list clicks all write into the shared
 * mStartTime, mEndTime and mServiceName fields, and checkOkButton enables OK from a validity
 * bitmask. okReturn sends the values back through setArgs only when they differ from the
 * originals.
 */
package jp.co.syrator.carewing2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ChangeServiceActivity extends CommonFragmentActivity
        implements View.OnClickListener {

    private static final String ARGS_STARTTIME = "startTime";
    private static final String ARGS_ENDTIME = "endTime";
    private static final String ARGS_SERVICENAME = "serviceName";
    private static final String ARGS_R_STARTTIME = "rstartTime";
    private static final String ARGS_R_ENDTIME = "rendTime";

    /**
     * Fills the extras that onCreate reads back through getConnId, getStartTime, getEndTime and
     * getServiceName. Times are stored as epoch milliseconds, and a null time becomes the current
     * clock time, so the receiver never sees a missing start or end. okReturn also uses this to
     * build its result Intent.
     */
    public static void setArgs(Intent intent, int connIdx, Date startTime, Date endTime, String serviceName) {
        Calendar cl = Calendar.getInstance();
        if (startTime == null) {
            startTime = cl.getTime();
        }
        if (endTime == null) {
            endTime = cl.getTime();
        }
        intent.putExtra("connectid", connIdx);
        intent.putExtra(ARGS_STARTTIME, startTime.getTime());
        intent.putExtra(ARGS_ENDTIME, endTime.getTime());
        intent.putExtra(ARGS_SERVICENAME, serviceName);
    }

    /**
     * rstart must not be null because it is dereferenced at once. A null rend stores the start
     * value as the end, giving a zero-length span.
     */
    public static void setRealTime(Intent intent, Date rstart, Date rend) {
        intent.putExtra(ARGS_R_STARTTIME, rstart.getTime());
        if (rend == null) {
            intent.putExtra(ARGS_R_ENDTIME, rstart.getTime());
        }
        else {
            intent.putExtra(ARGS_R_ENDTIME, rend.getTime());
        }
    }

    /**
     * A missing extra yields 0, so the result is the epoch date rather than null.
     */
    public static Date getStartTime(Intent intent) {
        long tm = intent.getLongExtra(ARGS_STARTTIME, 0);
        return new Date(tm);
    }

    public static Date getEndTime(Intent intent) {
        long tm = intent.getLongExtra(ARGS_ENDTIME, 0);
        return new Date(tm);
    }

    public static String getServiceName(Intent intent) {
        return intent.getStringExtra(ARGS_SERVICENAME);
    }

    private static int getConnId(Intent intent) {
        return intent.getIntExtra("connectid", 0);
    }


    private static final int FLAG_START_HOUR = 1;
    private static final int FLAG_START_MINT = 2;
    private static final int FLAG_END_HOUR = 4;
    private static final int FLAG_END_MINT = 8;
    private static final int FLAG_ALL = FLAG_START_HOUR|FLAG_START_MINT|FLAG_END_HOUR|FLAG_END_MINT;

    private static final String timeHourFormat = "^([0-1]*[0-9]|[2][0-3])$";   // 24時間
    private static final String timeMintFormat = "^[0-5]*[0-9]$";   // 00-59

    private Button mOkButton;
    private EditText mStartHourEditText;
    private EditText mStartMintEditText;
    private EditText mEndHourEditText;
    private EditText mEndMintEditText;
    private TextView mServiceTextView;

    /**
     * Bitmask of the four time fields whose text currently passes validation; checkOkButton
     * requires every bit in FLAG_ALL to be set.
     */
    private int mGoodTimeFlag;

    int mConnId;
    Date mStartTime;
    Date mEndTime;
    String mServiceName;
    /**
     * Values received from the caller, kept unchanged so okReturn can tell whether anything was
     * edited.
     */
    Date mOrgStartTime;
    Date mOrgEndTime;
    String mOrgServiceName;
    Date[] mStartRange;
    Date[] mEndRange;
    private EditText mStartEditText, mEndEditText;

    UserDataBase currentRecord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_service);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle("サービスの変更");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The home-as-up slot shows a white-tinted close icon, and onOptionsItemSelected treats
        // any item as cancel.
        Drawable upArrow = ResourcesCompat.getDrawable(getResources(),
                R.drawable.abc_ic_clear_material, null);
        upArrow = DrawableCompat.wrap(upArrow);
        DrawableCompat.setTint(upArrow, Color.WHITE);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        Button button;

        button = (Button) findViewById(R.id.cancelbutton);
        button.setOnClickListener(this);
        mOkButton = (Button) findViewById(R.id.okbutton);
        mOkButton.setOnClickListener(this);

        mServiceTextView = (TextView) findViewById(R.id.yoteiTextView);

        Intent rintent = getIntent();
        mConnId = getConnId(rintent);
        mOrgStartTime = getStartTime(rintent);
        mOrgEndTime = getEndTime(rintent);
        mOrgServiceName = getServiceName(rintent);

        Date rstartTime = new Date(rintent.getLongExtra(ARGS_R_STARTTIME, 0));
        Date rendTime = new Date(rintent.getLongExtra(ARGS_R_ENDTIME, 0));

        // Supplies serviceNameList, which feeds the expandable list built further down.
        currentRecord = AppCommon.getCurrentRecord(mConnId);

        // After recreation the edited values saved by onSaveInstanceState take priority over the
        // originals carried in the Intent.
        if (savedInstanceState != null) {
            mStartTime = new Date(savedInstanceState.getLong(ARGS_STARTTIME));
            mEndTime = new Date(savedInstanceState.getLong(ARGS_ENDTIME));
            mServiceName = savedInstanceState.getString(ARGS_SERVICENAME);
        } else {
            mStartTime = mOrgStartTime;
            mEndTime = mOrgEndTime;
            mServiceName = mOrgServiceName;
        }

        // Starts fully valid because the fields below are filled from real times before any
        // watcher is attached.
        mGoodTimeFlag = FLAG_ALL;

        Calendar cl = Calendar.getInstance();
        Calendar clEnd = Calendar.getInstance();

        cl.setTime(mStartTime);
        clEnd.setTime(mEndTime);

        // Hour and minute are kept in two-element arrays ([0] hour, [1] minute) so single fields
        // can change and the Date can be rebuilt with getTime.
        mStartTimeAry = new int[2];
        mEndTimeAry = new int[2];
        mStartTimeAry[0] = cl.get(Calendar.HOUR_OF_DAY);
        mStartTimeAry[1] = cl.get(Calendar.MINUTE);
        mEndTimeAry[0] = clEnd.get(Calendar.HOUR_OF_DAY);
        mEndTimeAry[1] = clEnd.get(Calendar.MINUTE);

        mButtons = new Button[3];

        button = (Button) findViewById(R.id.sh_button);
        mButtons[0] = button;
        button.setText(String.format("%02d", mStartTimeAry[0]));
        button.setOnClickListener(this);

        button = (Button) findViewById(R.id.sm_button);
        mButtons[1] = button;
        button.setText(String.format("%02d", mStartTimeAry[1]));
        button.setOnClickListener(this);

        button = (Button) findViewById(R.id.e_button);
        mButtons[2] = button;
        button.setText(String.format("%02d:%02d", mEndTimeAry[0], mEndTimeAry[1]));
        button.setOnClickListener(this);

        mStartHourEditText = (EditText) findViewById(R.id.startHourEditText);
        // setText runs before the watcher is added, so this initial value neither changes colors
        // nor touches the flags.
        mStartHourEditText.setText(String.format("%02d", mStartTimeAry[0]));

        mStartHourEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String s2 = s.toString();
                // Empty text fails the pattern, so parseInt is only reached for digit strings. A
                // failure turns the text red and clears this field's bit, which disables OK.
                if (s2.matches(timeHourFormat)) {
                    mStartHourEditText.setTextColor(Color.BLACK);
                    mStartTimeAry[0] = Integer.parseInt(s2);
                    mStartTime = getTime(mStartTimeAry);
                    mGoodTimeFlag |= FLAG_START_HOUR;
                } else {
                    mStartHourEditText.setTextColor(Color.RED);
                    mGoodTimeFlag &= ~FLAG_START_HOUR;
                }

                checkOkButton();
            }
        });

        mStartMintEditText = (EditText) findViewById(R.id.startMintEditText);
        mStartMintEditText.setText(String.format("%02d", mStartTimeAry[1]));

        mStartMintEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String s2 = s.toString();
                if (s2.matches(timeMintFormat)) {
                    mStartMintEditText.setTextColor(Color.BLACK);

                    mStartTimeAry[1] = Integer.parseInt(s2);
                    mStartTime = getTime(mStartTimeAry);
                    mGoodTimeFlag |= FLAG_START_MINT;
                } else {
                    mStartMintEditText.setTextColor(Color.RED);
                    mGoodTimeFlag &= ~FLAG_START_MINT;
                }

                checkOkButton();
            }
        });

        mEndHourEditText = (EditText) findViewById(R.id.endHourEditText);
        mEndHourEditText.setText(String.format("%02d", mEndTimeAry[0]));

        mEndHourEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String s2 = s.toString();
                if (s2.matches(timeHourFormat)) {
                    mEndHourEditText.setTextColor(Color.BLACK);

                    mEndTimeAry[0] = Integer.parseInt(s2);
                    // The end is moved to the next day when its minute of day is earlier than the
                    // start's. Example: start 22:30 gives 1350, end 01:00 gives 60, and 1350 > 60
                    // produces tomorrow 01:00.
                    mEndTime = getTime(mEndTimeAry, getMinute(mStartTimeAry) > getMinute(mEndTimeAry));

                    mGoodTimeFlag |= FLAG_END_HOUR;
                } else {
                    mEndHourEditText.setTextColor(Color.RED);
                    mGoodTimeFlag &= ~FLAG_END_HOUR;
                }

                checkOkButton();
            }
        });

        mEndMintEditText = (EditText) findViewById(R.id.endMintEditText);
        mEndMintEditText.setText(String.format("%02d", mEndTimeAry[1]));

        mEndMintEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String s2 = s.toString();
                if (s2.matches(timeMintFormat)) {
                    mEndMintEditText.setTextColor(Color.BLACK);

                    mEndTimeAry[1] = Integer.parseInt(s2);
                    mEndTime = getTime(mEndTimeAry, getMinute(mStartTimeAry) > getMinute(mEndTimeAry));

                    mGoodTimeFlag |= FLAG_END_MINT;
                } else {
                    mEndMintEditText.setTextColor(Color.RED);
                    mGoodTimeFlag &= ~FLAG_END_MINT;
                }

                checkOkButton();
            }
        });

        mEndMintEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the last field moves focus to the service label and hides the keyboard;
                // returning true consumes the action, and other actions fall through to default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    mServiceTextView.requestFocus();
                    InputMethodManager imm  = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mServiceTextView.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        setServiceName(mServiceName);


        SimpleExpandableListAdapter adapterChild;
        // Each row is one group: index 0 is the group title and the remaining entries are its
        // selectable service names.
        String[][] childrenData = currentRecord.serviceNameList;

        List<Map<String, String>> groupData = new ArrayList<>();
        // 第2階層のデータリスト
        final List<List<Map<String, String>>> childList = new ArrayList<>();

        // 第1階層をリストに追加
        for (int i = 0; i < childrenData.length; i++) {
            // 第1階層の親の名前のデータを作成
            Map<String, String> currentGroupMap = new HashMap<>();
            groupData.add(currentGroupMap);
            currentGroupMap.put("title", childrenData[i][0]);

            // 第2階層のデータリストを作成
            List<Map<String, String>> childData = new ArrayList<Map<String, String>>();
            // Starts at 1 because index 0 of the row is the group title, not a child.
            for (int j = 1; j < childrenData[i].length; j++) {
                Map<String, String> currentChildMap = new HashMap<String, String>();
                currentChildMap.put("title", childrenData[i][j]);
                childData.add(currentChildMap);
            }
            // 第2階層のリストに第1階層の子の名前のデータリストを追加
            childList.add(childData);
        }

        // Listview用アダプタを作成
        adapterChild = new SimpleExpandableListAdapter(
                this,  // アクセスするアクティビティ
                groupData,  // 第1階層のリスト
                android.R.layout.simple_expandable_list_item_1,  // 第1階層のレイアウトファイルID
                new String[]{"title"},  // データの項目名を指定したテキスト型配列
                new int[]{android.R.id.text1},  // レイアウトファイル中の適用先IDを指定したint型配列
                childList,  // 第2階層のリストを指定したマップ型リスト
                android.R.layout.simple_expandable_list_item_1,  // 第2階層のレイアウトファイルID
                new String[]{"title"},  // 同上
                new int[]{android.R.id.text1}  // 同上
        );

        ExpandableListView lvExp = (ExpandableListView) findViewById(R.id.expandableListView);
        lvExp.setAdapter(adapterChild);

        lvExp.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Reads the clicked name from the same childList the adapter shows, so positions
                // match. Returning false leaves default click handling in place.
                String dataItem = childList.get(groupPosition).get(childPosition).get("title");
                mServiceName = dataItem;

                setServiceName(mServiceName);

                return false;
            }
        });

        // Evaluated once here because the initial setText calls fired no watcher.
        checkOkButton();
    }
    private Button[] mButtons;
    private int[] mStartTimeAry;
    private int[] mEndTimeAry;

    private int[] getTimeArray(String str) {
        String[] s = str.split(":");
        int[] i = new int[2];
        i[0] = Integer.parseInt(s[0]);
        i[1] = Integer.parseInt(s[1]);
        return i;
    }

    /**
     * Minutes since midnight, e.g. {9, 15} gives 555. The end-field watchers compare these values
     * to detect crossing midnight.
     */
    private int getMinute(int [] ary) {
        return ary[0]*60+ary[1];
    }

    /**
     * Uses today's date, and seconds and milliseconds keep the current clock values, so the result
     * generally differs from the original Date even when hour and minute are unchanged.
     */
    private Date getTime(int[] ary) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, ary[0]);
        c.set(Calendar.MINUTE, ary[1]);
        return c.getTime();
    }

    /**
     * Same as getTime(int[]) but adds one calendar day when nextDay is true, so an end time past
     * midnight falls after the start.
     */
    private Date getTime(int[] ary, boolean nextDay) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, ary[0]);
        c.set(Calendar.MINUTE, ary[1]);
        if (nextDay) {
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        return c.getTime();
    }

    /**
     * Dialog whose picks are forwarded to the hosting activity; it must be shown from a
     * ChangeServiceActivity or the casts fail.
     */
    public static class ChangeStartEndDialog extends StartEndDialog {

        public static ChangeStartEndDialog newInstance(int ttl, String unit, int from, int to) {
            return (ChangeStartEndDialog)initInstance(new ChangeStartEndDialog(), ttl, unit, from, to);
        }

        @Override
        void setStartHTime(int time) {
            ((ChangeServiceActivity)getActivity()).setStartHTime(time);
        }

        @Override
        void setStartMTime(int time) {
            ((ChangeServiceActivity)getActivity()).setStartMTime(time);
        }

        @Override
        void setEndTime(int timeMinutes) {
            ((ChangeServiceActivity)getActivity()).setEndTime(timeMinutes);
        }
    }

    /**
     * Updates only the start array, its button and mStartTime; the edit fields, mGoodTimeFlag and
     * the end time are left as they are.
     */
    public void setStartHTime(int hour){
        mStartTimeAry[0] = hour;
        mButtons[0].setText(String.format("%02d", mStartTimeAry[0]));
        mStartTime = getTime(mStartTimeAry);
    }

    public void setStartMTime(int minute){
        mStartTimeAry[1] = minute;
        mButtons[1].setText(String.format("%02d", mStartTimeAry[1]));
        mStartTime = getTime(mStartTimeAry);
    }

    /**
     * Sets the end as start plus a duration in minutes. Example: start 23:40 with 30 minutes gives
     * endMinute 70, the loop yields 10 with hour 24, and the wrap makes 00:10 on the next day. The
     * wrap subtracts 24 only once.
     */
    public void setEndTime(int timeMinutes){
        int endMinute = mStartTimeAry[1] + timeMinutes;

        boolean next = false;   // 日付またぎ
        mEndTimeAry[0] = mStartTimeAry[0];
        mEndTimeAry[1] = mStartTimeAry[1];
        while (endMinute >= 60) {
            endMinute -= 60;
            mEndTimeAry[0] ++;
        }
        mEndTimeAry[1] = endMinute;
        if (mEndTimeAry[0] >= 24) {
            mEndTimeAry[0] -= 24;
            next = true;
        }
        mButtons[2].setText(String.format("%02d:%02d", mEndTimeAry[0], mEndTimeAry[1]));

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, mEndTimeAry[0]);
        calendar.set(Calendar.MINUTE, mEndTimeAry[1]);
        if (next) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        mEndTime = calendar.getTime();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are read back in onCreate when savedInstanceState is present.
        outState.putLong(ARGS_STARTTIME, mStartTime.getTime());
        outState.putLong(ARGS_ENDTIME, mEndTime.getTime());
        outState.putString(ARGS_SERVICENAME, mServiceName);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the home-as-up close icon, leaves without a result.
        cancelRetrun();
        return true;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.cancelbutton:
                cancelRetrun();
                break;
            case R.id.okbutton:
                okReturn();
                break;
            case R.id.sh_button:
                // The same dialog class serves all three buttons; the first argument picks which
                // setter it calls back, and the unit string is passed for display.
                ChangeStartEndDialog hdf = ChangeStartEndDialog.newInstance(0, "時", 0, -1);
                hdf.show(getSupportFragmentManager(), "select H");
                break;
            case R.id.sm_button:
                ChangeStartEndDialog mdf = ChangeStartEndDialog.newInstance(1, "分", 0, -1);
                mdf.show(getSupportFragmentManager(), "select M");
                break;
            case R.id.e_button:
                ChangeStartEndDialog edf = ChangeStartEndDialog.newInstance(2, "分", 0, -1);
                edf.show(getSupportFragmentManager(), "select M");
                break;
        }
    }

    private void checkOkButton() {
        int range = mGoodTimeFlag;
        // OK is enabled only when a service name is set and all four time fields are valid.
        boolean ok = (mServiceName.length() > 0 && range == FLAG_ALL);

        if (ok) {
            mOkButton.setEnabled(true);
        } else {
            mOkButton.setEnabled(false);
        }
    }

    /**
     * Every service-name change goes through here so the OK state is rechecked.
     */
    private void setServiceName(String name) {
        mServiceTextView.setText(name);
        checkOkButton();
    }

    /**
     * Adds one "HH:mm" entry per minute from ten minutes before centerTime up to, but not
     * including, ten minutes after. That is exactly 20 entries, matching the array size. Locale.US
     * keeps the digits ASCII.
     */
    private Date[] setTimeRange(ArrayAdapter<String> adapter, Date centerTime) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);

        Calendar calF = Calendar.getInstance();
        calF.setTime(centerTime);
        calF.add(Calendar.MINUTE, -10);

        Calendar calE = Calendar.getInstance();
        calE.setTime(centerTime);
        calE.add(Calendar.MINUTE, 10);

        Date[] times = new Date[20];

        Calendar cal = Calendar.getInstance();
        cal.setTime(calF.getTime());
        int k = 0;
        while (cal.compareTo(calE) < 0) {
            String s = sdf.format(cal.getTime());
            times[k] = cal.getTime();
            adapter.add(s);
            cal.add(Calendar.MINUTE, 1);
            k++;
        }
        return times;
    }

    /**
     * Linear search by exact compareTo equality, including seconds and milliseconds; returns -1
     * when no entry matches.
     */
    private int getIndex(Date[] times, Date searchTime) {
        for (int i = 0; i < times.length; i++) {
            if (times[i].compareTo(searchTime) == 0) {
                return i;
            }
        }
        return -1;
    }

    private void okReturn() {
        Intent data = null;
        // A result is set only when something changed. Otherwise the activity finishes without
        // setResult, so the caller gets Android's default RESULT_CANCELED.
        if (mStartTime.compareTo(mOrgStartTime) != 0 ||
                mEndTime.compareTo(mOrgEndTime) != 0 ||
                !mServiceName.equals(mOrgServiceName)){
            data = new Intent();
            ChangeServiceActivity.setArgs(data, mConnId, mStartTime, mEndTime, mServiceName);
            setResult(RESULT_OK, data);
        }
        finish();
    }

    /**
     * Finishes without setting a result, so any edits are discarded.
     */
    private void cancelRetrun() {
        finish();
    }
}
