/*
 * Replaces one matched smiley code with its registered text form, returning false and leaving the
 * text unchanged for an unregistered code.
 */
package com.ralnerex.android.xms.smiley;

import android.text.Editable;

final class TextSpanReplacer implements SpanReplacer {
    final SmileyManager manager;

    TextSpanReplacer(SmileyManager manager) {
        this.manager = manager;
    }

    @Override
    public final boolean replace(Editable text, String match, int start, int end) {
        String textRepresentation = manager.codeToText.get(match);
        if (textRepresentation != null) {
            // The replacement can differ in length from the code, which is why replaceMatches
            // hands over ranges last to first.
            text.replace(start, end, textRepresentation);
            return true;
        }
        return false;
    }
}
