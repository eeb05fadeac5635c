/*
 * A Button that draws a bitmap icon beside its centered label. The icon, its width, padding, tint
 * and side come from XML attributes in init or from setIcon, and calculateDimensions then derives
 * the icon height from the bitmap's aspect ratio. onDraw shifts the whole canvas by half the
 * icon-plus-padding width so label and icon are centered as a pair, then draws the icon next to
 * the measured text. The one-argument constructor skips init, so until setIcon is called there is
 * no icon or paint.
 */
package com.pridelia.choblet.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.pridelia.choblet.R;

public class IconButton extends Button {
	private int mIconWidth, mIconHeight, mIconPadding;
	private Bitmap mIcon;
	private boolean mIconOnLeft;
	private int mIconTint;
	private Rect mSrcRect, mDestRect;
	private Paint mPaint;

	public IconButton(Context context) {
		super(context);
		mDestRect = new Rect();
		mIconOnLeft = true;
		// -1 marks no tint; since -1 is also the int value of opaque white, a white iconTint is
		// treated as no tint.
		mIconTint = -1;
		// -1 marks padding not set; calculateDimensions turns it into 0.
		mIconPadding = -1;
	}

	public IconButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDestRect = new Rect();
		mIconOnLeft = true;
		mIconTint = -1;
		mIconPadding = -1;
		init(context, attrs);
	}

	public IconButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mDestRect = new Rect();
		mIconOnLeft = true;
		mIconTint = -1;
		mIconPadding = -1;
		init(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();

		// Shifts by half of icon width plus padding, using integer division: right when the icon
		// is on the left, left otherwise. Width 24 and padding 8 give a 16-pixel shift. The save
		// and restore around it keep the shift out of later drawing.
		canvas.translate((mIconWidth + mIconPadding) / 2 * (mIconOnLeft ? 1 : -1), 0);

		super.onDraw(canvas);
		if (mIcon != null) {
			CharSequence s = getText().toString();
			if (getTransformationMethod() != null) {
				s = getTransformationMethod().getTransformation(s, this);
			}
			float width = getPaint().measureText(s.toString());
			int l;
			if (mIconOnLeft) {
				// Places the icon just outside the text, measured from the view's center. With
				// width 200, text 80, icon 24 and padding 8, l = 100 - 40 - 24 - 8 = 28. After the
				// 16-pixel shift the icon lands at 44 to 68, leaving 8 pixels before the text at
				// 76.
				l = (int) (getMeasuredWidth()/2.0f - width/2 - mIconWidth - mIconPadding);
			} else {
				l = (int) (getMeasuredWidth()/2.0f + width/2 + mIconPadding);
			}
			// Centers the icon vertically, 2 pixels below the exact middle.
			int t = (getMeasuredHeight()/2+2) - mIconHeight/2;
			mDestRect.set(l, t, l + mIconWidth, t + mIconHeight);
			canvas.drawBitmap(mIcon, mSrcRect, mDestRect, mPaint);
		}

		canvas.restore();
	}

	private void init(Context context, AttributeSet attrs) {
		Drawable iconDrawable = null;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IconButton);
		// Only attributes present in the XML are visited, so absent ones keep their constructor
		// defaults. If iconWidth is omitted it stays 0, and the icon becomes 0 by 0.
		for (int i = 0; i < a.getIndexCount(); ++i)  {
			int attr = a.getIndex(i);
			switch(attr) {
			case R.styleable.IconButton_iconSrc:
				iconDrawable = a.getDrawable(attr);
				break;
			case R.styleable.IconButton_iconWidth:
				mIconWidth = a.getDimensionPixelSize(attr, 0);
				break;
			case R.styleable.IconButton_iconPadding:
				mIconPadding = a.getDimensionPixelSize(attr, 0);
				break;
			case R.styleable.IconButton_iconTint:
				mIconTint = a.getColor(attr, 0);
				break;
			case R.styleable.IconButton_iconOnLeft:
				mIconOnLeft = a.getBoolean(attr, true);
				break;
			}
		}
		a.recycle();

		if (iconDrawable != null) {
			mIcon = drawableToBitmap(iconDrawable, mIconTint);
		}

		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);

		calculateDimensions();
	}

	public void setIcon(int id) {
		mIcon = drawableToBitmap(getResources().getDrawable(id), mIconTint);
		calculateDimensions();
		this.invalidate();
	}

	/**
	 * Height follows the bitmap's aspect ratio from the configured width: a 48 by 32 bitmap has
	 * ratio 1.5, so width 24 gives height 16.
	 */
	private void calculateDimensions() {
		if (mIconPadding < 0) mIconPadding = 0;
		if (mIcon != null) {
			float ratio = ((float)mIcon.getWidth()) / ((float)mIcon.getHeight());
			mIconHeight = (int) (mIconWidth / ratio);
			mSrcRect = new Rect(0, 0, mIcon.getWidth(), mIcon.getHeight());
		}
	}

	/**
	 * An untinted BitmapDrawable returns its own bitmap. A tint, or any other drawable type, is
	 * rendered into a new ARGB_8888 bitmap at the intrinsic size, so the drawable must report a
	 * positive intrinsic width and height.
	 */
	private static Bitmap drawableToBitmap(Drawable drawable, int tint) {
		Bitmap bitmap = null;

		if (tint == -1 && drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			bitmap = bitmapDrawable.getBitmap();

		} else {
			bitmap = Bitmap.createBitmap(
					drawable.getIntrinsicWidth(), 
					drawable.getIntrinsicHeight(), 
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			if (tint != -1) {
				// MULTIPLY scales each channel by the tint, so white areas take the tint color;
				// the filter is cleared after drawing so the drawable is not left tinted.
				drawable.setColorFilter(tint, PorterDuff.Mode.MULTIPLY);
			}
			drawable.draw(canvas);
			if (tint != -1) {
				drawable.clearColorFilter();
			}
		}
		return bitmap;
	}
}
