/*
 * Builds two checkbox lists for the current service record, one of service codes and one of kasan
 * codes, and keeps their checked state in step with the hosting ServiceTopActivity. onCreateView
 * walks every day in the record's code dictionaries, keeps a code only when checkItem or
 * checkKasanItem finds its id in the service's initial item arrays, and takes its first checked
 * state from the activity. Two RecyclerView adapters show the kept items two per row, and a tap
 * writes the new state into the item and then into the activity. modifyChecks copies state back
 * from the activity and uses the lists and adapters that onCreateView creates, so it must only run
 * after that.
 */
package jp.co.syrator.carewing2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class TabCheckListFragment extends TabCommonFragment {
    /**
     * Returned by getTAG, which the base fragment can use to identify this tab.
     */
    private static final String TAG = "TabChecksFragment";

    //サービスコードチェック項目データ
    class CheckItem {
        String text;    //テキスト
        int color;      //種別色
        boolean checked;//チェック状態
        /**
         * Used both as the key for the activity's checked-state lookups and as the argument passed
         * back when a box is tapped.
         */
        int id;        //サービスコードID
    }

    //加算コード用のチェック項目データ
    class checkKasanItem {
        String text;    //テキスト
        int color;
        boolean checked; //チェック状態
        int id;        //加算コードID
    }

    //チェックリスト
    List<CheckItem> mList;

    //加算コード用のチェック項目リスト
    List<checkKasanItem> mKasanList;

    //RecyclerView用アダプタ
    private RecyclerView.Adapter mAdapter;
    /**
     * Kept as a field so that modifyChecks can refresh the kasan list after onCreateView has built
     * it.
     */
    private RecyclerView.Adapter mAdapterKasan;

    //本日の加算の表示フラグ
    boolean visible_flg = true;

    public TabCheckListFragment() {
    }

    /*
     * 新規インスタンス作成
     */
    public static TabCheckListFragment newInstance(boolean editmode, int connectid){
        // The edit mode and connect id travel in the arguments Bundle, so the fragment can be
        // rebuilt by the framework without a custom constructor.
        TabCheckListFragment fragment = new TabCheckListFragment();
        Bundle args = new Bundle();
        args.putBoolean("editmode", editmode);
        args.putInt("connectid", connectid);
        fragment.setArguments(args);
        return fragment;
    }

    /*
     * onCreate
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /* チェックアイテムにするかどうかの判定 */
    private UserDataBase.ServiceCode checkItem(int day, int code){
        //対象日のサービスコード配列
        UserDataBase.ServiceCode[] codes = currentRecord.serviceCodeDict.get(day);

        // Both the day and the code index must be valid, because codes[code] is read inside the
        // loop without a bounds check.
        UserDataBase.ServiceItem[] serviceSouce= currentRecord.service.sintai_init;

        if(serviceSouce != null){
            // Linear scan that returns on the first match, so an id appearing twice in sintai_init
            // still yields a single result; a null array or no match gives null.
            for(int i = 0; i < serviceSouce.length; i++ ){
                if( codes[code].id == serviceSouce[i].service_id ){
                    //チェックマークのリストに存在する時
                    return codes[code];
                }
            }
        }
        return null;
    }

    /* チェックアイテムにするかどうかの判定 */
    private UserDataBase.KasanCode checkKasanItem(int day, int code){
        //対象日の加算コード配列
        UserDataBase.KasanCode[] codes = currentRecord.KasanCodeDict.get(day);

        // Same scan as checkItem, but matching the day's kasan code against Kasan_id in
        // kasan_init.
        UserDataBase.KasanItem[] serviceSouce= currentRecord.service.kasan_init;

        if(serviceSouce != null){
            for(int i = 0; i < serviceSouce.length; i++ ){
                if( codes[code].id == serviceSouce[i].Kasan_id ){
                    //チェックマークのリストに存在する時
                    return codes[code];
                }
            }
        }
        return null;
    }

    /*
     * onCreateView
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the host to be a ServiceTopActivity, whose isChecked, modifyCheckMark
        // and modifyKasanMark methods this fragment depends on.
        ServiceTopActivity activity = (ServiceTopActivity)getActivity();

        //リスト初期化
        mList = new ArrayList<CheckItem>();

        //加算コードリスト初期化
        mKasanList = new ArrayList<checkKasanItem>();

        //リストデータを作成
        int palette[] = currentRecord.colorPalette;

        // One day counter is reused by both loops, and each loop resets it to 0.
        int day = 0;
        for(day = 0; day<currentRecord.serviceCodeDict.size();day++){
            //対象日のサービスコード配列
            UserDataBase.ServiceCode[] codes = currentRecord.serviceCodeDict.get(day);
            // Each day's codes are appended in order, so the list is flattened across days; a code
            // kept on two days produces two items with the same id.
            for(int code=0; code<codes.length; code++){
                if(checkItem(day,code) != null){
                    CheckItem item = new CheckItem();
                    item.text = codes[code].shortName;
                    // The modulo wraps the type onto the palette, so with 4 colours a type of 5
                    // picks palette[1].
                    item.color = palette[codes[code].type % palette.length];
                    item.checked = activity.isChecked(codes[code].id);
                    item.id = codes[code].id;
                    mList.add(item);
                }
            }
        }

        //加算コードリストデータを作成
        if(currentRecord.KasanCodeDict != null ) {
            for(day = 0; day<currentRecord.KasanCodeDict.size();day++) {
                UserDataBase.KasanCode[] codes_k = currentRecord.KasanCodeDict.get(day);
                for(int code=0; code<codes_k.length; code++){
                    //加算コード採否判定
                    if (checkKasanItem(day,code ) != null) {
                        checkKasanItem item = new checkKasanItem();
                        item.text = codes_k[code].shortName;
                        item.checked = activity.isChecked(codes_k[code].id);
                        item.id = codes_k[code].id;
                        mKasanList.add(item);
                    }
                }
            }
        }


        //ビューを作成
        View view = inflater.inflate(R.layout.tab_checklist, container, false);
        // Both lists use a vertical LinearLayoutManager, and each adapter keeps a reference to the
        // same list object the fragment holds.
        RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.checksRecyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new listAdapter(getActivity(), mList);
        recyclerView.setAdapter(mAdapter);

        //ビューを作成
        RecyclerView recyclerViewKasan = (RecyclerView)view.findViewById(R.id.checksKasanRecyclerview);
        recyclerViewKasan.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapterKasan = new kasanlistAdapter(getActivity(), mKasanList);
        recyclerViewKasan.setAdapter(mAdapterKasan);

        //加算コードが一つも存在しない場合は本日の加算のchecksKasanRecyclerviewその表示領域を非表示に
        if(mKasanList.size() == 0 ) {
            visible_flg = false;
        }

        if(!visible_flg){
            //本日の加算が非表示処理
            TextView kasanShow =(TextView)view.findViewById(R.id.TodaysKasan);
            kasanShow.setVisibility(View.GONE);
            recyclerViewKasan.setVisibility(View.GONE);
            //チェックリストを全高で表示
            recyclerView.getLayoutParams().height =-1;
        };

        // Runs one sync pass right after the lists are built; the adapters are notified only if an
        // item differs from the activity's current state.
        modifyChecks();
        return view;
    }

    //サービスコードチェックをリストに反映
    private void setServiceChecks(int sid, boolean state){
        ServiceTopActivity activity = (ServiceTopActivity) getActivity();
        // The activity holds the real checked state; the fragment's items only mirror it for
        // display.
        activity.modifyCheckMark(sid, state);
    }

    //加算コードチェックをリストに反映
    private void setKasanChecks(int kasanId, boolean state){
        ServiceTopActivity activity = (ServiceTopActivity) getActivity();
        // Kasan taps go to a separate activity method, so the two kinds of code keep separate
        // marks.
        activity.modifyKasanMark(kasanId, state);
    }

    //データからmListに反映
    public void modifyChecks(){
        // Records whether any item changed, so that unchanged data causes no redraw.
        boolean f = false;
        ServiceTopActivity activity = (ServiceTopActivity) getActivity();

        for(CheckItem item: mList){
            // Service items are compared with isChecked, and kasan items below with
            // isKasanChecked.
            boolean state = activity.isChecked(item.id);
            if(state == item.checked) continue;
            f = true;
            item.checked = state;
        }

        //加算コード用のリスト
        for(checkKasanItem item: mKasanList) {
            boolean state = activity.isKasanChecked(item.id);
            if (state == item.checked) continue;
            f = true;
            item.checked = state;
        }

        // One changed item in either list refreshes both adapters, because both share the single
        // flag.
        if(f) {
            mAdapter.notifyDataSetChanged();
            mAdapterKasan.notifyDataSetChanged();
        }
    }

    @Override
    boolean isNotEmptyRecord(boolean showToast){
        //false固定
        boolean f = false;
        return f;
    }

    @Override
    protected String getTAG() {return TAG;}

    @Override
    void setServiceRecord(UserDataBase.ServiceData record) throws Exception {
    }

    //サービスコードチェック用アダプタ
    class listAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
        //レイアウトインフレータ
        LayoutInflater mLayoutInflater;

        //チェックリスト
        List<CheckItem> mList;

        //ダミーデータ
        CheckItem mDummyItem;

        //インスンタンス作成
        public listAdapter(Context context, List<CheckItem> list) {
            //レイアウトインフレータ作成
            mLayoutInflater = LayoutInflater.from(context);
            //リストを保持
            this.mList = list;
            //空データ作成
            mDummyItem = new CheckItem();
            // The empty text marks this item as padding; onBindViewHolder hides any slot whose
            // text length is 0.
            mDummyItem.text = "";
        }

        //チェック項目保持クラス
        class ChecksHolder extends RecyclerView.ViewHolder {
            public CheckBox[] checks;
            public ChecksHolder(View itemView) {
                super(itemView);
                // Each row layout holds two checkboxes, which matches the two items that every row
                // position covers.
                checks = new CheckBox[2];
                checks[0] = (CheckBox) itemView.findViewById(R.id.checkBox1);
                checks[1] = (CheckBox) itemView.findViewById(R.id.checkBox2);
            }
        }

        //メッセージ表示保持クラス
        class MsgHolder extends RecyclerView.ViewHolder {
            public TextView msgTextView;
            public MsgHolder(View itemView){
                super(itemView);
                msgTextView = (TextView) itemView.findViewById(R.id.messageTextView);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // まずはitemのViewを作る
            View v;
            RecyclerView.ViewHolder holder;
            // View type 0 is a checkbox row and 1 is the message row; getItemViewType decides
            // between them from the list size alone.
            if(viewType == 0) {
                v = mLayoutInflater.inflate(R.layout.check_list_row, parent, false);
                holder = new ChecksHolder(v);
            }
            else{
                v = mLayoutInflater.inflate(R.layout.message, parent, false);
                holder = new MsgHolder(v);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // データとviewを関連づける
            if(holder.getItemViewType() == 0) {
                CheckItem[] item = new CheckItem[2];
                // Row position p covers list indexes 2p and 2p+1; with 5 items, row 2 shows item 4
                // and the dummy.
                item[0] = mList.get(position * 2);
                if(position * 2 + 1 < mList.size()){
                    item[1] = mList.get(position * 2 + 1);
                }
                else{
                    item[1] = mDummyItem;
                }
                ChecksHolder checksHolder = (ChecksHolder)holder;
                for(int i=0; i<2; i++){
                    if(item[i].text.length() > 0) {
                        checksHolder.checks[i].setChecked(item[i].checked);
                        checksHolder.checks[i].setText(item[i].text);
                        checksHolder.checks[i].setTextColor(item[i].color);
                        checksHolder.checks[i].setVisibility(View.VISIBLE);
                        // The tag stores the item's list index at bind time, so a click on a
                        // recycled holder reads the index of the item it now shows.
                        checksHolder.checks[i].setTag(position * 2 + i);
                        checksHolder.checks[i].setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                CheckBox checkBox = (CheckBox)v;
                                int pos = (int)v.getTag();
                                // Writing the state into the item first keeps the box correct when
                                // the row is bound again after scrolling.
                                mList.get(pos).checked = checkBox.isChecked();
                                setServiceChecks(mList.get(pos).id, checkBox.isChecked());
                            }
                        });
                    }
                    else{
                        // INVISIBLE rather than GONE keeps the empty slot's width, so a lone last
                        // item stays in the left column.
                        checksHolder.checks[i].setVisibility(View.INVISIBLE);
                    }
                }
            }
            else{
                MsgHolder msgHolder = (MsgHolder)holder;
                // Shown as the only row when no service code passed the filter.
                msgHolder.msgTextView.setText("チェックなし");
            }
        }

        @Override
        public int getItemCount() {
            // データ数を返す
            if(mList.size() == 0) return 1;     //メッセージ表示行
            else return (mList.size()+1)/2;
        }

        @Override
        public int getItemViewType(int position) {
            if(mList.size() == 0) return 1;
            else return 0;
        }

        @Override
        public void onClick(View v) {
        }
    }

    //本日の加算　用のリストアダプタ
    class kasanlistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
        //レイアウトインフレータ
        LayoutInflater mLayoutInflater;

        //加算コードリスト
        List<checkKasanItem> mList;

        //ダミーデータ
        checkKasanItem mDummyItem;

        //インスンタンス作成
        public kasanlistAdapter(Context context, List<checkKasanItem> list) {
            //レイアウトインフレータ作成
            mLayoutInflater = LayoutInflater.from(context);
            //リストを保持
            this.mList = list;
            //空データ作成
            mDummyItem = new checkKasanItem();
            // As in listAdapter, the empty text makes the padding slot hidden when it is bound.
            mDummyItem.text = "";
        }

        //チェック項目保持クラス
        class ChecksHolder extends RecyclerView.ViewHolder {
            public CheckBox[] checks;

            //コンストラクタ
            public ChecksHolder(View itemView) {
                super(itemView);
                //チェックボックス2個
                checks = new CheckBox[2];
                checks[0] = (CheckBox) itemView.findViewById(R.id.checkBox1);
                checks[1] = (CheckBox) itemView.findViewById(R.id.checkBox2);
            }
        }

        //メッセージ表示保持クラス
        class MsgHolder extends RecyclerView.ViewHolder {
            public TextView msgTextView;
            public MsgHolder(View itemView){
                super(itemView);
                msgTextView = (TextView) itemView.findViewById(R.id.messageTextView);
            }
        }

        // まずはitemのViewを作る
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            //    まずはitemのViewを作る
            View v;
            RecyclerView.ViewHolder holder;
            // Type 1 comes only when the kasan list is empty.
            if(viewType == 0) {
                //チェックボックス2個を１行で表示
                v = mLayoutInflater.inflate(R.layout.check_list_row, parent, false);
                holder = new ChecksHolder(v);
            }
            else{
                //チェック項目がない場合の表示
                v = mLayoutInflater.inflate(R.layout.message, parent, false);
                holder = new MsgHolder(v);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // データとviewを関連づける

            if(holder.getItemViewType() == 0) {
                checkKasanItem[] item = new checkKasanItem[2];  //表示する加算コード２つ分
                // The same pairing as the service adapter applies here; kasan items set no text
                // color, so the layout's default color shows.
                item[0] = mList.get(position * 2);
                if(position * 2 + 1 < mList.size()){
                    item[1] = mList.get(position * 2 + 1);
                }
                else{
                    item[1] = mDummyItem;
                }
                ChecksHolder checksHolder = (ChecksHolder)holder;
                for(int i=0; i<2; i++){
                    if(item[i].text.length() > 0) {
                        checksHolder.checks[i].setChecked(item[i].checked);
                        checksHolder.checks[i].setText(item[i].text);
                        checksHolder.checks[i].setVisibility(View.VISIBLE);
                        // A recycled holder gets a fresh index and listener on each bind, so a
                        // click never acts on an item the row no longer shows.
                        checksHolder.checks[i].setTag(position * 2 + i);        // チェックボックスに行番号を設定
                        checksHolder.checks[i].setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                CheckBox checkBox = (CheckBox)v;
                                int pos = (int)v.getTag();      //対象行の番号を取得
                                mList.get(pos).checked = checkBox.isChecked();
                                // The item id is what gets passed as the kasanId argument.
                                setKasanChecks(mList.get(pos).id, checkBox.isChecked());
                            }
                        });
                    }
                    else{
                        // Keeps the slot's space, so a single remaining item stays in the first
                        // column.
                        checksHolder.checks[i].setVisibility(View.INVISIBLE);
                    }
                }
            }
            else{
                //加算コードなしの場合
                visible_flg = false;

                //メッセージ行を非表示にする
                MsgHolder msgHolder = (MsgHolder)holder;
                msgHolder.msgTextView.setVisibility(View.GONE);
                // Hiding itemView as well as the text leaves the message row without any visible
                // content, instead of showing a message.
                msgHolder.itemView.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            // データ数を返す
            if(mList.size() == 0) return 1;     //メッセージ表示行
            else return (mList.size()+1)/2;
        }

        @Override
        public int getItemViewType(int position) {
            // Every position returns the same type, which depends only on whether the list is
            // empty.
            if(mList.size() == 0) return 1;
            else return 0;
        }

        @Override
        public void onClick(View v) {
        }
    }
}
