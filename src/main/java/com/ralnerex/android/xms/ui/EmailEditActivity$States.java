package com.ralnerex.android.xms.ui;

/**
 * applyState handles each constant: no address, waiting for verification, verified.
 */
enum EmailEditActivity$States {EMAIL_NOT_REGISTERED, EMAIL_NOT_VERIFIED, EMAIL_VERIFIED}
