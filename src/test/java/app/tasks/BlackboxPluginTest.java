package app.tasks;

import static dev.app.virtualizer.example.FlutterHost.BLACKBOX;
import static org.junit.Assert.assertEquals;

import dev.app.virtualizer.example.FlutterHost;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlackboxPluginTest {
    private final FlutterHost host = new FlutterHost();

    @Test
    public void isInitializedAnswersTheFlagTheStartSet() {
        assertEquals(true, host.call(BLACKBOX, "isInitialized", Map.of()).value);
    }
}
