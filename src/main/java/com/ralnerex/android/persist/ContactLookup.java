/*
 * Declares three id operations: joining ids, checking an id, and getting one's own.
 */
package com.ralnerex.android.persist;

import java.util.Collection;

public interface ContactLookup {
    String joinIds(Collection<String> ids);

    boolean isValidId(String id);

    String getOwnId();
}
