/*
 * Result listener that also gets a plain, argument-free action callback.
 */
package com.ralnerex.android.xms.ui.dialog;

public abstract interface DialogActionListener
  extends DialogResultListener
{
  public abstract void onDialogAction();
}
