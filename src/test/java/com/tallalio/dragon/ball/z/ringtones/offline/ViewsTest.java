/*
 * Draws TintableImageView into a small bitmap and reads one pixel to check that the tint attribute
 * and a state-list tint colour the image. It also calls SlidingPanel's animation listener directly
 * to check that the panel hides.
 */
package com.tallalio.dragon.ball.z.ringtones.offline;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics mode makes draw write real pixels, so getPixel returns the colour actually
 * painted.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {

    /**
     * A set-up Activity gives the views a themed context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Measures and lays out the view at exactly 10 by 10, draws it, and returns the centre pixel
     * (5, 5), which the image covers.
     */
    private static int drawnCentre(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 10, 10);
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(5, 5);
    }

    private TintableImageView tinted(String tint) {
        // Supplies the tint as an XML attribute would, through the view's constructor.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.tint, tint).build();
        TintableImageView view = new TintableImageView(activity, attrs);
        // A white image makes the drawn colour equal the tint colour.
        view.setImageDrawable(new ColorDrawable(Color.WHITE));
        return view;
    }

    @Test
    public void tintAttributeColoursTheDrawnImage() {
        // Opaque red tint over white draws red.
        assertEquals(Color.RED, drawnCentre(tinted("#FFFF0000")));
    }

    @Test
    public void stateListTintFollowsTheViewState() {
        TintableImageView view = tinted("#FF000000");
        // The empty state set matches any state, so blue is the default and green applies only
        // when pressed; SRC_IN keeps the image's alpha and takes the tint's colour, replacing the
        // black from the attribute.
        view.setTint(new ColorStateList(
                new int[][] {{android.R.attr.state_pressed}, {}},
                new int[] {Color.GREEN, Color.BLUE}), PorterDuff.Mode.SRC_IN);
        assertEquals(Color.BLUE, drawnCentre(view));
        // Pressing changes the drawable state, so the next draw picks green.
        view.setPressed(true);
        assertEquals(Color.GREEN, drawnCentre(view));
    }

    @Test
    public void slidingPanelHidesWhenItsAnimationEnds() {
        // A duration of 100 is given as an attribute.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "100").build();
        SlidingPanel panel = new SlidingPanel(activity, attrs);
        AlphaAnimation animation = new AlphaAnimation(1f, 0f);
        // The listener is called directly with an unrun animation, so only the end callback is
        // tested.
        panel.animationListener.onAnimationEnd(animation);
        assertEquals(View.GONE, panel.getVisibility());
    }
}
