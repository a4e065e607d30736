package com.ralnerex.sdk.model.store;

import com.ralnerex.sdk.Client;
import com.ralnerex.sdk.model.Sticker;
import com.ralnerex.sdk.model.StickersBundle;

import java.util.List;

/**
 * Persistent store of sticker bundles and sticker usage.
 */
public abstract class StickerStore {

    public abstract void initialize(Client client);

    public abstract List<StickersBundle> getBundles();

    public abstract void replaceBundle(StickersBundle bundle);

    public abstract List<Sticker> getStickers();

    public abstract void recordUsage(Sticker sticker);
}
