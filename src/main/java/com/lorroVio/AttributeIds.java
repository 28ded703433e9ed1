package com.lorroVio;

/**
 * Attribute arrays that the app's custom views read.
 */
final class AttributeIds {
    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
