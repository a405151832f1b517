package com.tallalio.dragon.ball.z.ringtones.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * Linear layout that holds a fade animation and a listener which hides the panel
 * once an animation ends.
 */
public class SlidingPanel extends LinearLayout {

    /** animation duration read from the layout attributes */
    private int duration = 300;

    /** current state of the panel */
    private boolean hidden = false;

    /**
     * Constructor for inflating.
     *
     * @param context context
     * @param attrs attribute set
     */
    public SlidingPanel(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // 300 is used when the attribute is absent.
        final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        duration = array.getInt(R.styleable.SlidingPanel_duration, 300);
        // Recycle only after every value is read; the array cannot be used afterwards.
        array.recycle();
        // Field initializers run after super() and before this body, so the null initializer of
        // fadeAnimation has already run and does not overwrite this value.
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }


    /**
     * Fade animation.
     */
    private Animation fadeAnimation = null;


    /**
     * Animation listener to handle hiding of panel after animation.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationEnd(final Animation animation) {
            // Fires for any animation this listener is attached to, not only fades.
            setVisibility(GONE);
        }

        @Override
        public void onAnimationRepeat(final Animation animation) {}

        @Override
        public void onAnimationStart(final Animation animation) {}
    };


    /**
     * Saved state that keeps one int value alongside the parent state.
     */
    static class SavedState extends BaseSavedState {
        int visibility;

        private SavedState(Parcel source) {
            super(source);
            // Read order must match writeToParcel: parent state first, then the int.
            visibility = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        /**
         * Android rebuilds the state through this field when unparcelling.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

}
