package com.ralnerex.android.commons;

/**
 * Callback interface for the {@link RefreshHelper}.
 */
public interface RefreshCallback {

    /**
     * This method is called when the conditions to refresh data are met. 
     */
    void onRefresh();
    
}
