/*
 * Single-method predicate: accepts tells whether an element passes.
 */
package com.ralnerex.sdk.events2;

public interface Filter2<T> {

    boolean accepts(T element);
    
}
