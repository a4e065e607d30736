/*
 * Immutable pair of first and last name, as produced by UserUtils.splitName.
 */
package com.ralnerex.sdk.events2;

public final class NameParts {

    public final String firstName;
    public final String lastName;

    public NameParts(String firstName, String lastName) {
        this.firstName = firstName;
        this.lastName = lastName;
    }

}
