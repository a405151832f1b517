package com.tallalio.dragon.ball.z.ringtones.offline;

/**
 * The styleable arrays that the custom views read, taken from res/values/attrs.xml.
 * Each holds one attribute, so index 0 is the attribute that its view reads.
 */
public final class Styleables {

    public static final class styleable {
        public static final int[] TintableImageView = R.styleable.TintableImageView;
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
    }
}
