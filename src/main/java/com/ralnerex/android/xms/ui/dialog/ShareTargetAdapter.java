/*
 * List adapter that shows each share-target ResolveInfo as its owning application's icon and
 * label, reusing row views through a ShareTargetViewHolder kept in the view's tag.
 */
package com.ralnerex.android.xms.ui.dialog;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

final class ShareTargetAdapter extends ArrayAdapter<ResolveInfo>
{

  public ShareTargetAdapter(Activity activity, List<ResolveInfo> list)
  {
    super(activity, 0x7f0300a4, list);
    inflater = activity.getLayoutInflater();
    packageManager = activity.getPackageManager();
  }

  public final View getView(int position, View convertView, ViewGroup parent)
  {
    View view;
    ShareTargetViewHolder holder;
    ApplicationInfo applicationinfo;

    // A row is inflated and its holder stored in the tag only when no recycled view is offered;
    // recycled rows skip the findViewById lookups.
    if(convertView == null)
    {
      view = inflater.inflate(0x7f0300a4, null);
      holder = new ShareTargetViewHolder();
      holder.icon = (ImageView)view.findViewById(0x7f0a01e2);
      holder.label = (TextView)view.findViewById(0x7f0a01e3);
      view.setTag(holder);
    } else
    {
      view = convertView;
      holder = (ShareTargetViewHolder)view.getTag();
    }
    // Icon and label come from the application, not the activity, so two share activities of one
    // app show identical rows.
    applicationinfo = getItem(position).activityInfo.applicationInfo;
    holder.icon.setImageDrawable(applicationinfo.loadIcon(packageManager));
    holder.label.setText(applicationinfo.loadLabel(packageManager).toString());
    return view;
  }

  private final LayoutInflater inflater;
  private final PackageManager packageManager;
}
