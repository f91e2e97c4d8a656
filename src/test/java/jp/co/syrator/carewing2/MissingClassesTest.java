/*
 * Checks several supporting classes and the 館内記録 path by driving real screens under Robolectric: a
 * dialog message held back while a screen is paused, the layout that reports the keyboard, queued
 * progress dialogs, and the walk from first letter to user to HelperTopActivity. The main looper
 * only runs posted work when idle() is called, so each test idles right after an action to fix
 * when handlers, layout passes and dialogs take effect. Results between screens are carried by
 * hand with receiveResult. Both SelectUserActivity tests go through startRecord, which calls the
 * page's JavaScript interface and then confirms the dialog.
 */
package jp.co.syrator.carewing2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;

public class MissingClassesTest extends AppTestSupport {
    /**
     * Runs everything queued on the main looper; without it, posted messages, layout passes and
     * dialog shows stay pending and the assertions after it would see the old state.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A dialog asked for while the screen is paused (CommonFragmentActivity's PauseHandler) shows only after resume. */
    @Test
    public void pausedHandlerDeliversAfterResume() {
        ActivityController<OptionActivity> c = launch(OptionActivity.class, new Intent());
        // Pausing first means the message arrives while the screen is paused, so the handler has
        // to hold it rather than show it.
        c.pause();
        c.get().sendMessage(1, CommonFragmentActivity.MyDialog.newArgs(0, "通信", "後で表示", "OK", null, null));
        idle();
        // The looper has run, yet no dialog exists, so the message was kept and not shown.
        assertNull(ShadowDialog.getLatestDialog());
        c.resume();
        // Resuming and idling releases the held message, and only now is the dialog showing.
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The layout tells its listener when the keyboard (the visible part of the window shrinking) comes and goes. */
    @Test
    public void keyboardListenerFiresOnShowAndHide() {
        // A plain Activity gives the layout a real window, so its root view has a height and
        // display changes reach it.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DetectableKeyboardEventLayout layout = new DetectableKeyboardEventLayout(host, null);
        host.setContentView(layout);
        List<String> events = new ArrayList<>();
        layout.setKeyboardListener(new DetectableKeyboardEventLayout.KeyboardListener() {
            public void onKeyboardShown() { events.add("shown"); }
            public void onKeyboardHidden() { events.add("hidden"); }
        });
        // The first layout happens at full display height, so the later change is a shrink from
        // that size.
        idle();
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        int height = layout.getRootView().getHeight();
        // For example, a root view of 800 px leaves a 400 px display, which the listener must
        // report as shown.
        display.setHeight(height / 2);                      // the keyboard covers the lower half
        layout.requestLayout();
        idle();
        display.setHeight(height);
        layout.requestLayout();
        idle();
        // The order is checked as well as the count, so a repeated or missing event fails the
        // test.
        assertEquals("[shown, hidden]", events.toString());
    }

    /** Two progress dialogs asked for before the handler runs leave one, which dismissProgressDialog closes. */
    @Test
    public void twoQueuedProgressDialogsLeaveOneToDismiss() {
        OptionActivity screen = launch(OptionActivity.class, new Intent()).get();
        // Both requests are made before the looper runs, so they are queued together.
        screen.showProgressDialog("", "通信中…", false);
        screen.showProgressDialog("", "通信中…", false);
        idle();
        screen.dismissProgressDialog();
        idle();
        // Every dialog ever shown is checked, so a second progress dialog left open by the queued
        // request would fail here.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    /** 記録開始's clock check runs again when the screen comes back from the background; after a rotation its spinner is on the new screen. */
    @Test
    public void recordStartCheckSurvivesLeavingAndRotatingTheScreen() {
        HelperTopActivity top = (HelperTopActivity) follow(signIn().get()).get();
        top.startSelectUserActivity();
        SelectFirstLetterActivity letters = launch(SelectFirstLetterActivity.class, shadowOf(top).getNextStartedActivityForResult().intent).get();
        ViewGroup grid = letters.findViewById(R.id.select_first_letter_grid);
        // Finds the タ button by its text and taps it, which starts the user list screen.
        for (int i = 0; i < grid.getChildCount(); i++) if (((Button) grid.getChildAt(i)).getText().equals("タ")) grid.getChildAt(i).performClick();
        Intent toUsers = shadowOf(letters).getNextStartedActivityForResult().intent;

        ActivityController<SelectUserActivity> left = launch(SelectUserActivity.class, toUsers);
        startRecord(left.get());
        // Pause and stop, then start and resume, as when the screen goes to the background and
        // comes back; the check must still finish with RESULT_OK.
        left.pause().stop();
        left.start().resume();
        waitUntil(left.get()::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(left.get()).getResultCode());

        ActivityController<SelectUserActivity> rotated = launch(SelectUserActivity.class, toUsers);
        startRecord(rotated.get());
        // recreate destroys the screen and builds a new instance, as a rotation does; startRecord
        // then runs on that new instance.
        rotated.recreate();
        startRecord(rotated.get());
        // The dialog's context wraps its host screen, so unwrapping it must give the recreated
        // screen, not the destroyed one.
        assertSame(rotated.get(), ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
        waitUntil(rotated.get()::isFinishing);
    }

    /** 田中 ハナ on the list page, then 記録開始 in the confirmation dialog. */
    private static void startRecord(SelectUserActivity users) {
        // The page's script reaches the app through the interface registered as "android"; calling
        // selectuser directly is what a tap on 田中 ハナ would do.
        WebView page = users.findViewById(R.id.webView1);
        ((SelectUserActivity.JavaScriptCallback) shadowOf(page).getJavascriptInterface("android")).selectuser(3, "田中 ハナ");
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** 館内記録: first letter タ, then a user on the list page, hands HelperTopActivity the user, mode and connection. */
    @Test
    public void firstLetterThenUserReachesHelperTop() throws Exception {
        HelperTopActivity top = (HelperTopActivity) follow(signIn().get()).get();
        top.startSelectUserActivity();                       // the 館内記録開始 button
        IntentForResult toLetters = shadowOf(top).getNextStartedActivityForResult();
        SelectFirstLetterActivity letters = launch(SelectFirstLetterActivity.class, toLetters.intent).get();
        ViewGroup grid = letters.findViewById(R.id.select_first_letter_grid);
        for (int i = 0; i < grid.getChildCount(); i++) if (((Button) grid.getChildAt(i)).getText().equals("タ")) grid.getChildAt(i).performClick();

        IntentForResult toUsers = shadowOf(letters).getNextStartedActivityForResult();
        // タ is sent as row 3, and the page URL below carries it as choice_row=3 with タ in UTF-8
        // percent-encoding.
        assertEquals(3, toUsers.intent.getIntExtra("row", -1));
        SelectUserActivity users = launch(SelectUserActivity.class, toUsers.intent).get();
        WebView page = users.findViewById(R.id.webView1);
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("choice_row=3&choice=%E3%82%BF"));
        ((SelectUserActivity.JavaScriptCallback) shadowOf(page).getJavascriptInterface("android")).selectuser(3, "田中 ハナ");
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(users::isFinishing);

        // Robolectric does not pass results between screens, so the user screen's result code and
        // intent are handed to the letter screen here.
        shadowOf(letters).receiveResult(toUsers.intent, shadowOf(users).getResultCode(), shadowOf(users).getResultIntent());
        assertTrue(letters.isFinishing());
        Intent back = shadowOf(letters).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(letters).getResultCode());
        // UserID 3 is the id given to selectuser; mode and connectid both come back as 0.
        assertEquals(3, back.getIntExtra("UserID", -1));
        assertEquals(0, back.getIntExtra("mode", -1));
        assertEquals(0, back.getIntExtra("connectid", -1));
        // HelperTopActivity receives the letter screen's result and starts UserLoadingActivity
        // with the user and connection in its "args" bundle.
        shadowOf(top).receiveResult(toLetters.intent, Activity.RESULT_OK, back);
        Intent loading = shadowOf(top).getNextStartedActivityForResult().intent;
        assertEquals(UserLoadingActivity.class.getName(), loading.getComponent().getClassName());
        Bundle args = loading.getBundleExtra("args");
        assertEquals(3, args.getInt("riyousya_id"));
        assertEquals(0, args.getInt("connid"));
    }
}
