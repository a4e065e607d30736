/*
 * Supplies a grid with one image cell per distinct emoticon icon resource, built once in the
 * constructor from the parser's symbol-to-resource map. That map is inverted into a
 * resource-to-symbol map, and its keys are copied into an array, so a position indexes the array
 * both for the icon drawn and for the symbol returned by getItem.
 */
package com.ralnerex.android.xms.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ralnerex.android.xms.emoticons.EmoticonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Simple adapter is responsible for showing emoticons grid view.
 */
public class EmoticonsGridAdapter extends BaseAdapter {

    private Context context;
    private EmoticonParser emoticonParser;
    // holds ImageView resource IDs and emoticons symbols
    private Map<Integer, String> emoticonIdsValueMap = new LinkedHashMap<Integer, String>();
    private Integer[] emoticonsIDs;

    public EmoticonsGridAdapter(Context c) {
        this.context = c;
        this.emoticonParser = EmoticonParser.getInstance(context);
        loadEmoticons();
    }

    /**
     * prefills local data structures
     */
    private void loadEmoticons() {
        final Map<String, Integer> emoticonMap = emoticonParser.getEmoticons();
        for (String emoticonKey : emoticonMap.keySet()) {
            Integer emoticonIconId = emoticonMap.get(emoticonKey);
            // If several symbols share one icon resource, each later put overwrites the earlier
            // one, so that icon appears once, paired with the last symbol iterated.
            emoticonIdsValueMap.put(emoticonIconId, emoticonKey);
        }

        // LinkedHashMap keeps first-insertion key order, so grid order follows the parser map's
        // iteration order.
        List<Integer> idList = new ArrayList<Integer>(emoticonIdsValueMap.keySet());
        emoticonsIDs = new Integer[idList.size()];
        emoticonsIDs = idList.toArray(emoticonsIDs);
    }

    @Override
    public int getCount() {
        return emoticonsIDs.length;
    }

    @Override
    public Object getItem(int position) {
        // returns emoticon representation
        return emoticonIdsValueMap.get(emoticonsIDs[position]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        // A recycled cell is reused as is, and only newly created cells set the crop scale type.
        if (convertView == null) {
            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            imageView = (ImageView) convertView;
        }
        imageView.setImageResource(emoticonsIDs[position]);
        return imageView;
    }
}
