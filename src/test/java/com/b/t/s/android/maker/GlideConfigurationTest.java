/*
 * Checks through reflection that Glide, built for the application, picked up a configuration
 * module and decodes with ARGB_8888. getDecodeFormat is not public, so it is looked up and made
 * accessible before being invoked.
 */
package com.b.t.s.android.maker;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void glideFindsTheModuleInTheManifestAndDecodesWithArgb8888() throws Exception {
        final Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        final Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");

        decodeFormat.setAccessible(true);
        // Glide 3 decodes with PREFER_RGB_565 unless a module says otherwise
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
    }
}
