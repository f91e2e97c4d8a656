/*
 * Opens the letter grid for looking up user information. It uses the first connection that has a
 * recorded carer and user-info support, or 0 if none does. It passes -1 so that the list screen
 * sends no result back here.
 */
package jp.co.syrator.carewing2;

import android.os.Bundle;

/**
 * 利用者情報検索. 頭文字を選ぶと、その頭文字の利用者一覧(ShowUserInfoActivity)を開く。
 * 一覧から戻ると頭文字を選び直せる。
 */
public class SelectUsersInfoActivity extends CommonFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SelectFirstLetterActivity.setupFirstLetterButtons(this, "利用者情報：頭文字を選んでください",
				detectUserInfoConnId(), ShowUserInfoActivity.class, -1);
	}

	/**
	 * 担当者が記録されていて利用者情報を使える最初の接続先. 無ければ0
	 */
	private int detectUserInfoConnId() {
		for (int i = 0; i < AppCommon.getConnInfoCountRecordedToAll(); i++) {
			UserDataBase ud = AppCommon.getCurrentRecord(i);
			if (ud != null && ud.kaigosya != null && ud.isSupportUserInfo()) {
				return i;
			}
		}
		return 0;
	}
}
