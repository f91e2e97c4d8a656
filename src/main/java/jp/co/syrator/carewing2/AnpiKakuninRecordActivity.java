/*
 * Shows a one-tab pager screen for the anpi record held by the connection id from the Intent, and
 * closes with a result code for the caller. onCreate loads the shared record, makes button1 the
 * only tab button, hides the other buttons and turns the last two slots into the continue and end
 * buttons. Both of those call endOfRecord. It sends the record through AsyncSendAnpiRecData only
 * when anpi data was recorded; otherwise it sets the result and finishes at once. The task's
 * handlers then pick the result from the same flag. Back press asks through a dialog before
 * finishing with a cancelled result.
 */
package jp.co.syrator.carewing2;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

public class AnpiKakuninRecordActivity extends CommonFragmentActivity
		implements View.OnClickListener {
	private static final String TAG = "AnpiKakuninRecordActivity";
	
	boolean mEditMode;
	private TableLayout mBtnsTable = null;
	ViewPager mViewPager;
	List<Button> mButtons = null;
	UserDataBase currentRecord;
	int mConnId = 0;
	int mRiyousyaId = 0;
	/**
	 * Passed to endOfRecord and on to AsyncSendAnpiRecData: true picks RESULT_ANPI_CONTINUE_RECORD
	 * and false picks RESULT_ANPI_END_RECORD.
	 */
	private final boolean FLG_CONTINUE_ANPI_KAKUNIN_REC = true;
	private final boolean FLG_END_ANPI_KAKUNIN_REC = false;
	
	/**
	 * tabLabels and tabSpecs are parallel to the first entries of buttons: index ii gives button
	 * ii its text and its tag. With one entry here, only button1 becomes a tab button.
	 */
	private static final String[] tabLabels = new String[] { "安否確認" };
	private static final String[] tabSpecs = new String[] { "room" };
	/**
	 * Fifteen slots: index 0 is the tab button, and indexes 13 and 14 are reused below for the
	 * continue and end buttons.
	 */
	private static final int[] buttons = new int[] { R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5,
    												R.id.button6, R.id.button7, R.id.button8, R.id.button9, R.id.button10,
    												R.id.button11, R.id.button12, R.id.button13, R.id.button14, R.id.button15 };
	private static final String NAME_CONTINUE_ANPI_RECORD = "続けて安否確認をする";		// 続けて安否確認をする
	private static final String NAME_END_ANPI_RECORD = "安否確認を終了する";		// 安否確認を終了する
	/**
	 * Passed to sendMessage and matched again in onDialogClicked, which acts only on
	 * DIALOG_AbortAnpiRecord.
	 */
	private static final int DIALOG_AbortAnpiRecord = 1;
	private static final int DIALOG_ErrAlreadyRegistAnpiRecord = 2;
	private static final int DIALOG_ErrOtherProblemAnpiRecord = 3;
	
	/**
	 * Builds one page per tab button, in mButtons order, and picks each page's fragment and title
	 * from that button's tag.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		boolean mReadMode = false;
				
		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			// Position equals the button's index in mButtons, so the tag set in onCreate decides
			// the page; only "room" yields a TabAnpiKakuninFragment.
			String tag = (String)mButtons.get(position).getTag();
			if (tag.equals("room")) {
				fragment = TabAnpiKakuninFragment.newInstance(mConnId);
			}
			return fragment;
		}
		
		@Override
        public CharSequence getPageTitle(int position) {
			CharSequence title = null;
			String tag = (String)mButtons.get(position).getTag();
			if (tag.equals("room")) {
				title = "安否確認";
			}
			// Any tag other than "room" falls back to the base class title.
			if (null == title) {
				title = super.getPageTitle(position);
			}
			return title;
        }
		
		@Override
		public int getCount() {
			// Reads mButtons, so it must be filled before the adapter is set; with the current
			// arrays this is 1.
			return mButtons.size();
		}
	}	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.roomrecord);
		Intent in = getIntent();
		// Both ids default to 0 when the extra is absent.
		mRiyousyaId = in.getIntExtra("mRiyousyaId", 0);
		mConnId = in.getIntExtra("connectid", 0);
		currentRecord = AppCommon.getCurrentRecord(mConnId);
		if (currentRecord.service_id != null) {
			MyLog.out(this, getString(R.string.AnpiKakuninShowAnpiRecord) + currentRecord.service_id);
		}
		
		setupHelperInfo(currentRecord);
		setupUserInfo(currentRecord);
						
		mBtnsTable = (TableLayout)findViewById(R.id.tableLayout1);
		mBtnsTable.setVisibility(View.VISIBLE);
		mButtons = new ArrayList<Button>();
		final int length = tabLabels.length;
		((TableLayout)findViewById(R.id.tableLayout1)).getChildAt(1).setVisibility(View.GONE);
		for (int ii = 0; ii < length; ii++) {
			final String tag = tabSpecs[ii];
			String text = tabLabels[ii];
			Button b = (Button)findViewById(buttons[ii]);
			b.setText(text);
			b.setTag(tag);
			b.setOnClickListener(this);
			// A button with an empty label is hidden but still added to mButtons, so it still
			// counts as a pager page.
			if (text.equals("")) {
				b.setVisibility(View.GONE);
			}
			mButtons.add(b);
		}
		// Hides every slot past the tab buttons; slots 13 and 14 are shown again just below.
		for (int ii = length; ii < buttons.length; ii++)
			((Button)findViewById(buttons[ii])).setVisibility(View.GONE);

		// 安否確認の記録用ボタン名を設定
    	int currentId;
    	String btnName;
    	Button btn;
    	
		// 続けて安否確認をするボタンを表示
    	currentId = 13;
		btn = (Button)findViewById(buttons[currentId]);
		btnName = NAME_CONTINUE_ANPI_RECORD;

		btn.setText(btnName);
		// The tag is an Integer, not a tab String. These buttons are never added to mButtons, so
		// the adapter never reads it.
		btn.setTag(-1);
		btn.setVisibility(View.VISIBLE);
		// Its own listener replaces the activity's onClick, so this button never moves the pager.
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyLog.out(AnpiKakuninRecordActivity.this, 
						getString(R.string.AnpiKakuninPressBtn4ContinueAnpiRec));
				endOfRecord(FLG_CONTINUE_ANPI_KAKUNIN_REC);	// 結果をセーブ
			}
		});
		
		// 安否確認を終了するボタンを表示
    	currentId = 14;
		btn = (Button)findViewById(buttons[currentId]);
		btnName = NAME_END_ANPI_RECORD;

		btn.setText(btnName);
		btn.setTag(-1);
		btn.setVisibility(View.VISIBLE);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyLog.out(AnpiKakuninRecordActivity.this, 
						getString(R.string.AnpiKakuninPressBtn4EndOfAnpiRec));
				endOfRecord(FLG_END_ANPI_KAKUNIN_REC);	// 結果をセーブ
			}
		});
		
        // set up pager
        mViewPager = (ViewPager)this.findViewById(R.id.pager);
        // Set only after mButtons is filled, because getCount and getItem read it.
        mViewPager.setAdapter(new SectionsPagerAdapter(this.getSupportFragmentManager()));
    	PagerSlidingTabStrip tabs = (PagerSlidingTabStrip)findViewById(R.id.pager_tab_strip);
        // ARGB values: an opaque white background, with the indicator and text in one opaque
        // green.
        tabs.setBackgroundColor(0xFFFFFFFF);
        tabs.setIndicatorColor(0xFF689F38);
        tabs.setTextColor(0xFF689F38);
        tabs.setShouldExpand(true);
        tabs.setViewPager(mViewPager);
        
    }
	
    /**
     * Loads lazily, only when no record is held yet. It then stores the record in the connection
     * info so that both places share one object. It uses mConnId and ignores the connId argument.
     */
    @Override
    UserDataBase getCurrentRecord (int connId) {
		if (null == currentRecord) {
			currentRecord = AppCommon.getCurrentRecord(this, mConnId);
			AppCommon.getConnInfo(this, mConnId).currentRecord = currentRecord;
		}
		return currentRecord;
	}
    
    /** 安否確認情報を登録処理
     * 
     * @param status true: 続けて安否確認をする, false: 安否確認を終了する
     */
    private void endOfRecord (final boolean status) {
    	// Status and user id are set before the branch, so both paths update the in-memory record,
    	// but only the recorded path commits it.
    	currentRecord.anpiKakuninData.status = UserDataBase.AnpiKakuninData.state_needsync;
    	currentRecord.anpiKakuninData.riyousya_id = mRiyousyaId;
    	final int kaigosyaId = AppCommon.getKaigosyaId();
    	if (currentRecord.anpiKakuninData.is_record_anpi_data) {
    		// 安否確認情報を記録した場合のみ、保存して送信
    		currentRecord.Commit(this);
    		MyLog.out(this, getString(R.string.AnpiKakuninSavedAnpiData));
    		AsyncSendAnpiData task = new AsyncSendAnpiRecData
    				(this, kaigosyaId, currentRecord, status, mConnId);
    		// The activity stays open until one of the task's handlers finishes it.
    		task.execute(currentRecord.service_id);
    	} else {
    		MyLog.out(this, getString(R.string.AnpiKakuninSavedAnpiDataUnRecorded));
            // Nothing was recorded, so nothing is sent; the result code follows the pressed
            // button.
            if (status) setResult(RESULT_ANPI_CONTINUE_RECORD);	// 継続した安否確認
            else setResult(RESULT_ANPI_END_RECORD);  // 安否確認を終了
            finish();
    	}
    }
    
	   /**
     * 安否記録送信時の非同期処理クラス
     */
    private class AsyncSendAnpiRecData extends AsyncSendAnpiData {
    	protected FragmentActivity context;
    	protected int mKaigosyaId;
    	protected UserDataBase currentRecord;
    	protected boolean mContinueAnpiFlg;
		protected int mConnId;

		/** コンストラクタ
		 * 
		 * @param continueAnpiFlg true: 継続して安否確認をする, false: 安否確認を終了する
		 */
		public AsyncSendAnpiRecData (FragmentActivity mContext, int kaigosyaId, UserDataBase record,
		boolean continueAnpiFlg, int connId) {
			// The base class gets every argument but the continue flag; the subclass also keeps
			// its own copies for the handlers.
			super(mContext, kaigosyaId, record, connId);
			context = mContext;
			mKaigosyaId = kaigosyaId;
			currentRecord = record;
			mContinueAnpiFlg = continueAnpiFlg;
			mConnId = connId;
		}
		
		/* (非 Javadoc)
		 * @see jp.co.syrator.carewing2.AsyncSendAnpiData#onCancelledHandler(java.lang.String)
		 */
		@Override
		public void onCancelledHandler (final String errMsg) {
			// Shows the error text as a short toast, then finishes with the result matching the
			// pressed button.
			MyLog.out(getApplicationContext(), getString(R.string.AnpiKakuninErr4CanclledPut));
			final CharSequence text = errMsg;
			final int duration = Toast.LENGTH_SHORT;
			Toast toast = Toast.makeText(context, text, duration);
			toast.show();
			if (mContinueAnpiFlg) setResult(RESULT_ANPI_CONTINUE_RECORD);
	        else setResult(RESULT_ANPI_END_RECORD);
			finish();
		}

		/* (非 Javadoc)
		 * @see jp.co.syrator.carewing2.AsyncSendAnpiData#onErrorAnpiLockedHandler(java.lang.String)
		 */
		@Override
		public void onErrorAnpiLockedHandler (final String errMsg) {
			// errMsg is ignored and both texts come from string resources. onDialogClicked does
			// not handle this dialog's id, so closing it keeps the activity open.
			MyLog.out(getApplicationContext(), getString(R.string.AnpiKakuninErr4AlreadyCheckedAnpiLockedPut));
			String errTitle = getString(R.string.anpi_kakunin_already_checked_today_anpi_check_title);
			String errMsg2Tab = getString(R.string.anpi_kakunin_already_checked_today_anpi_check_msg);

			showErrAlreadyRegistAnpiRecord(errTitle, errMsg2Tab);
		}

		/* (非 Javadoc)
		 * @see jp.co.syrator.carewing2.AsyncSendAnpiData#onErrorOtherStatHandler(java.lang.String)
		 */
		@Override
		public void onErrorOtherStatHandler (final String errMsg) {
			final CharSequence text = errMsg;
			final int duration = Toast.LENGTH_SHORT;
			Toast toast = Toast.makeText(context, text, duration);
			toast.show();
			MyLog.out(getApplicationContext(), getString(R.string.AnpiKakuninGetErrResponsePut));
			if (mContinueAnpiFlg) setResult(RESULT_ANPI_CONTINUE_RECORD);
	        else setResult(RESULT_ANPI_END_RECORD);
			finish();
		}

		/* (非 Javadoc)
		 * @see jp.co.syrator.carewing2.AsyncSendAnpiData#onSuccessHandler(java.lang.String)
		 */
		@Override
		public void onSuccessHandler (final String copyMsg) {
			// Success only sets the result and finishes; the record was already committed before
			// sending.
			if (mContinueAnpiFlg) setResult(RESULT_ANPI_CONTINUE_RECORD);	// 続けて安否確認をする
	        else setResult(RESULT_ANPI_END_RECORD);  // 安否確認を終了する
			finish();
		}
    }

    @Override
    public void onPause()
    {
    	super.onPause();
    }
    
    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Commits on every state save, so data entered so far is stored even if neither the
		// continue nor the end button was pressed.
		currentRecord.Commit(this);
	}
    
	@Override
	public void onClick(View v) {
		// Maps the clicked view's id to its index in buttons and shows that page. Only button1
		// uses this listener, so in practice it selects page 0.
		int id = v.getId();
		for (int ii = 0; ii < buttons.length; ii++) {
			if (id == buttons[ii]) {
				mViewPager.setCurrentItem(ii);
				break;
			}
		}
	}
	
	@Override
    public void onBackPressed() {
		String title;
		title = "記録を破棄して終了しますか？";
		 showAbortAnpiRecord (title);
    }
	
	/** 安否確認記録を破棄する旨を表示
	 * 
	 * @param msg
	 */
	private void showAbortAnpiRecord (String msg) {
        // The abort dialog has no title and uses yes/no button labels; its answer arrives in
        // onDialogClicked.
        sendMessage(DIALOG_AbortAnpiRecord, 
        		MyDialog.newArgs(0, "", msg,
                "はい",
                "いいえ",
                null));
    }
	
	/**
	 * 安否確認は一日一度のみ
	 * 
	 * @param title
	 * @param msg
	 */
	private void showErrAlreadyRegistAnpiRecord (final String title,
			final String msg) {
		sendMessage(DIALOG_ErrAlreadyRegistAnpiRecord,
                MyDialog.newArgs(0, title, msg,
                        "閉じる",
                        null, null));
    }

    @Override
	protected void onDialogClicked (int dialogId, int btn, Bundle bundle) {
		super.onDialogClicked(dialogId, btn, bundle);
		switch (dialogId) {
		case DIALOG_AbortAnpiRecord:
			// Only the positive button discards the record; any other button leaves the screen as
			// it was.
			if(btn == DialogInterface.BUTTON_POSITIVE) {
				setResult(RESULT_ANPI_CANCELLED_SEND_RECORD);  // 記録を破棄して終了しますか？「はい」
				finish();
			}
			break;
		}
    }
	
}
