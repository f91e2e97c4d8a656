/*
 * Shows and edits the vital signs of one record held in currentRecord.service: blood pressure,
 * temperature, pulse, weight, SpO2, respiration, blood glucose and two more readings. onCreateView
 * copies nonzero service values into the views, with 0 standing for no value, and may then lock
 * the inputs. setServiceRecord reads every view back, turning blank, unparsable or zero text into
 * 0; onPause and isNotEmptyRecord both call it, so the service object follows the screen.
 * Temperature is picked in two steps through SelectItemDialog, whose choice comes back via
 * selectItem. Tapping headings five times starts a reading activity, and onActivityResult writes
 * its result, keyed by request code, into both the service and the views.
 */
package jp.co.syrator.carewing2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * バイタル選択タブを表すフラグメント
 */
public class TabVitalFragment extends TabCommonFragment implements View.OnClickListener
{
	private static final String TAG = "TabVitalFragment";

	/**
	 * Packs the three flags into the arguments bundle; of these, only "readMode" is read in this
	 * class, in onCreateView.
	 */
	public static TabVitalFragment newInstance(boolean editMode, int connectId, boolean readMode) {
		TabVitalFragment fragment = new TabVitalFragment();
		Bundle args = new Bundle();
		args.putBoolean("editmode", editMode);
		args.putInt("connectid", connectId);
		args.putBoolean("readMode", readMode);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * 選択画面を表すダイアログ
	 * 選択されたアイテムは親のフラグメントに通知する。
	 */
	public static class SelectItemDialog extends DialogFragment implements
			DialogInterface.OnClickListener {
		/**
		 * Keys for the dialog's arguments bundle, which is kept when the dialog fragment is
		 * re-created, so every value is read from getArguments rather than from fields.
		 */
		private static final String ARGS_TYPE = "type";
		private static final String ARGS_TITLE = "title";
		private static final String ARGS_ITEMS = "items";
		private static final String ARGS_SELINDEX = "selIndex";

		/**
		 * Tell selectItem where a choice goes: TEMP1 and TEMP2 are the two temperature rows, INT
		 * the whole-number part and DEC the tenths digit.
		 */
		public static final int TYPE_TEMP1_INT = 1;
		public static final int TYPE_TEMP1_DEC = 2;
		public static final int TYPE_TEMP2_INT = 3;
		public static final int TYPE_TEMP2_DEC = 4;

		/**
		 * ダイアログを生成する
		 * 
		 * @param parent
		 *            親のフラグメント
		 * @param type
		 *            ダイアログの種類
		 * @param title
		 *            ダイアログのタイトル
		 * @param items
		 *            ダイアログの選択肢一覧
		 * @param selIndex
		 *            設定されている選択肢のインデックス
		 * @return 生成したダイアログ
		 */
		public static SelectItemDialog newInstance(Fragment parent, int type,
				String title, String[] items, int selIndex) {
			SelectItemDialog dialog = new SelectItemDialog();
			Bundle args = new Bundle();
			args.putInt(ARGS_TYPE, type);
			args.putString(ARGS_TITLE, title);
			args.putStringArray(ARGS_ITEMS, items);
			args.putInt(ARGS_SELINDEX, selIndex);
			dialog.setArguments(args);
			// The parent becomes the target fragment so onClick can hand the choice back; it has
			// to be a TabVitalFragment, because onClick casts it to that type.
			dialog.setTargetFragment(parent, 0);
			return dialog;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			String[] items = getArguments().getStringArray(ARGS_ITEMS);
			int selIndex = getArguments().getInt(ARGS_SELINDEX);
			// A selIndex of -1, which every caller here passes, leaves no entry checked; the
			// dialog is its own click listener, so a tap goes straight to onClick.
			return new AlertDialog.Builder(getActivity())
					.setTitle(getArguments().getString(ARGS_TITLE))
					.setSingleChoiceItems(items, selIndex, this).create();
		}

		/**
		 * which is the index tapped in items. The type and the same items array are passed back so
		 * selectItem can read the label, and the dialog then closes, since it has no confirm
		 * button.
		 */
		@Override
		public void onClick(DialogInterface dialog, int which) {
			((TabVitalFragment) getTargetFragment()).selectItem(
					getArguments().getInt(ARGS_TYPE), which,
					getArguments().getStringArray(ARGS_ITEMS));
			dialog.dismiss();
		}
	}

	/**
	 * Picks one of three layouts from two AppCommon flags, the first flag winning if both are set;
	 * each layout needs every view id looked up in onCreateView.
	 */
	private int getLayout() {
		if (AppCommon.isSmaCARE()) {
			return R.layout.tab_vital_smacare;
		} else if (AppCommon.isOrix()) {
			return R.layout.tab_vital_orix;
		}
		return R.layout.tab_vital;
	}

	/**
	 * Input views bound in onCreateView; the "2" views hold a second set of measurements, stored
	 * in the service fields ending in 2.
	 */
	private EditText mEditTextPL = null;
	private EditText mEditTextPH = null;
	private EditText mEditTextPulse = null;
	private EditText mEditTextPL2 = null;
	private EditText mEditTextPH2 = null;
	private EditText mEditTextPulse2 = null;
	/**
	 * The temperature is split over two buttons: mButtonInt shows the whole part with its point,
	 * e.g. "36.", and mButtonDec the tenths digit, e.g. "5".
	 */
	private Button mButtonInt = null;
	private Button mButtonDec = null;
	private Button mButtonInt2 = null;
	private Button mButtonDec2 = null;
	private EditText mEditTextWeight = null;
	private EditText mEditTextSpO2 = null;
	private EditText mEditTextRespiratoryRate = null;
	private EditText mEditTextSpO2_2 = null;

	/**
	 * Title and unit labels of the glucose, AOW and HR rows, kept so each row can be hidden as a
	 * whole.
	 */
	private TextView mtextView25 = null;
	private TextView mtextViewAOW25 = null;
	private TextView mtextViewHR25 = null;

	private TextView mTextViewBGL01 = null;
	private TextView mTextViewAOW01 = null;
	private TextView mTextViewHR01 = null;

	private EditText mEditTextBGL = null;
	private EditText mEditTextAOW = null;
	private EditText mEditTextHR = null;

	/**
	 * Headings whose taps count toward opening the reading activity; each carries its request code
	 * as a tag. They stay null when the inputs are locked.
	 */
	private TextView SercretSwitch = null;
	private TextView SercretSwitch2 = null;
	private TextView SercretSwitch3 = null;
	private TextView SercretSwitch4 = null;
	private TextView SercretSwitch5 = null;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getLayout(), container, false);

		// サービスオブジェクトの現在の値をUIに反映させる
		restoreRecord();

		// restoreRecord has run just above, before any of the reads of currentRecord that follow.
		boolean isSupportKannaiLimit = currentRecord.isSupportKannaiLimit();
		boolean isOrix = AppCommon.isOrix();
		// 参照モードか否か
		boolean isReadMode = getArguments().getBoolean("readMode");

		// Each field is filled only when its stored value is nonzero, since 0 stands for no entry;
		// a stored 0 therefore shows as blank.
		mEditTextPL = (EditText) view.findViewById(R.id.editText1);
		if (currentRecord.service.bloodPressureL != 0)
			mEditTextPL.setText(String.valueOf(currentRecord.service.bloodPressureL));

		mEditTextPL2 = (EditText) view.findViewById(R.id.editText21);
		if (currentRecord.service.bloodPressureL2 != 0)
			mEditTextPL2.setText(String.valueOf(currentRecord.service.bloodPressureL2));

		mEditTextPH = (EditText) view.findViewById(R.id.editText2);
		if (currentRecord.service.bloodPressureH != 0)
			mEditTextPH.setText(String.valueOf(currentRecord.service.bloodPressureH));

		mEditTextPH2 = (EditText) view.findViewById(R.id.editText22);
		if (currentRecord.service.bloodPressureH2 != 0)
			mEditTextPH2.setText(String.valueOf(currentRecord.service.bloodPressureH2));


		mButtonInt = (Button) view.findViewById(R.id.button1);
		mButtonInt.setOnClickListener(this);
		mButtonDec = (Button) view.findViewById(R.id.button2);
		mButtonDec.setOnClickListener(this);
		// Splits the stored temperature over the two buttons. With "%2.1f", 36.5 gives "36.5"
		// (length 4), so the buttons read "36." and "5". Both 100.0 ("100.0", length 5) and 9.5
		// ("9.5", length 3) leave both buttons blank.
		if (currentRecord.service.temperature != 0) {
			String str1 = String.format("%2.1f",currentRecord.service.temperature);
			if(str1.length() == 4) {
				mButtonInt.setText(str1.substring(0, 3));
				mButtonDec.setText(str1.substring(3, 4));
			} else {
				mButtonInt.setText("");
				mButtonDec.setText("");
			}
		}

		mButtonInt2 = (Button) view.findViewById(R.id.button21);
		mButtonInt2.setOnClickListener(this);
		mButtonDec2 = (Button) view.findViewById(R.id.button22);
		mButtonDec2.setOnClickListener(this);
		// Same split for the second temperature.
		if (currentRecord.service.temperature2 != 0) {
			String str1 = String.format("%2.1f",currentRecord.service.temperature2);
			if(str1.length() == 4) {
				mButtonInt2.setText(str1.substring(0, 3));
				mButtonDec2.setText(str1.substring(3, 4));
			} else {
				mButtonInt2.setText("");
				mButtonDec2.setText("");
			}
		}

		mEditTextPulse = (EditText) view.findViewById(R.id.editText4);
		if (currentRecord.service.pulse != 0)
			mEditTextPulse.setText(String.valueOf(currentRecord.service.pulse));

		mEditTextPulse2 = (EditText) view.findViewById(R.id.editText24);
		if (currentRecord.service.pulse2 != 0)
			mEditTextPulse2.setText(String.valueOf(currentRecord.service.pulse2));

		mEditTextWeight = (EditText) view.findViewById(R.id.editText3);
		if (currentRecord.service.weight != 0)
			mEditTextWeight.setText(String.valueOf(currentRecord.service.weight));

		mEditTextSpO2 = (EditText) view.findViewById(R.id.editText_spo2);
		if (currentRecord.service.SpO2 != 0)
			mEditTextSpO2.setText(String.valueOf(currentRecord.service.SpO2));

		mEditTextRespiratoryRate = (EditText) view.findViewById(R.id.EditText01);
		if (currentRecord.service.respiratoryRate != 0)
			mEditTextRespiratoryRate.setText(String.valueOf(currentRecord.service
					.respiratoryRate));

		// 血糖値
		{
			// 血糖値のタイトル
			mtextView25 = (TextView) view.findViewById(R.id.textView25);
			// 血糖値の入力エリア
			mEditTextBGL = (EditText) view.findViewById(R.id.editTextBGL);
			// 血糖値の単位
			mTextViewBGL01 = (TextView) view.findViewById(R.id.TextViewBGL01);

			// A SettingVitalList of 0 hides the glucose row unless the first layout flag is set,
			// and INVISIBLE keeps the row's space. Settings 1, 10 and 11 show further fields after
			// glucose, so for any other setting its keyboard action becomes Done.
			if (AppCommon.SettingVitalList == 0 && !AppCommon.isSmaCARE()) {
				mtextView25.setVisibility(View.INVISIBLE);
				mEditTextBGL.setVisibility(View.INVISIBLE);
				mTextViewBGL01.setVisibility(View.INVISIBLE);
			} else {
				if (currentRecord.service.BGL != 0)
					mEditTextBGL.setText(String.valueOf(currentRecord.service.BGL));

				if (AppCommon.SettingVitalList != 1
						&& AppCommon.SettingVitalList != 10
						&& AppCommon.SettingVitalList != 11)
					mEditTextBGL.setImeOptions(EditorInfo.IME_ACTION_DONE);
			}
		}

		// 呼吸
		{
			mtextViewAOW25 = (TextView) view.findViewById(R.id.textViewAOW25);
			mEditTextAOW = (EditText) view.findViewById(R.id.editTextAOW);
	        mTextViewAOW01 = (TextView) view.findViewById(R.id.TextViewAOW01);

			mtextViewHR25 = (TextView) view.findViewById(R.id.textViewHR25);
			mEditTextHR = (EditText) view.findViewById(R.id.editTextHR);
			mTextViewHR01 = (TextView) view.findViewById(R.id.TextViewHR01);

			// AOW shows for settings 10 and 11 or under the first layout flag; with 10 it is the
			// last shown field and gets Done. Hidden rows still receive the stored value, so
			// setServiceRecord reads it back and it is kept.
			if (AppCommon.SettingVitalList == 10
					|| AppCommon.SettingVitalList == 11 || AppCommon.isSmaCARE()) {
				if (currentRecord.service.AOW != 0)
					mEditTextAOW.setText(String.valueOf(currentRecord.service.AOW));
				if (AppCommon.SettingVitalList == 10)
					mEditTextAOW.setImeOptions(EditorInfo.IME_ACTION_DONE);
			} else {
				if (currentRecord.service.AOW != 0)
					mEditTextAOW.setText(String.valueOf(currentRecord.service.AOW));
				mtextViewAOW25.setVisibility(View.INVISIBLE);
				mEditTextAOW.setVisibility(View.INVISIBLE);
				mTextViewAOW01.setVisibility(View.INVISIBLE);
			}

			// HR shows for settings 1 and 11 or under the first layout flag; with 1, AOW is
			// hidden, so focus moves from glucose straight to HR.
			if (AppCommon.SettingVitalList == 1
					|| AppCommon.SettingVitalList == 11 || AppCommon.isSmaCARE()) {
				if (currentRecord.service.HR != 0)
					mEditTextHR.setText(String.valueOf(currentRecord.service.HR));
	            if(AppCommon.SettingVitalList == 1) {
					mEditTextBGL.setNextFocusDownId(R.id.editTextHR);
					mEditTextBGL.setNextFocusRightId(R.id.editTextHR);
				}
			} else {
				if (currentRecord.service.HR != 0)
					mEditTextHR.setText(String.valueOf(currentRecord.service.HR));
				mtextViewHR25.setVisibility(View.INVISIBLE);
				mEditTextHR.setVisibility(View.INVISIBLE);
				mTextViewHR01.setVisibility(View.INVISIBLE);
			}
		}

		// ORIX
		if (isOrix) {
			// The second SpO2 field is bound only under the second layout flag and otherwise stays
			// null, which setServiceRecord and setButtonStatusIsFalse check before using it.
			mEditTextSpO2_2 = (EditText) view.findViewById(R.id.editText_spo2_2);
			if (currentRecord.service.SPO2_2 != 0)
				mEditTextSpO2_2.setText(String.valueOf(currentRecord.service.SPO2_2));
		}

		// 上限日チェック
		if (AppCommon.kannnaiLimitCheck(getContext(), currentRecord.service.sd_num, currentRecord.service.recordFlag, isSupportKannaiLimit)) {
			// ボタンを使用不可にする
			setButtonStatusIsFalse();
		}

		// 参照モードであれば入力不可に設定
		if (isReadMode && !AppCommon.isOrix()) {
			// Read mode makes views unclickable and unfocusable but leaves them enabled; it is
			// skipped under the second layout flag.
			setButtonStatusIsReadOnlyMode();
		}

		// 入力できる時は体温1・2、血圧1・2、血糖値の見出しを続けて押すとテルモ機器から読み取る(結果はonActivityResult)
		if (mButtonInt.isEnabled() && mButtonInt.isClickable()) {
			// Each of the two locks above turns off either enabled or clickable on mButtonInt, so
			// the headings are set up only when input is allowed.
			SercretSwitch = (TextView) view.findViewById(R.id.textViewTemperature);
			SercretSwitch2 = (TextView) view.findViewById(R.id.textViewTemperature2);
			SercretSwitch3 = (TextView) view.findViewById(R.id.textViewBloodPressure);
			SercretSwitch4 = (TextView) view.findViewById(R.id.textViewBloodPressure2);
			SercretSwitch5 = mtextView25;
			TextView[] switches = { SercretSwitch, SercretSwitch2, SercretSwitch3, SercretSwitch4, SercretSwitch5 };
			// Request codes pair with the headings in order and come back in onActivityResult:
			// 1001 and 1010 are the two temperatures, 1020 and 1040 the two blood pressure sets,
			// 1080 glucose.
			int[] requestCodes = { 1001, 1010, 1020, 1040, 1080 };
			for (int i = 0; i < switches.length; i++) {
				switches[i].setTag(requestCodes[i]);
				switches[i].setOnClickListener(this);
			}
		}

		return view;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// isNotEmptyRecord first copies the views into the service. The result is OR-ed in, so
		// once the flag is set it stays set. setServiceRecord then runs again, and a failure there
		// is only printed.
		currentRecord.service.isExistDataRoomRec |= isNotEmptyRecord(false);
		try {
			setServiceRecord(currentRecord.service);
		} catch (Exception e) {
            e.printStackTrace();
        }
	}

	/**
	 * Disables every input and picker button for a record that failed the limit check, touching
	 * the second SpO2 field only if it was bound. Disabled views also fail the test that sets up
	 * the heading shortcut.
	 */
	private void setButtonStatusIsFalse() {
		mEditTextPL.setEnabled(false);
		mEditTextPL.setFocusable(false);
		mEditTextPL2.setEnabled(false);
		mEditTextPL2.setFocusable(false);
		mEditTextPH.setEnabled(false);
		mEditTextPH.setFocusable(false);
		mEditTextPH2.setEnabled(false);
		mEditTextPH2.setFocusable(false);
		mButtonInt.setEnabled(false);
		mButtonInt.setFocusable(false);
		mButtonDec.setEnabled(false);
		mButtonDec.setFocusable(false);
		mButtonInt2.setEnabled(false);
		mButtonInt2.setFocusable(false);
		mButtonDec2.setEnabled(false);
		mButtonDec2.setFocusable(false);
		mEditTextPulse.setEnabled(false);
		mEditTextPulse.setFocusable(false);
		mEditTextPulse2.setEnabled(false);
		mEditTextPulse2.setFocusable(false);
		mEditTextWeight.setEnabled(false);
		mEditTextWeight.setFocusable(false);
		mEditTextSpO2.setEnabled(false);
		mEditTextSpO2.setFocusable(false);
		mEditTextRespiratoryRate.setEnabled(false);
		mEditTextRespiratoryRate.setFocusable(false);
		mEditTextBGL.setEnabled(false);
		mEditTextBGL.setFocusable(false);
		mEditTextAOW.setEnabled(false);
		mEditTextAOW.setFocusable(false);
		mEditTextHR.setEnabled(false);
		mEditTextHR.setFocusable(false);
		if (mEditTextSpO2_2 != null) {
			mEditTextSpO2_2.setEnabled(false);
			mEditTextSpO2_2.setFocusable(false);
		}
	}

	/**
	 * 読み取り専用モードにする
	 */
	private void setButtonStatusIsReadOnlyMode() {
		// Unlike setButtonStatusIsFalse, views stay enabled, so they keep their normal look while
		// refusing taps and focus.
		mEditTextPL.setClickable(false);
		mEditTextPL.setFocusable(false);
		mEditTextPL2.setClickable(false);
		mEditTextPL2.setFocusable(false);
		mEditTextPH.setClickable(false);
		mEditTextPH.setFocusable(false);
		mEditTextPH2.setClickable(false);
		mEditTextPH2.setFocusable(false);
		mButtonInt.setClickable(false);
		mButtonInt.setFocusable(false);
		mButtonDec.setClickable(false);
		mButtonDec.setFocusable(false);
		mButtonInt2.setClickable(false);
		mButtonInt2.setFocusable(false);
		mButtonDec2.setClickable(false);
		mButtonDec2.setFocusable(false);
		mEditTextPulse.setClickable(false);
		mEditTextPulse.setFocusable(false);
		mEditTextPulse2.setClickable(false);
		mEditTextPulse2.setFocusable(false);
		mEditTextWeight.setClickable(false);
		mEditTextWeight.setFocusable(false);
		mEditTextSpO2.setClickable(false);
		mEditTextSpO2.setFocusable(false);
		mEditTextRespiratoryRate.setClickable(false);
		mEditTextRespiratoryRate.setFocusable(false);
		mEditTextBGL.setClickable(false);
		mEditTextBGL.setFocusable(false);
		mEditTextAOW.setClickable(false);
		mEditTextAOW.setFocusable(false);
		mEditTextHR.setClickable(false);
		mEditTextHR.setFocusable(false);
	}

	/**
	 * Handles results of the reading activity by request code; resultCode is not checked, and null
	 * data leaves everything unchanged. Values go into both the service and the views, and since
	 * setServiceRecord later re-reads the views, the view text is what is finally stored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		String value = "";
		switch (requestCode) {
		case 1001:
			if(data!=null){
				value = data.getStringExtra("taionkei");
				// The "taionkei" extra arrives as a string and is parsed to a float, then split
				// over the buttons as in onCreateView. A reading of 0 leaves the buttons unchanged
				// while the service already holds 0.
				Float taionkei = Float.parseFloat(value);
				currentRecord.service.temperature = taionkei;
				Toast.makeText(getActivity(), value, Toast.LENGTH_SHORT).show();
				if (currentRecord.service.temperature != 0) {
					String str1 = String.format("%2.1f",currentRecord.service.temperature);
					if(str1.length() == 4) {
						mButtonInt.setText(str1.substring(0, 3));
						mButtonDec.setText(str1.substring(3, 4));
					} else {
						mButtonInt.setText("");
						mButtonDec.setText("");
					}
				}
			}
			break;
		case 1010:
			if(data!=null){
				value = data.getStringExtra("taionkei");
				Float taionkei = Float.parseFloat(value);
				currentRecord.service.temperature2 = taionkei;
				Toast.makeText(getActivity(), value, Toast.LENGTH_SHORT).show();
				if (currentRecord.service.temperature2 != 0) {
					String str1 = String.format("%2.1f",currentRecord.service.temperature2);
					if(str1.length() == 4) {
						mButtonInt2.setText(str1.substring(0, 3));
						mButtonDec2.setText(str1.substring(3, 4));
					} else {
						mButtonInt2.setText("");
						mButtonDec2.setText("");
					}
				}
			}
			break;
		case 1020:
			if(data!=null){
				// blood1 is the upper pressure, blood2 the lower and blood3 the pulse. A missing
				// extra reads as 0, which the view shows as "0" until setServiceRecord clears it.
				Integer blood1 = data.getIntExtra("blood1", 0);
				Integer blood2 = data.getIntExtra("blood2", 0);
				Integer blood3 = data.getIntExtra("blood3", 0);
				currentRecord.service.bloodPressureH = blood1;
				currentRecord.service.bloodPressureL = blood2;
				currentRecord.service.pulse = blood3;
				Toast.makeText(getActivity(), blood1.toString()+":"+blood2.toString()+":"+blood3.toString()+":", Toast.LENGTH_SHORT).show();
				mEditTextPH.setText(String.valueOf(currentRecord.service.bloodPressureH));
				mEditTextPL.setText(String.valueOf(currentRecord.service.bloodPressureL));
				mEditTextPulse.setText(String.valueOf(currentRecord.service.pulse));
			}
			break;
		case 1080: // BGL
			if(data!=null){
				// Glucose arrives in the "blood" int extra and goes to the glucose field only.
				Integer blood = data.getIntExtra("blood", 0);
				currentRecord.service.BGL = blood;
				mEditTextBGL.setText(String.valueOf(currentRecord.service.BGL));
			}
			break;
		case 1040:
			if(data!=null){
				// Same mapping as request 1020, for the second set of measurements.
				Integer blood1 = data.getIntExtra("blood1", 0);
				Integer blood2 = data.getIntExtra("blood2", 0);
				Integer blood3 = data.getIntExtra("blood3", 0);
				currentRecord.service.bloodPressureH2 = blood1;
				currentRecord.service.bloodPressureL2 = blood2;
				currentRecord.service.pulse2 = blood3;
				Toast.makeText(getActivity(), blood1.toString()+":"+blood2.toString()+":"+blood3.toString()+":", Toast.LENGTH_SHORT).show();
				mEditTextPH2.setText(String.valueOf(currentRecord.service.bloodPressureH2));
				mEditTextPL2.setText(String.valueOf(currentRecord.service.bloodPressureL2));
				mEditTextPulse2.setText(String.valueOf(currentRecord.service.pulse2));
			}
			break;

		default:
			Toast.makeText(getActivity(), "おかえり", Toast.LENGTH_SHORT).show();
			break;
		}
	}

	/**
	 * Countdown shared by all five headings, so taps on different headings add up, and the heading
	 * that brings it to 0 decides the request code; it then resets to 5.
	 */
	private Integer click_num = 5;

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		// The integer pickers list temperature_h_array and the decimal pickers digit_array; the
		// tag strings name the dialogs in the fragment manager.
		case R.id.button1:// 体温ダイアログ1
			SelectItemDialog.newInstance(this, SelectItemDialog.TYPE_TEMP1_INT, "",
					getResources().getStringArray(R.array.temperature_h_array),
					-1).show(getFragmentManager(), "temp1int");
			break;
		case R.id.button2:// 体温ダイアログ2
			SelectItemDialog.newInstance(this, SelectItemDialog.TYPE_TEMP1_DEC, "",
					getResources().getStringArray(R.array.digit_array), -1).show(
					getFragmentManager(), "temp1dec");
			break;
		case R.id.button21:// 体温ダイアログ1
			SelectItemDialog.newInstance(this, SelectItemDialog.TYPE_TEMP2_INT, "",
					getResources().getStringArray(R.array.temperature_h_array),
					-1).show(getFragmentManager(), "temp2int");
			break;
		case R.id.button22:// 体温ダイアログ2
			SelectItemDialog.newInstance(this, SelectItemDialog.TYPE_TEMP2_DEC, "",
					getResources().getStringArray(R.array.digit_array), -1).show(
					getFragmentManager(), "temp2dec");
			break;
		default:// 見出し(SercretSwitch)をclick_num回押すとテルモ機器の読み取り画面を開く。機器はタグから決まる
			if (--click_num == 0) {
				click_num = 5;
				// Only the headings carry a tag among the views whose clicks reach this branch;
				// the tag is the Integer set in onCreateView.
				startActivityForResult(new Intent(getActivity(), TerumoActivity.class), (Integer) v.getTag());
			}
			break;
		}
	}

	/**
	 * Applies a dialog choice to the buttons, then recomputes the service temperature from them.
	 * Entry 0 of the integer list clears both buttons, so the temperature becomes 0. If another
	 * entry is picked while the decimal button does not parse, e.g. is blank, it is set to "0", so
	 * "37." + "0" gives 37.0.
	 */
	private void selectItem(int type, int position, String[] items) {
		switch (type) {
		case SelectItemDialog.TYPE_TEMP1_INT:
			if(position == 0){
				mButtonInt.setText("");
				mButtonDec.setText("");
			} else {
				mButtonInt.setText(items[position]);
				try{
					Float.parseFloat(mButtonDec.getText().toString());
				} catch (NumberFormatException e) {
					mButtonDec.setText("0");
				}
			}
			checkTemperature(currentRecord.service);
			break;
		case SelectItemDialog.TYPE_TEMP1_DEC:
			mButtonDec.setText(items[position]);
			checkTemperature(currentRecord.service);
			break;
		case SelectItemDialog.TYPE_TEMP2_INT:
			if(position == 0){
				mButtonInt2.setText("");
				mButtonDec2.setText("");
			} else {
				mButtonInt2.setText(items[position]);
				try{
					Float.parseFloat(mButtonDec2.getText().toString());
				} catch (NumberFormatException e) {
					mButtonDec2.setText("0");
				}
			}
			checkTemperature2(currentRecord.service);
			break;
		case SelectItemDialog.TYPE_TEMP2_DEC:
			mButtonDec2.setText(items[position]);
			checkTemperature2(currentRecord.service);
			break;

		default:
			break;
		}
	}

	private void checkTemperature(UserDataBase.ServiceData service) {
		// Joins the two button texts, e.g. "36." + "5" gives 36.5. With the integer button empty,
		// whatever the decimal holds, the temperature falls back to 0, which means no value.
		String value = mButtonInt.getText().toString() + mButtonDec.getText().toString();
		try {
			if (mButtonInt.getText().length() == 0) throw new NumberFormatException();
			service.temperature = Float.parseFloat(value);
		} catch (NumberFormatException e) {
			service.temperature = 0f;
		}
	}
	/**
	 * Same as checkTemperature, for the second pair of buttons and temperature2.
	 */
	private void checkTemperature2(UserDataBase.ServiceData service) {
		String value = mButtonInt2.getText().toString() + mButtonDec2.getText().toString();
		try {
			if (mButtonInt2.getText().length() == 0) throw new NumberFormatException();
			service.temperature2 = Float.parseFloat(value);
		} catch (NumberFormatException e) {
			service.temperature2 = 0f;
		}
	}
	/**
	 * Copies every view into service. A field that is empty, unparsable or 0 is cleared on screen
	 * and stored as 0. Nothing is written when isServiceCanceled returns true. Here it is called
	 * from onPause and isNotEmptyRecord.
	 */
	@Override
	void setServiceRecord(UserDataBase.ServiceData service) throws Exception {

		if(isServiceCanceled()) return;

		try {
			// Each pressure field applies the getIntValue rule inline; e.g. the text "0" is sent
			// to the catch, cleared and stored as 0.
			int pl = Integer.parseInt(mEditTextPL.getText().toString());
			if(pl == 0) throw new NumberFormatException();
			service.bloodPressureL = pl;
		} catch (NumberFormatException e) {
			mEditTextPL.setText("");
			service.bloodPressureL = 0;
		}

		try {
			int pl2 = Integer.parseInt(mEditTextPL2.getText().toString());
			if(pl2 == 0) throw new NumberFormatException();
			service.bloodPressureL2 = pl2;
		} catch (NumberFormatException e) {
			mEditTextPL2.setText("");
			service.bloodPressureL2 = 0;
		}

		try {
			int ph = Integer.parseInt(mEditTextPH.getText().toString());
			if(ph == 0) throw new NumberFormatException();
			service.bloodPressureH = ph;
		} catch (NumberFormatException e) {
			mEditTextPH.setText("");
			service.bloodPressureH = 0;
		}

		try {
			int ph2 = Integer.parseInt(mEditTextPH2.getText().toString());
			if(ph2 == 0) throw new NumberFormatException();
			service.bloodPressureH2 = ph2;
		} catch (NumberFormatException e) {
			mEditTextPH2.setText("");
			service.bloodPressureH2 = 0;
		}

		checkTemperature(service);
		checkTemperature2(service);

		service.pulse = getIntValue(mEditTextPulse);
		service.pulse2 = getIntValue(mEditTextPulse2);

		try {
			// Weight is parsed as a float, so "52.5" is kept, while "0" or "0.0" is cleared like
			// the int fields.
			float weight = Float.parseFloat(mEditTextWeight.getText().toString());
			if(weight == 0) throw new NumberFormatException();
			service.weight = weight;
		} catch (NumberFormatException e) {
			mEditTextWeight.setText("");
			service.weight = 0;
		}

		service.SpO2 = getIntValue(mEditTextSpO2);

		if (mEditTextSpO2_2 != null) {
			// ORIX
			service.SPO2_2 = getIntValue(mEditTextSpO2_2);
		}

		service.respiratoryRate = getIntValue(mEditTextRespiratoryRate);

		// 下限・上限反転確認
		if(service.bloodPressureL > service.bloodPressureH) {
			// If the lower value exceeds the upper, e.g. L=140 and H=90, the service gets L=90 and
			// H=140, while the views keep the typed order. A blank upper (0) with L=120 also
			// swaps, giving L=0 and H=120.
			int bpl_temp = service.bloodPressureL;
			service.bloodPressureL = service.bloodPressureH;
			service.bloodPressureH = bpl_temp;
		}
		if(service.bloodPressureL2 > service.bloodPressureH2) {
			int bpl2_temp = service.bloodPressureL2;
			service.bloodPressureL2 = service.bloodPressureH2;
			service.bloodPressureH2 = bpl2_temp;
		}

		service.BGL = getIntValue(mEditTextBGL);
		service.AOW = getIntValue(mEditTextAOW);
		service.HR = getIntValue(mEditTextHR);

	}

	/**
	 * EditTextから値を取り出し、intの値へ変換して返す。
	 * 空文字列だった場合に0を、有効な値でない場合も0を返す。
	 * 
	 * @param editText
	 * @return editTextの内容のint値。有効な値が得られない場合は0
	 */
	private int getIntValue(EditText editText) {
		try {
			int value = Integer.parseInt(editText.getText().toString());
			if (value == 0)
				throw new NumberFormatException();
			
			return value;
		} catch (NumberFormatException e) {
			// Clearing the text here makes zeros and bad input show as blank after each save.
			editText.setText("");
			return 0;
		}
	}

	/**
	 * Refreshes the service from the views before testing, so the answer matches the screen; any
	 * exception from setServiceRecord is dropped. Returns true if any of the fifteen vital values
	 * is nonzero, including those in hidden rows.
	 */
	@Override
    boolean isNotEmptyRecord(boolean isCheckVitalData ) {
		UserDataBase.ServiceData service = currentRecord.service;
		try {
			setServiceRecord(service);
		} catch (Exception e) {
		}

		boolean result = (
			(service.bloodPressureL != 0) ||
			(service.bloodPressureH != 0) ||
			(service.bloodPressureL2 != 0) ||
			(service.bloodPressureH2 != 0) ||
			(service.temperature != 0) ||
			(service.temperature2 != 0) ||
			(service.pulse != 0) ||
			(service.pulse2 != 0) ||
			(service.weight != 0) ||
			(service.SpO2 != 0) ||
			(service.SPO2_2 != 0) ||
			(service.respiratoryRate != 0) ||
			(service.BGL != 0) ||
			(service.AOW != 0) ||
			(service.HR != 0)
		);

		return result;
	}

	@Override
	protected String getTAG() {
		return TAG;
	}
}
