package com.b.t.s.android.maker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An image view that retains is aspect ratio (and optionally tries to resize proportionally given a particular parent
 * view.
 */
public class AspectRatioImageView extends ImageView
{
	private final boolean widthDriven;
	private final boolean heightDriven;
	private final int parentViewId;
	private final double heightRatio;
	private final double widthRatio;

	/**
	 * Delegates to another constructor that will read the attributes of the view.
	 *
	 * @param context the context of the view
	 * @param attrs said attributes
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	/**
	 * Loads the attributes and sets up the defaults.
	 *
	 * @param context the context of the view
	 * @param attrs said attributes
	 * @param defStyle the style of the view
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		final TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// drivenBy is a bit mask: bit 1 makes the view width-driven and bit 2 height-driven, so
		// a value of 3 sets both. The default of 0 sets neither, and onMeasure then measures as a
		// plain ImageView.
		widthDriven = (arr.getInt(R.styleable.AspectRatioImageView_drivenBy, 0) & 1) == 1;
		heightDriven = (arr.getInt(R.styleable.AspectRatioImageView_drivenBy, 0) & 2) == 2;
		// NO_ID means no ancestor to size against. onMeasure tests for exactly this value.
		parentViewId = arr.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
		widthRatio = arr.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = arr.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		arr.recycle();
	}

	/* (non-Javadoc)
	 * @see android.view.View#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int horizontalPadding = getPaddingLeft() + getPaddingRight();
		final int verticalPadding = getPaddingTop() + getPaddingBottom();

		// Work out the max size each dimension can be
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

		// If a "parent view id" was specified, find it and its size
		if ((parentViewId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0)))
		{
			View node = (View)getParent();
			while (node != null)
			{
				if (node.getId() == parentViewId)
				{
					ViewGroup.LayoutParams parentLp = node.getLayoutParams();
					if (parentLp != null)
					{
						// A fixed layout size is used when positive. MATCH_PARENT and WRAP_CONTENT
						// are negative, so the measured size is used instead, and it is 0 if the
						// ancestor has not been measured yet. Example: width 600, widthRatio 0.5,
						// padding 20 gives 280.
						final double parentWidth = parentLp.width > 0 ? parentLp.width : node.getMeasuredWidth();
						final double parentHeight = parentLp.height > 0 ? parentLp.height : node.getMeasuredHeight();
						double newMaxWidth = parentWidth * widthRatio - horizontalPadding;
						double newMaxHeight = parentHeight * heightRatio - verticalPadding;
						// The ancestor can only tighten a limit, never loosen it. Results of zero
						// or less are ignored.
						if ((newMaxWidth > 0) && (maxWidth > newMaxWidth)) {
							maxWidth = newMaxWidth;
						}
						if ((newMaxHeight > 0) && (maxHeight > newMaxHeight)) {
							maxHeight = newMaxHeight;
						}
					}
					// The search stops at the first ancestor with the id, even if that ancestor
					// has no layout params.
					break;
				}
				else
				{
					// The walk ends at the window's root, whose parent is no View.
					node = node.getParent() instanceof View ? (View)node.getParent() : null;
				}
			}
		}
		final Drawable drawable = getDrawable();
		if (drawable != null)
		{
			if (widthDriven && heightDriven)
			{
				// Drawable can never be bigger than element itself (currently)
				final double width = drawable.getIntrinsicWidth();
				final double height = drawable.getIntrinsicHeight();
				if ((width > 0.0) && (height > 0.0))
				{
					// The tighter factor makes the drawable fit both limits, and it may scale up.
					// Example: a 200x100 drawable with a 300x300 limit gives factors 1.5 and 3.0;
					// 1.5 wins, giving 300x150 plus padding.
					double scaleFactor = Math.abs(maxWidth / width);
					scaleFactor = Math.min(scaleFactor, Math.abs(maxHeight / height));
					// Adding 0.5 before the int cast rounds to nearest. Padding is added back
					// because the max sizes exclude it.
					widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)(width * scaleFactor + 0.5) + horizontalPadding, MeasureSpec.EXACTLY);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)(height * scaleFactor + 0.5) + verticalPadding, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (widthDriven)
			{
				final double width = drawable.getIntrinsicWidth();
				// Drawables without an intrinsic size report -1, so they fall back to normal
				// measuring.
				if (width > 0.0)
				{
					// Height follows the drawable's aspect ratio at the max width, and the width
					// spec is passed on unchanged. Example: maxWidth 300 and a 200x100 drawable
					// give 150 plus vertical padding.
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(
							(int)(0.5 + maxWidth * drawable.getIntrinsicHeight() / width) + verticalPadding,
							MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (heightDriven)
			{
				final double height = drawable.getIntrinsicHeight();
				if (height > 0.0)
				{
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(
							(int)(0.5 + maxHeight * drawable.getIntrinsicWidth() / height) + horizontalPadding,
							MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
