/*
 * Red-black tree node; a new one is black and points all three links at itself.
 */
package com.ralnerex.util;

final class RedBlackNode {
    RedBlackNode left;
    RedBlackNode right;
    RedBlackNode parent;

    boolean red;

    Object value;

    public RedBlackNode() {
        left = this;
        right = this;
        parent = this;

        red = false;
    }
}
