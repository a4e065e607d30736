/*
 * Contract for fragments that can be dismissed and can report whether dismissal applies.
 */
package com.ralnerex.android.xms.ui;

public interface CancelableFragment {

  public abstract void dismiss();

  public abstract boolean isDismissible();
}
