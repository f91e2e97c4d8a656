package jp.co.syrator.carewing2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import java.lang.reflect.Field;

//
//  Spinnerの表示されてくる謎のウィンドウとタイトルをなくす
//
public class NoTitleSpinner extends Spinner
{
	public NoTitleSpinner( Context context, AttributeSet attrs, int defStyle) {	
		super(context, attrs, defStyle );
	}

	public NoTitleSpinner( Context context, AttributeSet attrs ) {
		super(context, attrs );
	}
	
	public NoTitleSpinner( Context context ) {
		super(context);
	}
	
	/**
	 * After the popup opens, finds Spinner's private field of type AlertDialog and sets
	 * FLAG_FULLSCREEN on its window; returns the click result even when no such field exists.
	 */
	@Override
	public boolean performClick() {

		boolean result = super.performClick();
		try {

			Field[] fields = Spinner.class.getDeclaredFields();
			Field field = null;
			for( Field x : fields ) {
				if( x.getType().getName().equals(AlertDialog.class.getName()) ) {
					field = x;
					break;
				}
			}
			if( field==null)
				return result;

			field.setAccessible(true);//通常のAndroidアプリはprivateフィールドにはアクセスできないので,その制限を解除
			AlertDialog dialog = (AlertDialog)field.get(this); 
			dialog.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN );

		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		}

		return result;
	}
}
