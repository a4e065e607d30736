/*
 * Stores sticker bundles in stickers_bundles and their stickers in stickers, with a usage_count
 * for each sticker. getBundles loads each bundle row and then queries that bundle's stickers by
 * bundle uuid. replaceBundle deletes an existing bundle and its stickers, reinserts them through
 * saveBundle, and carries over positive usage counts. recordUsage increments a count, and
 * getStickers returns the most used stickers. initialize must be called before any other method.
 */
package com.ralnerex.android.persist;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.ralnerex.sdk.Client;
import com.ralnerex.sdk.model.Sticker;
import com.ralnerex.sdk.model.StickersBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores sticker bundles and sticker usage counts in the local database.
 */
public final class StickerStore extends com.ralnerex.sdk.model.store.StickerStore {

    private DatabaseManager database;

    @Override
    public final void initialize(final Client client) {
        // create builds the shared DatabaseManager only on its first call, so this store and
        // ContactStore work on the same database.
        this.database = DatabaseManager.create(client);
    }

    @Override
    public final List<StickersBundle> getBundles() {
        Cursor c = null;
        final List<StickersBundle> list = new ArrayList<StickersBundle>();
        try {
            // Bundles are returned in ascending _id order.
            final String sql = "SELECT * FROM stickers_bundles ORDER BY stickers_bundles._id ASC";
            c = database.rawQuery(sql, (String[])null);
            if (c.moveToFirst()) {
                final int uuidIndex = c.getColumnIndex("uuid");
                final int versionIndex = c.getColumnIndex("version");
                final int statusIndex = c.getColumnIndex("status");
                do {
                    // extract fields
                    final String uuid = c.getString(uuidIndex);
                    final int version = c.getInt(versionIndex);
                    final int status = c.getInt(statusIndex);
                    // build list
                    final List<Sticker> stickers = loadStickers(uuid);
                    list.add(new StickersBundle(uuid, version, status, stickers));
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) { c.close(); }
        }
        return list;
    }

    private List<Sticker> loadStickers(final String bundleUuid) {
        Cursor c = null;
        final List<Sticker> list = new ArrayList<Sticker>();
        try {
            String sql = "SELECT * FROM stickers WHERE bundle_uuid = ? ORDER BY _id ASC";
            c = database.rawQuery(sql, new String[] {String.valueOf(bundleUuid)});
            if (c.moveToFirst()) {
                final int uuidIndex = c.getColumnIndex("uuid");
                do {
                    // extract fields
                    final String uuid = c.getString(uuidIndex);
                    // build list
                    list.add(new Sticker(bundleUuid, uuid));
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) { c.close(); }
        }
        return list;
    }

    private void saveBundle(final StickersBundle bundle) {
        final ContentValues cv = new ContentValues();
        cv.put("uuid", bundle.getUuid());
        cv.put("version", bundle.getVersion());
        cv.put("status", bundle.getStatus());
        database.insert("stickers_bundles", null, cv);

        // The same ContentValues is cleared and reused. bundle_uuid and a zero usage_count stay
        // set for every sticker, and only uuid is overwritten before each insert.
        cv.clear();
        cv.put("bundle_uuid", bundle.getUuid());
        cv.put("usage_count", 0);
        for (Sticker sticker : bundle.getStickers()) {
            cv.put("uuid", sticker.getStickerId());
            database.insert("stickers", null, cv);
        }
    }

    @Override
    public final void replaceBundle(final StickersBundle bundle) {
        // queryField returns null when no bundle row has this uuid; the call then becomes a plain
        // insert with no counts to carry over.
        Integer id = database.queryField("stickers_bundles",
                                         "uuid",
                                         bundle.getUuid(),
                                         "_id",
                                         Integer.class);
        final Map<String, Integer> usage = new HashMap<String, Integer>();
        // is this actually a replace?
        if (id != null) {
            final String bundleUuid = bundle.getUuid();

            // first delete all stickers
            String selection = "bundle_uuid = ?";
            // Stickers are deleted before their bundle. Their usage counts are kept here and
            // restored after saveBundle reinserts them with zero usage.
            Cursor c = null;
            try {
                // Only stickers with usage_count above zero are recorded, keyed by sticker uuid.
                // The others need nothing, because saveBundle starts every sticker at zero.
                c = database.rawQuery("SELECT uuid, usage_count FROM stickers WHERE bundle_uuid = ? AND usage_count > 0",
                                      new String[] {String.valueOf(bundleUuid)});
                while (c.moveToNext()) {
                    usage.put(c.getString(0), c.getInt(1));
                }
            } finally {
                if (c != null) { c.close(); }
            }
            database.delete("stickers", selection, new String[] {String.valueOf(bundleUuid)});

            // now delete bundle
            selection = "uuid = ?";
            database.delete("stickers_bundles", selection, new String[] {String.valueOf(bundleUuid)});
        }

        saveBundle(bundle);
        final ContentValues cv = new ContentValues();
        // Example: a sticker used 5 times in the old bundle is reinserted by saveBundle with
        // usage_count 0. This loop then issues an update setting usage_count to 5, with the bundle
        // uuid and sticker uuid as selection arguments. An empty map skips the loop.
        for (Map.Entry<String, Integer> entry : usage.entrySet()) {
            cv.put("usage_count", entry.getValue());
            database.update("stickers", cv, "bundle_uuid = ? AND uuid = ?",
                            new String[] {String.valueOf(bundle.getUuid()), String.valueOf(entry.getKey())});
        }
    }

    @Override
    public final List<Sticker> getStickers() {
        Cursor c = null;
        List<Sticker> list = new ArrayList<Sticker>();
        try {
            // load the most used stickers
            final String sql = "SELECT * FROM stickers WHERE stickers.usage_count > 0 ORDER BY stickers.usage_count DESC LIMIT 24";
            // Returns at most 24 stickers, highest usage_count first; stickers never used are left
            // out.
            c = database.rawQuery(sql, (String[])null);

            // format results
            int bundleUuidCol = c.getColumnIndex("bundle_uuid");
            int uuidCol = c.getColumnIndex("uuid");
            // The cursor starts before the first row, so moveToNext alone visits every row, and an
            // empty result leaves the list empty.
            while (c.moveToNext()) {
                String bundleUuid = c.getString(bundleUuidCol);
                String stickerUuid = c.getString(uuidCol);
                list.add(new Sticker(bundleUuid, stickerUuid));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        c.close();
        return list;
    }

    @Override
    public final void recordUsage(final Sticker sticker) {
        // Both ids are quoted as SQL string literals by sqlEscapeString. The increment happens
        // inside the UPDATE itself, so the old count never has to be read.
        final String sql = "UPDATE stickers SET usage_count=usage_count+1" +
                           " WHERE bundle_uuid = " + DatabaseUtils.sqlEscapeString(String.valueOf(sticker.getBundleId())) +
                           " AND uuid = " + DatabaseUtils.sqlEscapeString(String.valueOf(sticker.getStickerId()));
        database.execSql(sql);
    }
}
