// Stand-in for zxing's AbstractDoCoMoResultParser (not public in zxing 3.3.3): DoCoMo-style "KEY:value;" field helpers.
package com.google.zxing.result;

import com.google.zxing.client.result.ResultParser;

import java.util.ArrayList;
import java.util.List;

abstract class AbstractDoCoMoResultParser extends ResultParser {

    /**
     * Every non-empty value that follows prefix up to the next ';' not escaped by a backslash,
     * unescaped and trimmed if asked; null when there is none.
     */
    static String[] matchDoCoMoPrefixedField(String prefix, String rawText, boolean trim) {
        List<String> values = new ArrayList<>();
        int i = rawText.indexOf(prefix);
        while (i >= 0) {
            int start = i + prefix.length();
            int end = rawText.indexOf(';', start);
            while (end >= 0 && isEscaped(rawText, end)) {
                end = rawText.indexOf(';', end + 1);
            }
            if (end < 0) {
                break;
            }
            String value = ResultParser.unescapeBackslash(rawText.substring(start, end));
            if (trim) {
                value = value.trim();
            }
            if (!value.isEmpty()) {
                values.add(value);
            }
            i = rawText.indexOf(prefix, end + 1);
        }
        return values.isEmpty() ? null : values.toArray(new String[0]);
    }

    static String matchSingleDoCoMoPrefixedField(String prefix, String rawText, boolean trim) {
        String[] values = matchDoCoMoPrefixedField(prefix, rawText, trim);
        return values == null ? null : values[0];
    }

    // An odd number of backslashes right before pos escapes the character there.
    private static boolean isEscaped(String text, int pos) {
        int count = 0;
        while (pos - count > 0 && text.charAt(pos - count - 1) == '\\') {
            count++;
        }
        return count % 2 == 1;
    }
}
