package com.squareup.a;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * Adapter: otto's Bus under the obfuscated name the code uses (a = unregister, b = register,
 * c = post).
 */
public class b extends Bus {

    public b(ThreadEnforcer enforcer) {
        super(enforcer);
    }

    public void a(Object object) {
        unregister(object);
    }

    public void b(Object object) {
        register(object);
    }

    public void c(Object event) {
        post(event);
    }
}
