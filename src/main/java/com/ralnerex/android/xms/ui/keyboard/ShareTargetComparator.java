/*
 * Orders ResolveInfo entries, cast from Object, for share targets. Packages in a priority set sort
 * first, and ties within either group are broken by the application label, compared without regard
 * to case. Labels are loaded through the activity's PackageManager on every comparison.
 */
package com.ralnerex.android.xms.ui.keyboard;

import android.app.Activity;
import android.content.pm.ResolveInfo;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

public final class ShareTargetComparator implements Comparator {
    private final Set<String> packageNames;
    private final Activity activity;

    public ShareTargetComparator(Activity activity) {
        // Default priority set of package names; the order they are added in has no effect,
        // because only membership is checked.
        this.packageNames = new HashSet<String>();
        // put our preferred share targets in the priority set
        this.packageNames.add("com.whatsapp");
        this.packageNames.add("com.google.android.apps.plus");
        this.packageNames.add("com.twitter.android");
        this.packageNames.add("com.facebook.orca");
        this.packageNames.add("com.facebook.katana");
        this.packageNames.add("com.google.android.talk");
        this.packageNames.add("com.google.android.gm");
        this.packageNames.add("jp.naver.line.android");
        this.packageNames.add("net.gree.android.app.messenger");
        this.packageNames.add("com.viber.voip");
        this.packageNames.add("com.linkedin.android");
        this.packageNames.add("com.sec.chaton");
        this.packageNames.add("com.yahoo.mobile.client.android.im");
        this.packageNames.add("com.skype.raider");
        this.activity = activity;
    }
    
    /**
     * Uses the caller's set as given; it must be non-null, because compare calls contains on it.
     */
    public ShareTargetComparator(Set<String> packageNames, Activity activity) {
        this.packageNames = packageNames;
        this.activity = activity;
    }
    
    /**
     * items in the preferred packagenames list in front, the rest sorted by application label
     */
    @Override
    public int compare(Object obj1, Object obj2) {
        ResolveInfo app1 = (ResolveInfo) obj1;
        ResolveInfo app2 = (ResolveInfo) obj2;

        String packageName1 = app1.activityInfo.packageName;
        String packageName2 = app2.activityInfo.packageName;

        boolean trackEntry1 = packageNames.contains(packageName1);
        boolean trackEntry2 = packageNames.contains(packageName2);
        // Only when exactly one entry is in the set does it win outright: a preferred entry
        // against a non-preferred one gives -1, and the reverse gives 1.
        if (!trackEntry1 || !trackEntry2) {
            if (trackEntry1) {
                return -1;
            }
            if (trackEntry2) {
                return 1;
            }
        }

        // Reached when both or neither entries are in the set; each call loads both labels from
        // the package manager.
        return loadAppLabel(app1, activity).compareToIgnoreCase(
                loadAppLabel(app2, activity));
    }
    
    private static String loadAppLabel(ResolveInfo app, Activity activity) {
        return app.activityInfo.applicationInfo.loadLabel(activity.getPackageManager()).toString();
    }    
}
