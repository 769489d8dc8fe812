/*
 * Wraps a SharedPreferences object behind a weak reference and reads, writes and removes string
 * and long entries whose keys all carry a fixed prefix. Each method takes its key, and any value,
 * from an Object array. Once the preferences object has been garbage-collected, getString returns
 * null and the write methods do nothing.
 */
package app.net;

import android.content.SharedPreferences;

import java.lang.ref.WeakReference;

public abstract class PrefsStore
{
    public PrefsStore(SharedPreferences preferences)
    {
        // The one-argument constructor uses an empty prefix, so keys reach SharedPreferences
        // unchanged.
        this.preferencesRef = new WeakReference<>(preferences);
        this.prefix = "";
    }
    
    public String getString(Object[] args)
    {
        String key = (String)args[0];
        
        SharedPreferences preferences = this.preferencesRef.get();
        
        if (preferences == null)
        {
            return null;
        }
        
        // A key with no stored entry yields the default, null, so callers cannot tell a missing
        // key from a collected store.
        return preferences.getString(this.prefix + key, null);
    }
    
    public void putString(Object[] args)
    {
        String key = (String)args[0];
        String value = (String)args[1];
        
        SharedPreferences preferences = this.preferencesRef.get();
        
        if (preferences == null)
        {
            return;
        }
        
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the call does not block.
        preferences.edit().putString(this.prefix + key, value).apply();
    }

    public void putLong(Object[] args)
    {
        String key = (String)args[0];
        // args[1] must be a boxed Long; a boxed Integer makes this cast throw ClassCastException.
        long value = ((Long)args[1]).longValue();
        
        SharedPreferences preferences = this.preferencesRef.get();
        
        if (preferences == null)
        {
            return;
        }
        
        preferences.edit().putLong(this.prefix + key, value).apply();
    }
    
    public void remove(Object[] args)
    {
        String key = (String)args[0];
        
        SharedPreferences preferences = this.preferencesRef.get();
        
        if (preferences == null)
        {
            return;
        }
        
        preferences.edit().remove(this.prefix + key).apply();
    }

    public final String prefix;
    public final WeakReference<SharedPreferences> preferencesRef;

    /**
     * Keys are stored as prefix plus key, so prefix "net." and key "token" read and write the
     * entry "net.token".
     */
    public PrefsStore(String prefix, SharedPreferences preferences)
    {
        this.prefix = prefix;
        this.preferencesRef = new WeakReference<>(preferences);
    }
}
