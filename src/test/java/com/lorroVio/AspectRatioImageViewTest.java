/*
 * Measures AspectRatioImageView under Robolectric to check how it sizes itself to its drawable's
 * shape. view() builds each view with the given fit, the platform content id as parentId and a
 * width ratio of 0.5, and gives it a ShapeDrawable whose intrinsic size sets the ratio. measure()
 * gives an exact width and a height the view may not exceed. The second test hangs the view under
 * an ancestor carrying that id, then takes it out, to show the cap holds only while such an
 * ancestor is there.
 */
package com.lorroVio;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * The drawable paints nothing: only its intrinsic width and height matter, as the ratio the
     * view keeps.
     */
    private AspectRatioImageView view(String fit, int drawableWidth, int drawableHeight) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, fit)
                .addAttribute(R.attr.parentId, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(drawableWidth);
        drawable.setIntrinsicHeight(drawableHeight);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(AspectRatioImageView view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void fitsWidthHeightOrBothToTheDrawableRatio() {
        // Fit width with a 200 by 100 drawable: the exact 300 is kept and the height follows as
        // 300 * 100 / 200 = 150, well under the 1000 allowed.
        AspectRatioImageView width = view("width", 200, 100);
        measure(width, 300, 1000);
        assertEquals(300, width.getMeasuredWidth());
        assertEquals(150, width.getMeasuredHeight());

        AspectRatioImageView height = view("height", 200, 100);
        // Fit height reverses the specs: the exact 50 is kept and the width becomes 50 * 200 / 100
        // = 100.
        height.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY));
        assertEquals(100, height.getMeasuredWidth());
        assertEquals(50, height.getMeasuredHeight());

        AspectRatioImageView both = view("width|height", 600, 300);
        // Both bounds are only limits here: filling the 200 height would need 400 wide, over the
        // 300 allowed, so the width bound wins and 300 wide gives 150 high.
        both.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(200, MeasureSpec.AT_MOST));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
    }

    @Test
    public void ancestorWithTheIdCapsTheSize() {
        AspectRatioImageView view = view("width", 200, 100);
        // The 20 px of side padding comes off both the cap and the offered width before the ratio
        // is applied.
        view.setPadding(10, 0, 10, 0);
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(android.R.id.content);
        // The ancestor is never measured, so the 400 the cap starts from is only its layout width.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout parent = new FrameLayout(context);
        ancestor.addView(parent);
        parent.addView(view);

        // Cap 400 * 0.5 - 20 = 180 wide, so the height is 100 * 180 / 200 = 90.
        measure(view, 300, 1000);
        assertEquals(90, view.getMeasuredHeight());

        // Without the ancestor the whole width 280 counts: 100 * 280 / 200 = 140.
        parent.removeView(view);
        measure(view, 300, 1000);
        assertEquals(140, view.getMeasuredHeight());

        // Nor in a window where no ancestor has the id.
        FrameLayout root = new FrameLayout(context);
        root.addView(view);
        Robolectric.setupActivity(Activity.class).getWindowManager().addView(root, new WindowManager.LayoutParams());
        measure(view, 300, 1000);
        assertEquals(140, view.getMeasuredHeight());
    }
}
