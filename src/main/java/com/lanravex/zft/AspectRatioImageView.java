/*
 * Sizes an ImageView to keep its drawable's aspect ratio, using the parent's measure specs as the
 * upper bound. The constructor reads which axes to scale, an optional ancestor id and two ratios
 * from XML attributes. onMeasure removes padding from the spec sizes and may cap the bounds at a
 * fraction of that ancestor's size. It then passes exact specs, derived from the drawable's
 * intrinsic size, to ImageView's own measuring. Any case it cannot handle falls back to the
 * incoming specs.
 */
package com.lanravex.zft;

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

    /**
     * When set without scaleByHeight, the incoming width spec is kept and only the height is
     * derived from the drawable.
     */
    private final boolean scaleByWidth;
    private final boolean scaleByHeight;
    /**
     * Id of the ancestor whose size can cap the bounds; only the nearest ancestor with this id is
     * used.
     */
    private final int parentId;
    /**
     * Fraction of the ancestor's width allowed as the maximum width; heightRatio works the same
     * way for height.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView (Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView (Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // The array must be recycled before the constructor returns.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // Bit 1 of the scaling attribute scales by width, bit 2 by height.
        this.scaleByWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectScale, 0) & 1) == 1;
        this.scaleByHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectScale, 0) & 2) == 2;

        // NO_ID means no ancestor cap. Both ratios default to 1, and when both are 1 the ancestor is
        // not consulted even if an id is set.
        this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, NO_ID);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

        a.recycle();
    }

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
    {
        @SuppressWarnings("unused")
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        @SuppressWarnings("unused")
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        @SuppressWarnings("unused")
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        @SuppressWarnings("unused")
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        final int totalPaddingX = this.getPaddingLeft() + this.getPaddingRight();
        final int totalPaddingY = this.getPaddingTop() + this.getPaddingBottom();

        // Content box bounds, without padding; padding is added back when the exact specs are
        // built.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - totalPaddingX;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - totalPaddingY;

        // Limit the size to a ratio of the ancestor with the given id.
        if (this.parentId != NO_ID && (this.widthRatio != 1 || this.heightRatio != 1))
        {
            // Walks up while parents are Views, so the loop ends at the view root; if no ancestor
            // matches, the bounds stay unchanged.
            for (
                ViewParent viewParent = this.getParent(); viewParent instanceof View;
                viewParent = viewParent.getParent())
            {
                View parent = (View)viewParent;

                if (parent.getId() == this.parentId)
                {
                    ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();

                    if (layoutParams != null)
                    {
                        // A positive layout width is a fixed pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the measured width is used instead. For
                        // example, a measured width of 1000, a ratio of 0.5 and padding of 20 give
                        // 480.
                        double parentWidth = (layoutParams.width > 0 ? layoutParams.width : parent.getMeasuredWidth()) *
                            this.widthRatio - totalPaddingX;
                        double parentHeight = (layoutParams.height > 0 ? layoutParams.height :
                            parent.getMeasuredHeight()) * this.heightRatio - totalPaddingY;

                        // The cap only lowers a bound and is skipped when it works out to zero or
                        // less.
                        if (parentWidth > 0 && maxWidth > parentWidth)
                            maxWidth = parentWidth;

                        if (parentHeight > 0 && maxHeight > parentHeight)
                            maxHeight = parentHeight;
                    }
                    
                    // Stops at the first matching ancestor even when it has no layout params.
                    break;
                }
            }
        }

        Drawable d = this.getDrawable();

        if (d != null)
        {
            if (this.scaleByWidth && this.scaleByHeight)
            {
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1, which sends them to default
                // measuring.
                if (intrinsicWidth > 0 && intrinsicHeight > 0)
                {
                    // Uses the smaller scale so both axes fit; Math.abs keeps the factor
                    // non-negative when padding exceeds the spec size. For example, bounds of
                    // 300x400 and a 100x50 drawable give factors 3 and 8; 3 wins, for 300x150 plus
                    // padding.
                    double scalingFactor =
                        Math.min(
                            Math.abs(maxWidth / intrinsicWidth), Math.abs(maxHeight / intrinsicHeight));
    
                    // Adding 0.5 before the int cast rounds to the nearest pixel, so 150.6 becomes
                    // 151.
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec(
                            (int)((intrinsicWidth * scalingFactor) + 0.5) + totalPaddingX,
                            MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(
                            (int)((intrinsicHeight * scalingFactor) + 0.5) + totalPaddingY,
                            MeasureSpec.EXACTLY));
                    
                    return;
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    
                    return;
                }
            }
            else if (this.scaleByWidth)
            {
                double intrinsicWidth = d.getIntrinsicWidth();

                if (intrinsicWidth > 0)
                {
                    // The height follows the width bound, so bounds of 200 wide with a 100x50
                    // drawable give a height of 100 plus padding.
                    super.onMeasure(
                        widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(
                            (int)(0.5 + (maxWidth * d.getIntrinsicHeight()) / intrinsicWidth) + totalPaddingY,
                                MeasureSpec.EXACTLY));
                    
                    return;
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    
                    return;
                }
            }
            else if (this.scaleByHeight)
            {
                double intrinsicHeight = d.getIntrinsicHeight();

                if (intrinsicHeight > 0)
                {
                    // The width is derived from the height bound in the same way, and the height
                    // spec is passed through.
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec(
                            (int)(0.5 + (maxHeight * d.getIntrinsicWidth()) / intrinsicHeight) + totalPaddingX,
                                MeasureSpec.EXACTLY),
                        heightMeasureSpec);
                    
                    return;
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    
                    return;
                }
            }
            else
            {
                // With neither axis flag set, the ancestor cap is computed but not applied.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                
                return;
            }
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            
            return;
        }
    }
}
