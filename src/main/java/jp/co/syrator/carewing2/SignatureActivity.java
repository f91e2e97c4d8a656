/*
 * Captures a handwritten signature from a PictureView. OK writes the bitmap as a JPEG to the app's
 * private files under a fixed name, returns that name in the "image" extra and closes. Cancel
 * returns RESULT_CANCELED, and retry clears the drawing. deleteSingnatureFile lets other code
 * remove the saved file.
 */
package jp.co.syrator.carewing2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import java.io.FileOutputStream;
import java.io.IOException;

public class SignatureActivity extends Activity {
	/**
	 * The name is fixed, so each save overwrites the previous signature.
	 */
	public static final String TEMP_FILE_NAME = "signtemp.jpg";
	PictureView mPic;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signature);
		// OKボタン
		((Button)findViewById(R.id.signatureOkButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If saving fails, the activity stays open with no result set.
				if (makeResult()) {
					finish();
				}
			}
		});
		// 中止ボタン
		((Button)findViewById(R.id.signatureCancelbutton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		// やりなおしボタン
		((Button)findViewById(R.id.signatureRetrybutton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPic.clear();
				// Forces a redraw so the cleared drawing shows at once.
				mPic.invalidate();
			}
		});
		mPic = (PictureView)findViewById(R.id.pictureView1);
	}
	
	/**
	 * サインを結果として返す
	 * @return　true:正常にすんだ場合 false:保存に失敗した場合
	 */
	private boolean makeResult() {
		Bitmap bmp = mPic.getBitmap();
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		try {
			// setResult runs only after saveImage returns; an exception skips it and yields false.
			saveImage(bmp);
	
			bundle.putString("image",TEMP_FILE_NAME);
			intent.putExtras(bundle);
			setResult(RESULT_OK,intent);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * サインファイルを保存する。
	 * @param bmp
	 * @throws Exception
	 */
	private void saveImage(Bitmap bmp) throws Exception {
		FileOutputStream os = null;
		try {
			os = openFileOutput(TEMP_FILE_NAME, MODE_PRIVATE);
			// Quality 100 is the highest JPEG quality setting.
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, os);
			os.flush();
		} catch (Exception e) {
			throw e;
		} finally {
			if (os != null) {
				try {
					// Close errors are ignored; the data was already flushed.
					os.close();
				} catch (IOException e) { };
			}
		}
	}

	public static void deleteSingnatureFile(Context context) {
		try {
			// Any failure, such as a missing file, is swallowed.
			context.deleteFile(SignatureActivity.TEMP_FILE_NAME);
		} catch (Exception e) {
		}
	}
}
