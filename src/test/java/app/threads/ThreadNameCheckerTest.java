package app.threads;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThreadNameCheckerTest {
    /**
     * Only the last argument differs between tests; it selects which check invoke() makes on the
     * calling thread.
     */
    private static ThreadNameChecker checker(int kind) {
        return new ThreadNameChecker(0, null, ThreadNameChecker.class, "check", "check()Ljava/lang/Object;", 0, kind);
    }

    /**
     * The checks read the calling thread, so invoke() runs on a new thread with the given name;
     * get() blocks until it has answered.
     */
    private static Object onThread(String name, ThreadNameChecker checker) throws Exception {
        FutureTask<Object> task = new FutureTask<>(checker::invoke);
        Thread thread = new Thread(task, name);
        thread.start();
        return task.get();
    }

    @Test
    public void kindsZeroAndOneCheckTheFirebaseThreadNamePrefix() throws Exception {
        assertEquals(true, onThread("Firebase Background Thread #2", checker(0)));
        assertEquals(false, onThread("Firebase Blocking Thread #2", checker(0)));
        assertEquals(true, onThread("Firebase Blocking Thread #0", checker(1)));
        assertEquals(false, onThread("Firebase Background Thread #0", checker(1)));
    }

    @Test
    public void otherKindsAreTrueOffTheMainThread() throws Exception {
        // Under Robolectric the test itself runs on the main thread.
        assertEquals(false, checker(2).invoke());
        assertEquals(true, onThread("worker", checker(2)));
    }
}
