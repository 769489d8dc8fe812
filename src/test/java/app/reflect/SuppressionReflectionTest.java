package app.reflect;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class SuppressionReflectionTest {
    @Test
    public void foundAddSuppressedAddsASuppressedException() throws Exception {
        Exception primary = new Exception("primary");
        Exception suppressed = new Exception("while closing");
        // Invoking the found method on primary must record suppressed as its only suppressed
        // exception.
        SuppressionReflection.INSTANCE.getAddSuppressedMethod().invoke(primary, suppressed);
        assertArrayEquals(new Throwable[]{suppressed}, primary.getSuppressed());
    }
}
