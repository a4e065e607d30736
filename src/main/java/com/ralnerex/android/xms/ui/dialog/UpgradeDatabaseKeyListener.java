/*
 * Key listener for the database upgrade dialog that swallows key presses.
 */
package com.ralnerex.android.xms.ui.dialog;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class UpgradeDatabaseKeyListener
  implements DialogInterface.OnKeyListener
{

  UpgradeDatabaseKeyListener(UpgradeDatabaseDialog upgradedatabasedialog)
  {
    dialog = upgradedatabasedialog;
  }

  public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
  {
    // Returning true marks every key, Back included, as handled, so keys cannot dismiss the
    // dialog.
    return true;
  }

  final UpgradeDatabaseDialog dialog;
}
