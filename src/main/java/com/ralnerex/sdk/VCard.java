package com.ralnerex.sdk;

import com.ralnerex.util.StringUtils;

import java.util.Vector;

/**
 * A contact card with a name, typed values and labels.
 */
final public class VCard {

    private long timestamp;

    // Name of this VCard
    final String name;

    // Typed values (e.g. phone numbers) associated with this vCard
    final Vector<TypedValue2> typedValues;

    // List of labels associated with this vCard
    final Vector labels;

    // Typed values of the card this one was copied from
    private Vector<TypedValue2> values;

    // C'tor utilized in copy below
    public VCard(String vCard) {
        // The name is always sanitized, so a null name becomes "".
        name = sanitize(vCard);
        typedValues = new Vector<TypedValue2>();
        labels = new Vector();
    }

    // Copy c'tor
    public VCard(VCard vCard) {
        // Starts with empty typed values and labels; the source's typed values are reachable only
        // through getValues, as the same Vector.
        this(vCard.name);
        timestamp = vCard.timestamp;
        values = vCard.typedValues;
    }

    public final String getName() {
        return name;
    }

    public final Vector<TypedValue2> getValues() {
        return this.values;
    }

    public final Vector<TypedValue2> getTypedValues() {
        return typedValues;
    }

    public final Vector getLabels() {
        return labels;
    }

    public final long getTimestamp() {
        return this.timestamp;
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public final String toString() {
        return name;
    }

    /**
     * Blank values after sanitizing are ignored. A value already present is not added again, even
     * with another phone type.
     */
    public final VCard addTypedValue(String value, PhoneType phoneType) {

        value = sanitize(value);
        if (StringUtils.isBlank((Object) value)) {
            return this;
        }

        // search for identical values
        int i = typedValues.size() - 1;
        // Scans from newest to oldest, and i ends at -1 when nothing matches.
        while (i >= 0 && !value.equals(typedValues.elementAt(i).getValue())) {
            i--;
        }

        if (i < 0) {
            typedValues.addElement(new TypedValue2(value, phoneType));
        }
        return this;
    }

    /**
     * Adds the sanitized label unless it is blank or already present; returns this for chaining.
     */
    public final VCard addLabel(String label) {
        label = sanitize(label);
        if (!StringUtils.isBlank((Object) label)) {
            if (!labels.contains(label)) {
                labels.addElement(label);
            }
        }
        return this;
    }

    /**
     * Null or empty input gives "". Otherwise it drops chars below 0x20, surrogates, 0xFFFE and
     * 0xFFFF, so "a\tb" becomes "ab" and supplementary characters vanish.
     */
    private static String sanitize(String value) {

        StringBuilder builder = new StringBuilder();

        if (value != null && value.length() != 0) {
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);

                // keep only chars in 0x20-0xD7FF and 0xE000-0xFFFD
                boolean valid = (c >= 0x20 && c <= 0xD7FF) ||
                        (c >= 0xE000 && c <= 0xFFFD);

                if (valid) {
                    builder.append(c);
                }
            }
            value = builder.toString();
        } else {
            value = "";
        }

        return value;
    }
}
