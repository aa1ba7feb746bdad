package com.fenneto.bestcarsound;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Configuration class for Glide library. If a global configuration is needed,
 * this is where it goes.
 * <p/>
 */
public class GlideConfiguration implements a {

    @Override
    public final void a(f_2 f2) {
        // Prefers ARGB_8888 decoding: four bytes per pixel, keeping alpha and full colour
        // precision.
        f2.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
