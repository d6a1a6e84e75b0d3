/*
 * Checks how AspectRatioImageView sizes itself from its drawable's intrinsic ratio. Each case
 * builds a view through view(), gives it a ShapeDrawable of a chosen size, measures it with both
 * sides EXACTLY, and compares the result as one "WxH" string.
 */
package com.telsaria.vegedream.frrrgshg;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /**
     * The reference id and both ratios are added together only when widthRatio is given, so
     * passing null tests the view with no reference cap.
     */
    private AspectRatioImageView view(String adjust, String widthRatio, String heightRatio, Drawable image) {
        org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust);
        if (widthRatio != null) {
            builder.addAttribute(R.attr.referenceView, "@android:id/content")
                    .addAttribute(R.attr.widthRatio, widthRatio)
                    .addAttribute(R.attr.heightRatio, heightRatio);
        }
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(image);
        return view;
    }

    private static Drawable image(int width, int height) {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        return drawable;
    }

    /**
     * Both specs are EXACTLY, so a side that differs from the requested size shows the view
     * overriding the spec by its own rule.
     */
    private static String measure(AspectRatioImageView view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void sizesOneSideFromTheOther() {
        // With adjust width, the 300 wide spec is kept and the height follows the 100:50 ratio,
        // 300 / 2 = 150, ignoring the 1000 of the height spec. The second line is the mirror case:
        // 200 x 2 = 400 wide.
        assertEquals("300x150", measure(view("width", null, null, image(100, 50)), 300, 1000));
        assertEquals("400x200", measure(view("height", null, null, image(100, 50)), 1000, 200));
    }

    @Test
    public void fitsInsideBothSides() {
        // Both sides are adjustable in a 300 by 300 box. Keeping the full height would need 600
        // wide, so the width limits the size and gives 300x150.
        assertEquals("300x150", measure(view("width|height", null, null, image(100, 50)), 300, 300));
    }

    @Test
    public void ancestorWithReferenceIdCapsTheSize() {
        AspectRatioImageView view = view("width|height", "0.5", "0.25", image(100, 50));
        FrameLayout reference = new FrameLayout(activity);
        reference.setId(android.R.id.content);
        reference.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        // The view sits under an extra layout, so the reference is an ancestor two levels up
        // rather than the direct parent.
        FrameLayout middle = new FrameLayout(activity);
        reference.addView(middle);
        middle.addView(view);
        // Caps 200 wide (400 x 0.5) and 100 high (400 x 0.25): the image fits at twice its size.
        assertEquals("200x100", measure(view, 300, 300));
    }

    @Test
    public void drawableWithoutIntrinsicSizeMeasuresByDefault() {
        // A ColorDrawable has no intrinsic size, so no ratio applies and the view takes the specs
        // unchanged.
        assertEquals("300x200", measure(view("width|height", null, null, new ColorDrawable()), 300, 200));
    }
}
