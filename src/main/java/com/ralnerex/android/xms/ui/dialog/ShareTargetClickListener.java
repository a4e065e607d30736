/*
 * Click handler for the share-target list. It turns the tapped ResolveInfo into an explicit SEND
 * intent, attaches content according to the MIME type from ShareDialog.getMimeType, and launches
 * the target. It then passes the extras and the target app's name to ShareDialog.access$2600.
 */
package com.ralnerex.android.xms.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

final class ShareTargetClickListener
  implements DialogInterface.OnClickListener
{

  ShareTargetClickListener(String s, Bundle bundle, Activity activity)
  {
    mimeType = s;
    extras = bundle;
    this.activity = activity;
  }

  public final void onClick(DialogInterface dialog, int which)
  {
    // which is the tapped row, so it indexes the dialog's list view to get the chosen target.
    ResolveInfo resolveInfo = (ResolveInfo)((AlertDialog)dialog).getListView().getItemAtPosition(which);
    Intent intent = new Intent("android.intent.action.SEND");
    intent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
    boolean flag = true;
    String type = ShareDialog.getMimeType(mimeType);
    // Plain text needs no data Uri. Image and video types need a Uri from ShareDialog.access$2400,
    // and any other type leaves flag false so nothing is launched.
    if(!"text/plain".equals(type))
    {
      if(type.contains("image"))
      {
        Uri imageUri = com.ralnerex.android.xms.ui.dialog.ShareDialog.access$2400(extras, activity, 1);
        intent.setDataAndType(imageUri, "image/jpg");
        if(imageUri == null)
          flag = false;
        else
          flag = true;
      } else
      if(type.contains("video"))
      {
        Uri videoUri = com.ralnerex.android.xms.ui.dialog.ShareDialog.access$2400(extras, activity, 3);
        intent.setData(videoUri);
        if(videoUri == null)
          flag = false;
        else
          flag = true;
      } else
      {
        flag = false;
      }
    }
    if(flag)
    {
      // This sets the final type in every case, replacing the type set in the image branch; for
      // plain text the data stays null.
      intent.setDataAndType(intent.getData(), type).putExtras(extras);
      activity.startActivity(intent);
      CharSequence label = activity.getPackageManager().getApplicationLabel(resolveInfo.activityInfo.applicationInfo);
      // Falls back to the package name when no label is returned.
      if(label == null)
        label = resolveInfo.activityInfo.packageName;
      CharSequence appName = label;
      com.ralnerex.android.xms.ui.dialog.ShareDialog.access$2600(extras, appName);
    }
  }

  final String mimeType;
  final Bundle extras;
  final Activity activity;
}
