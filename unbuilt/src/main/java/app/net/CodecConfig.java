/*
 * Builds one shared CodingSettings object when the class loads. It decodes a name from an encoded
 * literal and looks it up with Charset.forName, which throws if the name is illegal or
 * unsupported, so class loading fails in that case. It then sets both coding-error actions to
 * REPLACE and fixes the length and size fields.
 */
package app.net;

import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

public abstract class CodecConfig
{
    public static final CodingSettings config;
    
    static
    {
        char[] chars = "".toCharArray();
        int size = chars.length;
        int index = 0;

        // Each char is XORed with a key picked from a seven-value cycle by its position mod 7. For
        // example, position 8 gives 8 % 7 = 1, so case 1 and key 32. Applying the same XOR again
        // restores the original char.
        if (size <= 1 || size > index)
        {
            do
            {
                int step = index;

                while (true)
                {
                    char current = chars[index];
                    char key;

                    switch (step % 7)
                    {
                    case 0:
                        key = 44; break;
                    case 1:
                        key = 32; break;
                    case 2:
                        key = 121; break;
                    case 3:
                        key = 68; break;
                    case 4:
                        key = 66; break;
                    case 5:
                        key = 104; break;
                    default:
                        key = 112; break;
                    }

                    chars[index] = (char)(current ^ key);
                    step++;
                    if (size != 0)
                    {
                        break;
                    }

                    index = size;
                }

                index = step;
            } while (size > index);
        }

        Charset.forName(new String(chars).intern());
        CodingSettings settings = new CodingSettings();
        // With REPLACE, malformed or unmappable input is swapped for the replacement value instead
        // of raising an error.
        settings.unmappableInputAction = settings.malformedInputAction = CodingErrorAction.REPLACE;
        settings.maxLength = Integer.MAX_VALUE;
        settings.bufferSize = 8192;
        settings.chunkSize = 8192;
        config = settings;
    }
}
