package com.squareup.a;

import com.squareup.otto.ThreadEnforcer;

/**
 * Adapter: otto's ThreadEnforcer constants under the obfuscated name the code uses (a = ANY).
 */
public final class m {

    public static final ThreadEnforcer a = ThreadEnforcer.ANY;

    private m() {
    }
}
