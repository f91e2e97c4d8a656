/*
 * Walks the sign-in from StartActivity screen by screen, as a user would, and prints each screen's
 * text to standard output instead of asserting. Each step follows the screen StartActivity started
 * for result, acts on it, waits until it finishes, returns its result with giveBack, and then
 * polls until StartActivity starts the next screen.
 */
package jp.co.syrator.carewing2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the program: StartActivity under Robolectric against the stand-in server (stubs/server), on a fresh store.
 * Prints each screen on the way: login, device authentication, staff card, and HelperTopActivity's schedule.
 * Not a test (surefire skips it): mvn -B test -Dtest=StartProgram -Dsurefire.failIfNoSpecifiedTests=false
 */
public class StartProgram extends AppTestSupport {
    /**
     * Prints the activity's class name and the text of its whole window, then returns the activity
     * so that a step can act on it.
     */
    private static Activity show(ActivityController<? extends Activity> screen) {
        Activity a = screen.get();
        System.out.println("== " + a.getClass().getSimpleName() + "\n" + shownText(a.getWindow().getDecorView()));
        return a;
    }

    @Test
    public void run() {
        // With NFC present, the staff-card step opens the NFC reader.
        deviceHasNfc();
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        show(start);
        Activity login = show(follow(start.get()));
        System.out.println("(types helper1 / pass1, taps ログイン)");
        logIn(login, "helper1", "pass1");
        waitUntil(login::isFinishing);
        giveBack(start.get(), login);
        // StartActivity starts the next screen only some time after it handles the result, so the
        // run polls.
        waitUntil(() -> shadowOf(start.get()).peekNextStartedActivityForResult() != null);
        Activity auth = show(follow(start.get()));
        System.out.println("(types the site's code 2468)");
        enterAuthCode(auth, "2468");
        waitUntil(auth::isFinishing);
        giveBack(start.get(), auth);
        waitUntil(() -> shadowOf(start.get()).peekNextStartedActivityForResult() != null);
        ActivityController<? extends Activity> reader = follow(start.get());
        show(reader);
        System.out.println("(touches staff card " + STAFF_CARD + ")");
        touchCard(reader, STAFF_CARD);
        giveBack(start.get(), reader.get());
        waitUntil(() -> shadowOf(start.get()).peekNextStartedActivityForResult() != null);
        Activity top = follow(start.get()).get();
        // Only the schedule list's text is printed for the last screen.
        System.out.println("== HelperTopActivity, service tab (schedule rows)\n" + shownText(top.findViewById(R.id.helperrecyclerview)));
    }
}
