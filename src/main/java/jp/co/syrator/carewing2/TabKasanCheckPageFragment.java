/*
 * Shows one page of add-on codes as up to 50 checkboxes that are predeclared in the layout. The
 * codes come from the page list under the service's checkItemsKey, or from KasanCodeDict when that
 * key or its map is missing. The checked state is owned by ServiceTopActivity. Boxes are
 * initialised from isKasanChecked, and user toggles go straight to modifyKasanCheckList, so
 * setServiceRecord has nothing to copy. mViewFlag, set between onResume and onPause, limits that
 * write-back to toggles made while the page is resumed. modifyChecks re-reads the activity state
 * into the boxes.
 */
package jp.co.syrator.carewing2;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TabKasanCheckPageFragment extends TabCommonFragment implements CompoundButton.OnCheckedChangeListener {
	public static final String ARG_PAGE = "page";
	private static final String TAG = "TabCheckPageFragment";

	/**
	 * Keyed by the code id plus kasan_num, the same key that is passed to the activity.
	 */
	private HashMap<Integer, CheckBox> checkboxMap = null;
	private TextView[] mTextView = new TextView[3];

	private boolean mViewFlag = false;

	private int kasan_num = UserDataBase.kasan_number;
	
	public static TabKasanCheckPageFragment newInstance(boolean editmode, int connectId, boolean readMode) {
		TabKasanCheckPageFragment fragment = new TabKasanCheckPageFragment();
		Bundle args = new Bundle();
		args.putBoolean("editmode", editmode);
		args.putInt("connectid", connectId);
		args.putBoolean("readMode", readMode);
	    fragment.setArguments(args);
	    return fragment;
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState){
		Log.d(TAG, "onViewStateRestored()");
		super.onViewStateRestored(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView()");
		final int page = getArguments().getInt(ARG_PAGE);

		restoreRecord();
		UserDataBase.ServiceData sd_now = currentRecord.service;
		AppCommon.isOrix();
		checkboxMap = new HashMap<Integer, CheckBox>();
		
		// 過去実績表示モードかどうか
		Boolean syouninFlag = currentRecord.serviceDict.get(currentRecord.service_id).syounin_flag;
		boolean readMode = getArguments().getBoolean("readMode");

		boolean support_server_tanmatsu_readmode_flag = currentRecord.isSupport_server_tanmatsu_readmode_flag();

		String vt = sd_now.checkItemsKey;
		List<UserDataBase.KasanCode[]> chkmap = vt==null ? null : currentRecord.checkKasanMaps.get(vt);
		UserDataBase.KasanCode[] ckdlist;
		if(vt == null || chkmap == null){
			ckdlist = currentRecord.KasanCodeDict.get(page);
		}
		else{
			ckdlist = chkmap.get(page);
		}
		// 編集なら編集可能
		boolean editable = AppCommon.getCheckEditable();

		UserDataBase.KasanCode[] clist = ckdlist;
		int[] colors;
		if(currentRecord.colorPalette != null){
			colors = currentRecord.colorPalette;
		}
		else{
			colors = new int[] {Color.BLACK, Color.BLUE, 0xffa52a2a, 0xffa52a2a};
		}
		
		View view = inflater.inflate(R.layout.tab_checks_kasan, container, false);
		// Only the first clist.length boxes are used; any further boxes stay GONE, and codes past
		// the 50th are never shown.
		int [] ckidlist = {R.id.kasanCheckBox1, R.id.kasanCheckBox2, R.id.kasanCheckBox3,
				R.id.kasanCheckBox4, R.id.kasanCheckBox5, R.id.kasanCheckBox6, R.id.kasanCheckBox7,
				R.id.kasanCheckBox8, R.id.kasanCheckBox9, R.id.kasanCheckBox10, R.id.kasanCheckBox11,
				R.id.kasanCheckBox12, R.id.kasanCheckBox13, R.id.kasanCheckBox14, R.id.kasanCheckBox15,
				R.id.kasanCheckBox16, R.id.kasanCheckBox17, R.id.kasanCheckBox18, R.id.kasanCheckBox19,
				R.id.kasanCheckBox20, R.id.kasanCheckBox21, R.id.kasanCheckBox22, R.id.kasanCheckBox23,
				R.id.kasanCheckBox24, R.id.kasanCheckBox25, R.id.kasanCheckBox26, R.id.kasanCheckBox27,
				R.id.kasanCheckBox28, R.id.kasanCheckBox29, R.id.kasanCheckBox30, R.id.kasanCheckBox31,
				R.id.kasanCheckBox32, R.id.kasanCheckBox33, R.id.kasanCheckBox34, R.id.kasanCheckBox35,
				R.id.kasanCheckBox36, R.id.kasanCheckBox37, R.id.kasanCheckBox38, R.id.kasanCheckBox39,
				R.id.kasanCheckBox40, R.id.kasanCheckBox41, R.id.kasanCheckBox42, R.id.kasanCheckBox43,
				R.id.kasanCheckBox44, R.id.kasanCheckBox45, R.id.kasanCheckBox46, R.id.kasanCheckBox47,
				R.id.kasanCheckBox48, R.id.kasanCheckBox49, R.id.kasanCheckBox50};
		List<CheckBox> gcblist = new ArrayList<CheckBox>();
		ServiceTopActivity ctx = (ServiceTopActivity)getActivity();

		for(int i=0; i<ckidlist.length; i++){
			CheckBox cbview = (CheckBox)view.findViewById(ckidlist[i]);
			cbview.setVisibility(View.GONE);
			// In the server read-only case (an approved or read-mode record, support flag set, not
			// the isOrix case), boxes stay visible and checked but cannot be clicked.
			if((syouninFlag || readMode) 
					&& support_server_tanmatsu_readmode_flag 
					&& !AppCommon.isOrix()
					){
				// サーバー端末で過去実績表示
				cbview.setClickable(false);
			}
			if(i < clist.length){
				// text:短い名前 font_color:typeで色設定
				cbview.setText(clist[i].shortName);
				// The code type is wrapped into the palette, e.g. type 5 with the four-colour
				// default picks index 1, blue.
				cbview.setTextColor(colors[clist[i].type % colors.length]);
				int kid = clist[i].id + kasan_num;
				boolean checked = ctx.isKasanChecked(kid);
				Log.d(TAG, "id:" + kid + " checked:" + checked);
				cbview.setChecked(checked);
				// Boxes are editable outside edit mode, and inside it only when getCheckEditable
				// allows.
				cbview.setEnabled(!mEditMode || editable);
				cbview.setTag(kid);
				cbview.setOnCheckedChangeListener(this);
				Log.d("加算コード", String.valueOf(kid));
				checkboxMap.put(kid, cbview);
				// Codes whose name starts with "#" are registered and keep their state, but they
				// are hidden.
				if(clist[i].name.startsWith("#")){
					cbview.setVisibility(View.GONE);
				}
				else{
					cbview.setVisibility(View.VISIBLE);
				}
			}
		}
		if(gcblist.size() > 0){
			Grouping(null, gcblist);
		}

		return view;
	}

	/**
	 * Inserts a titled group container at the first box's position, weighted by the box count. The
	 * title takes the first box's colour, and the boxes are moved into the container and
	 * recoloured black. The list must be non-empty and its boxes must share one parent.
	 */
	private void Grouping(String name, List<CheckBox> clist) {
		ViewGroup lout = (ViewGroup)clist.get(0).getParent();
		int index = lout.indexOfChild(clist.get(0));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				0, clist.size() * 1.0f
		);
		View gview = getActivity().getLayoutInflater().inflate(R.layout.group_checks, lout, false);
		lout.addView(gview, index, lp);
		LinearLayout grout = (LinearLayout)gview.findViewById(R.id.groupChecksLayout);
		final int color = clist.get(0).getCurrentTextColor();
		clist.get(0).getTextSize();
		TextView gname = (TextView)gview.findViewById(R.id.groupTitleTextView);
		gname.setText(name);
		gname.setTextColor(color);

		for(CheckBox cb : clist){
			lout.removeView(cb);
			grout.addView(cb);
			cb.setTextColor(Color.BLACK);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		mViewFlag = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		mViewFlag = false;
	}

	@Override
	public void onCheckedChanged(CompoundButton chk, boolean isChecked) {
		// Programmatic setChecked during onCreateView runs before onResume, so it is not echoed
		// back to the activity.
		if (!mViewFlag){
			return;
		}
		int kid = (Integer)chk.getTag();
		ServiceTopActivity ctx = (ServiceTopActivity)getActivity();
		ctx.modifyKasanCheckList(kid, isChecked);
	}

	@Override
	void setServiceRecord(UserDataBase.ServiceData s) throws Exception {
	}

	@Override
	boolean isNotEmptyRecord(boolean empty) {
		// Before the view exists, the page reports empty. Hidden "#" boxes still count when
		// checked.
		if(checkboxMap == null){
			return false;
		}
		for(Map.Entry<Integer, CheckBox> cb : checkboxMap.entrySet()){
			if(cb.getValue().isChecked()){
				return true;
			}
		}
        return false;
	}
	
	public void modifyChecks(){
		ServiceTopActivity ctx = (ServiceTopActivity)getActivity();
		if(checkboxMap == null){
			return;
		}
		// While resumed, each setChecked here triggers onCheckedChanged, which writes the same
		// value back to the activity.
		for(Map.Entry<Integer, CheckBox> cb : checkboxMap.entrySet()){
			int kid = cb.getKey();
			boolean checked = ctx.isKasanChecked(kid);
			cb.getValue().setChecked(checked);
		}
	}

	@Override
	protected String getTAG() {
		return TAG;
	}
}
