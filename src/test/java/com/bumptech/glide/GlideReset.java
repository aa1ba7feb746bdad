/*
 * Called from tearDown methods so that each test starts with no Glide instance.
 */
package com.bumptech.glide;

/** Opens Glide's package-private tearDown() to tests outside its package. */
public final class GlideReset {
    public static void tearDown() {
        Glide.tearDown();
    }
}
