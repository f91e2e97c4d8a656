package jp.co.syrator.carewing2;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// Temporary: the build's resources reach Robolectric while the app's classes are still excluded.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BuildSmokeTest {
    @Test
    public void resourcesLoadOnSdk35() {
        assertEquals(35, Build.VERSION.SDK_INT);
        assertEquals("介護記録", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
