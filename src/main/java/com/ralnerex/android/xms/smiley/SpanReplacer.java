/*
 * Strategy for rewriting one matched code range inside an Editable, reporting success.
 */
package com.ralnerex.android.xms.smiley;

import android.text.Editable;

interface SpanReplacer {
    boolean replace(Editable text, String match, int start, int end);
}
