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

    public static g a(Context context) {
        return new g(Picasso.with(context));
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
