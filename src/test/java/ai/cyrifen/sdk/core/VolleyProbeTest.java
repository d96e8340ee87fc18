package ai.cyrifen.sdk.core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VolleyProbeTest {
    @Test
    public void probe() throws Exception {
        System.out.println("PROBE verify flags: " + java.lang.management.ManagementFactory.getRuntimeMXBean().getInputArguments());
        try { com.android.volley.toolbox.Volley.newRequestQueue(RuntimeEnvironment.getApplication()); System.out.println("PROBE ok"); }
        catch (Throwable t) { System.out.println("PROBE fail " + t); }
    }
}
