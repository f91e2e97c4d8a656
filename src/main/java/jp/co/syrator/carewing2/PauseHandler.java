/*
 * Defers messages while paused. handleMessage passes each message to the subclass's
 * processMessage. While paused, it instead asks storeMessage whether to keep a copy. resume clears
 * the flag and queues the kept copies again, in arrival order, through this same handler.
 */
package jp.co.syrator.carewing2;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * 一時停止できるHandler.
 * pause()からresume()までに届いたメッセージは処理せずに保持し、resume()で改めて送り直す。
 * 保持するかどうかはstoreMessageで、届いたメッセージの処理はprocessMessageでサブクラスが決める。
 */
public abstract class PauseHandler extends Handler {

	/** 一時停止中に保持したメッセージ(届いた順) */
	private final List<Message> mStoredMessages = new ArrayList<Message>();

	/**
	 * Read and written only through pause, resume and handleMessage.
	 */
	private boolean mPaused = false;

	/**
	 * 一時停止中に届いたメッセージを保持するか.
	 * @param message 届いたメッセージ
	 * @return trueなら保持してresume()後に処理する。falseなら捨てる
	 */
	protected abstract boolean storeMessage(Message message);

	/**
	 * 一時停止していない時に届いたメッセージを処理する.
	 * @param message 届いたメッセージ
	 */
	protected abstract void processMessage(Message message);

	public final void pause() {
		mPaused = true;
	}

	/**
	 * 一時停止を解除し、保持していたメッセージを届いた順に送り直す.
	 */
	public final void resume() {
		// The copies go back through the queue, so they reach processMessage only if the handler
		// is still unpaused when they are dispatched. A pause in between stores them again.
		mPaused = false;
		while (!mStoredMessages.isEmpty()) {
			// Removing index 0 each time keeps arrival order and leaves the list empty when the
			// loop ends.
			sendMessage(mStoredMessages.remove(0));
		}
	}

	@Override
	public final void handleMessage(Message msg) {
		if (mPaused) {
			if (storeMessage(msg)) {
				// msgは処理後に再利用されるので、内容を写したものを保持する
				Message copy = Message.obtain();
				// copyFrom takes the what, arguments, object and data, but not the target;
				// sendMessage sets the target to this handler.
				copy.copyFrom(msg);
				mStoredMessages.add(copy);
			}
		} else {
			processMessage(msg);
		}
	}
}
