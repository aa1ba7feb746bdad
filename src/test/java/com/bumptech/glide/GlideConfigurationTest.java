/*
 * Checks under Robolectric that the Glide instance built for the application decodes images as
 * ARGB_8888. Glide is torn down after each test, so the next test builds it afresh from the
 * manifest's configuration.
 */
package com.bumptech.glide;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.load.DecodeFormat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** In Glide's package, to read the decode format it was built with. */
@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @After
    public void tearDown() {
        Glide.tearDown();
    }

    @Test
    public void manifestModuleSetsDecodeFormat() {
        assertEquals(DecodeFormat.PREFER_ARGB_8888, Glide.get(RuntimeEnvironment.getApplication()).getDecodeFormat());
    }
}
