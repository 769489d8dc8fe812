package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsStoreTest {
    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences("store", Context.MODE_PRIVATE);
    private final PrefsStore store = new PrefsStore(prefs) {};

    @Test
    public void putsReadsAndRemovesUnderThePrefix() {
        // Arguments are an Object array of key then value.
        store.putString(new Object[]{"token", "abc"});
        store.putLong(new Object[]{"since", 42L});
        assertEquals("abc", store.getString(new Object[]{"token"}));
        assertEquals("abc", prefs.getString(store.prefix + "token", null));
        assertEquals(42L, prefs.getLong(store.prefix + "since", 0));

        store.remove(new Object[]{"token"});
        assertNull(store.getString(new Object[]{"token"}));
        // Only the prefixed since entry is left, so remove touched just its own key.
        assertEquals(Map.of(store.prefix + "since", 42L), prefs.getAll());
    }

    @Test
    public void aStoreGivenAPrefixKeepsItsKeysUnderIt() {
        // An explicit prefix is used verbatim, dot included.
        PrefsStore prefixed = new PrefsStore("app.", prefs) {};
        prefixed.putString(new Object[]{"token", "abc"});
        assertEquals("abc", prefixed.getString(new Object[]{"token"}));
        assertEquals(Map.of("app.token", "abc"), prefs.getAll());
    }

    @Test
    public void doesNothingOnceThePreferencesAreGone() {
        store.putString(new Object[]{"token", "abc"});
        // Clearing the reference makes the preferences unreachable. From then on reads give null
        // and writes and removes are dropped.
        store.preferencesRef.clear();

        assertNull(store.getString(new Object[]{"token"}));
        store.putString(new Object[]{"token", "new"});
        store.putLong(new Object[]{"since", 42L});
        store.remove(new Object[]{"token"});
        // The stored file still holds only the value written before the reference was cleared.
        assertEquals(Map.of(store.prefix + "token", "abc"), prefs.getAll());
    }
}
