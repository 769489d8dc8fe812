/*
 * Formats java.util.logging records into one line by handing the record's time, its millisecond
 * part, the localized level name and the formatted message to String.format with a pattern decoded
 * at class load.
 */
package app.net;

import java.util.Date;
import java.util.Locale;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import text.StringDecoder;

public final class LogFormatter extends Formatter {
    public static final String datePattern;
    public Date timestamp;
    public String levelName;

    static {
        // XOR-decodes the pattern with a repeating seven-step key
        char[] chars = "".toCharArray();
        int length = chars.length;
        int index = 0;
        if (length <= 1 || length > index) {
            do {
                int position = index;
                while (true) {
                    char c = chars[index];
                    int slot = position % 7;
                    chars[index] = (char) (c ^ (slot != 0
                            ? slot != 1 ? slot != 2 ? slot != 3 ? slot != 4 ? slot != 5 ? 8 : 75 : 124 : 120 : 73 : 119 : 27));
                    position++;
                    if (length != 0) {
                        break;
                    }
                    index = length;
                }
                index = position;
            } while (length > index);
        }
        datePattern = StringDecoder.decode(chars);
    }

    @Override
    public final synchronized String format(LogRecord record) {
        boolean debug = DeviceInfo.debug;

        levelName = record.getLevel().getLocalizedName();
        timestamp = new Date(record.getMillis());

        // Millisecond part of the time, kept in 0..999: for a time of -1500 ms the remainder is
        // -500, which the next line lifts to 500.
        int millis = (int) (timestamp.getTime() % 1000);
        if (millis < 0) millis += 1000;

        // The pattern receives these four values in this order under Locale.ENGLISH, so
        // locale-dependent parts of the output do not follow the device locale.
        Object[] args = new Object[]{timestamp, millis, levelName, formatMessage(record)};
        String result = String.format(Locale.ENGLISH, datePattern, args);

        if (Packet.flag != 0) DeviceInfo.debug = !debug;
        return result;
    }
}
