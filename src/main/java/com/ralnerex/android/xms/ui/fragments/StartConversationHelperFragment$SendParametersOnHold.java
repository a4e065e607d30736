package com.ralnerex.android.xms.ui.fragments;

/**
 * Ordinals index pendingSendParams, whose length 2 must match the constant count.
 */
enum StartConversationHelperFragment$SendParametersOnHold {
  MESSAGE_CONTENT, MEDIA_CONTENT;
}
