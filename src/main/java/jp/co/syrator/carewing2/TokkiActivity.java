/*
 * Lets the user edit one text passed in through the launching intent, then hands the edited text
 * back as an OK result together with the caller's index. A TextWatcher keeps mContentText equal to
 * the editor's contents, and the navigation button, the home item and the back key all return it
 * the same way. An optional history dialog fetches past entries for the current record's user from
 * a server through an AsyncTaskLoader. It lists them with one row per title and appends a tapped
 * entry's text to the editor before closing. The static multiTokki value, set in onCreate from the
 * record's title count, limits how many parts each history entry is split into.
 */
package jp.co.syrator.carewing2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TokkiActivity extends CommonFragmentActivity implements Toolbar.OnMenuItemClickListener {

    /**
     * Connection id from the intent, used to look up the current record and the server data URL.
     */
    private int mConnId = 0;
    private EditText mEditText; 		// 入力フィールド
    String mContentText;				// テキスト内容
    /**
     * Returned unchanged with the result so the caller can tell which item was edited.
     */
    int mIndex;
    private UserDataBase currentRecord;		// 現在の対象

    /**
     * Read by the history adapter, which sits inside a static nested class and cannot reach the
     * activity's instance fields.
     */
    private static int multiTokki = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tokki);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        mConnId = intent.getIntExtra("connectid", 0);
        currentRecord = AppCommon.getCurrentRecord(mConnId);
        mIndex = intent.getIntExtra("index", 0);
        // Three titles give 3, while a null or one-element title array gives 1.
        multiTokki = currentRecord.tokkiTitles != null && currentRecord.tokkiTitles.length > 1 ? currentRecord.tokkiTitles.length : 1;

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(intent.getStringExtra("title"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setOnMenuItemClickListener(this);

        // Gives the same result as the home item and the back key, but this path also stores the
        // navigation press in preferences when the caller check passes.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("content", mContentText);
                intent.putExtra("index", mIndex);

                if (checkCallingActivityIsRoomRec()) {
                    AppCommon.setPrefData(KEY_PRESSED_NAV_BTN, true);
                }

                setResult(RESULT_OK, intent);
                finish();
            }
        });

        mContentText = intent.getStringExtra("content");

        // 入力フィールドの表示
        mEditText = (EditText) findViewById(R.id.editText1);
        mEditText.setText(mContentText);
        // Attached after setText, so loading the initial text does not go through the watcher;
        // from here on every edit overwrites mContentText.
        mEditText.addTextChangedListener(new MyCustomEditTextListener());
    }

    /**
     * Returns true only when the short class name of the activity that started this one for a
     * result equals the given name; with no calling activity, a placeholder name is compared and
     * does not match.
     */
    private boolean checkCallingActivityIsRoomRec() {
        String callerClassName = "";
        if (this.getCallingActivity() != null) {
            callerClassName = this.getCallingActivity().getShortClassName();
        } else {
            callerClassName = "failed_get_class_name";
        }

        if (callerClassName != null && callerClassName.equals("jp.co.syrator.carewing2.RoomRecordActivity")) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_tokki, menu);

        // The history item stays hidden unless AppCommon's check returns true.
        if (!AppCommon.isSmaCARE()) menu.findItem(R.id.input_history).setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // ActionBarに表示されているアプリアイコンがタップされた場合の処理
                Intent intent = new Intent();
                intent.putExtra("content", mContentText);
                intent.putExtra("index", mIndex);

                setResult(RESULT_OK, intent);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("content", mContentText);
        intent.putExtra("index", mIndex);

        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        int id = item.getItemId();
        switch (id) {
            case R.id.input_history:
                showHistory();
                return true;
        }
        return false;
    }

    /**
     * The append fires the TextWatcher, which resets mContentText to the editor's whole text, so
     * the field ends up matching the editor; the cursor is then moved to the end.
     */
    private void copyText(String tex) {
        mContentText += tex;
        mEditText.length();
        mEditText.requestFocus();
        mEditText.append(tex);
        mEditText.setSelection(mEditText.length());
    }

    /**
     * Builds one title per part, and when the record has no titles the single slot stays null. The
     * loader address is the server data URL followed by the user id.
     */
    private void showHistory() {
        int len = currentRecord.tokkiTitles == null ? 0 : currentRecord.tokkiTitles.length;
        // Length is multiTokki, which equals the title count whenever there is more than one
        // title, so every copied title fits.
        String[] titles = new String[multiTokki];
        for (int i = 0; i < len; i++) titles[i] = currentRecord.tokkiTitles[i].title;
        mHistDialog = HistoryDialog.newInstance(AppCommon.getUrlDataGet(mConnId) + "" + currentRecord.riyousya_id, titles);
        mHistDialog.show(getSupportFragmentManager(), "historyDialog");
    }

    HistoryDialog mHistDialog;

    /**
     * Dialog that starts loading history when it is created and fills its list when loading ends.
     * It reaches the activity only through getActivity, and the cast when an entry is tapped needs
     * that activity to be a TokkiActivity.
     */
    public static class HistoryDialog extends DialogFragment implements DialogInterface.OnClickListener, LoaderManager.LoaderCallbacks<List<HistItem>> {
        private static final String DLG_TITLE = "";
        CustomAdapter mAdapter;

        static HistoryDialog newInstance(String addr, String[] titles) {
            HistoryDialog fragment = new HistoryDialog();
            Bundle args = new Bundle();
            args.putString("address", addr);
            args.putStringArray("titles", titles);
            fragment.setArguments(args);
            return fragment;
        }


        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // The adapter starts empty; onLoadFinished adds the loaded items later.
            List<HistItem> items = new ArrayList<HistItem>();
            mAdapter = new CustomAdapter(getActivity(), items, getArguments().getStringArray("titles"));
            ListView list = new ListView(getActivity());
            list.setAdapter(mAdapter);
            list.setCacheColorHint(Color.TRANSPARENT);
            list.setBackgroundColor(Color.WHITE);
            list.setDividerHeight(2);
            // Loader id 0 is also the id destroyed in onStop, and the arguments bundle carries the
            // address to onCreateLoader.
            getLoaderManager().initLoader(0, getArguments(), this);

            // The title shows the loading state until onLoadFinished replaces it.
            return new AlertDialog.Builder(getActivity()).setCancelable(false)
                    .setTitle("過去の特記:　サーバーから読み取り中…")
                    .setView(list).setNegativeButton(DLG_TITLE, this)
                    .create();
        }

        @Override
        public void onStop() {
            super.onStop();
            // Destroying the loader here makes a dialog created again start a fresh load and not
            // get the old result.
            getLoaderManager().destroyLoader(0);
        }

        /**
         * Nothing extra is done when the button is pressed; the dialog closes by default.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }

        @Override
        public Loader<List<HistItem>> onCreateLoader(int id, Bundle args) {
            // forceLoad starts the background fetch as soon as the loader is created.
            String addr = args.getString("address");
            AsyncHistoryLoader loder = new AsyncHistoryLoader(getActivity(), addr);
            loder.forceLoad();
            return loder;
        }

        @Override
        public void onLoadFinished(Loader<List<HistItem>> loader, List<HistItem>
                histItems) {
            // A null list means fetching or parsing failed. An empty list means the server had no
            // matching entries, and the title says so.
            if (histItems != null) {
                // データを取得できた場合はそのデータをアダプタにセットする
                for (HistItem item : histItems) {
                    mAdapter.add(item);
                }
                // リスト表示を更新させる
                mAdapter.notifyDataSetInvalidated();
                Dialog dlg = getDialog();
                if (dlg != null) dlg.setTitle(DLG_TITLE.concat(histItems.size() == 0 ? " 履歴はありません" : "(内容をタップすることで貼り付けます)"));
                return;
            }
            // 取得できなかった場合は、サーバーに接続できなかったという旨のテキストを表示する
            Dialog dlg = getDialog();
            if (dlg != null) dlg.setTitle("過去の特記: サーバーに接続できません");
        }

        @Override
        public void onLoaderReset(Loader<List<HistItem>> loader) {
        }

        /**
         * Adapter over HistItem rows. Each row shows a time, a name and up to eight title and text
         * pairs, and tapping any text pastes it.
         */
        public class CustomAdapter extends ArrayAdapter<HistItem> implements View.OnClickListener {

            private LayoutInflater mInflater;
            SimpleDateFormat mDateformatter;
            SimpleDateFormat mTimeformatter;
            Date mToday;
            String[] mTitles;

            public CustomAdapter(Context context, List<HistItem> items, String[] titles) {
                super(context, 0, items);

                mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                mDateformatter = new SimpleDateFormat("", Locale.JAPAN);
                mTimeformatter = new SimpleDateFormat("", Locale.JAPAN);
                mToday = new Date();
                mTitles = titles;
            }

            class ViewHolder {
                TextView timeText;
                TextView nameText;
                RowHolder[] rows;
                TableRow tableRow;
            }

            class RowHolder {
                TableRow tableRow;
                TextView tokkiText;
                TextView titleText;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // The three id arrays are matched by index, so entry i of each names the row,
                // title and text of the i-th pair; they must keep the same length of eight.
                final int[] tokkiTextIds = {R.id.tokkiTextView, R.id.tokkiTextView01, R.id.tokkiTextView02, R.id.tokkiTextView03, R.id.tokkiTextView04, R.id.tokkiTextView05, R.id.tokkiTextView06, R.id.tokkiTextView07};
                final int[] textIds = {R.id.textView1, R.id.textView2, R.id.textView3, R.id.textView4, R.id.textView5, R.id.textView6, R.id.textView7, R.id.textView8};
                final int[] rowIds = {R.id.tokkiRow, R.id.tokkiRow01, R.id.tokkiRow02, R.id.tokkiRow03, R.id.tokkiRow04, R.id.tokkiRow05, R.id.tokkiRow06, R.id.tokkiRow07};


                ViewHolder holder;
                // Views are looked up once per inflated row and cached in the tag, and recycled
                // views reuse that holder.
                if (convertView == null) {
                    // メイン部分のレイアウトを取得する
                    convertView = mInflater.inflate(R.layout.history_list_item, parent, false);
                    holder = new ViewHolder();
                    // 時刻内容表示用
                    holder.timeText = (TextView) convertView.findViewById(R.id.timeTextView);

                    // 職員名表示用
                    holder.nameText = (TextView) convertView.findViewById(R.id.nameTextView);
                    holder.rows = new RowHolder[8];
                    for (int i = 0; i < 8; ++i) {
                        RowHolder r = new RowHolder();
                        holder.rows[i] = r;
                        r.tableRow = (TableRow) convertView.findViewById(rowIds[i]);
                        r.titleText = (TextView) convertView.findViewById(textIds[i]);
                        r.tokkiText = (TextView) convertView.findViewById(tokkiTextIds[i]);
                    }
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // 表示する要素のデータ取得
                HistItem item = getItem(position);
                // TextViewに情報をセットしていく
                holder.timeText.setText(mDateformatter.format(item.start) + mTimeformatter.format(item.start));

                holder.nameText.setText(item.name);
                // Splitting with limit multiTokki gives at most that many parts, which matches the
                // length of mTitles, so the title lookup below stays in range; parts past the
                // eighth are not shown.
                String[] tokki = item.tokki.split("", multiTokki);
                // Rows with no part are hidden, so a recycled view never shows leftover rows from
                // an earlier item.
                for (int i = 0; i < 8; ++i) {
                    if (i < tokki.length) {
                        RowHolder r = holder.rows[i];
                        r.titleText.setText(mTitles[i]);
                        r.tokkiText.setText(tokki[i]);
                        // The adapter itself handles the tap.
                        r.tokkiText.setOnClickListener(this);
                        r.tableRow.setVisibility(View.VISIBLE);
                    } else {
                        holder.rows[i].tableRow.setVisibility(View.GONE);
                    }
                }
                return convertView;
            }

            /**
             * Counts whole days, truncated, from the given date to the moment the adapter was
             * created, so a date 36 hours back gives 1.
             */
            private String pastDay(Date day) {
                int days = (int) ((mToday.getTime() - day.getTime()) / (1000L * 60 * 60 * 24));
                switch (days) {
                    case 0:
                        return "";
                    case 1:
                        return "";
                    default:
                        return Long.toString(days) + "";
                }
            }

            @Override
            public void onClick(View v) {
                // Appends the tapped text to the activity's editor and then closes the dialog.
                TextView tv = (TextView) v;
                String txt = tv.getText().toString();
                ((TokkiActivity) getActivity()).copyText(txt);
                dismiss();
            }
        }
    }

    /**
     * One parsed history line. start is shown in the list, while end is parsed but not displayed
     * by the adapter.
     */
    public static class HistItem {
        public Date start;
        public Date end;
        public String name;
        public String tokki;
    }

    /**
     * Fetches history text from the given address on a background thread and parses it into items.
     */
    static class AsyncHistoryLoader extends AsyncTaskLoader<List<HistItem>> {
        String address;
        public AsyncHistoryLoader(Context context, String addr) {
            super(context);
            address = addr;
        }

        @Override
        public List<HistItem> loadInBackground() {
            String historyText = "";
            try {
                // A failed fetch is swallowed, and historyText keeps its initial value.
                historyText = UserDataBase.getServerData(address);
            } catch (Exception e) {
            }
            final String newline = "\r\n";
            // Lines are split on CRLF.
            String[] lines = historyText.split(newline);
            List<HistItem> items = null;
            try {
                items = new ArrayList<HistItem>();
                for (int l = 0; l < lines.length ; l++) {
                    // A negative limit keeps trailing empty fields, so a line that ends in tabs
                    // still has all its fields.
                    String[] fld = lines[l].split("\t", -2);
                    // Only lines whose first field is 10 become items; a non-numeric first field
                    // throws and ends parsing.
                    if (Integer.parseInt(fld[0]) != 10) continue;
                    HistItem item = new HistItem();
                    item.start = AppCommon.parseDateString(fld[1]);
                    item.end = AppCommon.parseDateString(fld[2]);
                    item.name = fld[3];
                    item.tokki = fld[4].replace("", "\n");
                    items.add(item);
                }
            } catch (Exception e) {
                // Any failure, such as a line with fewer than five fields, discards every item and
                // returns null, which the dialog shows as a connection error.
                items = null;
            }
            return items;
        }
    }

    /**
     * Keeps mContentText current on every edit, because the result intents read that field and not
     * the editor.
     */
    private class MyCustomEditTextListener implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            mContentText = s.toString();    // 最新の入力内容を取得する。Activityが終了する時に値が必要なので
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Preference key set when the user leaves through the navigation button and the caller check
     * passes.
     */
    private final String KEY_PRESSED_NAV_BTN = "pressedNavBtn";
}
