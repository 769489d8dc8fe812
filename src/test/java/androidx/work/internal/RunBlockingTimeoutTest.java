package androidx.work.internal;

import static org.junit.Assert.assertSame;

import java.lang.reflect.Method;

import kotlin.Unit;

import org.junit.Test;

public class RunBlockingTimeoutTest {
    @Test
    public void probeSucceedsWithTheCoroutinesLibraryPresent() throws Exception {
        // probe returns a kotlin.Result, so its JVM name is mangled and its value is the raw Unit
        // on success (a Result.Failure otherwise).
        for (Method method : RunBlockingTimeout.class.getMethods()) {
            // Matched by prefix because of that mangling; the first probe method found decides the
            // test.
            if (method.getName().startsWith("probe")) {
                assertSame(Unit.INSTANCE, method.invoke(new RunBlockingTimeout()));
                return;
            }
        }
        throw new AssertionError("no probe method");
    }
}
