/*
 * Pairs a text with a list of tags and exposes its id as the Timestamped time.
 */
package com.ralnerex.android.xms.helpers;

import java.util.ArrayList;
import java.util.List;

import com.ralnerex.sdk.model.Timestamped;

public class TaggedItem implements Timestamped {

    private final long id;

    private final String text;

    private final List<String> tags;

    public TaggedItem(final long id, final String text) {
        this(id, text, new ArrayList<String>());
    }

    public TaggedItem(final long id, final String text, final List<String> tags) {
        this.id = id;
        this.text = text;
        // The list is stored as given, so tags added here appear in the caller's list and the
        // other way round; the two-argument constructor supplies a fresh ArrayList.
        this.tags = tags;
    }

    @Override
    public final long getTimestamp() {
        return id;
    }

    public final String getText() {
        return text;
    }


    public final List<String> getTags() {
        return tags;
    }

    public final void addTag(String tag){
        this.tags.add(tag);
    }
}
