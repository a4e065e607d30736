package com.ralnerex.android.xms.ui.fragments;

import java.util.concurrent.Callable;

final class GroupWallLeaveCheckCallable implements Callable<Boolean> {
    final GroupWallFragment fragment;

    GroupWallLeaveCheckCallable(final GroupWallFragment fragment1) {
        fragment = fragment1;
    }

    @Override
    public final Boolean call() {
        // True means leaving is allowed: the inverse of the leave-blocked flag.
        return !fragment.client.getChatControl().getGroupControl().isLeaveBlocked(fragment.groupChat);
    }
}
