/*
 * Shows and edits the travel part of the service record held in currentRecord.service: a checkbox,
 * travel time, four fares, and car and bike distances. onCreateView restores the record, fills
 * each field from it and attaches input watchers and focus handlers, then locks every control in
 * read mode. The distance focus handlers cap and cut the value and write it straight into the
 * record, while onPause copies all fields back through setServiceRecord. onIdouModePassed is a
 * separate check that stops moving on when the checkbox is ticked and a travel time of 1 or more
 * is entered.
 */
package jp.co.syrator.carewing2;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.math.BigDecimal;

import jp.co.syrator.carewing2.utility.NumberTextWatcher;

/**
 * 移動のタブフラグメント
 */
public class TabIdouSmpFragment extends TabCommonFragment  {
    // ログ出力タグ
    private static final String TAG = "TabIdouSmpFragment";

    /**
     * Argument key for a travel time handed over from the travel dialog; onCreateView reads it
     * with a default of -1, and newInstance does not set it, so the caller must add it to the
     * arguments itself.
     */
    protected static final String ARG_IDOU_DIALOG_TIME = "ARGS_IDOU_DIALOG_TIME";

    // 取り込むかどうかのチェックボックス
    private CheckBox mEditTukinFlg = null;

    // 移動時間
    private EditText mEditIdouTime = null;
    private TextView mTextIdouTime = null;

    // 路線運賃
    private EditText mEditBusRate = null;

    // 鉄道運賃
    private EditText mEditTrainRate = null;

    // 駐車場料金
    private EditText mEditParking = null;

    // 高速料金
    private EditText mEditHighway = null;

    // マイカー
    private EditText mEditMyCarDecimal = null;

    // マイバイク
    private EditText mEditMyBikeDecimal = null;

    /**
     * 編集画面のNewインスタンス
     * @param editMode 編集画面？
     * @param connectId サービス別接続設定DB取得用ConnectId
     * @param readMode 閲覧のみのモード
     * @return 生成したフラグメント
     */
    public static TabIdouSmpFragment newInstance(boolean editMode, int connectId, boolean readMode) {
        // The flags go into the Bundle under the keys "editmode", "connectid" and "readMode";
        // onCreateView reads "readMode" back from the same Bundle.
        TabIdouSmpFragment fragment = new TabIdouSmpFragment();
        Bundle args = new Bundle();
        args.putBoolean("editmode", editMode);
        args.putInt("connectid", connectId);
        args.putBoolean("readMode", readMode);

        fragment.setArguments(args);
        return fragment;
    }

    // 移動ダイアログから渡された移動時間
    private int mIdouDialogTime = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // restoreRecord must run before setToEditTextIdou, which reads currentRecord.service, and
        // the read-only step must run after it, because it uses the views that setToEditTextIdou
        // assigns.
        View v = inflater.inflate(getLayout(), container, false);

        // 読み取り専用モード
        boolean readMode = getArguments().getBoolean("readMode");

        // 一時保存レコードモデルのパラメータを取得して復元
        restoreRecord();

        // 移動ＤＩＡＬＯＧからの場合  移動時間
        mIdouDialogTime = getArguments().getInt(ARG_IDOU_DIALOG_TIME, -1);

        // アイテムの初期値設定
        setToEditTextIdou(v);

        if (readMode) {
            setButtonStatusIsReadOnlyMode();
        }

        // レイアウトを返す
        return v;
    }

    /**
     * アイテムの初期値設定
     *
     * @param v
     */
    private void setToEditTextIdou(View v) {
        // Each field is filled only when its stored value is non-zero, so a stored 0 leaves the
        // box empty rather than showing "0".
        mEditTukinFlg = (CheckBox) v.findViewById(R.id.tukin_chk);

        // 取り込むかどうか
        if (currentRecord.service.tukin_flg) {
            // Only a true flag is applied; a false flag leaves the checkbox as the layout defines
            // it.
            mEditTukinFlg.setChecked(currentRecord.service.tukin_flg);
        }

        // 移動時間
        mEditIdouTime = (EditText) v.findViewById(R.id.idou_input_area);
        // A stored time wins; otherwise, when easy input is on for mConnId and the dialog passed a
        // positive time, that time is shown, e.g. stored 0, easy mode on, dialog 30 gives "30".
        // The record itself is only updated later, in setServiceRecord.
        if (currentRecord.service.idou_time != 0) {
            mEditIdouTime.setText(String.valueOf(currentRecord.service.idou_time));
        } else {
            // 入力簡単モードなら、デフォルト値を設定する
            boolean isEasymode = AppCommon.getSettingEasyInputIdouTimeModeFlg(mConnId);
            if (isEasymode) {
                // デフォルト値をセットする。
                if (mIdouDialogTime > 0) {
                    mEditIdouTime.setText(String.format("%d", this.mIdouDialogTime));
                }
            }
        }

        // 路線運賃
        mEditBusRate = (EditText) v.findViewById(R.id.bus_input_area);
        if (currentRecord.service.bus_rate != 0) {
            mEditBusRate.setText(String.valueOf(currentRecord.service.bus_rate));
        }

        // 鉄道運賃
        mEditTrainRate = (EditText) v.findViewById(R.id.train_input);
        if (currentRecord.service.train_rate != 0) {
            mEditTrainRate.setText(String.valueOf(currentRecord.service.train_rate));
        }

        // 駐車場料金
        mEditParking = (EditText) v.findViewById(R.id.parking_input);
        if (currentRecord.service.parking_rate != 0) {
            mEditParking.setText(String.valueOf(currentRecord.service.parking_rate));
        }

        // 高速料金
        mEditHighway = (EditText) v.findViewById(R.id.highway_input);
        if (currentRecord.service.highway_rate != 0) {
            mEditHighway.setText(String.valueOf(currentRecord.service.highway_rate));
        }

        // マイカー
        mEditMyCarDecimal = (EditText) v.findViewById(R.id.mycar_input_decimal);
        if (currentRecord.service.mycar_distance != 0.0) {
            mEditMyCarDecimal.setText(String.valueOf(currentRecord.service.mycar_distance));
        }
        // マイカー距離の数値入力監視
        mEditMyCarDecimal.addTextChangedListener(new NumberTextWatcher(mEditMyCarDecimal));

        // マイバイク
        mEditMyBikeDecimal = (EditText) v.findViewById(R.id.mybike_input_decimal);
        if (currentRecord.service.mybike_distance != 0.0) {
            mEditMyBikeDecimal.setText(String.valueOf(currentRecord.service.mybike_distance));
        }
        // マイバイク距離の数値入力監視
        mEditMyBikeDecimal.addTextChangedListener(new NumberTextWatcher(mEditMyBikeDecimal));

        // マイカー距離のフォーカス処理
        mEditMyCarDecimal.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // フォーカスが外れたとき
                if (!hasFocus) {
                    // On focus loss the text is parsed, capped at 99.9, or else cut to one decimal
                    // through BigDecimal built from the string form: "12.38" gives 12.3, "150"
                    // gives 99.9, and ROUND_DOWN cuts toward zero, so "-5.27" gives -5.2. Empty or
                    // non-numeric text stores 0, and the finally block always writes the result
                    // back, so the box then shows "0.0".
                    try {
                        // フォーカスが外れたとき、有効な数値であるか否かチェックし、距離と決定する。
                        String strVal = mEditMyCarDecimal.getText().toString();

                        double dblVal = Double.parseDouble(strVal);

                        // 99.9まで
                        if(dblVal > 99.9){
                            currentRecord.service.mycar_distance = 99.9;
                        }else{
                            // 小数点第二位以下を切り捨てる
                            currentRecord.service.mycar_distance = new BigDecimal(String.valueOf(dblVal)).setScale(1, BigDecimal.ROUND_DOWN).doubleValue();
                        }
                    } catch (NumberFormatException ne) {
                        ne.printStackTrace();
                        currentRecord.service.mycar_distance = 0;  // 距離0で反映
                    } catch (NullPointerException npe) {
                        npe.printStackTrace();
                        currentRecord.service.mycar_distance = 0;  // 距離0で反映
                    } finally {
                        // テキストボックスに最終的に正しい距離を反映する。
                        mEditMyCarDecimal.setText(String.valueOf(currentRecord.service.mycar_distance));
                    }
                } else {
                    // On focus gain the length limit follows the current text: with "5.5" the dot
                    // is second, so the limit is 3; with "12.5" or an empty box it is 4.
                    // setFilters replaces any filters already on the view, and the limit is chosen
                    // only when focus is gained.
                    String str = mEditMyCarDecimal.getText().toString();
                    // 2文字目が.の場合は、入力桁数を3桁にする
                    if(str.length() > 1 && Character.toString(str.charAt(1)).equals(".")){
                        mEditMyCarDecimal.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
                    }else{
                        // 入力桁数を4桁にする ex.99.9
                        mEditMyCarDecimal.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
                    }
                }
            }
        });


        // マイバイク距離のフォーカス処理
        mEditMyBikeDecimal.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // Same cap-and-cut rule as the car distance: "3.99" gives 3.9, "120" gives 99.9,
                // and bad text stores 0 and shows "0.0". Here a NumberFormatException is not
                // printed.
                if (!hasFocus) {
                    try {
                        String strVal = mEditMyBikeDecimal.getText().toString();

                        //  有効な数値であるか否かチェックする.
                        double dblVal = Double.parseDouble(strVal);

                        // 99.9まで
                        if(dblVal > 99.9){
                            currentRecord.service.mybike_distance = 99.9;
                        }else{
                            // 小数点第二位以下を切り捨てる
                            currentRecord.service.mybike_distance = new BigDecimal(String.valueOf(dblVal)).setScale(1, BigDecimal.ROUND_DOWN).doubleValue();
                        }
                    } catch (NumberFormatException ne) {
                        currentRecord.service.mybike_distance = 0; // 距離0で反映
                    } catch (NullPointerException npe) {
                        npe.printStackTrace();
                        currentRecord.service.mybike_distance = 0; // 距離0で反映
                    } finally {
                        mEditMyBikeDecimal.setText(String.valueOf(currentRecord.service.mybike_distance));
                    }
                } else {
                    // Same limit choice as the car field: 3 when the second character is a dot,
                    // otherwise 4.
                    String str = mEditMyBikeDecimal.getText().toString();
                    // 2文字目が.の場合は、入力桁数を3桁にする
                    if(str.length() > 1 && Character.toString(str.charAt(1)).equals(".")){
                        mEditMyBikeDecimal.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
                    }else{
                        // 入力桁数を4桁にする ex.99.9
                        mEditMyBikeDecimal.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
                    }
                }

            }
        });
    }

    /**
     * 参照モードの時のボタンの状態をそれようにする。
     */
    private void setButtonStatusIsReadOnlyMode() {

        // Turning off clicking and focus stops editing, and it also means the focus handlers above
        // do not fire, so values shown in read mode are not rewritten.
        mEditTukinFlg.setClickable(false);
        mEditTukinFlg.setFocusable(false);

        // 移動時間
        mEditIdouTime.setClickable(false);
        mEditIdouTime.setFocusable(false);

        // 鉄道運賃
        mEditTrainRate.setClickable(false);
        mEditTrainRate.setFocusable(false);

        // 路線運賃
        mEditBusRate.setClickable(false);
        mEditBusRate.setFocusable(false);

        // 駐車場料金
        mEditParking.setClickable(false);
        mEditParking.setFocusable(false);

        // 高速料金
        mEditHighway.setClickable(false);
        mEditHighway.setFocusable(false);

        // マイカー
        mEditMyCarDecimal.setClickable(false);
        mEditMyCarDecimal.setFocusable(false);

        // マイバイク
        mEditMyBikeDecimal.setClickable(false);
        mEditMyBikeDecimal.setFocusable(false);
    }

    @Override
    public void onPause() {
        // The record is refreshed from the fields on every pause; any exception is printed and
        // ignored, so leaving the screen is not stopped by it.
        super.onPause();

        try {
            // 入力値をサービスデータに設定する。
            setServiceRecord(currentRecord.service);

        } catch( Exception e){
            e.printStackTrace();
        }

    }

    /**
     * 各入力値をサービスデータに設定する。
     *
     * @param service サービスデータ
     */
    @Override
    void setServiceRecord(UserDataBase.ServiceData service) {

        // The flag is first reset, so an unchecked box always stores false.
        service.tukin_flg = false;
        if (mEditTukinFlg.isChecked()) {
            service.tukin_flg = true;
        }

        // 移動時間
        try {
            // Zero is thrown as a NumberFormatException so that it shares the invalid-input path:
            // "45" stores 45, while "", "abc" or "0" blank the field and store 0. parseInt accepts
            // a sign, so "-3" is stored as -3.
            int time = Integer.parseInt(mEditIdouTime.getText().toString());
            if (time == 0) {
                throw new NumberFormatException();
            }
            service.idou_time = time;
        } catch (NumberFormatException e) {
            // 入力内容が無効の時は、ブランクをセットする
            mEditIdouTime.setText("");
            service.idou_time = 0;
        }

        // 路線運賃
        try {
            // Bus fare follows the same rule: "250" stores 250, and "0" or text that is not a
            // number blanks the field and stores 0.
            int bus_rate = Integer.parseInt(mEditBusRate.getText().toString());
            if (bus_rate == 0) {
                throw new NumberFormatException();
            }
            service.bus_rate = bus_rate;
        } catch (NumberFormatException e) {
            // 入力内容が無効の時は、ブランクをセットする
            mEditBusRate.setText("");
            service.bus_rate = 0;
        }

        // 鉄道運賃
        try {
            // Train fare follows the same parse-or-blank rule.
            int train_rate = Integer.parseInt(mEditTrainRate.getText().toString());
            if (train_rate == 0) {
                throw new NumberFormatException();
            }
            service.train_rate = train_rate;
        } catch (NumberFormatException e) {
            // 入力内容が無効の時は、ブランクをセットする
            mEditTrainRate.setText("");
            service.train_rate = 0;
        }

        // 駐車場料金
        try {
            // Parking fee follows the same parse-or-blank rule.
            int parking_rate = Integer.parseInt(mEditParking.getText().toString());
            if (parking_rate == 0) {
                throw new NumberFormatException();
            }
            service.parking_rate = parking_rate;
        } catch (NumberFormatException e) {
            // 入力内容が無効の時は、ブランクをセットする
            mEditParking.setText("");
            service.parking_rate = 0;
        }

        // 高速
        try {
            // Highway fee follows the same parse-or-blank rule.
            int highway_rate = Integer.parseInt(mEditHighway.getText().toString());
            if (highway_rate == 0) {
                throw new NumberFormatException();
            }
            service.highway_rate = highway_rate;
        } catch (NumberFormatException e) {
            // 入力内容が無効の時は、ブランクをセットする
            mEditHighway.setText("");
            service.highway_rate = 0;
        }

        // マイカー
        try {
            // Only values above 0.0 are kept; "0.0", negative values or bad text blank the field
            // and store 0. This step does not cap or cut, so the 99.9 cap and the one-decimal cut
            // come only from text the focus handler already wrote.
            double mycar_distance = Double.parseDouble(mEditMyCarDecimal.getText().toString());
            if (mycar_distance > 0.0) {
                service.mycar_distance = mycar_distance;
            } else {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException nbe) {
            // 入力内容が無効の時は、ブランクをセットする
            mEditMyCarDecimal.setText("");
            service.mycar_distance = 0;
        }

        // マイバイク
        try {
            // Bike distance is handled in the same way as car distance: above 0.0 is kept, and
            // anything else blanks the field and stores 0.
            double mybike_distance = Double.parseDouble(mEditMyBikeDecimal.getText().toString());
            if (mybike_distance > 0.0) {
                service.mybike_distance = mybike_distance;
            } else {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException nbe) {
            // 入力内容が無効の時は、ブランクをセットする
            mEditMyBikeDecimal.setText("");
            service.mybike_distance = 0;
        }
    }

    /**
     * 移動画面遷移時のバリデーションチェック<br>
     * 対象サービスのみ、移動時間のバリデーションチェックを行う。
     *
     * @return true:次画面へ進む , false:その場に止まる
     */
    public boolean onIdouModePassed() {
        // チェックを行う。
        boolean retVal = true;

        // 対象サービスのみ　SOMPO
        if (!AppCommon.isSOMPO()) {
            // For any service other than the SOMPO one, moving on is always allowed.
            return retVal;
        }

        if( mEditTukinFlg == null  || mEditIdouTime == null){
            // Before onCreateView has bound the views there is nothing to check, so the screen is
            // passed.
            return retVal;
        }

        boolean tukin_enable = mEditTukinFlg.isChecked();  // 取り込む時
        int idou_time=0;

        try {
            // A failed parse is swallowed and leaves idou_time at 0, so an empty or bad time never
            // blocks. isTaskService is called, but its result is discarded.
            idou_time = Integer.parseInt(mEditIdouTime.getText().toString());

            if( getActivity() != null){
                // 仕事提供ボタンが有効か否か調べる（結果は未使用）
                AppCommon.isTaskService(getActivity());
            }
        } catch (Exception e) {
        }

        // 取り込む時に移動時間が１以上の場合
        if (tukin_enable && idou_time >= 1) {
            // A ticked box with "15" gives false; an unticked box with "15", or a ticked box with
            // an empty time, gives true.
            retVal = false;
            return retVal;
        }

        return retVal;
    }

    private int getLayout() {
        // The same layout is used in every mode, and onCreateView inflates it.
        return R.layout.tab_idou_sompo;
    }

    @Override
    protected String getTAG() {
        // Returns this fragment's log tag.
        return TAG;
    }

    @Override
    boolean isNotEmptyRecord(boolean b) {
        // Returns its argument unchanged, so the caller's flag decides whether the record counts
        // as not empty.
        return b;
    }
}
