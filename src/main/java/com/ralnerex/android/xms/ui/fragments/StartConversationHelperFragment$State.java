package com.ralnerex.android.xms.ui.fragments;

/**
 * SENDING leads to DONE or CANCELED; a failed group creation returns to IDLE.
 */
public enum StartConversationHelperFragment$State {
  IDLE, SENDING, CANCELED, DONE;
}
