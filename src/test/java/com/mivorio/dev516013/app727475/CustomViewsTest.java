/*
 * Checks the custom views, bitmap limits and the Glide module by building them directly on a
 * set-up Activity. Attribute sets are made by Robolectric, as layout XML would supply them.
 * Private fields are read through reflection where no getter exists.
 */
package com.mivorio.dev516013.app727475;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The custom views, the bitmap limits and the Glide module, as the app's layouts and manifest use them. */
@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Builds an attribute set holding one app attribute as a string value, as a layout would pass
     * it to the view's constructor.
     */
    private AttributeSet attrs(int attr, String value) {
        return Robolectric.buildAttributeSet().addAttribute(attr, value).build();
    }

    @Test
    public void slidingPanelReadsItsDurationAndHidesAtTheEndOfTheFade() {
        SlidingPanel panel = new SlidingPanel(activity, attrs(R.attr.slideDuration, "750"));
        // A slideDuration of 750 is stored as the duration, and a null attribute set falls back to
        // 300.
        assertEquals(750, (int) ReflectionHelpers.getField(panel, "duration"));
        assertEquals(300, (int) ReflectionHelpers.getField(new SlidingPanel(activity, null), "duration"));
        // Ending the hide animation is what sets the panel to GONE.
        panel.hideListener.onAnimationEnd(null);
        assertEquals(android.view.View.GONE, panel.getVisibility());
    }

    @Test
    public void tintableImageViewTintFollowsTheDrawableState() {
        TintableImageView view = new TintableImageView(activity, attrs(R.attr.imageTintColor, "#ff00ff00"));
        // imageTintColor becomes an SRC_IN color filter of that exact colour.
        assertEquals(new PorterDuffColorFilter(0xff00ff00, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        // Pressed maps to red and the empty state set to blue, so the filter must follow the
        // drawable state as it changes; a null tint clears the filter.
        ColorStateList states = new ColorStateList(
                new int[][] {{android.R.attr.state_pressed}, {}}, new int[] {0xffff0000, 0xff0000ff});
        view.setImageTint(states, PorterDuff.Mode.SRC_IN);
        assertEquals(new PorterDuffColorFilter(0xff0000ff, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        view.setPressed(true);
        assertEquals(new PorterDuffColorFilter(0xffff0000, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        view.setImageTint(null, PorterDuff.Mode.SRC_IN);
        assertEquals(null, view.getColorFilter());
    }

    @Test
    public void maxTextureSizeLayoutRecordsLimitsOnlyFromAHardwareCanvas() {
        // BitmapLimits keeps static fields; seeding them with 2048 shows that a software canvas
        // leaves them unchanged.
        BitmapLimits.maxBitmapWidth = BitmapLimits.maxBitmapHeight = 2048;
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, null);
        layout.layout(0, 0, 10, 10);
        layout.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        assertEquals(2048, BitmapLimits.maxBitmapWidth);

        layout = new MaxTextureSizeLinearLayout(activity, null);
        layout.layout(0, 0, 10, 10);
        // A canvas reporting hardware acceleration has its maximum sizes copied into BitmapLimits,
        // after which the layout marks itself willNotDraw.
        layout.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)) {
            @Override public boolean isHardwareAccelerated() { return true; }
            @Override public int getMaximumBitmapWidth() { return 8192; }
            @Override public int getMaximumBitmapHeight() { return 4096; }
        });
        assertEquals(8192, BitmapLimits.maxBitmapWidth);
        assertEquals(4096, BitmapLimits.maxBitmapHeight);
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void glideAppliesTheManifestModule() {
        // Glide.get initialises the singleton from the application, where the module's options
        // apply; decodeFormat has no getter, so it is read by reflection.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }
}
