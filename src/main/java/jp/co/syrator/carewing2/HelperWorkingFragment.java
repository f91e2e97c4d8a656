/*
 * Builds the list of one day's service, room-record and task entries and shows them as cards in a
 * RecyclerView with pull-to-refresh. The day comes from the fragment arguments written by
 * newInstance. Records are read from AppCommon in onCreate and replaced whenever onListUpdate
 * delivers new ones. makeList filters each record's services to that day, turns matches into
 * ListItemBean rows sorted by time, and sets a fresh ListAdapter1. A swipe asks the hosting
 * HelperWorkingActivity to reload the same date, and taps on card buttons call back into that
 * activity with the row's connection index and ids.
 */
package jp.co.syrator.carewing2;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HelperWorkingFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, HelperWorkingActivity.ReloadEvent {
    private SwipeRefreshLayout mSwipeRefresh;
    /**
     * The records makeList loops over. It is set in onCreate and replaced on each onListUpdate,
     * and it must be non-null before onCreateView because makeList iterates it without a check.
     */
    protected UserDataBase[] currentRecords;

    /**
     * Only the epoch millis are stored, under "date". onRefresh and makeList both read the date
     * back from these arguments, so the time of day passed in is kept here and is truncated only
     * when the list is built.
     */
    public static HelperWorkingFragment newInstance(long date) {
        HelperWorkingFragment fragment = new HelperWorkingFragment();
        Bundle args = new Bundle();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(date);
        args.putLong("date", date);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Called before getRecords, and both calls receive the same activity.
        AppCommon.init(getActivity());

        currentRecords = AppCommon.getRecords(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.helper_working_fragment, container, false);

        // Runs on the freshly inflated root rather than getView(), because getView() stays null
        // until onCreateView returns.
        makeList(rootView);

        // The listener is attached after the first list is built, so a swipe can never trigger a
        // reload before the list exists.
        mSwipeRefresh = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_refresh_widget);
        mSwipeRefresh.setOnRefreshListener(this);
        return rootView;
    }

    @Override
    public void onRefresh() {
        // Reloads this fragment's own stored date, not whatever the activity currently shows.
        long dateTimeInMillis = getArguments().getLong("date");
        Calendar newDate = Calendar.getInstance();
        newDate.setTimeInMillis(dateTimeInMillis);
        // The cast requires the host activity to be a HelperWorkingActivity.
        HelperWorkingActivity activity = ((HelperWorkingActivity)getActivity());
        activity.reload(newDate);
    }

    @Override
    public void onStartLoad() {
        // Only turns the spinner on. onListUpdate turns it off after the rebuild. mSwipeRefresh is
        // set in onCreateView, so this must not arrive before the view exists.
        mSwipeRefresh.setRefreshing(true);
    }

    @Override
    public void onListUpdate(UserDataBase[] records) {
        // The new records replace the old ones. The list is then rebuilt from getView(), which is
        // non-null only after onCreateView.
        currentRecords = records;
        makeList(getView());
        if (mSwipeRefresh.isRefreshing()) {
            mSwipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Truncates the stored time to midnight of the same day. For example, a 14:30 date becomes
     * 00:00, and isSameDay compares each entry against it. Because && binds tighter than ||, the
     * condition keeps three cases, each with its own time field: a plain service whose planned
     * start is that day, a room record whose actual start is that day, or a task service whose
     * planned start is that day.
     */
    private void makeList(View rootView) {
        long dateTimeInMillis = getArguments().getLong("date");
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(dateTimeInMillis);
        day.set(Calendar.HOUR_OF_DAY, 00);
        day.set(Calendar.MINUTE, 00);
        day.set(Calendar.SECOND, 00);
        day.set(Calendar.MILLISECOND, 000);
        Date dateday = day.getTime();
        // Gives 24-hour times. A service planned for 09:05 to 10:30 shows as "09:05～10:30".
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.JAPAN);

        List<ListItemBean> items = new ArrayList<>();
        for(UserDataBase userData: currentRecords) {
            for (Map.Entry<String, UserDataBase.ServiceData> entry : userData.serviceDict.entrySet()) {
                UserDataBase.ServiceData service = entry.getValue();
                String service_id = entry.getKey();
                // Any exception while reading or building one entry drops only that entry, and the
                // loop continues. One example is a riyousya_id missing from riyousyaDict, whose
                // null lookup then throws on .name.
                try{
                if (service.IsService() && AppCommon.isSameDay(dateday, service.start_time)
                        || service.IsRoomRecord() && AppCommon.isSameDay(dateday, service.r_start_time)
                        || (service.IsTaskService(service_id) && AppCommon.isSameDay(dateday, service.start_time))
                        ){
                    ListItemBean item = new ListItemBean();
                    item.isKannai = service.IsRoomRecord();

                    // Room records are positioned by their actual start and carry no planned
                    // range. Other entries are positioned by their planned start and show the
                    // planned range.
                    if (service.IsRoomRecord()){
                        item.time = service.r_start_time;
                        item.planTime = "";
                    } else {
                        item.time = service.start_time;
                        item.planTime = sdf.format(service.start_time) + "～" + sdf.format(service.end_time);
                    }
                    // The actual range is filled in only for completed entries. A canceled status
                    // then overrides it with the cancel text, even when the entry is complete.
                    String realTime = "";
                    if ( service.IsComplete()){
                        realTime = sdf.format(service.r_start_time) + "～" + sdf.format(service.r_end_time);
                    }
                    if(service.status == UserDataBase.ServiceData.state_canceled){
                        realTime = "キャンセル";
                    }
                    item.realTime = realTime;
                    item.name         = userData.riyousyaDict.get(service.riyousya_id).name;
                    item.heya         = userData.riyousyaDict.get(service.riyousya_id).heya;
                    item.id           = service.riyousya_id;
                    item.service_id   = service_id;
                    item.completed    = service.IsComplete();
                    item.unplanned    = service.unplanned;
                    // The edit button is enabled only for completed entries.
                    item.editButton = (item.completed) ? true : false;

                    // Both sync-pending statuses set needsync, and the adapter then draws the
                    // actual time in red.
                    item.needsync     = service.status == UserDataBase.ServiceData.state_needsync || service.status == UserDataBase.ServiceData.state_cancelsync;
                    item.planButton = true;
                    item.histButton = true;
                    item.isCompelete = service.IsComplete();
                    item.isSyounin = service.syounin_flag;
                    item.useReadModeFlg = userData.isSupport_server_tanmatsu_readmode_flag();
                    // An empty kigou falls back to a fixed label: the room-record label for room
                    // records, and for other entries the unplanned label or an empty name. A null
                    // kigou would throw and drop the entry through the catch.
                    if (service.IsRoomRecord()){
                        if (service.kigou.equals("")){
                            item.serviceName = "館内記録";
                        } else {
                            item.serviceName = service.kigou;
                        }
                    }
                    else {
                        if (service.kigou.equals("")){
                            if (service.unplanned){
                                item.serviceName = "予定外";
                            } else {
                                item.serviceName = "";
                            }
                        } else {
                            item.serviceName = (service.kigou);
                        }

                    }
                    item.connId = service.connIndex;
                    // One flavor check always enables the user-info link. Otherwise the link is
                    // enabled only when the record supports user info and the user id is non-zero.
                    if (AppCommon.isSmaCARE()) {
                        item.riyousyaInfoButton = true;
                    }else {
                        if (userData.isSupportUserInfo() && item.id != 0) {
                            item.riyousyaInfoButton = true;
                        }
                    }
                    item.gyoumu_yotei = service.gyoumu_yotei;
                    // Task-schedule entries blank the user name, so the adapter shows no name for
                    // them. They also carry the unplanned-task flag and their comment.
                    if(item.gyoumu_yotei){
                        item.name = "";
                        item.unplanned_task = service.unplanned_task;
                        item.taskServiceComment = service.taskServiceComment;
                    }
                    items.add(item);
                }
            } catch (Exception e){}
            }
        }

        // Sorts ascending by the time chosen above: actual start for room records, planned start
        // for everything else.
        Collections.sort(items, new dateComparator());

        //リストを作成
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.helperrecyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);   //リスト内の要素が一定のサイズの場合はtrueを指定
        // A new adapter is built from the new item list on every rebuild rather than updating the
        // old one. The cast requires a HelperWorkingActivity host.
        recyclerView.setAdapter(new ListAdapter1((HelperWorkingActivity)getActivity(), items));
    }

    /**
     * One card's display data. The default values are the ones the adapter treats as blank or
     * hidden.
     */
    public class ListItemBean {
        public Date time;
        public String planTime;
        public String realTime;
        public String name = "";
        public String heya = "";
        public int id = 0;
        public String service_id = "";
        public String serviceName = "";
        public boolean completed;
        public boolean unplanned;
        public boolean needsync;
        public boolean editButton = true;
        public boolean histButton = true;
        public boolean planButton = true;
        public boolean isCompelete = false;
        public boolean isKannai = false;
        public boolean isSyounin = false;
        public boolean useReadModeFlg = false;
        public boolean gyoumu_yotei = false;   //業務予定のデータか？
        public boolean unplanned_task = false;
        public String taskServiceComment = "";
        public int connId = 0;
        public boolean riyousyaInfoButton = false;
    }

    /**
     * Orders rows by time, earliest first. compareTo throws if the first row's time is null.
     */
    public static class dateComparator implements Comparator<ListItemBean> {
        public int compare(ListItemBean obj1, ListItemBean obj2) {
            return obj1.time.compareTo(obj2.time);
        }
    }

    /**
     * Binds ListItemBean rows to card views. Each click listener reads the position stored in its
     * view's tag at bind time and looks the row up in mList, the list given to the constructor.
     */
    static class ListAdapter1 extends RecyclerView.Adapter<ListAdapter1.ViewHolder> {
        private LayoutInflater mLayoutInflater;
        private List<ListItemBean> mList;
        private HelperWorkingActivity activity;

        /**
         * Holds the card's views, found once per inflated layout. findViewById yields null for an
         * id the layout lacks, which is why binding checks the buttons, the comment area and
         * serviceText for null. card, planTime, realTime and planUserName are used without checks.
         */
        static class ViewHolder extends RecyclerView.ViewHolder {
            LinearLayout card;
            TextView planTime;
            TextView realTime;
            TextView planUserName;
            Button editButton;
            Button histButton;
            Button planButton;
            TextView serviceText;
            RelativeLayout taskServiceCommentRelativeLayout;
            TextView taskServiceCommentText;

            public ViewHolder(View itemView) {
                super(itemView);
                card = (LinearLayout) itemView.findViewById(R.id.inner_card);
                planTime = (TextView) itemView.findViewById(R.id.planTime);
                realTime = (TextView) itemView.findViewById(R.id.realTime);
                planUserName = (TextView) itemView.findViewById(R.id.planUserName);
                editButton = (Button) itemView.findViewById(R.id.editButton);
                histButton = (Button) itemView.findViewById(R.id.histButton);
                planButton = (Button) itemView.findViewById(R.id.planButton);
                serviceText = (TextView) itemView.findViewById(R.id.serviceTextView);
                taskServiceCommentRelativeLayout = (RelativeLayout) itemView.findViewById(R.id.linearLayout4TaskComment);
                taskServiceCommentText = (TextView) itemView.findViewById(R.id.taskServiceTextView1);
            }
        }

        public ListAdapter1(HelperWorkingActivity context, List<ListItemBean> list) {
            this.mLayoutInflater = LayoutInflater.from(context);
            this.mList = list;
            this.activity = context;

        }

        @Override
        public ListAdapter1.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            int resId;
            // The card layout is picked by a flavor check. Both layouts need the ids that binding
            // uses without null checks.
            if (AppCommon.isSmaCARE()) {
                // smaCARE
                resId = R.layout.helpertoplistitem_smacare;
            }else {
                resId = R.layout.helpertoplistitem;
            }
            View view = mLayoutInflater.inflate(resId, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            final ListItemBean bean = mList.get(position);

            // The default card background. Completed entries switch to the second color, and both
            // are drawn fully opaque.
            int r = 187;
            int g = 254;
            int b = 251;
            if (bean.isCompelete) {
                r = 197;
                g = 225;
                b = 165;
            }
            holder.card.setBackgroundColor(Color.argb(255, r, g, b));

            // Shows "room name 様" when a room is set, or "name 様" when it is not. Task-schedule
            // entries get empty text either way.
            String userName = "";
            if (!"".equals(bean.heya)) {
                if (bean.gyoumu_yotei == false) {
                    userName = bean.heya + " " + bean.name + " 様";
                }
            } else {
                if (bean.gyoumu_yotei == false) {
                    userName = bean.name + " 様";
                }
            }
            holder.planUserName.setText(userName);

            //権限で1:閲覧のみのフラグが立っていたら編集を閲覧に変更
            boolean isReadOnly = false;
            if(AppCommon.isOrix()) {
                // オリックスは権限に関わらずボタンは「編集」と表示させる
            }else {
                // Non-short-circuit & on two booleans gives the same result as &&, so read-only
                // applies only when both flags are set.
                if (bean.useReadModeFlg & bean.isSyounin) {
                    isReadOnly = true;
                }
            }
            //利用者詳細を表示するか
            holder.planUserName.setClickable(false);
            if (bean.riyousyaInfoButton && !bean.gyoumu_yotei) {
                holder.planUserName.setTag(position);
                holder.planUserName.setClickable(true);
                holder.planUserName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ListItemBean item = mList.get((int) v.getTag());
                        int id = item.id;
                        MyLog.out(activity, "会員情報：" + String.valueOf(id));
                        // Under one flavor this opens the instructions screen with mode 2.
                        // Otherwise it opens the user record for the same id.
                        if (AppCommon.isSmaCARE()) {
                            activity.startInstructionsActivity(item.connId, 2, id, item.service_id);
                        }else {
                            activity.startRiyousyaRecord(item.connId, id);
                        }

                    }
                });
            }
            // Shown only when the schedule setting is on. INVISIBLE keeps the slot when there is
            // no planned range, while GONE removes it entirely. Unplanned entries get a cyan
            // background.
            if(AppCommon.SettingUseSchedule) {
                holder.planTime.setText(bean.planTime);
                holder.planTime.setBackgroundColor(bean.unplanned ? Color.CYAN : Color.WHITE);
                holder.planTime.setVisibility(bean.planTime.equals("") ? View.INVISIBLE : View.VISIBLE);
            } else {
                holder.planTime.setVisibility(View.GONE);
            }
            holder.realTime.setText(bean.realTime);
            // Actual times still waiting to sync are drawn in red, all others in white.
            holder.realTime.setTextColor(bean.needsync ? Color.RED : Color.WHITE);
            holder.realTime.setVisibility(bean.realTime.equals("") ? View.INVISIBLE : View.VISIBLE);

            if (holder.editButton != null) {
                // Read-only rows show the view label. Task-schedule entries also show the view
                // label unless one flavor check holds, in which case the read-only result stands.
                String textEdit = (isReadOnly) ? "閲覧" : "編集";
                // 業務予定はSOMPO以外「閲覧」表示
                textEdit = (AppCommon.isSOMPO() || bean.gyoumu_yotei == false) ? textEdit : "閲覧";
                holder.editButton.setText(textEdit);
                holder.editButton.setEnabled(bean.editButton);
                holder.editButton.setTag(position);

                // Room records open the in-room screen. Other entries open the task screen for
                // task-schedule rows or the service edit screen otherwise, always using the tagged
                // row's service_id.
                if (bean.isKannai) {
                    holder.editButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ListItemBean item = mList.get((int) v.getTag());
                            String id = item.service_id;
                            MyLog.out(activity, "カレンダー/編集or閲覧：" + id);
                            activity.startInRoomActivity(item.connId, id);
                        }
                    });
                } else {
                    holder.editButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ListItemBean item = mList.get((int) v.getTag());
                            String id = item.service_id;
                            MyLog.out(activity, "カレンダー/編集or閲覧：" + id);
                            if (item.gyoumu_yotei) {
                                //業務予定
                                activity.startTaskTopActivity(item.connId, item.service_id, true, item.unplanned_task);
                            } else {
                                //業務実績
                                activity.startServiceTopActivity4Edit(item.connId, id);
                            }
                        }
                    });
                }
            }
            if (holder.histButton != null){
                // Hidden for task-schedule rows. Under one flavor check it is made visible and
                // then hidden again, but its enabled state, tag and listener are still set.
                if (bean.gyoumu_yotei){
                    holder.histButton.setVisibility(View.GONE);
                }else {
                    holder.histButton.setVisibility(View.VISIBLE);
                    if (AppCommon.isLight()) {
                        holder.histButton.setVisibility(View.GONE);
                    }
                    holder.histButton.setEnabled(bean.histButton);
                    holder.histButton.setTag(position);

                    holder.histButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ListItemBean item = mList.get((int) v.getTag());
                            int id = item.id;
                            MyLog.out(activity, "（カレンダー）履歴：" + String.valueOf(id));
                            // Mode 1 opens history here. The plan button uses mode 0 and the
                            // user-info link uses mode 2.
                            activity.startInstructionsActivity(item.connId, 1, id, item.service_id);
                        }
                    });
                }
            }

            if (holder.planButton != null){
                if (bean.gyoumu_yotei){
                    holder.planButton.setVisibility(View.GONE);
                }else if (!AppCommon.isLight() && !AppCommon.isSms()) {
                    holder.planButton.setVisibility(View.VISIBLE);
                    holder.planButton.setEnabled(bean.planButton);
                    holder.planButton.setTag(position);
                    holder.planButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ListItemBean item = mList.get((int) v.getTag());
                            int id = item.id;
                            MyLog.out(activity, "（カレンダー）計画書：" + String.valueOf(id));
                            activity.startInstructionsActivity(item.connId, 0, id, item.service_id);

                        }
                    });
                } else {
                    holder.planButton.setVisibility(View.GONE);
                }
            }
            //業務予定
            if (holder.taskServiceCommentRelativeLayout != null) {
                if (bean.gyoumu_yotei) {
                    String commentText = "";
                    holder.taskServiceCommentRelativeLayout.setVisibility(View.VISIBLE);
                    holder.taskServiceCommentText.setVisibility(View.VISIBLE);
                    // Only the first 24 characters are kept. A 30-character comment shows
                    // characters 0 through 23.
                    commentText = (bean.taskServiceComment.length() > 24) ? bean.taskServiceComment.substring(0, 24) : bean.taskServiceComment;
                    holder.taskServiceCommentText.setText(commentText);
                }else {
                    holder.taskServiceCommentRelativeLayout.setVisibility(View.GONE);
                    holder.taskServiceCommentText.setVisibility(View.GONE);
                }
            }
            //業務名
            if(holder.serviceText != null){
                // Always visible, even when serviceName is empty.
                holder.serviceText.setVisibility(View.VISIBLE);
                holder.serviceText.setText(bean.serviceName);
            }

        }

        @Override
        public int getItemCount() {
            // 行の数を返す
            return mList.size();
        }
    }


}
