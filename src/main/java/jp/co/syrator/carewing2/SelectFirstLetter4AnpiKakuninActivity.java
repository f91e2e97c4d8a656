/*
 * Picks users for a safety-check round. The letter grid opens the user list. An OK result from the
 * list opens the record screen for the chosen riyousya_id under mConnId. The record screen's
 * result is then relayed. A continue result keeps this screen open for the next letter but already
 * sets 17, so leaving later with back still reports the round as ended. Other results finish at
 * once, with the connection id attached.
 */
package jp.co.syrator.carewing2;

import android.content.Intent;
import android.os.Bundle;

/**
 * 安否確認の利用者選択. 頭文字を選ぶと安否確認の利用者一覧(SelectUser4AnpiKakuninActivity)を開き、
 * 選ばれた利用者の安否確認記録(AnpiKakuninRecordActivity)に進む。
 * 記録画面の結果 15(破棄して終了) / 17(終了) はWebViewActivityへ返す。16(続けて安否確認)ではこの画面に戻り、
 * 次の利用者の頭文字を選ぶ。結果には記録した接続先を "KEY_NEW_CONN_ID" で付ける。
 */
public class SelectFirstLetter4AnpiKakuninActivity extends CommonFragmentActivity {

	private static final String KEY_NEW_CONN_ID = "KEY_NEW_CONN_ID";
	private static final int INTENT_SelectUser4AnpiKakuninActivity = 1;
	private static final int INTENT_AnpiKakuninRecordActivity = 2;

	private int mConnId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 接続先が複数の時はWebViewActivityで表示中の接続先が渡される
		mConnId = getIntent().getIntExtra("ARG_MULTICONECTION_CONN_ID",
				AppCommon.getRecordedIndex() == -1 ? 0 : AppCommon.getRecordedIndex());
		// mConnId falls back to getRecordedIndex when no connection extra is given, or to 0 when
		// that index is -1. The list, the record screen and the result all use it.
		SelectFirstLetterActivity.setupFirstLetterButtons(this, "安否確認：頭文字を選んでください",
				mConnId, SelectUser4AnpiKakuninActivity.class, INTENT_SelectUser4AnpiKakuninActivity);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case INTENT_SelectUser4AnpiKakuninActivity:
				// 戻るで戻った時は頭文字を選び直す
				if (resultCode == RESULT_OK) {
					Intent intent = new Intent();
					// A missing riyousya_id is sent on as 0.
					intent.putExtra("mRiyousyaId", data.getIntExtra("riyousya_id", 0));
					intent.putExtra("connectid", mConnId);
					intent.setClass(this, AnpiKakuninRecordActivity.class);
					startActivityForResult(intent, INTENT_AnpiKakuninRecordActivity);
				}
				break;
			case INTENT_AnpiKakuninRecordActivity:
				Intent result = new Intent();
				result.putExtra(KEY_NEW_CONN_ID, mConnId);
				if (resultCode == RESULT_ANPI_CONTINUE_RECORD) {
					// 続けて安否確認: この画面で次の頭文字を選ぶ。後で戻るとここまでの確認を終えたものとして17を返す
					setResult(RESULT_ANPI_END_RECORD, result);
				} else {
					// Codes 15 and 17 are passed through unchanged, and so is any other code the
					// record screen returns.
					setResult(resultCode, result);
					finish();
				}
				break;
		}
	}
}
