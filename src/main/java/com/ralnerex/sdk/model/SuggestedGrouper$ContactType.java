package com.ralnerex.sdk.model;

/**
 * Declaration order sets the container order used by SuggestedGrouper.compare.
 */
public enum SuggestedGrouper$ContactType {
	CONTACT,
	SUGGESTION,
	SECOND_DEGREE_SUGGESTION;
}
