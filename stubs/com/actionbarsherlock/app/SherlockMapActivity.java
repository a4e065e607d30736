package com.actionbarsherlock.app;

/**
 * Stand-in for ActionBarSherlock's maps plugin SherlockMapActivity, which is ABS's SherlockActivity
 * built on Google Maps v1's MapActivity. Maps v1 is a plain stand-in here whose activity adds
 * nothing, so this hands everything on to ABS's SherlockActivity.
 */
public abstract class SherlockMapActivity extends SherlockActivity {
}
