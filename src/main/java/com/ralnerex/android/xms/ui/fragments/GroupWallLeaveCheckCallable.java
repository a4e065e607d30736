package com.ralnerex.android.xms.ui.fragments;

import java.util.concurrent.Callable;

final class GroupWallLeaveCheckCallable implements Callable<Boolean> {
    final GroupWallFragment fragment;

    GroupWallLeaveCheckCallable(final GroupWallFragment fragment1) {
        fragment = fragment1;
    }

    @Override
    public final Boolean call() {
        // True means the group conversation holds more than chat info.
        return !fragment.client.getCredentialControl().getMessageStore().containsOnlyChatInfo(fragment.groupChat);
    }
}
