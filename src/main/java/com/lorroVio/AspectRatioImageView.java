package com.lorroVio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to its drawable's aspect ratio along the width, the height or both,
 * optionally capped by a scaled size of a chosen ancestor view.
 */
public class AspectRatioImageView extends ImageView {

    private final boolean fitWidth, fitHeight;
    private final int parentId;
    private final double widthRatio, heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs,
                                int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);
        // The fit attribute is a bit set: 0x01 fits the width, 0x02 fits the height, and both
        // together fit the image inside the available box.
        fitWidth   = (typedArray.getInt(R.styleable.AspectRatioImageView_fit, 0) & 0x01) == 0x01;
        fitHeight  = (typedArray.getInt(R.styleable.AspectRatioImageView_fit, 0) & 0x02) == 0x02;
        // No parent id means no ancestor cap; both ratios default to 1.
        parentId    = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentId,
                View.NO_ID);
        widthRatio  = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int adjustedWidthSpec = widthMeasureSpec;
        int adjustedHeightSpec = heightMeasureSpec;

        // apply padding (so that intrinsic height can be corrected)
        final int paddingW = getPaddingLeft() + getPaddingRight();
        final int paddingH = getPaddingTop() + getPaddingBottom();

        double maxW = (double) MeasureSpec.getSize(widthMeasureSpec)
                - paddingW;
        double maxH = (double) MeasureSpec.getSize(heightMeasureSpec)
                - paddingH;

        // get the size of the ancestor view with the configured id, and use
        // that to constrain this view if the size of that view is smaller
        // than the desired scaled size
        double parentMaxW = 0;
        double parentMaxH = 0;
        // The ancestor cap applies only when an id is set and at least one ratio differs from 1;
        // with both ratios at 1 the ancestor is ignored.
        if (parentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            for (View ancestor = (View) getParent(); ancestor != null;
                    ancestor = ancestor.getParent() instanceof View
                    ? (View) ancestor.getParent() : null) {
                if (ancestor.getId() == parentId) {
                    ViewGroup.LayoutParams params = ancestor.getLayoutParams();
                    if (params != null) {
                        // A positive layout width is a fixed size; MATCH_PARENT and WRAP_CONTENT
                        // are not positive, so the ancestor's measured width is used instead. For
                        // example, width 400, ratio 0.5 and padding 20 give a cap of 180.
                        if (params.width > 0)
                            // use actual width
                            parentMaxW = (double) params.width * widthRatio
                                    - paddingW;
                        else
                            // use measured width
                            parentMaxW = ancestor.getMeasuredWidth() * widthRatio
                                    - paddingW;
                        if (params.height > 0)
                            // use actual height
                            parentMaxH = (double) params.height * heightRatio
                                    - paddingH;
                        else
                            // use measured height
                            parentMaxH = ancestor.getMeasuredHeight() * heightRatio
                                    - paddingH;
                        // The cap can only shrink the limits, and a cap that is not positive is
                        // ignored.
                        if (parentMaxW > 0 && maxW > parentMaxW)
                            maxW = parentMaxW;
                        if (parentMaxH > 0 && maxH > parentMaxH)
                            maxH = parentMaxH;
                    }
                    // The search stops at the first ancestor with the id, even if it has no layout
                    // params.
                    break;
                }
            }
        }

        Drawable drawable = getDrawable();

        if(drawable!=null){

          if (fitWidth && fitHeight) {

            // scale the image to fit inside the rectangle
            double desiredW = drawable.getIntrinsicWidth();
            double desiredH = drawable.getIntrinsicHeight();

            // Drawables with no intrinsic size report -1 and fall back to normal measuring.
            if (desiredW > 0 && desiredH > 0) {

              // assume that the aspect ratio is correct;

              // scale w/h to fill this rectangle

              double scale = Math.abs(maxW / desiredW);
              // Taking the smaller scale makes the image fit both limits. With limits 300x200 and
              // an image of 600x300, the scales are 0.5 and 0.667, so the result is 300x150.
              // Math.abs keeps the scale non-negative when padding exceeds the spec size.
              scale = Math.min(scale, Math.abs(maxH / desiredH));

              desiredW *= scale;
              desiredH *= scale;

              // get the dimensions, adding the padding back in
              adjustedWidthSpec = MeasureSpec.makeMeasureSpec(
                  (int) (desiredW + .5) + paddingW, MeasureSpec.EXACTLY);
              adjustedHeightSpec = MeasureSpec.makeMeasureSpec(
                  (int) (desiredH + .5) + paddingH, MeasureSpec.EXACTLY);

              super.onMeasure(adjustedWidthSpec, adjustedHeightSpec);

            } else {
              // use standard super measurements
              super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

          } else if (fitWidth) {

            double desiredW = drawable.getIntrinsicWidth();

            if (desiredW > 0) {

              // calculate the desired height so that the image retains its
              // scale
              double desiredH = drawable.getIntrinsicHeight();

              // An image of 200x100 with maxW 300 gives a height of 150.
              desiredH = desiredH * maxW / desiredW;

              // don't need to scale the width this time around

              // get the dimensions, adding the padding back in
              // since the width is already retained, use the super method

              adjustedHeightSpec = MeasureSpec.makeMeasureSpec(
                  (int) (desiredH + .5) + paddingH, MeasureSpec.EXACTLY);

              // The width spec passes through unchanged; only the height is forced.
              super.onMeasure(widthMeasureSpec, adjustedHeightSpec);

            } else {

              // use standard super measurements
              super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            }

          } else if (fitHeight) {

            double desiredH = drawable.getIntrinsicHeight();

            if (desiredH > 0) {

              // calculate the desired width so that the image retains its
              // scale
              double desiredW = drawable.getIntrinsicWidth();

              // An image of 200x100 with maxH 50 gives a width of 100.
              desiredW = desiredW * maxH / desiredH;

              // don't need to scale the height this time around

              // get the dimensions, adding the padding back in
              // since the height is already retained,
              // use the super method

              adjustedWidthSpec = MeasureSpec.makeMeasureSpec(
                  (int) (desiredW + .5) + paddingW, MeasureSpec.EXACTLY);

              super.onMeasure(adjustedWidthSpec, heightMeasureSpec);

            } else {

              // use standard super measurements
              super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            }

          } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
          }

      } else {
        // With no drawable there is no ratio, so default measuring is used.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    }
}
