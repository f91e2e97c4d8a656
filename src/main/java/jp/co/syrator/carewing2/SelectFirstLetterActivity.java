/*
 * Picks a user for an in-facility record, either by a tag touch or through the letter grid.
 * onCreate chooses the connection and builds the grid with the shared static helper, which the
 * other selection screens also call. It also prepares a PendingIntent that points back to this
 * activity. onResume and onPause switch foreground dispatch on and off, so a tag reaches
 * onNewIntent, which answers with the tag's hex ID. Results from the user list pass through only
 * for OK or for the time-mismatch code.
 */
package jp.co.syrator.carewing2;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.TextView;

/**
 * 館内記録の利用者選択. 利用者タグのタッチか、頭文字を選んで開く利用者一覧(SelectUserActivity)で利用者を決める。
 * 結果はHelperTopActivityへ返す: RESULT_OK と "CardID"(タグの時), "mode", "connectid", "UserID"、
 * または端末の時刻がサーバーとずれている時の 18。
 */
public class SelectFirstLetterActivity extends CommonFragmentActivity {

	/**
	 * カナの行. 行の番号(0～9)が "row"、行の文字が "char" として利用者一覧に渡る。
	 */
	static final String[] KANA_ROWS = { "アイウエオ", "カキクケコ", "サシスセソ", "タチツテト", "ナニヌネノ",
										"ハヒフヘホ", "マミムメモ", "ヤユヨ", "ラリルレロ", "ワヲン" };

	private static final int INTENT_SelectUserActivity = 1;

	private int mConnId = 0;
	private NfcAdapter mAdapter = null;
	private PendingIntent mPendingIntent = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mConnId = detectKannaiConnId();
		setupFirstLetterButtons(this, "館内記録：利用者タグをタッチするか、頭文字を選んでください",
				mConnId, SelectUserActivity.class, INTENT_SelectUserActivity);

		// タグはこの画面のonNewIntentで受ける
		mAdapter = NfcAdapter.getDefaultAdapter(this);
		// Without an NFC adapter no PendingIntent is built, and both dispatch methods do nothing.
		if (mAdapter != null) {
			Intent launchIntent = new Intent(this, getClass());
			// SINGLE_TOP lets a tag reach this running instance through onNewIntent instead of a
			// new copy of the screen.
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// From Android 12 a PendingIntent must declare its mutability. It is mutable here so
			// that the system can add the tag extras.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				mPendingIntent = PendingIntent.getActivity(this, 0, launchIntent,
						PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			} else {
				mPendingIntent = PendingIntent.getActivity(this, 0, launchIntent, 0);
			}
		}
	}

	/**
	 * 館内記録のある最初のログイン中の接続先. 無ければ0
	 */
	private int detectKannaiConnId() {
		for (int i = 0; i < AppCommon.getConnInfoCountRecordedToAll(); i++) {
			UserDataBase ud = AppCommon.getCurrentRecord(i);
			// The first index that has a current record marked kannai and status 5 wins. If none
			// does, 0 is returned even when connection 0 does not qualify.
			if (ud != null && ud.isKannai() && AppCommon.getConnInfo(this, i).status == 5) {
				return i;
			}
		}
		return 0;
	}

	@Override
	public void onResume() {
		super.onResume();
		enabledNFCAdapter4Kannai();
	}

	@Override
	public void onPause() {
		// Disabled before super.onPause, so dispatch is active only while this screen is in the
		// foreground.
		disabledNFCAdapter4Kannai();
		super.onPause();
	}

	/**
	 * 利用者タグの読み取りを始める(オフラインから戻った時にも呼ばれる)
	 */
	public void enabledNFCAdapter4Kannai() {
		if (mAdapter != null) {
			mAdapter.enableForegroundDispatch(this, mPendingIntent, null, null);
		}
	}

	/**
	 * 利用者タグの読み取りを止める(オフラインやWi-Fi制限の時にも呼ばれる)
	 */
	public void disabledNFCAdapter4Kannai() {
		if (mAdapter != null) {
			mAdapter.disableForegroundDispatch(this);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Tag tag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		StringBuilder sb = new StringBuilder();
		for (byte b : tag.getId()) {
			// Tag bytes 00 0A 1B become "000A1B", and the replaceFirst below turns that into
			// "A1B".
			sb.append(String.format("%02X", b));
		}
		// NFCActivityと同じく先頭の'0'を除いたID。利用者はHelperTopActivityがこのIDから探す
		Intent it = new Intent();
		it.putExtra("CardID", sb.toString().replaceFirst("^0+", ""));
		it.putExtra("mode", 0);
		it.putExtra("connectid", mConnId);
		setResult(RESULT_OK, it);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 利用者が決まった(RESULT_OK)か時刻がずれていた(18)時はそのまま返す。戻るで戻った時は頭文字を選び直す
		if (requestCode == INTENT_SelectUserActivity
				&& (resultCode == RESULT_OK || resultCode == RESULT_ERR_DIFF_TO_SERVER_TIME)) {
			// The list's own data, with its extras, is handed straight to the caller.
			setResult(resultCode, data);
			finish();
		}
	}

	/**
	 * 頭文字のボタンを並べる. 選ばれると次の画面を "connectid", "row", "char"(行のボタンでは null) 付きで開く。
	 * requestCode が負なら結果を待たない。
	 */
	static void setupFirstLetterButtons(final Activity activity, String title, final int connId,
			final Class<?> next, final int requestCode) {
		activity.setContentView(R.layout.select_first_letter);
		((TextView) activity.findViewById(R.id.select_first_letter_title)).setText(title);
		GridLayout grid = (GridLayout) activity.findViewById(R.id.select_first_letter_grid);
		for (int row = 0; row < KANA_ROWS.length; row++) {
			// Column 0 is the whole-row button, hence <=. A five-kana row gets 6 buttons and a
			// three-kana row gets 4, so the grid holds 56.
			for (int column = 0; column <= KANA_ROWS[row].length(); column++) {
				// A per-iteration final copy, so each listener keeps its own row.
				final int selectedRow = row;
				final String ch = (column == 0) ? null : KANA_ROWS[row].substring(column - 1, column);
				Button button = new Button(activity);
				// The row button shows the row's first kana plus 行, for example ア行.
				button.setText(ch == null ? KANA_ROWS[row].charAt(0) + "行" : ch);
				button.setMinWidth(0);
				button.setMinimumWidth(0);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("connectid", connId);
						intent.putExtra("row", selectedRow);
						intent.putExtra("char", ch);
						intent.setClass(activity, next);
						activity.startActivityForResult(intent, requestCode);
					}
				});
				// Every button in a row has column weight 1 and width 0, so the row's width is
				// split evenly among them.
				GridLayout.LayoutParams lp = new GridLayout.LayoutParams(GridLayout.spec(row), GridLayout.spec(column, 1f));
				lp.width = 0;
				grid.addView(button, lp);
			}
		}
	}
}
