/*
 * Converts between typed emoticon text, one-character smiley codes and inline images.
 * EmoticonRegistrar feeds every smiley through SmileyRegistrar, which fills both keyword tries and
 * the code, text and resource maps. After that, applySmileys rewrites emoticon text to codes and
 * lets ImageSpanReplacer put images on the codes. expandSmileys uses TextSpanReplacer to turn
 * codes back into text. A single shared instance holds the resources and drawable cache.
 */
package com.ralnerex.android.xms.smiley;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.util.SparseArray;

import com.ralnerex.android.commons.AndroidUtils;
import com.ralnerex.android.commons.keyword.KeywordMatcher;
import com.ralnerex.android.commons.keyword.MatchRange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class SmileyManager {

    private static final String LOG_TAG = SmileyManager.class.getSimpleName();

    private static SmileyManager instance = null;

    private final SpanReplacer imageSpanReplacer;
    private final SpanReplacer textSpanReplacer;
    private final android.support.v4.b.c<CharSequence, CharSequence> matchCache;

    final KeywordMatcher codeTrie;
    final KeywordMatcher textTrie;
    final Resources resources;
    final String packageName;
    final float density;
    final Map<String, Integer> codeToResId;
    final Map<String, String> textToCode;
    final Map<String, String> codeToText;
    final SparseArray<BitmapDrawable> drawableCache;
    final List<String> codes;

    /**
     * Builds the instance from the first context given. Later calls use their context only for the
     * null check, so resources, package name and density all come from that first context.
     */
    public static SmileyManager getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("'context' argument cannot be null");
        }
        if (instance == null) {
            instance = new SmileyManager(context);
        }
        return instance;
    }

    private SmileyManager(Context context) {
        this.imageSpanReplacer = new ImageSpanReplacer(this);
        this.textSpanReplacer = new TextSpanReplacer(this);
        this.codeTrie = new KeywordMatcher();
        this.textTrie = new KeywordMatcher();
        this.codeToResId = new LinkedHashMap<String, Integer>(200);
        this.textToCode = new HashMap<String, String>(600);
        this.codeToText = new HashMap<String, String>(200);
        this.resources = context.getResources();
        this.packageName = AndroidUtils.getResourcePackageName2(context);
        this.density = context.getResources().getDisplayMetrics().density;
        this.drawableCache = new SparseArray<BitmapDrawable>();
        this.codes = new ArrayList<String>(200);

        // Registration runs after every map, trie and list field exists, because SmileyRegistrar
        // writes straight into them.
        EmoticonRegistrar.register(new SmileyRegistrar(this));

        matchCache = new android.support.v4.b.c<CharSequence, CharSequence>(10);
    }

    /**
     * Reports whether any emoticon text was replaced by its code. Matches are applied last to
     * first, so for ranges in ascending order a replacement that changes length does not move the
     * start of ranges not yet handled. Each lookup reads originalText, which stays unedited.
     */
    private boolean encodeText(Editable text) {
        boolean encoded = false;
        String originalText = text.toString();
        List<MatchRange> ranges = textTrie.findAll(originalText);
        int end;
        int start;
        String replacement;
        for (ListIterator<MatchRange> i = ranges.listIterator(ranges.size()); i.hasPrevious();) {
            MatchRange r = i.previous();
            start = r.getStart();
            end = start + r.getLength();
            replacement = originalText.substring(start, end);
            if ((replacement = textToCode.get(replacement)) != null) {
                text.replace(start, end, replacement);
                encoded = true;
            }
        }
        return encoded;
    }

    public final boolean applySmileys(Editable text) {
        // Encoding works on a copy, which is written back in one replace only if something
        // changed. The result reports only whether an image was added, so text can be rewritten to
        // codes and still return false, for example when a drawable is missing.
        synchronized (text) {
            SpannableStringBuilder b = new SpannableStringBuilder(text);
            if (encodeText(b)) {
                text.replace(0, text.length(), b);
            }
            return replaceMatches(text, imageSpanReplacer);
        }
    }

    public final CharSequence toSmileySpans(CharSequence text) {
        // Use cache if possible
        CharSequence cached;
        // Only text longer than three characters is looked up in or recorded to matchCache;
        // shorter text is processed afresh each time.
        if (text.length() > 3) {
            cached = this.matchCache.a(text);
            if (cached != null) {
                return cached;
            }
        }

        SpannableStringBuilder b = new SpannableStringBuilder(text);
        if (applySmileys(b)) {
            if (text.length() > 3) {
                matchCache.a(text, b);
            }
            // Text with no smileys is returned as the same object rather than as a copy.
            return b;
        } else {
            return text;
        }
    }

    public final CharSequence expandSmileys(CharSequence text) {
        SpannableStringBuilder b = new SpannableStringBuilder(text);
        return replaceMatches(b, textSpanReplacer) ? b : text;
    }

    /**
     * Matches past the 140th are deleted from the text first. With 150 matches, limitWords is 10,
     * and the last 10 ranges are deleted back to front and then dropped from matches through the
     * subList view. The remaining ranges are handed to replacer last to first.
     */
    private boolean replaceMatches(Editable text, SpanReplacer replacer) {
        boolean matched = false;
        synchronized (text) {
            String originalText = text.toString();
            List<MatchRange> matches = codeTrie.findAll(originalText);
            int limitWords = Math.max(matches.size() - 140, 0);
            if (limitWords > 0) {
                List<MatchRange> removeExcess = matches.subList(matches.size() - limitWords, matches.size());
                int start;
                for (ListIterator<MatchRange> i = removeExcess.listIterator(removeExcess.size()); i.hasPrevious();) {
                    MatchRange range = i.previous();
                    start = range.getStart();
                    text.delete(start, start + range.getLength());
                }
                removeExcess.clear();
            }

            for (ListIterator<MatchRange> i = matches.listIterator(matches.size()); i.hasPrevious();) {
                String replacement;
                MatchRange range = i.previous();
                int start = range.getStart();
                int end = start + range.getLength();
                replacement = originalText.substring(start, end);
                // replace sits before || so that it runs for every match, even after an earlier
                // one succeeded.
                matched = replacer.replace(text, replacement, start, end) || matched;
            }
        }
        return matched;
    }

    /**
     * Both getters return the manager's own collections, not copies, so edits by callers change
     * what later lookups see.
     */
    public final List<String> getCodes() {
        return codes;
    }

    public final Map<String, Integer> getCodeToResId() {
        return codeToResId;
    }
}
