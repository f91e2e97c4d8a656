package jp.co.syrator.carewing2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

/** Business tasks (業務) of facility C, whose server turns business mode on and offers a task menu. */
public class TaskJobsTest extends AppTestSupport {
    @Test
    public void unplannedTaskIsTimedFromStartToEndAndSent() {
        HelperTopActivity top = top();
        ActivityController<? extends Activity> task = meeting(top);
        assertEquals(task.get().getIntent().getStringExtra("serviceId"), AppCommon.getCurrentRecord(0).service_id);
        Activity running = startAndEnd(top, task);
        String sid = server.requests("logica_data_put.php").get(0).file("data").text().split("\t", -1)[0];
        assertTrue(sid.endsWith("_2")); // 会議
        String[] stored = server.storedResult("E", sid);
        assertEquals("t", stored[59]);
        assertTrue(!stored[1].isEmpty() && stored[1].compareTo(stored[2]) <= 0);
        giveBack(top, running); // the schedule is read again
        waitUntil(() -> ((AsyncTask<?, ?, ?>) (Object) top.server).getStatus() == AsyncTask.Status.FINISHED);
    }

    /** The data set plans 朝礼 daily: its row opens the task screen; once ended and sent, the schedule read again shows it done. */
    @Test
    public void plannedTaskIsStartedEndedAndShownDone() {
        HelperTopActivity top = top();
        View list = top.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1").getView();
        tap(list, "朝礼");
        ActivityController<? extends Activity> task = follow(top);
        assertEquals("朝礼", text(task.get(), R.id.userName));
        Activity running = startAndEnd(top, task);
        String[] stored = server.storedResult("E", "G1-" + new SimpleDateFormat("yyyyMMdd").format(new Date()));
        assertEquals("t", stored[59]);
        giveBack(top, running); // the schedule is read again
        String done = stored[1].substring(11, 16) + "～" + stored[2].substring(11, 16);
        waitUntil(() -> shownText(list).contains(done));
    }

    @Test
    public void endingATaskThatWasNotStartedOnlyWarns() {
        ActivityController<? extends Activity> task = meeting(top());
        task.get().findViewById(R.id.tokki_button).performClick(); // 終了
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogText().contains("業務が開始されていません。\n業務を開始してから終了してください。"));
        assertFalse(task.get().isFinishing());
        assertTrue(server.requests("logica_data_put.php").isEmpty());
    }

    /** The server's menu of eleven tasks shows the first ten; its three task-screen tabs each get their title. */
    @Test
    public void aLongMenuAndThreeServerTabsOpenTheTaskScreen() {
        HelperTopActivity top = top();
        UserDataBase record = AppCommon.getCurrentRecord(0);  // as records 609 and 631 of a schedule fill it
        for (int i = 4; i <= 11; i++) {
            UserDataBase.TaskServiceDict t = record.new TaskServiceDict();
            t.task_service_id = String.valueOf(i);
            t.task_kigou_name = "業務" + i;
            record.taskServiceDictMap.put(i, t);
        }
        String[] tabs = {"時間;elapsed", "移動;idou_smp", "経過;elapsed"};
        for (int i = 0; i < tabs.length; i++) {
            UserDataBase.TaskServiceTabName tab = record.new TaskServiceTabName();
            tab.task_btn_name = tabs[i].split(";")[0];
            tab.task_btn_type = tabs[i].split(";")[1];
            record.taskTabNameDictMap.put(i, tab);
        }
        ActivityController<? extends Activity> task = meeting(top);
        assertFalse(task.get().isFinishing());
        assertEquals("経過", ((ViewPager) task.get().findViewById(R.id.pager)).getAdapter().getPageTitle(2));
    }

    /** 開始 on the task screen, then 終了 on the running one it comes back as: the task is timed and sent (result 8). */
    static Activity startAndEnd(HelperTopActivity top, ActivityController<? extends Activity> task) {
        assertEquals("開始時刻  --:--", text(task.get(), R.id.elapsedStartTextView));
        task.get().findViewById(R.id.unplannedButton).performClick(); // 開始
        waitUntil(task.get()::isFinishing);
        giveBack(top, task.get());
        ActivityController<? extends Activity> running = follow(top);
        assertTrue(text(running.get(), R.id.elapsedStartTextView).matches("開始時刻  .*\\d:\\d\\d"));
        running.get().findViewById(R.id.tokki_button).performClick(); // 終了
        waitUntil(running.get()::isFinishing);
        assertEquals(8, shadowOf(running.get()).getResultCode());
        return running.get();
    }

    static HelperTopActivity top() {
        ActivityController<StartActivity> start = loginAndTouchStaffCard("himawari1", "pass5", "8531", "7E5F6071");
        waitUntil(() -> shadowOf(start.get()).peekNextStartedActivityForResult() != null);
        return (HelperTopActivity) follow(start.get()).get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** 業務外, then 会議 in the task menu (選択 stays off until a task is picked): the task screen, not started. */
    static ActivityController<? extends Activity> meeting(HelperTopActivity top) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // taps less than 1 s apart are ignored
        tap(top.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1").getView(), "業務外");
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("記録整理", ((RadioButton) menu.findViewById(R.id.radioButton1)).getText().toString());
        assertFalse(menu.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((RadioButton) menu.findViewById(R.id.radioButton2)).setChecked(true);
        menu.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<? extends Activity> task = follow(top);
        assertEquals("会議", text(task.get(), R.id.userName));
        return task;
    }
}
