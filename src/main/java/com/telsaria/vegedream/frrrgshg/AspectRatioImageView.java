/*
 * Image view that sizes itself to its drawable's aspect ratio, optionally limited by a fraction of
 * an ancestor's size. The constructor reads the adjust flags, reference view id and two ratios
 * from XML attributes once. onMeasure then works in content pixels (padding removed): it first
 * caps the available box by the reference ancestor, then derives the free dimension from the
 * drawable's intrinsic width and height, and passes exact specs to ImageView. Without a drawable,
 * or with neither flag set, ImageView measures as usual.
 */
package com.telsaria.vegedream.frrrgshg;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView 
{
	private final boolean adjustWidthFlag;
	private final boolean adjustHeightFlag;
	/**
	 * -1 is the default when the attribute is absent and means there is no reference ancestor, so
	 * onMeasure skips the search.
	 */
	private final int referenceViewId;
	/**
	 * Multiplied with the reference ancestor's width. Both ratios default to 1.0, and when both
	 * are 1.0 the reference view is ignored entirely.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);

    		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

    		// The adjust attribute holds the flags: bit 1 for width, bit 2 for height
    		adjustWidthFlag = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
    		adjustHeightFlag = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
    		referenceViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
    		widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    		heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		// Every value has already been copied into final fields, so the attribute array can be
		// returned here.
		typedArray.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		// Sizes are taken from the specs whatever their mode, so they are the parent's limits
		// rather than final sizes.
		double measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		double measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		//Always account for padding
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		// From here on both values are content sizes; padding is added back just before each call
		// to super.onMeasure.
		measuredWidth -= horizontalPadding;
		measuredHeight -= verticalPadding;
		
		if (referenceViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			//Try to find our target view among our ancestors
			ViewParent parent = getParent();
			View refView = parent instanceof View ? (View)parent : null;
			// Walks up the parents until a View with the id is found or a non-View parent ends the
			// loop; only the first matching ancestor is used.
			while (refView != null) {
	    			//We found our target
	    			if (refView.getId() == referenceViewId) {
	    	    			ViewGroup.LayoutParams params = refView.getLayoutParams();
	    	    			if (params != null) {
	    		    			int referenceModeWidth = params.width;
	    		    			int referenceModeHeight = params.height;
	    		    			int referenceWidth = refView.getMeasuredWidth();
	    		    			int referenceHeight = refView.getMeasuredHeight();
	    		    			double adjustedWidth;
	    		    			double adjustedHeight;
	    		    			// A positive layout width is a fixed pixel size and takes
	    		    			// priority; MATCH_PARENT and WRAP_CONTENT are negative, so the
	    		    			// ancestor's measured width is used instead. Example: width 400,
	    		    			// widthRatio 0.5 and padding 10+10 give 400*0.5-20 = 180 content
	    		    			// pixels.
	    		    			if (referenceModeWidth > 0)
	    		    				adjustedWidth = referenceModeWidth;
	    		    			else
	    		    				adjustedWidth = referenceWidth;
	    		    			adjustedWidth *= widthRatio;
	    		    			adjustedWidth -= horizontalPadding;
	    		    			if (referenceModeHeight > 0)
	    		    				adjustedHeight = referenceModeHeight;
	    		    			else
	    		    				adjustedHeight = referenceHeight;
	    		    			adjustedHeight *= heightRatio;
	    		    			adjustedHeight -= verticalPadding;
	    		    			
	    		    			// The reference only shrinks the box and never enlarges it: with
	    		    			// 300 available and 180 derived, the width becomes 180. A
	    		    			// non-positive derived size is ignored.
	    		    			if (adjustedWidth > 0 && measuredWidth > adjustedWidth)
	    		    				measuredWidth = adjustedWidth;
	    		    			if (adjustedHeight > 0 && measuredHeight > adjustedHeight)
	    		    				measuredHeight = adjustedHeight;
	    	    			}
	    				break;
	    			}
	    			
	    			parent = refView.getParent();
	    			refView = parent instanceof View ? (View)parent : null;
	    		}
		}

		Drawable image = getDrawable();
		if (image != null) {
			if (adjustHeightFlag && adjustWidthFlag) {
				double ratioWidth = image.getIntrinsicWidth();
		    		double ratioHeight = image.getIntrinsicHeight();
		    		// A drawable without an intrinsic size reports a non-positive value, which
		    		// would give a useless scale, so normal measuring is used instead.
		    		if (ratioWidth <= 0 || ratioHeight <= 0) {
		    			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		    			return;		    			
		    		}
		    		// Fits the drawable inside the box while keeping its proportions. For a
		    		// 180x300 box and a 100x50 drawable the factors are 1.8 and 6; the smaller,
		    		// 1.8, gives 180x90 content, and then padding is added.
		    		double scalingFactor = Math.min(Math.abs(measuredWidth/ratioWidth), 
		    				Math.abs(measuredHeight/ratioHeight));
		    		// Adding 0.5 before the int cast rounds non-negative values to the nearest
		    		// pixel.
		    		int adjustedWidth = (int)((scalingFactor * ratioWidth) + 0.5);
	    			adjustedWidth += horizontalPadding;
		    		int adjustedHeight = (int)((scalingFactor * ratioHeight) + 0.5);
	    			adjustedHeight += verticalPadding;
			    				    				    		
		        // EXACTLY makes ImageView take these sizes instead of computing its own.
		        super.onMeasure(MeasureSpec.makeMeasureSpec(adjustedWidth, MeasureSpec.EXACTLY),
		        		MeasureSpec.makeMeasureSpec(adjustedHeight, MeasureSpec.EXACTLY));
			}
			else if (adjustWidthFlag) {
				double ratioWidth = image.getIntrinsicWidth();
		    		if (ratioWidth <= 0) {
		    			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		    			return;		    			
		    		}
		    		double ratioHeight = image.getIntrinsicHeight();
		    		// Only the height is derived here: a 180 content width with a 100x50 drawable
		    		// gives 90, while the width spec passes through unchanged.
		    		int adjustedHeight = (int)((measuredWidth * ratioHeight / ratioWidth) + 0.5);
	    			adjustedHeight += verticalPadding;
		    		
		        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(adjustedHeight, MeasureSpec.EXACTLY));
			}
			else if (adjustHeightFlag) {
		    		double ratioHeight = image.getIntrinsicHeight();
		    		if (ratioHeight <= 0) {
		    			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		    			return;		    			
		    		}
				double ratioWidth = image.getIntrinsicWidth();
		    		// Mirror of the width case: a content height of 90 with a 100x50 drawable
		    		// gives a width of 180.
		    		int adjustedWidth = (int)((measuredHeight * ratioWidth / ratioHeight) + 0.5);
	    			adjustedWidth += horizontalPadding;
		    		
		        super.onMeasure(MeasureSpec.makeMeasureSpec(adjustedWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
			}
			else {
			        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {
		        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
