package app.net;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import log.AppLogger;
import text.Chars;

public final class InstallStore {

  public static final String[] strings;

  public static final AppLogger logger;
  
  public static final Object lock;
  
  public static volatile boolean migrated;

  public SharedPreferences prefs;

  static {
    String[] table = new String[27];
    int count = unpack("", 377, '\u0003', table, 0);
    unpack("", 26, '\f', table, count);
    strings = table;
    logger = new AppLogger(strings[12]);
    migrated = false;
    lock = new Object();
  }

  // Splits the length-prefixed chunks of data and removes the per-character XOR mask from each.
  private static int unpack(String data, int limit, int length, String[] out, int count) {
    int pos = -1;
    while (true) {
      int start = pos + 1;
      char[] chars = data.substring(start, start + length).toCharArray();
      for (int k = 0; k < chars.length; k++) {
        chars[k] = (char) (chars[k] ^ mask(k));
      }
      out[count++] = Chars.asString(chars);
      pos = start + length;
      if (pos >= limit) {
        return count;
      }
      length = data.charAt(pos);
    }
  }

  private static int mask(int index) {
    switch (index % 7) {
      case 0:
        return 106;
      case 1:
        return 74;
      case 2:
        return 3;
      case 3:
        return 97;
      case 4:
        return 17;
      case 5:
        return 106;
      default:
        return 54;
    }
  }

  public static InstallStore open(Object[] args) {
    InstallStore store = new InstallStore();
    store.prefs = ((Context)args[0]).getSharedPreferences(strings[7], Context.MODE_PRIVATE);
    if (migrated) {
      return store;
    }
    synchronized (lock) {
      if (!migrated) {
        if (!store.prefs.getBoolean(strings[19], false)) {
          store.migrate(new Object[] { args[0] });
          migrated = true;
        } else {
          migrated = true;
        } 
      } 
    } 
    return store;
  }
  
  public final String getInstallId() {
    synchronized (lock) {
      String id = this.prefs.getString(strings[1], null);
      if (id == null) {
        id = UUID.randomUUID().toString();
        this.prefs.edit().putString(strings[21], id).apply();
      } 
      return id;
    } 
  }
  
  public final int getInstallTime() {
    synchronized (lock) {
      int ts = this.prefs.getInt(strings[23], 0);
      if (ts == 0) {
        ts = (int)(System.currentTimeMillis() / 1000L);
        this.prefs.edit().putInt(strings[15], ts).apply();
      } 
      return ts;
    } 
  }
  
  public final String getToken() {
    return this.prefs.getString(strings[13], "");
  }
  
  public final void setEnabled(Object[] args) {
    boolean enabled = ((Boolean)args[0]).booleanValue();
    this.prefs.edit().putBoolean(strings[5], enabled).apply();
  }

  public final void migrate(Object[] args) {
    SharedPreferences prefs = this.prefs;
    Context context = (Context)args[0];
    int flag = AppLogger.flag;
    String oldName = strings[14];
    try {
      Map<String, ?> data = context.getSharedPreferences(oldName, Context.MODE_PRIVATE).getAll();
      if (data.isEmpty()) {
        prefs.edit().putBoolean(strings[11], true).commit();
        return;
      } 
      SharedPreferences.Editor editor = prefs.edit();
      for (Map.Entry<String, ?> entry : data.entrySet()) {
        Object value = entry.getValue();
        copy: {
          if (value instanceof String) {
            editor.putString(entry.getKey(), (String)value);
            if (flag == 0) break copy;
          }
          if (value instanceof Set) {
            editor.putStringSet(entry.getKey(), (Set<String>)value);
            if (flag == 0) break copy;
          }
          if (value instanceof Integer) {
            editor.putInt(entry.getKey(), ((Integer)value).intValue());
            if (flag == 0) break copy;
          }
          if (value instanceof Boolean) {
            editor.putBoolean(entry.getKey(), ((Boolean)value).booleanValue());
            if (flag == 0) break copy;
          }
          if (value instanceof Float) {
            editor.putFloat(entry.getKey(), ((Float)value).floatValue());
            if (flag == 0) break copy;
          }
          if (value instanceof Long) {
            editor.putLong(entry.getKey(), ((Long)value).longValue());
          }
        }
        if (flag != 0) {
          break;
        }
      } 
      editor.putBoolean(strings[19], true);
      if (!editor.commit()) {
        AppLogger.log(new Object[] { Level.WARNING, strings[6] });
        return;
      } 
      deleteStaleFile(new Object[] { context });
      return;
    } catch (Exception e) {
      AppLogger.log(new Object[] { Level.WARNING, strings[18] });
      e.printStackTrace();
      return;
    } 
  }
  
  public static void deleteStaleFile(Object[] args) {
    Context context = (Context)args[0];
    try {
      File legacyDir = new File(context.getApplicationInfo().dataDir, strings[25]);
      File legacyFile = new File(legacyDir, strings[9]);
      if (legacyFile.exists() && !legacyFile.delete())
        AppLogger.log(new Object[] { Level.WARNING, strings[20] + legacyFile.getAbsolutePath() }); 
    } catch (Exception e) {
      AppLogger.log(new Object[] { Level.WARNING, strings[22] });
      e.printStackTrace();
    } 
  }
}
