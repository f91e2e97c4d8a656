package jp.co.syrator.carewing2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.syrator.carewing2.utility.ImageDownloadTask;
import jp.co.syrator.carewing2.utility.ResultHandler;
import jp.co.syrator.carewing2.utility.TokkiImageUtility;

//訪問記録特記画面で使用。

public class TabTokkiFragment extends TabCommonFragment implements
		RegStatementDialog.OnTextSelectListener {

	private static final String TAG = "TabTokkiFragment";
	private static final String ARG_TOKKI_COUNT = "ARG_TOKKI_COUNT";
	private EditText tokkiText = null;
	private EditText tuikiText = null;
	private String[] tokkiContents = null;
	private String[] tuikiContents = null;
	private RecyclerView.Adapter mAdapter;
	public HistoryDialog mHistDialog = null;
	private LayoutInflater mLayoutInflater;
	private ViewGroup mViewGroup;
	private boolean handoverFlag;
	private int mModifyIndex = -1;
	private Map<Integer, EditText> mEditTexts;// テキストエリアへのキー,データ
	private boolean mNewInput = false;
	private Boolean limit_flg = false;//制限フラグ
	private Boolean mReadMode = false;// 閲覧モード

	// 管内要望の制限項目フラグ
	boolean mRoomRecLimitMode = false;
	private static int multiTokki = 1;
	private static final int INTENT_TokkiActivity = 1;
	private static final int INTENT_TuikiActivity = 2;
	private static final int INTENT_CAMERActivity = 1001;
	private static final int DIALOG_THUMNAIL_LOAD_FAILURE = 201; // ロードエラー
	private HashMap<Integer, List<String>> _tokiImageList = new HashMap<>();
	private int mTokkiImageCount = 0;

	static final int REQUEST_CAPTURE_IMAGE = 100;
	public Context get_context;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.get_context = getContext();
	}

	// 特記書きクラス
	public class TokkiList {
		int pos; // ポジション番号
		boolean handoverItem; // 申し送り表示フラグ
	}

	// インスタンス生成
	public static TabTokkiFragment newInstance(boolean editMode,
			String service, int kaigosya,int connectId,boolean readMode) {
		TabTokkiFragment fragment = new TabTokkiFragment();
		Bundle args = new Bundle();
		args.putBoolean("editmode", editMode);
		args.putInt("connectid", connectId);
		args.putBoolean("readMode", readMode);
		args.putString("service", service);
		args.putInt("kaigosya", kaigosya);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		restoreRecord();
		multiTokki = (currentRecord.tokkiTitles != null && currentRecord.tokkiTitles.length>1) ?
				multiTokki = currentRecord.tokkiTitles.length : 1;
				
		mReadMode = getArguments().getBoolean("readMode");

		// 管内連携-記録の開始、編集と制限し履歴は選択時の表示の為、個数のみ比較
		// TODO:応急処置なのでKeyで修正する
		mRoomRecLimitMode = AppCommon.kannnaiLimitCheck(getContext(), currentRecord.service.sd_num,
                "kannai".equals(getArguments().getString("service")),
                (currentRecord != null && currentRecord.isSupportKannaiLimit()) 
                );

		// 既に編集を行っているかどうか
		if (currentRecord.riyousya.siji == null || currentRecord.service.bikou == null) {
			tokkiContents = new String[multiTokki];
			tuikiContents = new String[multiTokki];
			for (int i = 0; i < multiTokki; i++) {
				tokkiContents[i] = "";
				tuikiContents[i] = "";
			}
		}

		if (currentRecord.service.bikou != null) {
			String[] contents = currentRecord.service.bikou.split("\b",
					multiTokki);
			tokkiContents = new String[multiTokki];
			tuikiContents = new String[multiTokki];
			for (int i = 0; i < multiTokki; i++) {
				tokkiContents[i] = "";
				tuikiContents[i] = "";
			}
			for (int i = 0; i < contents.length; i++) {
				tokkiContents[i] = contents[i];
				if (tokkiContents[i].indexOf("\u0007") != -1) {
					String[] contents2 = tokkiContents[i].split("\u0007");
					if(contents2.length == 0){
						tokkiContents[i] = "";
						tuikiContents[i] = "";
					}else if(contents2.length ==1){
						tokkiContents[i] = contents2[0];
						tuikiContents[i] = "";
					}else {
						tokkiContents[i] = contents2[0];
						tuikiContents[i] = contents2[1];
						if (tuikiContents[i].indexOf("\b") != -1) {
							String[] contents3 = tuikiContents[i].split("\b");
							tuikiContents[i] = contents3[0];
						}
					}
				}
			}
		}
		//EditTextを保持する。
		mEditTexts = new HashMap<>();
		
		// ハンドオーバーチェック
		handoverFlag = currentRecord.service.handover;
		
		//イレッサ専用View使用可否
		mNewInput = AppCommon.isSmaCARE() || currentRecord.isNewTokkiInput();
	}

	private int getTokkiImageCount(Context context, int jigyoushoID, String serviceID,int tokiID) {
		// 特記画像に対応
		List<String> imageExitentL = TokkiImageUtility.getAllImageFromStorage(context,jigyoushoID + "", serviceID, tokiID + "");
		List<String> imageServerL = new ArrayList<String>();
		int imageCount = imageExitentL.size();
		//判断dataRoom登録済画像か
		int imageTokkiCount = 0;
		if (currentRecord != null && currentRecord.service.tokki_count != null
				&& currentRecord.service.tokki_count.length > tokiID) {
			imageTokkiCount = currentRecord.service.tokki_count[tokiID];
		}
		if (imageTokkiCount > 0) {
			for (String s : imageExitentL) {
				int iImageIndex = TokkiImageUtility.getIndexFromFileName(s);
				if (iImageIndex < imageTokkiCount) {
					imageCount--;
				}
			}
		}
		return mEditMode ?  imageCount + imageTokkiCount :
				imageCount;
	}

	@Override
	public void onPause() {
		super.onPause();
		currentRecord.service.isExistDataRoomRec |= isNotEditRecord(currentRecord.service);
		try {
			setServiceRecord(currentRecord.service);
		} catch (Exception e) {
			e.printStackTrace();
		}// サービスレコードへの書き込み
	}

	// テーブルの生成

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (multiTokki >= 1) {
			mLayoutInflater = inflater;
			mViewGroup = container;
			return makeTokkiView(inflater, container);
		}
		// 以下削除予定

		View v = inflater.inflate(R.layout.tab_tokki1, container, false);

		if (currentRecord.service.isExistSiji()) {
			// TODO 佐セキを追加
			LinearLayout mLayout = (LinearLayout) v
					.findViewById(R.id.tokkiContentLinearLayout);
			TextView m1 = (TextView) inflater.inflate(R.layout.siji_row,
					container, false);
			m1.setText(currentRecord.service.getSasekiSiji());
			mLayout.addView(m1, 1, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 0));
		}

		tokkiText = (EditText) v.findViewById(R.id.editText1);
		tuikiText = (EditText) v.findViewById(R.id.editText2);

		tokkiText.setText(currentRecord.service.bikou);

		return v;
	}

	// Tokkiの画面を作成します。
	private View makeTokkiView(LayoutInflater inflater, ViewGroup container) {

		List<TokkiList> mTokkiList = new ArrayList<TokkiList>();

		if (currentRecord.service.isExistSiji()) {
			TokkiList tl = new TokkiList();
			tl.pos = 0;// 佐セキが追加された

			// 申し送り表示フラグ
			tl.handoverItem = false;
			mTokkiList.add(tl);
		}

		for (int i = 0; i < multiTokki; ++i) {
			TokkiList tl = new TokkiList();
			tl.pos = i + 1;

			// 申し送り表示フラグ
			tl.handoverItem = isHandover(i);

			mTokkiList.add(tl);
		}

		View mainView = inflater.inflate(R.layout.tab_tokki_v2, container, false);
		RecyclerView recyclerView = (RecyclerView)mainView.findViewById(R.id.idreadrecyclerview);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		//定型文の有無によってボタン状態を変化させる
		boolean existRegStatement = currentRecord.tokkiRegStatement.size() > 0?
				true : false;
		mAdapter = new TokkiAdapter(getActivity(), mTokkiList, existRegStatement);
		recyclerView.setAdapter(mAdapter);

		return mainView;

	}
	
	@Override
	public void onTextSelected(String text, int index) {
		
		copyText(text, index);
		
	}

	// 写真画面呼び出し
	private void startPreviewPictureActivity(int pos) {

		Intent intent = new Intent(getActivity(), Tokki_Camera_Activity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("put_jigyousho_id", String.valueOf(currentRecord.service.connIndex));
                intent.putExtra("put_tokki_no", pos);
                intent.putExtra("put_service_id", currentRecord.service_id);
                intent.putExtra("put_kaigosya_id", getArguments().getInt("kaigosya"));
                intent.putExtra("put_extra_images_count",(AppCommon.hasMultipleTokkiImageFeatures() &&
                        currentRecord != null && currentRecord.service.tokki_count != null &&
                        pos < currentRecord.service.tokki_count.length) ? currentRecord.service.tokki_count[pos] : 0);

                if(getActivity() instanceof RoomRecordActivity) {
                    //管内連携編集時にサーバー上の写真を参照のみするか否かを渡す
                    intent.putExtra("put_read_mode_flag", !((RoomRecordActivity) getActivity()).allowEditImages());
                }else {
                    intent.putExtra("put_read_mode_flag", mReadMode);
                }
                startActivityForResult(intent, INTENT_CAMERActivity);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case INTENT_TuikiActivity:
			if (data != null) {
				int index = data.getIntExtra("index", 0);
				String s = data.getStringExtra("content");
				if(!AppCommon.getPrefData("isTsuikiData", false)){
					AppCommon.setPrefData("isTsuikiData", (s == null || s.isEmpty()) ? false : true);
				}
				tuikiContents[index] = s;
				mAdapter.notifyDataSetChanged();
			}
			break;

		case INTENT_CAMERActivity:

			try {
				if (data != null) {
					// ファイル取得
					String file_name = ("【" + currentRecord.service.connIndex+"" + "】" + currentRecord.service_id + "#")
							+ data.getStringExtra("key")
							+ ".jpg";
					FileInputStream CheckFile;// ファイル
					// メモ参照（写真があるかのチェック）

					CheckFile = get_context.openFileInput(file_name);
					CheckFile.close();

					// ログ保存
					if (data.getStringExtra("key") != null
							&& getContext().getApplicationContext() != null) {
						int tokki_No = Integer.parseInt((data
								.getStringExtra("key")));
						MyLog.out(
								getContext().getApplicationContext(),
								getString(R.string.MyLogOutTabTokkiAvailPic)
										+ getTitleText(tokki_No));
					}
				}

				mAdapter.notifyDataSetChanged();
			} catch (IOException e) {
				mAdapter.notifyDataSetChanged();
			}
			break;
		case INTENT_TokkiActivity:
			if (data != null) {
				int index = data.getIntExtra("index", 0);
				String s = data.getStringExtra("content");
				tokkiContents[index] = s;
				try {
					setServiceRecord(currentRecord.service);
				} catch (Exception e) {
					e.printStackTrace();
					MyLog.out(getActivity(), getString(R.string.MyLogOutTabTokkiSaveIntoApplication)
							+ getTitleText(index));
				}// サービスレコードへの書き込み
					// 特記を保存する。

				if (getActivity() != null && (s != null)) {

					if (s != null && s.length() != 0 && !s.equals("")) {
						
						// 入力
						MyLog.out(getActivity(), getString(R.string.MyLogOutTabTokkiKindTypeStrAvail)
                                + getTitleText(index));
						// 特記事項に具体的な文字数：
						MyLog.out(getActivity(), getString(R.string.MyLogOutTokkiInputStr)
                                + getTitleText(index)
								+ " " + s.length() + getString(R.string.MyLogOutTokkiInputUnit));
					} else
                        // 備考
						MyLog.out(getActivity(), getString(R.string.MyLogOutTabTokkiKindTypeStrNotAvail)
                                + getTitleText(index));
                }
				
				if (multiTokki >= 1) {
					if (mLayoutInflater != null && mViewGroup != null) {
						if (mAdapter == null) {
							makeTokkiView(mLayoutInflater, mViewGroup);
						}
					}
				}
				mAdapter.notifyDataSetChanged();
			}
			break;
		default:
			break;
		}

	}

	private boolean getHandover() {
		return handoverFlag;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (mHistDialog != null) {
			getChildFragmentManager().beginTransaction().remove(mHistDialog)
					.commitAllowingStateLoss();
			mHistDialog = null;
		}
		super.onSaveInstanceState(outState);
	}

	private boolean isHandover(int i) {
		return currentRecord.tokkiTitles[i].handover;
	}

	private String getTitleText(int i) {
		String title = currentRecord.tokkiTitles[i].title;
		if (currentRecord.tokkiTitles[i].prntable
				&& AppCommon.SettingPrinterNumber != 0)
			title += "（この項目は印刷されます）";

		return title;
	}

	// 履歴ダイアログの表示
	private void showHistory(int index) {
		int length = currentRecord.tokkiTitles.length;
		String titles[] = new String[length];

		for (int i = 0; i < length; i++) {
			titles[i] = currentRecord.tokkiTitles[i].title;
		}
		mModifyIndex = index;
		mHistDialog = HistoryDialog.newInstance(
				this,
				AppCommon.getUrlDataGet(mConnId) + "?mode=t&rid="
						+ currentRecord.riyousya_id, titles);
		mHistDialog.show(getChildFragmentManager(), "historyDialog");

	}

	// 履歴ダイアログからの呼び出し
	private void copyText(String text, int index) {
		if (index >= 0 && mModifyIndex == -1) {
			mModifyIndex = index;
		}
		if (mModifyIndex >= 0) {
			if(!limit_flg){
				tokkiContents[mModifyIndex] += text;
			}else{
				tuikiContents[mModifyIndex] += text;
			}
			mModifyIndex = -1;
			mAdapter.notifyDataSetChanged();
		}
	}

	private void showRegStatement(int index) {

		mModifyIndex = index;
		RegStatementDialog mRegDialog = 
				RegStatementDialog.newInstance(this, currentRecord.tokkiRegStatement, index);
		mRegDialog.show(getFragmentManager(), "historyDialog");

	}
	
	// 入力したデータを現在の利用者にセットします。
	@Override
	void setServiceRecord(UserDataBase.ServiceData service) throws Exception {
		if (!isServiceCanceled()) {
			service.handover = handoverFlag;
			if (tokkiText != null) {
				service.bikou = tokkiText.getText().toString();
			} else {
				service.bikou = consMultiTokki();
			}
		}
	}

	// main画面から参照
	@Override
	boolean isNotEmptyRecord(boolean s) {
		if (s) {
			if (tokkiText != null) {
				return (tokkiText.getText().toString().length() > 0) ? true : false;
			}
			if (multiTokki > 0) {
				return true;
			}
		}
		return false;
	}

	// 入力が存在するものはture
	@Override
	public boolean isNotEditRecord(UserDataBase.ServiceData service) {
		if ((getActivity() instanceof ServiceTopActivity && isServiceCanceled())) {
			return false;
		}

		if (service.bikou != null && !service.bikou.isEmpty()) {
			return true;
		}

		String temp = "";
		if (tokkiText != null) {
			temp = tokkiText.getText().toString();
		} else {
			temp = consMultiTokki();
		}
		if (service.bikou == null || service.bikou.length() == 0) {
			service.bikou = "";
			for (int i = 0; i < multiTokki; ++i) {
				if (i > 0)
					service.bikou += "\b";
			}
		}

		return !temp.equals(service.bikou) ? true : false;
	}

	// 特記と追記を区切り文字で連結する
	private String consMultiTokki() {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < multiTokki; i++) {
			if (i > 0) {
				buffer.append("\b");
			}
			buffer.append(tokkiContents[i]);
			if (!"".equals(tuikiContents[i])) {
				buffer.append('\u0007');
				buffer.append(tuikiContents[i]);
			}
		}
		return buffer.toString();
	}

	private class MyCustomEditTextListener implements TextWatcher {

		private int index;

		public void updatePosition(int position) {
			index = position;

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			tokkiContents[index] = s.toString().replaceAll("\t", " ");

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}
	private class MyCustomTuikiEditTextListener implements TextWatcher {

		private int index;

		public void updatePosition(int position) {
			index = position;

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			tuikiContents[index] = s.toString().replaceAll("\t", " ");

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}
	private class HandoverClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			CheckBox cb = (CheckBox) v;
			handoverFlag = cb.isChecked();
			if (handoverFlag) {
				MyLog.out(getActivity(),
						getString(R.string.MyLogOutTabTokkiHandOverTrue));// 特記画面 Handover True
			} else {
				MyLog.out(getActivity(),
						getString(R.string.MyLogOutTabTokkiHandOverFalse));// 特記画面 Handover False
			}

		}

	}

	class TokkiAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements
			View.OnClickListener {
		LayoutInflater mLayoutInflater;
		List<TokkiList> mList = null;
		boolean mRegStatement;

		public TokkiAdapter(Context context, List<TokkiList> list, boolean regStatement) {
			mLayoutInflater = LayoutInflater.from(context);
			mList = list;
			mRegStatement = regStatement;
		}


		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RecyclerView.ViewHolder holder = null;
			if(viewType == 0){
				//現状の流れでは到達しないが不測の事態に備え
				View sijiView = mLayoutInflater.inflate(R.layout.siji_row, parent, false);
				holder = new ViewSijiHolder(sijiView);
			}else if (mNewInput) {
				View tokkiView = mLayoutInflater.inflate(R.layout.tab_tokki_smacare, parent, false);
				MyCustomEditTextListener listener = new MyCustomEditTextListener();
				MyCustomTuikiEditTextListener listener2 = new MyCustomTuikiEditTextListener();
				holder = new ViewTokkiHolder(tokkiView, listener, listener2);
			}else{
				View tokkiView = mLayoutInflater.inflate(R.layout.tab_tokki, parent, false);
				MyCustomEditTextListener listener = new MyCustomEditTextListener();
				MyCustomTuikiEditTextListener listener2 = new MyCustomTuikiEditTextListener();
				holder = new ViewTokkiHolder(tokkiView, listener, listener2);
			}
			return holder;
		}

		/**
		 * set the pict button design
		 */
		private void setCameraButtonStatus(Button btn, int resources) {
			btn.setBackgroundResource(resources);
			btn.setText("  ");
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			int pictSta = 0;
			TokkiList element = mList.get(position);
			Button pictBtn;
			boolean handoverDispSelect = false;
            boolean bLimitKannai = currentRecord.isSupportKannaiLimit();
            boolean bTokkiCamera = currentRecord.isSupportTokkiCamera();

			if (viewHolder.getItemViewType() > 0) {
				int _position = element.pos - 1;
				pictSta = 0;
				ViewTokkiHolder holder = (ViewTokkiHolder)viewHolder;

				//タイトル設定とテキストwatcher
				holder.title.setText(getTitleText(_position));
				holder.listener.updatePosition(_position);

				//新記録書画面表示/非表示設定
				if(!mNewInput) {
                    limit_flg = false;
					holder.content.setText(tokkiContents[_position]);
					//申し送り
					handoverDispSelect = element.handoverItem;
					holder.handoverCheck.setVisibility(handoverDispSelect ? View.VISIBLE : View.GONE);
					holder.handoverCheck.setChecked(getHandover());
				}else{
                    holder.content.setText(tokkiContents[_position]);
                    holder.content.setHint("（ここをタップして入力）");
					//申し送り
					handoverDispSelect = element.handoverItem;
					holder.handoverCheck.setVisibility(handoverDispSelect ? View.VISIBLE : View.GONE);
					holder.handoverCheck.setChecked(getHandover());
					holder.content.setVisibility(View.VISIBLE);

					// 表示、入力エリアがタップでIntent遷移
					holder.content.setTag((Integer) _position);
					holder.content.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int index = (int) v.getTag();
							Intent intent = new Intent();
							intent.putExtra("content", tokkiContents[index]);
							intent.putExtra("title", getTitleText(index));
							intent.putExtra("index", index);
							intent.setClass(getActivity(), TokkiActivity.class);
							startActivityForResult(intent, INTENT_TokkiActivity);
						}
					});
				}

				//写真ボタン設定
				pictBtn = holder.PictBtn;
				pictBtn.setVisibility(isCameraIconViewVisable() ? View.VISIBLE : View.INVISIBLE);
				//特記写真ボタンの表示/非表示
				//管内連携制限
				if(!bTokkiCamera || (AppCommon.isOrix() && "kannai".equals(getArguments().getString("service")))) {
					pictBtn.setVisibility(View.GONE);
				}
				//特記写真ボタンの表示/非表示（SmaCARE編集モード）
				boolean editMode = getArguments().getBoolean("editmode");
				if(AppCommon.isSmaCARE() && editMode){
					pictBtn.setVisibility(View.GONE);
				}

				if(!AppCommon.isSmaCARE()) {//現行要望
					TextView t0 = holder.txtImageSize;
					if (AppCommon.hasMultipleTokkiImageFeatures() &&
							AppCommon.getSETTINGTokkiImagesMaxCount(mConnId + "") > 1) {
						int iImagesCount = getTokkiImageCount(getContext(), currentRecord.service.connIndex, currentRecord.service_id, _position );
						if (iImagesCount > 1){
							t0.setText(String.format("%d", iImagesCount));
						} else {
							t0.setText("");
						}
					}else{
						t0.setText("");
					}
					try {
						if (currentRecord.serviceDict.get(currentRecord.service_id).Tokki_Pict_Exist == null) {
							throw new NullPointerException();
						}
						FileInputStream fis = get_context.openFileInput(("【" + currentRecord.service.connIndex) + "】"
								+ currentRecord.service_id + "#" + Integer.toString(_position) + ".dummy");
						byte[] buffer = new byte[fis.available()];
						fis.read(buffer);
						setCameraButtonStatus(pictBtn, R.drawable.picture_btn_3);
						pictSta = 2;
						fis.close();
					} catch (FileNotFoundException e) {
						setCameraButtonStatus(pictBtn,R.drawable.picture_btn);
					} catch (IOException e) {
						setCameraButtonStatus(pictBtn,R.drawable.picture_btn);
					} catch (NullPointerException e) {
						setCameraButtonStatus(pictBtn,R.drawable.picture_btn);
					}

					if(currentRecord.service.Tokki_Pict_Exist != null) {
						for (int i = 0; i < currentRecord.service.Tokki_Pict_Exist.length; i++) {
							if (_position == (Integer.parseInt(currentRecord.service.Tokki_Pict_Exist[i]))) {
								setCameraButtonStatus(pictBtn,R.drawable.picture_btn_3);
								pictSta = 2;
							}
						}
					}

					//保存済み画像のアイコン変更check。
					try {
						String imageNamePrefix = "【"+ currentRecord.service.connIndex +  "】"+
								currentRecord.service_id + "#"+ _position;
						List<String> savedImages = Utility.getAllImageFromStorageWithPattern(getContext(),imageNamePrefix);
						if (!savedImages.isEmpty()) {
							for (String _fS : savedImages) {
								get_context.openFileInput(_fS).close();
							}
							setCameraButtonStatus(pictBtn,R.drawable.picture_btn_2);
							pictSta = 1;//save data state
						}
                    } catch (FileNotFoundException e) {
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

					// 「家族」を含む項目は写真ボタンを隠す
					String title = currentRecord.tokkiTitles[_position].title;
					if (title != null && title.contains("家族")) {
						pictBtn.setVisibility(View.INVISIBLE);
					}
				}else{

					try {
						try {
							String imageNamePrefix = "【" + currentRecord.service.connIndex + "】" +
									currentRecord.service_id + "#" + _position;
                            List<String> savedImages = Utility.getAllImageFromStorageWithPattern(getContext(),imageNamePrefix);
                            if (!savedImages.isEmpty()) {
                                for (String _fS : savedImages) {
                                    get_context.openFileInput(_fS).close();
                                }
								pictBtn.setBackgroundColor(ContextCompat.getColor
										(getActivity(), R.color.color_important));
                                pictBtn.setTextColor(Color.WHITE);
                            } else {
								TextView t0 = holder.txtImageSize;
								t0.setText("");
                                pictBtn.setBackgroundResource(android.R.drawable.btn_default_small);
                                pictBtn.setTextColor(Color.BLACK);
								pictBtn.setText("写真確認");
								}
                        } catch (IOException e) {
                            pictBtn.setBackgroundResource(android.R.drawable.btn_default_small);
                            pictBtn.setTextColor(Color.BLACK);
							pictBtn.setText("写真確認");
							e.printStackTrace();
						}
					}finally {
						pictSta = 0;
					}
				}

				pictBtn.setTag(_position);
				final int pictStateFinal = pictSta;

				//ボタンイベント(写真)
				pictBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if(AppCommon.getSETTINGTokkiImagesMaxCount(mConnId + "") == 1) {
							if(pictStateFinal == 2){
								AlertDialog.Builder builder = new AlertDialog.Builder(get_context);
								builder.setTitle("写真を送信済みです。");
								builder.setMessage("再度写真を送信すると、管理者画面の写真は上書きされます。");
								builder.setNegativeButton("いいえ",new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface arg0, int arg1) {
											}
										});
								builder.setPositiveButton("はい",new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface arg0, int arg1) {
												int pres_position = (int) v.getTag();
												Intent intent = new Intent(getActivity(),Tokki_Camera_Activity.class);
												intent.putExtra("put_tokki_no", (int) v.getTag());
												intent.putExtra("put_jigyousho_id", String.valueOf(currentRecord.service.connIndex));// 管理者化時送信変数
												intent.putExtra("put_service_id", currentRecord.service_id);// 管理者化時送信変数
                                                intent.putExtra("put_kaigosya_id", getArguments().getInt("kaigosya"));
												startActivityForResult(intent, INTENT_CAMERActivity);
											}
										});
								builder.show();
							}else {
								Intent intent = new Intent(getActivity(),Tokki_Camera_Activity.class);
								int tokkiNo = (int)v.getTag();
								intent.putExtra("put_jigyousho_id", String.valueOf(currentRecord.service.connIndex));
								intent.putExtra("put_tokki_no", tokkiNo);
								intent.putExtra("put_service_id", currentRecord.service_id);
								intent.putExtra("put_kaigosya_id", getArguments().getInt("kaigosya"));
								startActivityForResult(intent, INTENT_CAMERActivity);
							}
						}else{
							int tokkiNo = (int) v.getTag();
							processDownLoadImageTask(tokkiNo);
						}


					}

				});

				//ボタンイベント(ダイアログ表示)
				if (AppCommon.isSmaCARE()){
					//SmaCARE画面(本文に内容がある場合はダイアログ表示の必要はない)
					Button hb = holder.histBtn;
                    hb.setVisibility(View.GONE);
					hb.setTag(_position);
					hb.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							showHistory((Integer) v.getTag());
						}

					});
				}else{
					//通常画面
					holder.histBtn.setVisibility(mRegStatement ? View.VISIBLE : View.GONE);
					holder.histBtn.setText("定例文");
					holder.histBtn.setTag(_position);
					holder.histBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							showRegStatement((Integer) v.getTag());
						}

					});

				}

				//　管内連携制限
				if(AppCommon.kannnaiLimitCheck(getContext(), currentRecord.service.sd_num, currentRecord.service.recordFlag,bLimitKannai)) {
                    limit_flg = true;
					holder.handoverCheck.setEnabled(false);//チェックできないようにする。
					holder.handoverCheck.setFocusable(false);
					holder.content.setEnabled(false);//EditTextfalse
					holder.content.setFocusable(false);
					holder.histBtn.setVisibility(View.GONE);
					int _position2 = element.pos - 1;//入力の項目位置の対処(position2)
					holder.listener2.updatePosition(_position2);
					holder.content2.setVisibility(View.VISIBLE);

					if(!mNewInput) {//旧画面
						holder.content2.setText(tuikiContents[_position2]);
					}else{//新画面
						holder.content.setHint("");//テキスト入力ダイアログが立ち上がるので
						holder.content2.setHint("(ここをタップして入力）");
                        holder.content2.setText(tuikiContents[_position2]);
                        holder.content2.setTag(_position2);
						holder.content2.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								int index = (int) v.getTag();
								Intent intent = new Intent();
								intent.putExtra("content", tuikiContents[index]);
								intent.putExtra("title", getTitleText(index));
								intent.putExtra("index", index);
								intent.setClass(getActivity(), TokkiActivity.class);
								startActivityForResult(intent, INTENT_TuikiActivity);
							}
						});
					}
				}

				//閲覧モードの比較
				if((mReadMode && !AppCommon.isOrix() ) || mRoomRecLimitMode){
					holder.handoverCheck.setClickable(false);
					holder.handoverCheck.setFocusable(false);
					holder.content.setClickable(false);
					holder.content.setFocusable(false);
					holder.histBtn.setVisibility(View.GONE);

					if(pictStateFinal == 2){
						final int count = AppCommon.getSETTINGTokkiImagesMaxCount(mConnId + "");
						pictBtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(AppCommon.hasMultipleTokkiImageFeatures() && count > 1){
									int tokkiNo = (int)v.getTag();
									processDownLoadImageTask(tokkiNo);
								}else{
									Toast.makeText(getActivity(), "管理サイトに写真を送信済みです。", Toast.LENGTH_SHORT).show();
								}
							}
						});
					}else{
						pictBtn.setVisibility(View.INVISIBLE);
					}

				}

				return;

			}else{
				ViewSijiHolder holder = (ViewSijiHolder)viewHolder;
				holder.content.setText(currentRecord.service.getSasekiSiji());
				return;
			}
		}


		@Override
		public int getItemCount() {
			return mList.size();
		}

		@Override
		public int getItemViewType(int positon) {
			return mList.get(positon).pos;
		}

		@Override
		public void onClick(View v) {
			final int id = v.getId();
			switch (id) {
				case 0:
					break;

				default:
					break;
			}
		}

		class ViewSijiHolder extends RecyclerView.ViewHolder {
			public TextView content;
			public ViewSijiHolder(View mainView) {
				super(mainView);
				content = (TextView) mainView.findViewById(R.id.sijiTextView);
			}
		}

		class ViewTokkiHolder extends RecyclerView.ViewHolder {
			public TextView title;
			public TextView txtImageSize;
			public TextView content;
			public MyCustomEditTextListener listener;
			public TextView content2;
			public MyCustomTuikiEditTextListener listener2;
			public Button PictBtn;
			public Button histBtn;
			public ImageView imageView1;
			public CheckBox handoverCheck;

			public ViewTokkiHolder(View mainView, MyCustomEditTextListener listener
					, MyCustomTuikiEditTextListener listener2) {
				super(mainView);

				title = (TextView) mainView.findViewById(R.id.textView1);
				txtImageSize = (TextView) mainView.findViewById(R.id.txtImageCount);
				if (mNewInput) {
					content = (TextView) mainView.findViewById(R.id.textView2);
					content.addTextChangedListener(listener);
					content.setMinHeight(100);
					this.listener = listener;
					content2 = (TextView) mainView.findViewById(R.id.textView3);
					content2.addTextChangedListener(listener2);
					content2.setMinHeight(100);
					if(!AppCommon.hasMultipleTokkiImageFeatures() || AppCommon.getSETTINGTokkiImagesMaxCount(mConnId + "") == 1){
						txtImageSize.setVisibility(View.INVISIBLE);
					}
					this.listener2 = listener2;
				}else {
					content = (EditText) mainView.findViewById(R.id.editText1);
					content.addTextChangedListener(listener);
					content.setMinHeight(100);
					this.listener = listener;
					content2 = (EditText) mainView.findViewById(R.id.editText2);
					content2.addTextChangedListener(listener2);
					content2.setMinHeight(100);
					this.listener2 = listener2;
				}
				PictBtn = (Button) mainView.findViewById(R.id.PictureButton);
				histBtn = (Button) mainView.findViewById(R.id.historyButton);
	            imageView1 = (ImageView) mainView.findViewById(R.id.imageView1);
	            handoverCheck = (CheckBox) mainView.findViewById(R.id.handoverCheckBox);
				handoverCheck.setOnClickListener(new HandoverClickListener());

			}

		}

	}

	// *********************************************************************
	// 履歴表示のダイアログフラグメント
	// *********************************************************************

    public static class HistItem {
        public Date start;
        public Date end;
        public String name;
        public String tokki;
        
    }

    static class AsyncHistoryLoader extends AsyncTaskLoader<List<HistItem>> {

        String address;

        // ローダーオブジェクトを生成する
        public AsyncHistoryLoader(Context context, String serach_location) {
            super(context);
            this.address = serach_location;
        }

        @Override
        public List<HistItem> loadInBackground() {
            // 別スレッド処理（データの取得など）の内容をここへ記述する。
            List<HistItem> list = null;
            
            String response = "";
            try {
                
                response = UserDataBase.getServerData(address);
            } catch (Exception e) {
            }

            String riyousya_datas[] = response.split("\r\n");
            String data[];

            list = new ArrayList<HistItem>();
            try {
                for (String riyousya_data : riyousya_datas) {
                    data = riyousya_data.split("\t", -2);
                    switch (Integer.parseInt(data[0])) {
                    case 10: {// 履歴
                        HistItem item = new HistItem();
                        item.start = AppCommon.parseDateString(data[1]);
                        item.end = AppCommon.parseDateString(data[2]);
                        item.name = data[3];
                        item.tokki = data[4].replace("\\n", "\n");
                        list.add(item);
                        break;
                    }
                    
                    }
                }
            } catch (Exception e) {
                list = null;
            }
            return list;
        }
    }

	public static class HistoryDialog extends DialogFragment implements
			DialogInterface.OnClickListener,
			LoaderManager.LoaderCallbacks<List<HistItem>> {

		CustomAdapter mAdapter;
		private static final String DLG_TITLE = "過去の特記:";

		public class CustomAdapter extends ArrayAdapter<HistItem> implements
				View.OnClickListener {

			private LayoutInflater mInflater;

			SimpleDateFormat mDateformatter;

			SimpleDateFormat mTimeformatter;

			Date mToday;
			String[] mTitles;

			public CustomAdapter(Context context, List<HistItem> list,
					String[] titles) {
				super(context, 0, list);
				mInflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				mDateformatter = new SimpleDateFormat("y年 M月d日(E)", Locale.JAPAN);
				mTimeformatter = new SimpleDateFormat("HH:mm", Locale.JAPAN);
				mToday = new Date();
				mTitles = titles;
			}

			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {

				final int[] TOKKI_IDS = {R.id.tokkiTextView,
						R.id.tokkiTextView01, R.id.tokkiTextView02,
						R.id.tokkiTextView03, R.id.tokkiTextView04,
						R.id.tokkiTextView05, R.id.tokkiTextView06,
						R.id.tokkiTextView07};
				final int[] TITLE_IDS = { R.id.textView1, R.id.textView2,
						R.id.textView3, R.id.textView4, R.id.textView5,
						R.id.textView6, R.id.textView7, R.id.textView8 };
				final int[] TABLE_IDS = {R.id.tokkiRow, R.id.tokkiRow01,
						R.id.tokkiRow02, R.id.tokkiRow03, R.id.tokkiRow04,
						R.id.tokkiRow05, R.id.tokkiRow06, R.id.tokkiRow07 };

				ViewHolder holder;

				if (convertView == null) {

					convertView = mInflater.inflate(R.layout.history_list_item,
							parent, false);
					holder = new ViewHolder();

					holder.timeText = (TextView) convertView
							.findViewById(R.id.timeTextView);
					holder.nameText = (TextView) convertView
							.findViewById(R.id.nameTextView);
					holder.rows = new RowHolder[8];

					for (int i = 0; i < 8; i++) {
						RowHolder rowHolder = new RowHolder();
						holder.rows[i] = rowHolder;
						rowHolder.tableRow = (TableRow) convertView
								.findViewById(TABLE_IDS[i]);
						rowHolder.titleText = (TextView) convertView
								.findViewById(TITLE_IDS[i]);
						rowHolder.tokkiText = (TextView) convertView
								.findViewById(TOKKI_IDS[i]);
					}
					convertView.setTag(holder);

				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				HistItem item = getItem(position);

				holder.timeText.setText(mDateformatter.format(item.start)
						+ mTimeformatter.format(item.start));
				holder.nameText.setText(item.name);
				String contents[] = item.tokki.split("\b", multiTokki);

				for (int i = 0; i < 8; i++) {
					if (i < contents.length) {
						RowHolder rowHolder = holder.rows[i];
						rowHolder.titleText.setText(mTitles[i]);
						rowHolder.tokkiText.setText(contents[i]);
						rowHolder.tokkiText.setOnClickListener(this);
						rowHolder.tableRow.setVisibility(View.VISIBLE);
					} else {
						RowHolder rowHolder = holder.rows[i];
						rowHolder.tableRow.setVisibility(View.GONE);
					}
				}
				return convertView;
			}

			// 経過日数を求める
			@SuppressWarnings("unused")
			private String pastDay(Date tagertDate) {
				String pastString = "";
				int past = (int) ((mToday.getTime() - tagertDate.getTime()) / 86400000L);

				switch (past) {
				case 0:
					pastString = "今日";
					break;
				case 1:
					pastString = "昨日";
					break;
				default:
					pastString = Long.toString(past) + "日前";
				}

				return pastString;
			}

			@Override
			public void onClick(View v) {
				TextView view = (TextView) v;
				TabTokkiFragment parent = (TabTokkiFragment) getTargetFragment();
				parent.copyText(view.getText().toString(), -1);
				dismiss();
			}

			class ViewHolder {
				TextView timeText;
				TextView nameText;
				RowHolder[] rows;
			}

			class RowHolder {
				TableRow tableRow;
				TextView titleText;
				TextView tokkiText;
			}
		}

		static HistoryDialog newInstance(Fragment parent, String address,
				String[] titles) {

			HistoryDialog dialog = new HistoryDialog();

			Bundle args = new Bundle();
			args.putString("address", address);
			args.putStringArray("titles", titles);
			dialog.setArguments(args);
			dialog.setTargetFragment(parent, 0);
			return dialog;

		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			List<HistItem> mHistList = new ArrayList<HistItem>();
			mAdapter = new CustomAdapter(getActivity(), mHistList,
					getArguments().getStringArray("titles"));
			ListView lv = new ListView(getActivity());
			lv.setAdapter(mAdapter);
			lv.setCacheColorHint(0);
			lv.setBackgroundColor(Color.WHITE);
			lv.setDividerHeight(2);
			getLoaderManager().initLoader(0, getArguments(), this);

			return new AlertDialog.Builder(getActivity())
					.setCancelable(false)
					.setTitle(DLG_TITLE + "　サーバーから読み取り中…")
					.setView(lv)
					.setNegativeButton("キャンセル", this).create();
		}

		@Override
		public void onStop() {
			super.onStop();
			getLoaderManager().destroyLoader(0);
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
		}

		@Override
        public Loader<List<HistItem>> onCreateLoader(int id, Bundle args) {
            String address = args.getString("address");
            // ローダーオブジェクトを生成・取得
            AsyncHistoryLoader loader = new AsyncHistoryLoader(getActivity(), address);
            // データの読み込み処理を開始
            loader.forceLoad();
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<List<HistItem>> loader, List<HistItem> list) {
            if(list != null) {
                for (HistItem item : list) {
                    // ListAdapterに追加
                        mAdapter.add(item);
                }
                mAdapter.notifyDataSetInvalidated();

                Dialog dialog = getDialog();
                if (dialog != null) {
                    dialog.setTitle(DLG_TITLE
                            + (list.size() == 0 ? " 履歴はありません"
                                    : "(内容をタップすることで貼り付けます)"));
                }
            }else{
                Dialog dialog = getDialog();
                if (dialog != null) {
                    dialog.setTitle(DLG_TITLE + " サーバーに接続できません");
                }
                
            }
        }

		@Override
		public void onLoaderReset(Loader<List<HistItem>> arg0) {
		}
		
	}

	// 特記写真ファイルを削除する
	public static void Pict_Delete(String serviceCode, int tokiCnt, Activity ac, int jigyoushoID) {

		for (int tokki_No = 0; tokki_No < tokiCnt; tokki_No++) {
			String file_name = ("【" + String.valueOf(jigyoushoID) + "】" + serviceCode
					+ "#") + Integer.toString(tokki_No) + ".jpg";
			final String SAVE_PATH = ac.getFilesDir().getPath() + "/";
			File f = new File(SAVE_PATH + file_name);
			if (f.exists()) {
				ac.deleteFile(file_name);
			}
			List<String> fileList =  TokkiImageUtility.getAllImageFromStorage(ac,
					String.valueOf(jigyoushoID), serviceCode, String.valueOf(tokki_No));
			for (String fileName : fileList) {
				ac.deleteFile(fileName);
			}
		}
	}

	public void processDownLoadImageTask(int tokki_No){
		int imageCount = 0;
		UserDataBase.ServiceData service = currentRecord.service;
		if (service != null && service.tokki_count != null
				&& tokki_No < service.tokki_count.length) {
			imageCount = service.tokki_count[tokki_No];
		}
		if (imageCount > 1){
			ImageDownloadTask imageDownloadTask = new ImageDownloadTask(
					TokkiImageUtility.getListUrlThumbNail(mConnId,
							currentRecord.service_id, tokki_No, imageCount),
					new ResultHandler() {
						@Override
						public void beforeExecute() {
							((CommonFragmentActivity) TabTokkiFragment.this
									.getActivity()).showProgressDialog("画像", "ローディング中",false);
						}

						@Override
						public void onResultComplete(boolean result, List<Bitmap> data) {
							((CommonFragmentActivity) TabTokkiFragment.this
									.getActivity()).dismissProgressDialog();
							if(result) {
                                startPreviewPictureActivity(tokki_No);
							}else{
								TabTokkiFragment.this.showErrorThumbNailFailure(tokki_No);
							}
						}
					});
			imageDownloadTask.execute();
		}else{ //従来方式
			startPreviewPictureActivity(tokki_No);
		}
	}
	private void showErrorThumbNailFailure(int tokki_No) {
		final int jTokki_No = tokki_No;
		AlertDialog.Builder builder = new AlertDialog.Builder(get_context);
		builder.setTitle(getContext().getString(R.string.image_failure_title));
		builder.setMessage(getContext().getString(R.string.image_thumbnail_failure));
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
                startPreviewPictureActivity(jTokki_No);
			}
		});
		builder.show();
	}

	private boolean isCameraIconViewVisable(){
		boolean iRet = true;
		String[] except = new String[]{"A203SO","SO-53C","SOG08"};
		String deviceName = Build.MODEL;
		for (String s:except) {
			if(s.equals(deviceName)) {
                iRet = false;
                break;
            }
		}
		return iRet;
	}

	@Override
	protected String getTAG() {
		return TAG;
	}
}
