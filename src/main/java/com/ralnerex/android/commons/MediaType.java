package com.ralnerex.android.commons;

/**
 * The MediaStore scope a content URI is looked up in.
 */
public enum MediaType {
    IMAGE, VIDEO
}
