/*
 * Runnable that reruns its filter with applyFilter(true), so stale suggestions or contacts can
 * trigger a hard refresh.
 */
package com.ralnerex.android.xms.adapters;

final class FilterRunnable implements Runnable {

    final ContactFilter filter;

    FilterRunnable(final ContactFilter filter) {
        this.filter = filter;
    }

    @Override
    public final void run() {
        filter.applyFilter(true);
    }
}
