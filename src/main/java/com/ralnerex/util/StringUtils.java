/*
 * Static string helpers: a blank test, joins of arrays or lists with a separator, replacing the
 * first or every match, abbreviating, and upper-casing the first character. The list joins share
 * one range helper, and only the form taking an offset and count checks its range.
 */
package com.ralnerex.util;

import java.util.List;

public final class StringUtils {

    private StringUtils() {
        super();
    }

    /**
     * Null is blank. A String or other CharSequence is blank when trimming leaves nothing; any
     * other object counts as not blank.
     */
    public static boolean isBlank(Object obj) {
        if (obj != null) {
            String value;
            if (obj instanceof String) {
                value = (String) obj;
            } else if (obj instanceof CharSequence) {
                value = obj.toString();
            } else {
                return false;
            }

            // String.trim strips every char up to and including the space, so control characters
            // count as blank too.
            int length = value.trim().length();
            return length == 0;
        }
        return true;
    }

    public static boolean isNotEmpty(String value) {
        return value != null && value.length() > 0;
    }

    public static String join(char separator, Object[] tokens) {
        return join(String.valueOf(separator), tokens);
    }

    /**
     * Tokens go through StringBuilder.append, so a null token shows as "null", and an empty array
     * gives an empty string. Example: "-" with a, b, c gives a-b-c.
     */
    public static String join(String separator, Object[] tokens) {
        StringBuilder builder = new StringBuilder();

        int count = tokens.length;
        if (count > 0) {
            builder.append(tokens[0]);
            for (int i = 1; i < count; i++) {
                builder.append(separator).append(tokens[i]);
            }
        }
        return builder.toString();
    }

    public static String join(char separator, List tokens) {
        return join(String.valueOf(separator), tokens);
    }

    public static String join(String separator, List tokens) {
        return joinRange(separator, tokens, 0, tokens.size());
    }

    /**
     * Example: five tokens with offset 1 and count 3 join items 1 to 3. An empty list always
     * fails, even with count 0, because no offset lies in 0..-1.
     */
    public static String join(String separator, List tokens, int offset, int count) {
        if ((offset < 0) || (offset > tokens.size() - 1)) {
            throw new IllegalArgumentException("Offset should be in a range 0..tokens.size()-1");
        }

        if ((count < 0) || (count > tokens.size() - offset)) {
            throw new IllegalArgumentException("Size should be in a range 0..tokens.size()-offset");
        }

        return joinRange(separator, tokens, offset, count);
    }

    /**
     * Expects an already valid range and appends count tokens starting at offset.
     */
    private static String joinRange(String separator, List tokens, int offset, int count) {
        StringBuilder builder = new StringBuilder();

        if (count > 0) {
            builder.append(tokens.get(offset));
            for (int i = offset + 1; i < offset + count; i++) {
                builder.append(separator).append(tokens.get(i));
            }
        }
        return builder.toString();
    }

    /**
     * Replaces a string within another string (first occurrence only).
     */
    public static String replaceFirst(String src, String find, String replace) {
        // Null arguments appear as "null" in the message.
        if ((src == null) || (find == null) || (replace == null)) {
            String values = join(", ", new Object[]{src, find, replace});
            throw new IllegalArgumentException("replace string: null argument (" + values + "\"");
        }
        // An empty find matches at 0, so replace is put in front of src.
        int match = src.indexOf(find);
        if (match != -1) {
            String before = src.substring(0, match);
            before = before + replace;

            String after = src.substring(match + find.length());
            src = before + after;
        }
        return src;
    }

    /**
     * Replaces a string within another string (all occurrences)
     */
    public static String replaceAll(String src, String find, String replace) {
        // An empty find would never move oldIndex forward, so src is returned unchanged instead.
        if (find.length() == 0) {
            return src;
        }
        StringBuilder dest = new StringBuilder();
        int oldIndex = 0;
        while (true) {
            // Each search starts after the previous match, so replaced text is not scanned again:
            // "aaa" with "aa" and "b" gives "ba".
            int newIndex = src.indexOf(find, oldIndex);
            if (newIndex == -1) {
                break;
            }
            dest.append(src.substring(oldIndex, newIndex)).append(replace);
            oldIndex = newIndex + find.length();
        }
        dest.append(src.substring(oldIndex));
        return dest.toString();
    }

    /**
     * With shift -5, the 75-char example keeps its last 5 chars and becomes 65 chars. A maxLength
     * below 3 or a positive shift makes substring throw for strings that need cutting.
     */
    public static String abbreviate(String origin, int maxLength, int shift) {
        String abbreviated = origin;
        // Strings of maxLength chars or more become the first maxLength - 3 chars plus "...", and
        // a negative shift keeps that many chars of the end: 75 chars with 60 and 0 become 60.
        if ((abbreviated != null) && (abbreviated.length() >= maxLength)) {
            abbreviated = abbreviated.substring(0, maxLength - 3) + "..." + abbreviated.substring(abbreviated.length() + shift);
        }
        return abbreviated;
    }

    public static String capitalize(String string) {
        // Null or empty input gives an empty string, never null.
        if (string == null || string.length() == 0) {
            return "";
        }
        char first = string.charAt(0);
        // Only the first char changes; a string that already starts upper case is returned as the
        // same instance.
        if (!Character.isUpperCase(first)) {
            string = Character.toUpperCase(first) + string.substring(1);
        }
        return string;
    }

}
