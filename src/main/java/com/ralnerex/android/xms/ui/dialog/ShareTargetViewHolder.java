/*
 * Holds a share row's icon and label views to avoid repeated lookups.
 */
package com.ralnerex.android.xms.ui.dialog;

import android.widget.ImageView;
import android.widget.TextView;

final class ShareTargetViewHolder
{

  ShareTargetViewHolder()
  {
  }

  ImageView icon;
  TextView label;
}
