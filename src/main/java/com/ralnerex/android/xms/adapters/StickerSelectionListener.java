/*
 * Receives the sticker picked in StickerAdapter, through StickerClickTask.
 */
package com.ralnerex.android.xms.adapters;

import com.ralnerex.sdk.model.Sticker;

public interface StickerSelectionListener {
    void onStickerSelected(Sticker sticker);
}
