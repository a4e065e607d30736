/*
 * Holds a phone number string along with a label for where it came from.
 */
package com.ralnerex.android.xms.helpers;

import com.ralnerex.util.StringUtils;

public final class PhoneNumber {
    private String fullPhoneNumber;
    /**
     * The label, such as "System" for the telephony line number or an account type.
     */
    private String source;

    public PhoneNumber(final String fullPhoneNumber,
                       final String source) {
        this.fullPhoneNumber = fullPhoneNumber;
        this.source = source;
    }

    public boolean hasNumber() {
        return StringUtils.isBlank(fullPhoneNumber);
    }

    public String getFullPhoneNumber() {
        return fullPhoneNumber;
    }

    public String getSource() {
        return source;
    }

    /**
     * Only the number takes part in equals and hashCode, so the same number from two sources
     * counts as equal; a null number equals only another null number.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final PhoneNumber number = (PhoneNumber) o;

        if (fullPhoneNumber != null ? !fullPhoneNumber.equals(number.fullPhoneNumber) : number.fullPhoneNumber != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        return fullPhoneNumber != null ? fullPhoneNumber.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "Number{" +
                "fullPhoneNumber='" + fullPhoneNumber + '\'' +
                ", source='" + source + '\'' +
                '}';
    }
}
