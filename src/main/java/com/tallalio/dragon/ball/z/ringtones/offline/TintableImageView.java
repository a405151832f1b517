/*
 * Extends ImageView with a tint color state list, read from the tint attribute at inflation or
 * passed to setTint, and drawn over the image as a color filter using tintMode. The color is the
 * list's entry for the view's current drawable state, and drawableStateChanged picks it again when
 * that state changes, so for example a pressed view can be tinted differently.
 */
package com.tallalio.dragon.ball.z.ringtones.offline;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that allows tinting the source drawable.
 */
public class TintableImageView extends ImageView {

    private ColorStateList tintList;

    /**
     * SRC_IN keeps the drawable's shape and alpha but replaces its colors with the tint color.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;



    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs, defStyle);
    }

    /**
     * A null context skips attribute reading, leaving the view untinted.
     */
    private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
        if (context != null) {
            try {
                final TintTypedArray array = TintTypedArray
                        .obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
                // getResourceId returns 0 when the attribute is an inline color or absent, so only
                // a resource reference goes through AppCompatResources, which can resolve color
                // state list resources on older API levels; otherwise the inline value is read
                // directly, or null when absent.
                final int tint = array.getResourceId(R.styleable.TintableImageView_tint, 0);
                if (tint != 0) {
                    tintList = AppCompatResources.getColorStateList(context, tint);
                } else {
                    tintList = array.getColorStateList(R.styleable.TintableImageView_tint);
                }
                array.recycle();
                applyTint();
            }
            // A missing tint resource leaves the view untinted.
            catch (Resources.NotFoundException e) { }
        }
    }

    private void applyTint() {
        if (tintList != null) {
            // Falls back to 0, a fully transparent color, when the list has no entry for the
            // current state.
            final int color = tintList.getColorForState(getDrawableState(), 0);
            setColorFilter(color, tintMode);
        }
    }

    /**
     * A null list clears any color filter; otherwise the new mode is stored and reused by later
     * state changes.
     */
    public final void setTint(ColorStateList tintList, PorterDuff.Mode tintMode) {
        this.tintList = tintList;
        this.tintMode = tintMode;
        if (tintList != null) {
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }



    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A non-stateful list has one color for every state, so there is nothing to update.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }

}
