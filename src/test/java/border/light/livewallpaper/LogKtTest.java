/*
 * Checks the LOGD helper: with a tag it logs under that tag, and the second call gives none, so
 * its message is expected under the context's simple class name, as recorded by ShadowLog.
 */
package border.light.livewallpaper;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.example.daliynotification.LogKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogKtTest {
    @Test
    public void logsUnderTheGivenTagOrTheContextsClassName() {
        Context context = RuntimeEnvironment.getApplication();
        LogKt.LOGD(context, "given", "MyTag");
        LogKt.LOGD$default(context, "defaulted", null, 2, null);

        assertEquals("given", ShadowLog.getLogsForTag("MyTag").get(0).msg);
        assertEquals("defaulted", ShadowLog.getLogsForTag(context.getClass().getSimpleName()).get(0).msg);
    }
}
