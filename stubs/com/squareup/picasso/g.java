package com.squareup.picasso;

import android.content.Context;
import android.widget.ImageView;

/**
 * Adapter: picasso's Picasso under the obfuscated name the code uses (static a = with, a = load);
 * the requests it makes hand on to RequestCreator.
 */
public final class g {

    private final Picasso picasso;

    private g(Picasso picasso) {
        this.picasso = picasso;
    }

    private static Picasso shared;

    public static synchronized g a(Context context) {
        // Picasso.with's own downloader needs okhttp 2, and the okhttp served here is 1.x: the
        // shared instance loads through picasso's URLConnection downloader instead.
        if (shared == null) {
            shared = new Picasso.Builder(context).downloader(new UrlConnectionDownloader(context)).build();
            Picasso.setSingletonInstance(shared);
        }
        return new g(shared);
    }

    public Request a(String url) {
        return new Request(picasso.load(url));
    }

    public Request a(int resourceId) {
        return new Request(picasso.load(resourceId));
    }

    /** RequestCreator under its obfuscated members (a(int) = placeholder, b = noFade, a(target) = into). */
    public static final class Request {

        private final RequestCreator creator;

        Request(RequestCreator creator) {
            this.creator = creator;
        }

        public Request a(int placeholderResId) {
            creator.placeholder(placeholderResId);
            return this;
        }

        public Request b() {
            creator.noFade();
            return this;
        }

        public void a(ImageView target) {
            creator.into(target);
        }

        public void a(Target target) {
            creator.into(target);
        }
    }
}
