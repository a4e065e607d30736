package com.ralnerex.sdk.model.persist;

/**
 * Defines an interface for traversing persistent objects.
 */
public interface Cursor {

    /**
     * Get the cursor's position.
     *
     * @return integer representing the current position.
     */
    public int getPosition();

    /**
     * Get start of the cursor.
     *
     * @return is true if the operation succeeded; otherwise is false
     */
    public boolean moveToFirst();

    /**
     * Move the cursor to a previous row.
     *
     * @return is true if the operation succeeded; otherwise is false
     */
    public boolean moveToPrevious();

    /**
     * Move the cursor to the next row.
     *
     * @return is true if the operation succeeded; otherwise is false
     */
    public boolean moveToNext();

    /**
     * Move the cursor to an absolute position. The valid range of vales is
     * [0, count-1].
     *
     * @param position the 0-based index to which the cursor should move
     * @return is true if the operation succeeded; otherwise is false
     */
    public boolean moveToPosition(int position);

    /**
     * Return the total number of rows in the cursor.
     *
     * @return the number of rows in the cursor.
     */
    public int getCount();

    /**
     * Closes the Cursor, releasing all of its resources and making it
     * completely invalid.
     */
    public void close();
}
