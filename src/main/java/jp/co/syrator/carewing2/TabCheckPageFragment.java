/*
 * Builds one page of service check boxes in two columns, with each box bound to a service code id,
 * and shows whether the hosting ServiceTopActivity has that id checked. Ticking a box reports the
 * change back through modifyCheckList, but only while the fragment is resumed. When either
 * alternate-layout flag is set, codes 8 and 7 become text-plus-checkbox rows that open amount
 * dialogs. Those dialogs call back through the target fragment into setSuibunCheck/setSyokujiCheck
 * and then selectItem, which write currentRecord.service.healthSelected. In the same mode, codes
 * named "title:label" are gathered into titled boxes by Grouping. checkboxMap maps id to box so
 * that getChecks, modifyChecks and isNotEmptyRecord can sync with the activity.
 */
package jp.co.syrator.carewing2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * サービスのチェック項目入力画面のFragment。
 */
public class TabCheckPageFragment extends TabCommonFragment
        implements CompoundButton.OnCheckedChangeListener {
    /**
     * ページ番号の引数キー
     */
    public static final String ARG_PAGE = "page";
    /**
     * Log用TAG
     */
    private static final String TAG = "TabCheckPageFragment";
    /**
     * 水分量
     */
    private static final int WATER_TEXTVIEW = 0;
    /**
     * 主食
     */
    private static final int MAINDISH_TEXTVIEW = 1;
    /**
     * 副食
     */
    private static final int SIDEDISH_TEXTVIEW = 2;
    /**
     * 当該サービスに割り当てられている全チェックボックス
     */
    private HashMap<Integer, CheckBox> checkboxMap = null;
    /**
     * 水分量・主食・副食のTextView
     */
    private TextView[] mTextView = new TextView[3];
    /**
     * 水分量CheckBox
     */
    private CheckBox mSuibunCheck = null;
    /**
     * 食事量CheckBox
     */
    private CheckBox mSyokujiCheck = null;
    /**
     * True only between onResume and onPause. The setChecked calls made in onCreateView run before
     * onResume, so onCheckedChanged does not echo those initial states back to the activity.
     */
    private boolean mViewFlag = false;

    /**
     * 自分の新しいインスタンスを作成します。
     *
     * @param editMode Edit Mode Flag
     * @param page     ページ
     * @param connId   Service Data Id
     * @param readMode readMode
     * @return Instanceof TabCheckPageFragment
     */
    public static TabCheckPageFragment newInstance(boolean editMode, int page,
                                                   int connId, boolean readMode) {
        // Everything is passed through the arguments Bundle. TabCommonFragment reads ARG_EditMode
        // and ARG_ConnectId from it, and onCreateView reads ARG_PAGE and ARG_ReadMode.
        TabCheckPageFragment fragment = new TabCheckPageFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_EditMode, editMode);
        args.putInt(ARG_PAGE, page);
        args.putInt(ARG_ConnectId, connId);
        args.putBoolean(ARG_ReadMode, readMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected String getTAG() {
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");
        final int page = getArguments().getInt(TabCheckPageFragment.ARG_PAGE);
        final boolean is_orix = AppCommon.isOrix();
        checkboxMap = new HashMap<>();
        View rootView;
        // Approval flag of the current service entry. Together with readMode and the
        // server/terminal flag, it decides whether the boxes are made non-clickable.
        Boolean syounin_flag = currentRecord.serviceDict.get(currentRecord.service_id).syounin_flag;
        boolean readMode = getArguments().getBoolean(TabCommonFragment.ARG_ReadMode);
        boolean server_tanmatsu_cfgFlg = currentRecord.isSupport_server_tanmatsu_readmode_flag();
        // オリジナルチェック項目を取得
        List<UserDataBase.ServiceCode[]> checkItems = null;
        // If the service names a check-item key and checkItemMaps holds a list for it, the page's
        // codes come from that list. Otherwise they come from serviceCodeDict by page.
        String keys = currentRecord.service.checkItemsKey;
        if (keys != null)
            checkItems = currentRecord.checkItemMaps.get(keys);
        final UserDataBase.ServiceCode[] serviceCode;
        if (keys != null && checkItems != null)
            serviceCode = checkItems.get(page);
        else
            serviceCode = currentRecord.serviceCodeDict.get(page);

        final boolean editable = AppCommon.getCheckEditable();
        // Fallback palette of four colours used when the record has none. Text colour is picked by
        // type modulo palette size, so type 5 with four colours gives index 1, Color.BLUE.
        final int[] colorPalette;
        if (currentRecord.colorPalette != null)
            colorPalette = currentRecord.colorPalette;
        else
            colorPalette = new int[]{Color.BLACK, Color.BLUE, 0xffa52a2a, 0xffa52a2a};
        // Three slot tables of 14, 16 and 18 ids, each split in half with the first half in the
        // left column. The larger tables add 7a/7b and 14a/14b at the end of each column, so both
        // columns grow equally.
        final int[] checkIds14 = {
                R.id.checkBox1, R.id.checkBox2, R.id.checkBox3, R.id.checkBox4, R.id.checkBox5,
                R.id.checkBox6, R.id.checkBox7, R.id.checkBox8, R.id.checkBox9, R.id.checkBox10,
                R.id.checkBox11, R.id.checkBox12, R.id.checkBox13, R.id.checkBox14,
        };
        final int[] checkIds16 = {
                R.id.checkBox1, R.id.checkBox2, R.id.checkBox3, R.id.checkBox4, R.id.checkBox5,
                R.id.checkBox6, R.id.checkBox7, R.id.checkBox7a, R.id.checkBox8, R.id.checkBox9,
                R.id.checkBox10, R.id.checkBox11, R.id.checkBox12, R.id.checkBox13, R.id.checkBox14,
                R.id.checkBox14a,
        };
        final int[] checkIds18 = {
                R.id.checkBox1, R.id.checkBox2, R.id.checkBox3, R.id.checkBox4, R.id.checkBox5,
                R.id.checkBox6, R.id.checkBox7, R.id.checkBox7a, R.id.checkBox7b, R.id.checkBox8,
                R.id.checkBox9, R.id.checkBox10, R.id.checkBox11, R.id.checkBox12, R.id.checkBox13,
                R.id.checkBox14, R.id.checkBox14a, R.id.checkBox14b
        };
        int[] checkIds;
        // On API 23 the view is built in code from the 18-id table; otherwise the tab_checks
        // layout is inflated. Every id of the table chosen below is looked up in rootView.
        if (Build.VERSION.SDK_INT == 23) {
            // デバッグ用　測定
            long startTime = System.currentTimeMillis();
            rootView = makeContentView(checkIds18);
            long estimatedTime = System.currentTimeMillis() - startTime; // 測定を終了し、経過時間を取得する。
            Log.d(TAG, "measure: " + estimatedTime);
        } else {
            rootView = inflater.inflate(R.layout.tab_checks, container, false);
        }
        List<CheckBox> commonChecks = new ArrayList<>();
        String commonTitle = null;
        // Table choice by code count: up to 14 codes uses checkIds14, 15 or 16 uses checkIds16,
        // and 17 or more uses checkIds18. For example, 15 codes gives checkIds16 and _length 8.
        // Codes past the table length get no box.
        if (serviceCode.length <= 16) {
            if (serviceCode.length > 14)
                checkIds = checkIds16;
            else
                checkIds = checkIds14;
        } else {
            checkIds = checkIds18;
        }
        // Slots with index below _length are in the left column. The grouping rule uses _length to
        // force a new group at the first right-column slot.
        final int _length = checkIds.length / 2; // 左右１つずつ
        ServiceTopActivity activity = (ServiceTopActivity) getActivity();
        // Every slot is hidden first, and only slots that have a service code are shown again.
        // Unused slots therefore keep their place but show nothing.
        for (int i = 0; i < checkIds.length; i++) {
            CheckBox checkBox = rootView.findViewById(checkIds[i]);
            checkBox.setVisibility(View.INVISIBLE);
            // Boxes stop responding to taps when the service is approved or in read mode, the
            // server/terminal flag is on, and the alternate layout is off.
            if ((syounin_flag || readMode) && server_tanmatsu_cfgFlg && !AppCommon.isOrix()) {
                checkBox.setClickable(false);
            }

            if (i < serviceCode.length) {
                // A name of the form "title:label" yields two parts, and only that form takes part
                // in grouping.
                String[] name = serviceCode[i].name.split(":");
                boolean enabled = true;
                // Standard layout: shows shortName as it is, with no replacement rows and no
                // grouping.
                if (!is_orix && !AppCommon.isOrix()) {
                    checkBox.setText(serviceCode[i].shortName);
                } else {
                    // Code 8 swaps the slot for an inflated check_text row at the same index in
                    // the same parent. Its TextView shows the stored water amount and opens the
                    // water dialog. The row's own checkBox15 then takes over as checkBox, so the
                    // colour, tag, listener and map entry below go to it.
                    if (serviceCode[i].id == 8) {
                        int index;
                        ViewGroup parent = ((ViewGroup) checkBox.getParent());
                        index = parent.indexOfChild(checkBox);
                        parent.removeView(checkBox);
                        View rootview2 = getActivity().getLayoutInflater().inflate(R.layout.check_text, parent, false);
                        parent.addView(rootview2, index,
                                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));

                        mTextView[WATER_TEXTVIEW] = rootview2.findViewById(R.id.sel1TextView);
                        mTextView[WATER_TEXTVIEW].setText(getAmount("水分補給"));
                        mTextView[WATER_TEXTVIEW].setHint("水分量");
                        mTextView[WATER_TEXTVIEW].setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showYousuAmountOfWaterDialog();
                            }
                        });
                        // チェックボックスを総入れ替え
                        mSuibunCheck = checkBox = rootview2.findViewById(R.id.checkBox15);
                    } else if (serviceCode[i].id == 7) {
                        int index;
                        ViewGroup parent = ((ViewGroup) checkBox.getParent());
                        index = parent.indexOfChild(checkBox);
                        parent.removeView(checkBox);
                        View rootview2 = getActivity().getLayoutInflater().inflate(R.layout.check_text, parent, false);
                        parent.addView(rootview2, index,
                                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f));

                        mTextView[MAINDISH_TEXTVIEW] = rootview2.findViewById(R.id.sel1TextView);
                        String _amount = getAmount("主食");
                        // Text is set only when getAmount returns something other than its empty
                        // literal. Otherwise the hint stays visible.
                        if (_amount != "")
                            mTextView[MAINDISH_TEXTVIEW].setText(_amount);
                        mTextView[MAINDISH_TEXTVIEW].setHint("主食");
                        mTextView[MAINDISH_TEXTVIEW].setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showYousuAmountDialog("主食", MAINDISH_TEXTVIEW);
                            }
                        });
                        mTextView[SIDEDISH_TEXTVIEW] = rootview2.findViewById(R.id.sel2TextView);
                        mTextView[SIDEDISH_TEXTVIEW].setVisibility(View.VISIBLE);
                        _amount = getAmount("副食");
                        if (_amount != "")
                            mTextView[SIDEDISH_TEXTVIEW].setText(_amount);
                        mTextView[SIDEDISH_TEXTVIEW].setHint("副食");
                        mTextView[SIDEDISH_TEXTVIEW].setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showYousuAmountDialog("副食", SIDEDISH_TEXTVIEW);
                            }
                        });
                        // チェックボックスを総入れ替え
                        mSyokujiCheck = checkBox = rootview2.findViewById(R.id.checkBox15);
                    } else if (name.length > 1) {
                        // A new group starts when the title changes or at the first slot of the
                        // right column. With _length 7, slot 7 starts a group even under the same
                        // title, so a group never spans both columns. A pending run is flushed
                        // through Grouping first.
                        if (!name[0].equals(commonTitle)
                                || (i != 0 && ((i % _length) == 0))) { // ２列目になると常に新規
                            if (commonChecks.size() > 0) {
                                Grouping(commonTitle, commonChecks);
                                commonChecks = new ArrayList<>();
                            }
                            commonTitle = name[0];
                        }
                        // Grouping for this run happens on a later iteration or after the loop, so
                        // by then the colour set below has already been applied to the run's first
                        // box.
                        commonChecks.add(checkBox);
                    } else {
                        // グルーピング対象外
                        if (commonChecks.size() > 0) {
                            Grouping(commonTitle, commonChecks);
                            commonChecks = new ArrayList<>();
                        }
                        commonTitle = null;
                    }
                    // The label is the part after ":" when present, so "A:B" shows "B". For codes
                    // 7 and 8 this labels the replacement box.
                    String[] shortName = serviceCode[i].shortName.split(":");
                    checkBox.setText(shortName.length > 1 ? shortName[1] : shortName[0]);
                }

                checkBox.setTextColor(colorPalette[serviceCode[i].type % colorPalette.length]);
                // The initial state comes from the activity. Because this runs before onResume,
                // the listener does not forward it.
                boolean checked = activity.isChecked(serviceCode[i].id);
                Log.d(TAG, "id:" + serviceCode[i].id + " checked:" + checked);
                checkBox.setChecked(checked);
                // A box is disabled only in edit mode when check editing is not allowed.
                if (!mEditMode || editable) enabled = true; // 編集できないとはつまりチェックのみ
                else enabled = false;
                checkBox.setEnabled(enabled); // 編集不可
                // The tag holds the service code id, which onCheckedChanged reads back as an int.
                checkBox.setTag(serviceCode[i].id);
                checkBox.setOnCheckedChangeListener(this);
                // A repeated id overwrites the earlier box in the map, so only the last box with
                // that id is reported by getChecks and modifyChecks.
                checkboxMap.put(serviceCode[i].id, checkBox);

                // Names starting with "#" keep their slot and map entry but stay invisible.
                checkBox.setVisibility((serviceCode[i].name.startsWith("#")) ? View.INVISIBLE : View.VISIBLE);
            }
        }
        // Flushes the last open run, which the loop never reaches a terminating slot for.
        if (commonChecks.size() > 0)
            Grouping(commonTitle, commonChecks);
        return rootView;
    }

    /**
     * Grouping
     *
     * @param commonTitle グループのタイトル
     * @param commonChecks List of CheckBox
     */
    private void Grouping(String commonTitle, List<CheckBox> commonChecks) {
        // Moves a run of boxes out of their column into an inflated group_checks box inserted at
        // the first box's index. The group's weight is the run length, so three boxes give weight
        // 3.0. All boxes must share the first box's parent, which the column-break rule in
        // onCreateView guarantees.
        ViewGroup parent;
        int index;
        LinearLayout.LayoutParams params;
        parent = ((ViewGroup) commonChecks.get(0).getParent());
        index = parent.indexOfChild(commonChecks.get(0));
        // 分配サイズ
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f * commonChecks.size());
        View rootview2 = getActivity().getLayoutInflater().inflate(R.layout.group_checks, parent, false);
        parent.addView(rootview2, index, params);
        LinearLayout linearLayout = rootview2.findViewById(R.id.groupChecksLayout);
        // The title takes the first box's type colour, and the member boxes are then reset to
        // black.
        int defaultColor = commonChecks.get(0).getCurrentTextColor();
        float defaultSize = commonChecks.get(0).getTextSize();
        TextView tw = rootview2.findViewById(R.id.groupTitleTextView);
        tw.setText(commonTitle);
        tw.setTextColor(defaultColor);
        for (CheckBox chk : commonChecks) {
            parent.removeView(chk);
            linearLayout.addView(chk);
            chk.setTextColor(Color.BLACK);
        }
    }

    private LinearLayout newGroupLayout(String text) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Enables forwarding of check changes to the activity.
        mViewFlag = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // super.onPause runs storeData before forwarding is switched off.
        mViewFlag = false;
    }

    /**
     * Finds the first health check with this name and reads the matching slot of healthSelected, a
     * parallel array. Stored values are 1-based and 0 means nothing is chosen, so 2 returns
     * selections[1]. An empty literal is returned when nothing is chosen or no entry matches.
     */
    private String getAmount(String name) {
        for (int i = 0; i < currentRecord.healthCheckLists.size(); i++) {
            UserDataBase.HealthCheck healthCheck = currentRecord.healthCheckLists.get(i);
            if (healthCheck.name.equals(name)) {
                int selection = currentRecord.service.healthSelected[i];
                if (selection > 0) {
                    return healthCheck.selections.get(selection - 1);
                } else {
                    return "";
                }
            }
        }
        return "";
    }

    /**
     * 水分補給の選択ダイアログ
     */
    private void showYousuAmountOfWaterDialog() {
        // A blank item is put in front of the selections, so the dialog index equals the stored
        // 1-based value. For example, stored 2 preselects items[2], which is selections[1]. The
        // loop does not stop at the first match.
        for (int i = 0; i < currentRecord.healthCheckLists.size(); i++) {
            UserDataBase.HealthCheck healthCheck = currentRecord.healthCheckLists.get(i);
            if (healthCheck.name.equals("水分補給")) {
                String[] items;
                items = new String[healthCheck.selections.size() + 1];
                items[0] = "";
                for (int j = 0; j < healthCheck.selections.size(); j++)
                    items[j + 1] = healthCheck.selections.get(j);
                YousuAmountOfWaterDialog dialog = YousuAmountOfWaterDialog.newInstance(items, currentRecord.service.healthSelected[i], i);
                dialog.setTargetFragment(TabCheckPageFragment.this, 0);
                dialog.show(getFragmentManager(), "selectItem");
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
        if (mViewFlag) {
            // The tag is the service code id set in onCreateView.
            int id = (int) checkBox.getTag();
            ((ServiceTopActivity) getActivity()).modifyCheckList(id, isChecked);
        }
    }

    private void selectItem(int selection, int pos, String itemName, int textview) {
        // Stores the dialog index as-is, which matches the 1-based stored value when the list
        // starts with a blank entry. Staple/side-dish lists without one are shifted up by one.
        if (textview != WATER_TEXTVIEW && currentRecord.healthCheckLists.get(pos).defval != 0)
            selection = selection + 1;
        // Writing 0 means nothing is chosen, which getAmount turns into an empty string.
        currentRecord.service.healthSelected[pos] = selection;
        mTextView[textview].setText(itemName);
    }

    private void setSuibunCheck(boolean isOn) {
        // The water box follows whether an amount is now chosen.
        mSuibunCheck.setChecked(isOn);
    }

    /**
     * Compares the new staple/side pair with what is stored, and only on a change checks the meal
     * box if either part is non-empty. The caller must run this before selectItem stores the new
     * value; otherwise getAmount already returns it and no change is seen.
     */
    private void setSyokujiCheck(String item1, String item2) {
        boolean invalidate = true;
        if (item1.equals(getAmount("主食")) && item2.equals(getAmount("副食")))
            invalidate = false;
        if (invalidate)
            mSyokujiCheck.setChecked(item1.length() != 0 || item2.length() != 0);
    }

    /**
     * 主食／副食の量選択ダイアログ
     *
     * @param title    Title str
     * @param textview TextView ID
     */
    private void showYousuAmountDialog(String title, int textview) {
        // Lists whose defval is non-zero have no blank item, so the preselected index is the
        // stored value minus one; a stored 0 gives -1, with no row preselected. Other lists get a
        // leading blank, and the index equals the stored value.
        for (int i = 0; i < currentRecord.healthCheckLists.size(); i++) {
            UserDataBase.HealthCheck healthCheck = currentRecord.healthCheckLists.get(i);
            if (healthCheck.name.equals(title)) {
                String[] items;
                int selection;
                if (healthCheck.defval != 0) {
                    items = new String[healthCheck.selections.size()];
                    for (int j = 0; j < healthCheck.selections.size(); j++)
                        items[j] = healthCheck.selections.get(j);
                    selection = currentRecord.service.healthSelected[i] - 1;
                } else {
                    items = new String[healthCheck.selections.size() + 1];
                    items[0] = "";
                    for (int j = 0; j < healthCheck.selections.size(); j++)
                        items[j + 1] = healthCheck.selections.get(j);
                    selection = currentRecord.service.healthSelected[i];
                }
                SelectItemDialog dialog = SelectItemDialog.newInstance(title, items,
                        selection, i, textview);
                dialog.setTargetFragment(TabCheckPageFragment.this, 0);
                dialog.show(getFragmentManager(), "selectItem");
            }
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        Log.d(TAG, "onViewStateRestored()");
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    void setServiceRecord(UserDataBase.ServiceData service) throws Exception {
        // 特に何もしない
    }

    @Override
    boolean isNotEmptyRecord(boolean isService) {
        // Reports content if any box is checked, so storeData skips saving when nothing is ticked
        // or before onCreateView has filled the map. isService is not consulted here.
        if (checkboxMap == null) return false;
        Iterator it = checkboxMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            CheckBox box = (CheckBox) pair.getValue();
            if (box.isChecked())
                return true;
        }
        return false;
    }

    /**
     * 主食／副食の選択ダイアログ
     */
    public static class SelectItemDialog extends DialogFragment implements DialogInterface.OnClickListener {
        /**
         * Argument keys. position is the healthSelected slot, and textview is the mTextView index
         * the choice is shown in.
         */
        private static final String ARGS_TITLE = "title";
        private static final String ARGS_ITEMS = "items";
        private static final String ARGS_SELINDEX = "selIndex";
        private static final String ARGS_POSITION = "position";
        private static final String ARGS_TEXTVIEW = "textview";

        public static SelectItemDialog newInstance(String title, String[] items, int selIndex,
                                                   int position, int textview) {
            SelectItemDialog fragment = new SelectItemDialog();
            Bundle args = new Bundle();
            args.putString(ARGS_TITLE, title);
            args.putStringArray(ARGS_ITEMS, items);
            args.putInt(ARGS_SELINDEX, selIndex);
            args.putInt(ARGS_POSITION, position);
            args.putInt(ARGS_TEXTVIEW, textview);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // A single-choice list with the current entry preselected. Tapping a row commits the
            // choice at once, with no confirm button.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getArguments().getString(ARGS_TITLE));
            builder.setSingleChoiceItems(getArguments().getStringArray(ARGS_ITEMS),
                    getArguments().getInt(ARGS_SELINDEX), this);
            AlertDialog dialog = builder.create();
            return dialog;
        }

        @Override
        public void onClick(DialogInterface dialog, int item) {
            String title = getArguments().getString(ARGS_TITLE);
            TabCheckPageFragment parFragment = (TabCheckPageFragment) getTargetFragment();
            final int pos = getArguments().getInt(ARGS_POSITION);
            String itemName = getArguments().getStringArray(ARGS_ITEMS)[item];
            // The title decides which half of the staple/side pair is replaced before the meal box
            // is updated. This happens before selectItem overwrites the stored value.
            if (title.equals("主食")) {
                parFragment.setSyokujiCheck(itemName, parFragment.getAmount("副食"));
            } else {
                parFragment.setSyokujiCheck(parFragment.getAmount("主食"), itemName);
            }
            parFragment.selectItem(item, pos, itemName, getArguments().getInt(ARGS_TEXTVIEW));
            dialog.dismiss();
        }
    }

    /**
     * 水分補給量の入力ダイアログ
     */
    public static class YousuAmountOfWaterDialog extends CommonFragmentActivity.AmountInputDialog {
        /**
         * pos carries the healthSelected slot through the arguments so the callback writes to the
         * same entry.
         */
        public static YousuAmountOfWaterDialog newInstance(String[] items, int selItem, int pos) {
            YousuAmountOfWaterDialog fragment = new YousuAmountOfWaterDialog();
            Bundle args = setArgs("水分補給", items, selItem);
            args.putInt("pos", pos);
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public void onClick(DialogInterface dialog, int item) {
            switch (item) {
                case DialogInterface.BUTTON_POSITIVE:
                    final int pos = getArguments().getInt("pos");
                    TabCheckPageFragment parFragment = (TabCheckPageFragment) getTargetFragment();
                    String itemName = getSelectItemName();
                    // The previous amount is read before selectItem stores the new one; the water
                    // box changes only when the amount actually differs.
                    String beforeItemName = parFragment.getAmount("水分補給");
                    if (!beforeItemName.equals(itemName))
                        parFragment.setSuibunCheck(itemName.length() != 0);
                    parFragment.selectItem(getSelectItem(), pos, itemName, WATER_TEXTVIEW);
                    dialog.dismiss();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    // The neutral button calls clearItem and does not dismiss the dialog here.
                    clearItem();
                    break;
            }
        }
    }

    /**
     * Merges box states into the caller's list: checked ids are added once, and unchecked ids lose
     * one occurrence. Removal goes through indexOf because remove(int) would treat the id as a
     * list position.
     */
    public void getChecks(List<Integer> checks) {
        if (checkboxMap == null) return;
        Iterator it = checkboxMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            CheckBox box = (CheckBox) pair.getValue();
            int id = (int) pair.getKey();
            if (box.isChecked()) {
                if (!checks.contains(id))
                    checks.add(id);
            } else {
                if (checks.contains(id))
                    checks.remove(checks.indexOf(id));
            }
        }
    }

    /**
     * Pushes the activity's check state onto every box. While resumed, each box whose state
     * changes fires onCheckedChanged, which reports the same value back through modifyCheckList.
     */
    public void modifyChecks() {
        ServiceTopActivity activity = (ServiceTopActivity) getActivity();
        if (checkboxMap == null) return;
        Iterator it = checkboxMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            CheckBox box = (CheckBox) pair.getValue();
            int id = (int) pair.getKey();
            box.setChecked((activity.isChecked(id)));
        }
    }

    /**
     * Builds the slot grid in code: a horizontal root holds two vertical columns of equal weight.
     * Each box takes an equal weighted share of its column height.
     */
    private View makeContentView(int[] checkIds) {
        LinearLayout linearLayout;
        linearLayout = new LinearLayout(getActivity());
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        linearLayout.setBackgroundResource(R.drawable.servicefmback);

        final LinearLayout[] columnLayouts = {new LinearLayout(getActivity()), new LinearLayout(getActivity())};
        columnLayouts[0].setOrientation(LinearLayout.VERTICAL);
        columnLayouts[0].setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
        linearLayout.addView(columnLayouts[0]);
        columnLayouts[1].setOrientation(LinearLayout.VERTICAL);
        columnLayouts[1].setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
        linearLayout.addView(columnLayouts[1]);

        int _length = checkIds.length / 2;
        for (int i = 0; i < checkIds.length; i++) {
            // With 18 ids, _length is 9, so slots 0–8 go to the left column and 9–17 to the right.
            int sub = i / _length;
            final CheckBox checkBox = new CheckBox(getActivity());
            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
            checkBox.setId(checkIds[i]);
            checkBox.setHeight(0);
            checkBox.setGravity(Gravity.CENTER_VERTICAL);
            checkBox.setLayoutParams(layoutParams);
            checkBox.setTextAppearance(getActivity(), android.R.style.TextAppearance_Medium);
            // Column positions 7 and 8 (7a/7b and 14a/14b) start out GONE. onCreateView later
            // resets only the boxes of its chosen table, so with 14 codes those four extra slots
            // stay GONE and take no space.
            if ((i % _length) > 6) {
                {
                    checkBox.setVisibility(View.GONE);
                }
            } else {
                checkBox.setVisibility(View.INVISIBLE);
            }
            columnLayouts[sub].addView(checkBox);
        }
        return linearLayout;
    }
}
