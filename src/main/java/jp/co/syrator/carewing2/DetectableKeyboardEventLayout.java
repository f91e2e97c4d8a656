/*
 * Notifies a listener when the soft keyboard appears or disappears. It does this by checking every
 * global layout while the view is attached to a window. Each check compares the bottom of the
 * window's visible frame with the root view's height. The listener hears only flips of the derived
 * state, which mKeyboardShown carries from one layout pass to the next.
 */
package jp.co.syrator.carewing2;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

/**
 * ソフトキーボードの表示・非表示を通知するレイアウト.
 * レイアウトのたびにウィンドウの見えている領域とルートビューの高さを比べ、
 * 下側がルートの高さの1/4より多く隠れていればキーボードが表示されているとみなす。
 * 状態が変わった時だけリスナーを呼ぶ。
 */
public class DetectableKeyboardEventLayout extends LinearLayout {

	public interface KeyboardListener {
		void onKeyboardShown();
		void onKeyboardHidden();
	}

	private KeyboardListener mListener = null;
	/**
	 * Starts as hidden, so a keyboard that is already up at the first layout is reported once as
	 * shown.
	 */
	private boolean mKeyboardShown = false;

	private final ViewTreeObserver.OnGlobalLayoutListener mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			Rect visible = new Rect();
			getWindowVisibleDisplayFrame(visible);
			int rootHeight = getRootView().getHeight();
			// Integer division sets the threshold. For a 1920-pixel root it is 480: a visible
			// bottom of 1100 hides 820 pixels and counts as shown, while a bottom of 1800 hides
			// 120 and counts as hidden.
			boolean shown = rootHeight - visible.bottom > rootHeight / 4;
			// The state is updated even with no listener set, so a listener attached later gets
			// only the following change.
			if (shown != mKeyboardShown) {
				mKeyboardShown = shown;
				if (mListener != null) {
					if (shown)
						mListener.onKeyboardShown();
					else
						mListener.onKeyboardHidden();
				}
			}
		}
	};

	public DetectableKeyboardEventLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setKeyboardListener(KeyboardListener listener) {
		mListener = listener;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Removes the same instance that onAttachedToWindow added, so registrations stay paired
		// across repeated attach and detach.
		getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
		super.onDetachedFromWindow();
	}
}
