/*
 * Shows one day's helper work list. The day comes from the launching intent, or today if absent,
 * and is titled in the action bar. On each start a background loader fetches every connection's
 * records along with that day's schedule. When it finishes, each result is stored per connection
 * and kept in currentRecords, and an EVENT_UPDATE message reaches processMessage, which adds the
 * list fragment once and pushes the records to every ReloadEvent fragment. Fragments call the
 * start* methods to open detail screens, and onActivityResult reloads records, restores a backup
 * or closes, depending on which screen returned and its result code.
 */
package jp.co.syrator.carewing2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HelperWorkingActivity extends CommonFragmentActivity implements LoaderManager.LoaderCallbacks<UserDataBase[]> {

    /**
     * Implemented by fragments. onListUpdate receives currentRecords, which stays null until a
     * load succeeds and keeps its previous value when a later load fails; onStartLoad is delivered
     * by startNotify.
     */
    public interface ReloadEvent {
        void onListUpdate(UserDataBase[] records);

        void onStartLoad();
    }

    private static final String TAG = HelperWorkingActivity.class.getSimpleName();

    /**
     * The displayed day at exactly midnight; its millis go both to the list fragment and, through
     * reload, to the loader.
     */
    private Calendar mCal;
    private int mYear;
    private int mMonth;
    private int mDay;

    private static final int EVENT_UPDATE = 1;

    /**
     * Request codes that onActivityResult switches on, so each returning screen must use a
     * distinct value.
     */
    private static final int INTENT_ServiceTopActivity_Edit = 1;
    private static final int INTENT_RoomRecordActivity_Edit = 2;
    private static final int INTENT_TaskTopActivity = 3;
    private static final int INTENT_RiyousyaInfo = 14;
    private static final int INTENT_InstructionActivity = 19;

    /**
     * Indexed by connection index, matching the order returned by AppCommon.getRecords.
     */
    private UserDataBase[] currentRecords;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.helperworking);

        Toolbar toolbar = this.findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        mCal = Calendar.getInstance();
        mYear = intent.getIntExtra("year", mCal.get(Calendar.YEAR));
        // Month is zero-based like Calendar.MONTH, because it is both defaulted from and passed
        // back to Calendar.
        mMonth = intent.getIntExtra("month", mCal.get(Calendar.MONTH));
        mDay = intent.getIntExtra("day", mCal.get(Calendar.DAY_OF_MONTH));
        mCal.set(mYear, mMonth, mDay, 0, 0, 0);
        // Calendar.set leaves milliseconds untouched, so without this the time would carry the
        // current millis and never equal midnight in makeListTitle's comparisons.
        mCal.set(Calendar.MILLISECOND, 0);

        String label = makeListTitle(mCal);
        actionBar.setTitle(label);

    }

    @Override
    public void processMessage(Message msg) {
        switch ( msg.what ) {
        case EVENT_UPDATE:
            FragmentManager fragmentManager = getSupportFragmentManager();
            // The tag check keeps repeated updates from replacing, and so recreating, the list
            // fragment.
            if (fragmentManager.findFragmentByTag("allList") == null) {
                HelperWorkingFragment fragment = HelperWorkingFragment.newInstance(mCal.getTimeInMillis());
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.working_content, fragment, "allList");
                transaction.commit();
            }

            // Because commit is asynchronous, a fragment committed just above may not be in this
            // list yet.
            List<Fragment> fragments = fragmentManager.getFragments();
            if (fragments == null)
                return;

            for (Fragment f : fragments) {
                try {
                    // Exceptions from one fragment are swallowed so the remaining fragments are
                    // still updated.
                    if (f instanceof ReloadEvent) {
                        ((ReloadEvent) f).onListUpdate(currentRecords);
                    }
                } catch (Exception e) {
                    /* no code */
                }
            }

            break;
        default:
            super.processMessage(msg);
            break;
        }


    }

    @Override
    protected void onStart() {
        super.onStart();
        // Since onStop destroys loader 0, initLoader here creates a fresh loader and a new fetch
        // runs every time the screen starts.
        reload(mCal);
    }

    @Override
    protected UserDataBase getCurrentRecord(int connectId) {
        // Valid only after a successful load; before that currentRecords is null and this throws.
        return currentRecords[connectId];
    }

    /**
     * Clears every time-of-day field so the calendar resolves to midnight of its date.
     */
    private void CalendarClearTime(Calendar cal) {
        cal.clear(Calendar.AM_PM);
        cal.clear(Calendar.HOUR);
        cal.clear(Calendar.HOUR_OF_DAY);
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        cal.clear(Calendar.MILLISECOND);
    }

    /**
     * Example: with today the 10th, a date on the 9th is below today and gets the past-date
     * suffix. The 11th equals tomorrow and gets the future-date suffix. The 10th at midnight is
     * neither and gets the combined suffix.
     */
    private String makeListTitle(Calendar cal) {
        Calendar today = Calendar.getInstance();
        CalendarClearTime(today);

        Calendar tommorow = Calendar.getInstance();
        CalendarClearTime(tommorow);
        tommorow.add(Calendar.DATE, 1);

        // Formats month, day and weekday name in Japanese locale.
        SimpleDateFormat sdf = new SimpleDateFormat("M月d日（E）", Locale.JAPAN);
        String date = sdf.format(cal.getTime());

        if (cal.compareTo(today) < 0) {
            return date + "の実績";
        } else if (cal.compareTo(tommorow) >= 0) {
            return date + "の予定";
        }

        return date + "の実績／予定";
    }

    public void reload(Calendar cal) {
        String card = AppCommon.getKaigosyaCard();

        Bundle bundle = new Bundle();
        bundle.putString("card", card);
        bundle.putLong("date", cal.getTimeInMillis());
        // initLoader reuses an existing loader with id 0 and ignores the new bundle, which is why
        // onStop destroys it.
        getSupportLoaderManager().initLoader(0, bundle, this);
    }

    private void listUpdate() {
        sendMessage(EVENT_UPDATE, null);
    }

    private void startNotify() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments == null)
            return;

        for (Fragment f : fragments) {
            try {
                if (f instanceof ReloadEvent) {
                    ((ReloadEvent) f).onStartLoad();
                }
            } catch (Exception e) {
                /* no code */
            }
        }
    }

    /**
     * Static, so it holds no implicit reference to the activity; a missing date in the bundle
     * falls back to epoch millis 0.
     */
    static class AsyncDataLoader extends AsyncTaskLoader<UserDataBase[]> {
        Context context;
        Calendar date;
        String card;

        public AsyncDataLoader(Context context, Bundle bundle) {
            super(context);
            card = bundle.getString("card");
            date = Calendar.getInstance();
            date.setTimeInMillis(bundle.getLong("date", 0));
            this.context = context;
        }

        @Override
        public UserDataBase[] loadInBackground() {
            UserDataBase[] rtn;
            try {
                AppCommon.SendIfNeed(context);

                rtn = AppCommon.getRecords(context);
                // The bound is the connection count, not rtn.length; an array shorter than the
                // count throws, and the catch turns that into a null result.
                for (int i = 0; i < AppCommon.getConnInfoCount(context); i++) {
                    String url = rtn[i].makeScheduleURL(card, date.getTime());

                    /* とりあえず recordday を一時変更してみる*/
                    Date old = rtn[i].recordDay;
                    // recordDay is swapped to the requested day only while getScheduleURL runs,
                    // then put back.
                    rtn[i].recordDay = date.getTime();
                    rtn[i].getScheduleURL(url);
                    rtn[i].recordDay = old;
                }
            } catch (Exception e) {
                // Any failure yields null, which onLoadFinished treats as nothing to store.
                rtn = null;
            }

            return rtn;
        }
    }

    @Override
    public Loader<UserDataBase[]> onCreateLoader(int i, Bundle bundle) {
        AsyncDataLoader rtn = new AsyncDataLoader(this, bundle);
        // AsyncTaskLoader does not start loading on its own, so forceLoad is what begins the
        // background work.
        rtn.forceLoad();

        return rtn;
    }

    @Override
    public void onLoadFinished(Loader<UserDataBase[]> loader, final UserDataBase[] result) {
        if (result != null) {

            for (int i = 0; i < result.length; i++) {
                // Each result replaces that connection's current record and is committed before
                // currentRecords is set.
                AppCommon.getConnInfo(this, i).currentRecord = result[i];
            /* 現状の変更をコミットするが、
                    次回から AppCommon.getCurrentRecord でとれるようにするだけだけどね */
                AppCommon.getConnInfo(this, i).currentRecord.Commit(this);
            }

            currentRecords = result;


            /* 直列なので戻り値だけみてOK*/
            int kaigosyaId = result[0].kaigosya_id;
            if (AppCommon.isCareWing()) {
                // A single-thread executor runs the one check off the main thread; shutdown lets
                // it finish and then releases the thread.
                ExecutorService es = Executors.newSingleThreadExecutor();

                es.submit(new AsyncCheckDiffTimeFromServer(this, kaigosyaId, 0));
                es.shutdown();
            }
        }
        // Runs even when the load failed, so fragments still refresh with whatever currentRecords
        // holds.
        listUpdate();
    }

    @Override
    public void onLoaderReset(Loader<UserDataBase[]> loader) {
        /* no code */
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dropping the loader discards its cached result, forcing reload in the next onStart to
        // fetch again.
        getSupportLoaderManager().destroyLoader(0);
    }

    public void startServiceTopActivity4Edit(int connIndex, String serviceId) {
        // Rejects a service whose stored connIndex differs from the requested connection; an id
        // absent from serviceDict fails here with a null dereference.
        if (AppCommon.getCurrentRecord(connIndex).serviceDict.get(serviceId).connIndex != connIndex) {
            throw new RuntimeException("bad service id");
        }

        Intent intent = new Intent();
        intent.putExtra("editId", serviceId);
        intent.putExtra("connectid", connIndex);
        intent.setClass(this, ServiceTopActivity.class);

        startActivityForResult(intent, INTENT_ServiceTopActivity_Edit);
    }

    public void startInstructionsActivity(int connIndex, int mode, int riyousyaId, String serviceId) {
        Intent intent = new Intent();
        intent.putExtra("mode", mode);
        intent.putExtra("riyousya_id", riyousyaId);
        intent.putExtra("service_id", serviceId);
        intent.putExtra("connectid", connIndex);
        intent.setClass(this, InstructionsActivity.class);
        startActivityForResult(intent, INTENT_InstructionActivity);
    }

    public void startRiyousyaRecord(int connIndex, int riyousya_id) {
        String url = detectJissekiKanriPage(connIndex, riyousya_id);
        Intent intent = new Intent();
        WebViewActivity.setArgs(intent, connIndex, url, 0, "", 0, false, true);
        intent.setClass(this, WebViewActivity.class);
        startActivityForResult(intent, INTENT_RiyousyaInfo);
    }

    public void startInRoomActivity(int connIndex, String serviceId) {
        // Selects and commits the service, then saves a copy to backup.txt that onActivityResult
        // restores if the room screen returns without RESULT_OK.
        AppCommon.getCurrentRecord(connIndex).setService(serviceId);
        AppCommon.getCurrentRecord(connIndex).Commit(this);
        UserDataBase.StoreObject(this, AppCommon.getCurrentRecord(connIndex).serviceDict.get(serviceId), "backup.txt");

        Intent intent = new Intent();
        intent.putExtra("editId", serviceId);
        intent.putExtra("connectid", connIndex);
        intent.setClass(this, RoomRecordActivity.class);

        startActivityForResult(intent, INTENT_RoomRecordActivity_Edit);
    }

    public void startTaskTopActivity(int connIndex, String serviceId, Boolean TaskEditMode, Boolean isTaskUnplanned) {
        // Same connection check as startServiceTopActivity4Edit, done before the service is
        // selected and committed.
        if (AppCommon.getCurrentRecord(connIndex).serviceDict.get(serviceId).connIndex != connIndex) {
            throw new RuntimeException("bad service id");
        }

        /* Service の詳細を現在の接続サービスにセット */
        AppCommon.getCurrentRecord(connIndex).setService(serviceId);
        AppCommon.getCurrentRecord(connIndex).Commit(this);

        Intent intent = new Intent();
        intent.putExtra("serviceId", serviceId);
        intent.putExtra("connectid", connIndex);
        intent.putExtra("taskEditMode", TaskEditMode);
        intent.putExtra("isTaskUnplanned", isTaskUnplanned);

        intent.setClass(this, TaskTopActivity.class);
        startActivityForResult(intent, INTENT_TaskTopActivity);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult()");
        //ServiceTopActivity画面から遷移された場合は一覧を更新する
        switch (requestCode) {
            case INTENT_ServiceTopActivity_Edit:
                if (resultCode == RESULT_OK) {
                    currentRecords = AppCommon.getRecords(this); //読みなおしただけでおｋ
                    listUpdate();
                }
                // Result code -2 shows the send-failed toast; setServiceOut runs for every result
                // code.
                if (resultCode == -2) {
                    Toast.makeText(this, R.string.serviceSendFailed, Toast.LENGTH_LONG).show();

                }
                AppCommon.setServiceOut(this);
                break;

            case INTENT_RoomRecordActivity_Edit:
                if (resultCode != RESULT_OK) {
                    // Restores the backup under db.service_id, the service selected in
                    // startInRoomActivity, and commits it so the stored record matches the state
                    // before editing.
                    UserDataBase.ServiceData data2 = (UserDataBase.ServiceData) UserDataBase.LoadObject(this, "backup.txt");
                    /* 先に start してるのですぐあることやはず*/
                    if (data2 != null) {
                        UserDataBase db = AppCommon.getCurrentRecord(data2.connIndex);
                        db.serviceDict.put(db.service_id, data2);
                        db.Commit(this);
                    }
                } else {
                    currentRecords = AppCommon.getRecords(this); //読みなおしただけでおｋ
                }
                listUpdate();
                break;

            case INTENT_TaskTopActivity:
                Intent it = new Intent();
                Boolean isPlannedTask = false;
                Boolean isRoomChange = false;
                Boolean isTaskHelper = false;
                // The back button refreshes the list and leaves the task service; end of
                // connection only leaves it; any other code is only logged.
                if (resultCode == RESULT_TASK_BACKBUTTON_FINISH) {
                    listUpdate();
                    if (AppCommon.isTaskService(this)) {
                        AppCommon.setTaskServiceOut(this);
                    }
                } else if (resultCode == RESULT_TASK_END_OF_CONNECTION) {
                    if (AppCommon.isTaskService(this)) {
                        AppCommon.setTaskServiceOut(this);
                    }
                } else {
                    MyLog.out(this, "HelperWorkingActivity:RESULT throught default case");
                }

                break;
            case INTENT_InstructionActivity:
                // Going offline in the instructions screen also closes this screen.
                if (resultCode == RESULT_OFFLINE) {
                    finish();
                }
                break;
            default:
                break;
        }
    }

}
