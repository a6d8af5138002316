package com.mivorio.dev761171.app872583;

/**
 * The custom views' attribute sets, declared in res/values/attrs.xml.
 */
final class Attrs {

    private Attrs() {
    }

    static final class Styleable {
        static final int[] TintableImageView = R.styleable.TintableImageView;
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
