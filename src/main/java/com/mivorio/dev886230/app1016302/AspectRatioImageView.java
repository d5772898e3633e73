/*
 * Sizes the image view from its drawable's aspect ratio. The constructor reads the adjust bits,
 * ancestor id and ratios from XML attributes once. onMeasure first shrinks the available content
 * size to a fraction of a matching ancestor's size. It then derives one or both dimensions from
 * the drawable's intrinsic size and passes EXACTLY specs to ImageView's own measuring. With no
 * drawable, or a non-positive intrinsic size, the incoming specs are used unchanged.
 */
package com.mivorio.dev886230.app1016302;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

// ImageView that derives one or both of its dimensions from the drawable's aspect ratio,
// optionally limited to a fraction of the size of an ancestor view with a given id.
public class AspectRatioImageView extends ImageView 
{	
    private final boolean heightFromWidth;
    private final boolean widthFromHeight;
    private final int parentId;
    /**
     * These are fractions of the ancestor's width and height, and both default to 1.0. When both
     * are 1.0, the ancestor walk in onMeasure is skipped even if parentId is set.
     */
    private final double widthRatio, heightRatio;
    
    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        // Passes 0 as the default style attribute, so only the XML attributes and the theme supply
        // values.
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit 1 of the adjust attribute turns on heightFromWidth and bit 2 turns on
        // widthFromHeight. A value of 3 sets both, which fits the drawable inside the available
        // box.
        this.heightFromWidth = (array.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        this.widthFromHeight = (array.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // With no parentId, no ancestor limits the size.
        this.parentId = array.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        this.widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // The TypedArray is recycled only after every value has been copied into the final fields.
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int widthPadding = getPaddingLeft() + getPaddingRight();
        int heightPadding = getPaddingTop() + getPaddingBottom();
        // This is the content size: the spec size minus padding. It is the value the ancestor
        // limit narrows and the drawable is scaled into.
        double newWidth = MeasureSpec.getSize(widthMeasureSpec) - widthPadding;
        double newHeight = MeasureSpec.getSize(heightMeasureSpec) - heightPadding;
        
        if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0))
        {
	        ViewParent p = this.getParent();
	        while (true)
	        {
	        	// The window's root parent is no View, and ends the walk as no parent does.
	        	View parentView = p instanceof View ? (View) p : null;
	        	if (parentView == null)
	        		break;
	        	if (parentView.getId() == parentId)
	        	{
	        		ViewGroup.LayoutParams l = parentView.getLayoutParams();
	        		if (l != null)
	        		{
	        			// A positive layout-param size is a fixed pixel size; MATCH_PARENT and
	        			// WRAP_CONTENT are negative, so the ancestor's measured size is used
	        			// instead. Example: measured width 1000, widthRatio 0.5 and padding 20
	        			// give a limit of 480, so 700 becomes 480.
	        			double parentWidth = (l.width > 0 ? l.width : parentView.getMeasuredWidth()) * widthRatio - widthPadding;
	        			double parentHeight = (l.height > 0 ? (l.height * heightRatio) : (parentView.getMeasuredHeight() * heightRatio)) - heightPadding;
	        			// Limits only shrink the size. A limit of 0 or less, such as from an
	        			// ancestor not yet measured, is ignored.
	        			if (parentWidth > 0 && newWidth > parentWidth)
	        				newWidth = parentWidth;
	        			if (parentHeight > 0 && newHeight > parentHeight)
	        				newHeight = parentHeight;
	        		}
	        		// The walk stops at the first ancestor with the id, even when it has no layout
	        		// params.
	        		break;
	        	}
	        	p = parentView.getParent();
	        }
        }

        Drawable d = getDrawable();

        if (d != null)
        {
            if (heightFromWidth && widthFromHeight)
            {
                double w0 = d.getIntrinsicWidth();
                double h0 = d.getIntrinsicHeight();
                if (w0 > 0 && h0 > 0)
                {
                    double ww = newWidth / w0;
                    double hh = newHeight / h0;
                    // Taking the smaller scale makes the drawable fit both dimensions. Example: a
                    // 200x100 drawable in 400x400 gives ww 2 and hh 4, so scale 2 and a 400x200
                    // content size. Adding 0.5 before the int cast rounds to the nearest pixel.
                    double scale = Math.min(Math.abs(ww), Math.abs(hh));
                    width = widthPadding + (int)(w0 * scale + 0.5);
                    height = heightPadding + (int)(h0 * scale + 0.5);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else if (heightFromWidth)
            {
                double w0 = d.getIntrinsicWidth();
                if (w0 > 0)
                {
                    height = heightPadding + (int)(0.5 + newWidth * d.getIntrinsicHeight() / w0);
                    // The width spec is passed on unchanged, so the ancestor width limit shapes
                    // only the derived height, not the final width. Example: newWidth 300 with a
                    // 150x100 drawable gives a height of 200 plus padding.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else if (widthFromHeight)
            {
                double h0 = d.getIntrinsicHeight();
                if (h0 > 0)
                {
                    width = widthPadding + (int)(0.5 + newHeight * d.getIntrinsicWidth() / h0);
                    // This mirrors the height case: the width becomes newHeight times the
                    // drawable's width-to-height ratio, plus horizontal padding.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else
            {
                // With no adjust bits set, the ancestor limit has no effect and ImageView measures
                // normally.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
