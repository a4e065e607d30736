/*
 * Immutable pairing of a label with a value, where only the value is shown by toString but both
 * fields take part in equality and hashing, with null allowed in either.
 */
package com.ralnerex.sdk.model;

public final class LabelPair {

    private final String label;
    private final String value;

    public LabelPair(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public String toString() {
        // The label is left out, so two pairs can print the same text yet be unequal, e.g.
        // ("home", "5") and ("work", "5").
        return value;
    }

    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((label == null) ? 0 : label.hashCode());
        result = prime * result + ((value == null) ? 0 : value.hashCode());
        return result;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires an exact class match; since LabelPair is final this behaves like an instanceof
        // check.
        if (getClass() != obj.getClass()) {
            return false;
        }
        LabelPair other = (LabelPair) obj;
        if (label == null) {
            if (other.label != null)
                return false;
        } else if (!label.equals(other.label)) {
            return false;
        }
        if (value == null) {
            if (other.value != null)
                return false;
        } else if (!value.equals(other.value)) {
            return false;
        }
        return true;
    }

}
