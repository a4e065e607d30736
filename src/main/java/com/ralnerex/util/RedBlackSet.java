/*
 * Keeps a set of distinct objects ordered by a required comparator, in a red-black tree whose
 * empty links all point at one shared black sentinel. A hashtable from value to node decides
 * duplicates and finds nodes to remove by equals and hashCode, while the comparator alone places
 * values in the tree. Inserts rebalance by recolouring and rotating. Removals splice out the node
 * or its in-order successor, moving the successor's value up and re-indexing it. Elements come
 * back in ascending comparator order through a freshly built Vector.
 */
package com.ralnerex.util;

import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class RedBlackSet {
    private final Comparator comparator;
    /**
     * Maps each stored value to its node; add, remove and clear keep it in step with the tree and
     * size.
     */
    private final Hashtable index = new Hashtable();
    /**
     * Stands for every empty child and for the root's parent; it stays black, but removal may
     * write its parent field, which the fix-up loop then follows.
     */
    private final RedBlackNode nil = new RedBlackNode();

    private RedBlackNode root;
    private int size;

    public RedBlackSet(Comparator comparator) {
        root = nil;
        size = 0;

        // Rejected because every insert compares values.
        if (comparator == null) {
            throw new IllegalArgumentException();
        }

        this.comparator = comparator;
    }

    public final Comparator getComparator() {
        return comparator;
    }

    public final int size() {
        return size;
    }

    public final boolean isEmpty() {
        return size == 0;
    }

    /**
     * Drops the whole tree at once; the sentinel is kept and reused.
     */
    public final void clear() {
        root = nil;
        size = 0;
        index.clear();
    }

    /**
     * Appends the values in ascending order after whatever the vector already holds.
     */
    public final void copyInto(Vector vector) {
        collect(root, vector, true);
    }

    /**
     * A snapshot: later changes to the set do not show in the returned enumeration.
     */
    public final Enumeration elements() {
        Vector vector = new Vector();
        collect(root, vector, true);
        return vector.elements();
    }

    /**
     * In-order walk that recurses on left children and loops down right ones, so recursion depth
     * follows left links only. With includeValues false, the nodes themselves are collected.
     */
    private void collect(RedBlackNode node, Vector vector, boolean includeValues) {
        RedBlackNode current = node;
        while (current != nil) {
            collect(current.left, vector, includeValues);
            vector.addElement(includeValues ? current.value : current);
            current = current.right;
        }
    }

    /**
     * Lifts node's right child into node's place and makes node its left child; the child's old
     * left subtree becomes node's right. In-order order is kept, and root moves when node had no
     * parent. The right child must be a real node.
     */
    private void rotateLeft(RedBlackNode node) {
        RedBlackNode oldRight = node.right;

        node.right = oldRight.left;
        if (oldRight.left != nil) {
            oldRight.left.parent = node;
        }

        oldRight.parent = node.parent;

        if (node.parent == nil) {
            root = oldRight;
        } else if (node == node.parent.left) {
            node.parent.left = oldRight;
        } else {
            node.parent.right = oldRight;
        }

        oldRight.left = node;
        node.parent = oldRight;
    }

    /**
     * Mirror of rotateLeft: the left child is lifted, and its old right subtree becomes node's
     * left.
     */
    private void rotateRight(RedBlackNode node) {
        RedBlackNode oldLeft = node.left;

        node.left = oldLeft.right;
        if (oldLeft.right != nil) {
            oldLeft.right.parent = node;
        }

        oldLeft.parent = node.parent;

        if (node.parent == nil) {
            root = oldLeft;
        } else if (node == node.parent.right) {
            node.parent.right = oldLeft;
        } else {
            node.parent.left = oldLeft;
        }

        oldLeft.right = node;
        node.parent = oldLeft;
    }

    public final void add(Object value) {
        // A value equal to a stored one leaves the set unchanged, even if the comparator would
        // order it differently.
        if (index.containsKey(value)) {
            return;
        }

        RedBlackNode node = new RedBlackNode();
        node.value = value;

        // Indexed and counted first; the node is linked into the tree below.
        index.put(value, node);
        size++;

        // Descends to an empty link, leaving x as the parent-to-be. Values that compare as equal
        // go right, so they follow earlier ones in order.
        RedBlackNode x = nil;
        RedBlackNode temp = root;

        while (temp != nil) {
            x = temp;
            if (comparator.compare(node.value, temp.value) < 0) {
                temp = temp.left;
            } else {
                temp = temp.right;
            }
        }

        node.parent = x;

        if (x == nil) {
            root = node;
        } else if (comparator.compare(node.value, x.value) < 0) {
            x.left = node;
        } else {
            x.right = node;
        }

        // A red node with sentinel children keeps every path's black count, so only a red parent
        // can break the tree's rules.
        node.left = nil;
        node.right = nil;
        node.red = true;

        // While the parent is red, the grandparent is a real black node. A red uncle means
        // recolouring and moving up two levels. A black uncle means one or two rotations, after
        // which the parent is black and the loop ends. The sentinel's black colour stops the loop
        // at the root.
        while (node.parent.red) {
            RedBlackNode y;

            if (node.parent == node.parent.parent.left) {
                y = node.parent.parent.right;
                if (y.red) {
                    node.parent.red = false;
                    y.red = false;
                    node.parent.parent.red = true;
                    node = node.parent.parent;
                } else {
                    // Inner-grandchild case: rotating first turns it into the outer case handled
                    // next.
                    if (node == node.parent.right) {
                        node = node.parent;
                        rotateLeft(node);
                    }
                    node.parent.red = false;
                    node.parent.parent.red = true;
                    rotateRight(node.parent.parent);
                }
            } else {
                // Mirror image, with the parent as the grandparent's right child.
                y = node.parent.parent.left;
                if (y.red) {
                    node.parent.red = false;
                    y.red = false;
                    node.parent.parent.red = true;
                    node = node.parent.parent;
                } else {
                    if (node == node.parent.left) {
                        node = node.parent;
                        rotateRight(node);
                    }
                    node.parent.red = false;
                    node.parent.parent.red = true;
                    // Example: adding 1, 2, 3 in order puts red 3 under red 2 with a sentinel
                    // uncle, so 2 turns black, 1 turns red, and rotating left at 1 makes 2 the
                    // root with children 1 and 3.
                    rotateLeft(node.parent.parent);
                }
            }
        }

        // Recolouring can leave the root red, so it is reset to black on every insert.
        root.red = false;
    }

    public final boolean remove(Object value) {
        // The node is found through the index by equals, not by searching the tree.
        RedBlackNode z = (RedBlackNode) index.get(value);

        if (z == null) {
            return false;
        } else {
            RedBlackNode y;
            // A node with at most one real child is spliced out itself. Otherwise its in-order
            // successor, the leftmost node of its right subtree, is spliced out instead; that
            // successor has no left child.
            if ((z.left == nil) || (z.right == nil)) {
                y = z;
            } else {
                if (z.right != nil) {
                    y = z.right;
                    while (y.left != nil) {
                        y = y.left;
                    }
                } else {
                    y = z.parent;
                    RedBlackNode x = z;
                    while ((y != nil) && (x == y.right)) {
                        x = y;
                        y = y.parent;
                    }
                }
            }

            // x is y's only child or the sentinel, and it takes y's place under y's parent.
            RedBlackNode x;
            if (y.left != nil) {
                x = y.left;
            } else {
                x = y.right;
            }

            // Set even when x is the sentinel, so the fix-up below can climb from it.
            x.parent = y.parent;
            if (y.parent == nil) {
                root = x;
            } else {
                if (y == y.parent.left) {
                    y.parent.left = x;
                } else {
                    y.parent.right = x;
                }
            }

            // The successor's value moves into z, and that value's index entry is pointed at z;
            // y's own node leaves the tree.
            if (y != z) {
                z.value = y.value;
                index.put(z.value, z);
            }

            // Removing a black node shortens its paths by one black. x carries the missing black
            // upward until it reaches a red node, which is painted black, or the root.
            if (!y.red) {
                while ((x != root) && (!x.red)) {
                    if (x == x.parent.left) {
                        RedBlackNode w = x.parent.right;
                        // Red sibling: a rotation at the parent gives x a black sibling without
                        // changing black counts.
                        if (w.red) {
                            w.red = false;
                            x.parent.red = true;
                            rotateLeft(x.parent);
                            w = x.parent.right;
                        }
                        // Sibling with two black children: the sibling turns red and the extra
                        // black moves up to the parent.
                        if ((!w.left.red) && (!w.right.red)) {
                            w.red = true;
                            x = x.parent;
                        } else {
                            // Near child red and far child black: rotating the sibling makes the
                            // far child red for the final case.
                            if (!w.right.red) {
                                w.left.red = false;
                                w.red = true;
                                rotateRight(w);
                                w = x.parent.right;
                            }
                            // Far child red: one rotation at the parent absorbs the extra black,
                            // and setting x to root ends the loop.
                            w.red = x.parent.red;
                            x.parent.red = false;
                            w.right.red = false;
                            rotateLeft(x.parent);
                            x = root;
                        }
                    } else {
                        // Mirror cases, with x as the right child.
                        RedBlackNode w = x.parent.left;
                        if (w.red) {
                            w.red = false;
                            x.parent.red = true;
                            rotateRight(x.parent);
                            w = x.parent.left;
                        }
                        if ((!w.right.red) && (!w.left.red)) {
                            w.red = true;
                            x = x.parent;
                        } else {
                            if (!w.left.red) {
                                w.right.red = false;
                                w.red = true;
                                rotateLeft(w);
                                w = x.parent.left;
                            }
                            w.red = x.parent.red;
                            x.parent.red = false;
                            w.left.red = false;
                            rotateRight(x.parent);
                            x = root;
                        }
                    }
                }
                x.red = false;
            }

            --size;
            // Drops the argument's own entry; if the successor's value moved, its entry was
            // already pointed at z above.
            index.remove(value);
            return true;
        }
    }
}
