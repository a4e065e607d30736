/*
 * Finds emoticon symbols in text and either overlays them with image spans or replaces them with a
 * fixed placeholder. One shared instance reads symbol and drawable pairs from the emoticons XML
 * resource once, when it is built, keeping each pair in an ordered map and each symbol in a sparse
 * trie. processEmoticons runs the trie over a snapshot of the text, looks up each matched symbol
 * in the map and edits the Editable in place. Drawables load lazily and are cached by resource id.
 */
package com.ralnerex.android.xms.emoticons;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.Resources.NotFoundException;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.ralnerex.android.xms.R;
import com.ralnerex.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class EmoticonParser {

    private static final String TAG = "EmoticonParser";

    /**
     * Holds every symbol taken from the XML and is used only to locate symbols in text; the map
     * supplies their drawables.
     */
    private final Trie emoticonsTrie;
    private final Map<String, Integer> emoticons;
    private final Resources resources;
    private final float scale;
    /**
     * Drawables keyed by resource id, filled on first use by getDrawable so each image is loaded
     * and sized once per instance.
     */
    private final Map<Integer, Drawable> emoCache;

    /**
     * Created by the first getInstance call; that call's context fixes the resources and density
     * used from then on.
     */
    private static EmoticonParser INSTANCE = null;

    private EmoticonParser(final Context context) {

        emoticonsTrie = Trie.getInstance(Trie.SPARSE);
        //linked hash map keeps the emoticons in the order of the XML
        emoticons = new LinkedHashMap<String, Integer>();

        resources = context.getResources();
        // Density factor used to size emoticons; for example 2.0 turns the 21-unit base into
        // 42-pixel squares.
        scale = context.getResources().getDisplayMetrics().density;
        emoCache = new HashMap<Integer, Drawable>();

        parseXML();
    }
    
    private void parseXML() {
        try {
            final int xmlId = R.xml.emoticons;
            final XmlResourceParser parser = resources.getXml(xmlId);
            try {

            // Reading stops at the end of the document or at an end tag shallower than one level
            // below where parsing began.
            int innerDepth = parser.getDepth() + 1;
            while (true) {
                final int type = parser.next();
                if (type == XmlPullParser.END_DOCUMENT || (parser.getDepth() < innerDepth && type == XmlPullParser.END_TAG)) {
                    return;
                }

                if (type == XmlPullParser.START_TAG) {
                    // Only item elements count, and an item without a drawableId yields 0 and is
                    // skipped, so the map and the trie hold the same symbols. A repeated symbol
                    // overwrites the earlier id but keeps its first map position.
                    if (parser.getName().equals("item")) {
                        final String emoticonSymbol = parser.getAttributeValue(null, "symbol");
                        final int drawableId =
                                parser.getAttributeResourceValue(null, "drawableId", 0);

                        if (drawableId != 0) {
                            emoticons.put(emoticonSymbol, drawableId);                            
                            emoticonsTrie.addMatch(emoticonSymbol);
                        }
                    }                    
                }
            }
            } finally {
                parser.close();
            }
        } catch (final XmlPullParserException e) {
            Log.e(TAG, "Error parsing emoticons XML", e);
        } catch (final IOException e) {
            Log.e(TAG, "Error parsing emoticons XML", e);
        }        
    }

    public static EmoticonParser getInstance(final Context context) {
        if (context == null) 
            throw new IllegalArgumentException("'context' argument cannot be null");
        if (INSTANCE == null)
            INSTANCE = new EmoticonParser(context);
        return INSTANCE;
    }

    /**
     * Returns true if at least one span was set or one replacement was made.
     */
    public boolean processEmoticons(final Editable text, final boolean replaceEmoticons) {
        boolean replaced = false;
        String sss = text.toString();
        // Matches come from an unchanged snapshot, left to right and non-overlapping, so their
        // positions refer to the original text.
        List<Trie.TrieMatch> matches = emoticonsTrie.match(sss);
        int i = 0, j = 0;
        for (Trie.TrieMatch tm : matches) {
            // Caps work per call: the check breaks on the 22nd match, so at most 21 matches are
            // handled.
            if (i++ > 20) {
                break;
            }
            String code = sss.substring(tm.getPosition(), tm.getPosition() + tm.getLength());
            Integer id = this.emoticons.get(code);
            if (id != null) {
                if (!replaceEmoticons) {
                    try {
                        // Span mode leaves the characters untouched, so the original positions
                        // stay valid; the cast needs the resource to be a bitmap.
                        BitmapDrawable bitmap = (BitmapDrawable) getDrawable(id);
                        text.setSpan(new ImageSpan(bitmap),
                                tm.getPosition(), tm.getPosition() + tm.getLength(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        replaced = true;
                    } catch (final NotFoundException e) {
                        //we couldn't lookup drawable - just ignore it
                    }
                } else {
                    String replacement = "[emot]";
                    // Each replacement shifts later text by the difference in length, and j adds
                    // these up. For example, ':)' at 0 adds 4, so a ':(' at original position 5 is
                    // replaced at 9 to 11.
                    int in  = replacement.length() - tm.getLength(); // number of chars added by this replacement.
                    int st  = tm.getPosition() + j;
                    int end = tm.getPosition() + tm.getLength() + j;
                    text.replace(st, end, replacement);
                    j += in;
                    replaced = true;
                }
            }
        }
        return replaced;
    }

    private Drawable getDrawable(final Integer id) {
        if (!emoCache.containsKey(id)) {
            final BitmapDrawable bitmap = (BitmapDrawable) resources.getDrawable(id);
            bitmap.setFilterBitmap(true);
            bitmap.setAntiAlias(true);
            // ImageSpan sizes itself from these bounds, so each emoticon is drawn as a square of
            // 21 times the density.
            bitmap.setBounds(0, 0, (int) (21 * scale), (int) (21 * scale));

            emoCache.put(id, bitmap);
        }
        return emoCache.get(id);
    }

    public CharSequence getTextEmoticonParsed(final String sequence, final boolean replaceEmoticons) {
        final SpannableStringBuilder sb = new SpannableStringBuilder(sequence);
        final boolean matches = processEmoticons(sb, replaceEmoticons);
        // Returns the original string when nothing changed, so no span builder is handed back
        // without need.
        return matches ? sb : sequence;
    }

    /**
     * Returns the parser's own map in XML order, not a copy.
     */
    public Map<String, Integer> getEmoticons() {
        return emoticons;
    }

}
