/*
 * Orders files by modification time, newest first, so trimToSize in FileCache can delete from the
 * end.
 */
package com.ralnerex.android.commons.cache2;

import java.io.File;
import java.util.Comparator;

final class LastModifiedComparator implements Comparator {

    LastModifiedComparator(FileCache filecachemanager) {
        owner = filecachemanager;
    }

    /* (non-Javadoc)
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    @Override
    public final int compare(Object o1, Object o2) {
        File f1 = (File) o1;
        long l = ((File) o2).lastModified() - f1.lastModified();
        // Sign of o2 minus o1: o1 at 100 and o2 at 200 gives 1, so o1 sorts after o2.
        return l >= 0 ? l > 0 ? 1 : 0 : -1;
    }

    final FileCache owner;
}
