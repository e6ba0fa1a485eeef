/*
 * Draws a toast-like popup of one or more white text lines on a translucent gray rounded
 * rectangle, turned to match the device orientation. The constructor splits the text into lines
 * once, and onDraw does all the measuring, placing and painting on every draw. The popup is
 * rotated about the canvas center by 360 minus the orientation reported by MainActivity and pushed
 * away from the center along the rotated vertical axis. Every dp value goes through
 * convertDpToPix, which relies on mScale, so onDraw reads the display density before anything
 * else.
 */
package com.veldenia.speech.camapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;

/**
 * The context passed in must be a MainActivity, because the constructor casts it and onDraw asks
 * it for resources and orientation.
 */
public class RotatedToastView extends View {
	private static final String TAG = "RotatedToastView";
	private String[] lines = null;
	private Paint paint = new Paint();
	private Rect bounds = new Rect();
	private Rect sub_bounds = new Rect();
	private RectF rect = new RectF();
	private final int offset_y_dp = 80;
	private final int textSize = 14;
	private final int mRadiusDp = 24;
	private float mScale;
	private MainActivity mActivity = null;

	public RotatedToastView(String text, Context context) {
		super(context);
		mActivity = (MainActivity) context;
		lines = text.split("\n");
	}

	protected void onDraw(Canvas canvas) {
		Log.d(TAG, "in onDraw");

		mScale = mActivity.getResources().getDisplayMetrics().density;

		paint.setTextSize(convertDpToPix(textSize));

		// Rect.union for multiple lines of text:
		boolean first = true;
		for (String line : lines) {
			// Merges the bounds of every line, so the box is as wide as the widest line and each
			// line uses the same height for spacing.
			paint.getTextBounds(line, 0, line.length(), sub_bounds);
			if (first) {
				bounds.set(sub_bounds);
				first = false;
			} else {
				bounds.top = Math.min(sub_bounds.top, bounds.top);
				bounds.bottom = Math.max(sub_bounds.bottom, bounds.bottom);
				bounds.left = Math.min(sub_bounds.left, bounds.left);
				bounds.right = Math.max(sub_bounds.right, bounds.right);
			}
		}
		// get extra 2 pixels line spacing for new line
		final int line_delta_y = bounds.bottom - bounds.top + 2;

		final float screen_w = canvas.getWidth();
		final float screen_h = canvas.getHeight();

		final int orientation = mActivity.getDeviceOrientation();

		// y offset of centered line of text from center of rect:
		bounds.bottom += (lines.length - 1) * line_delta_y / 2;
		// Grows the merged box by half the extra lines' height above and below, keeping it
		// centered: three lines with a 20 px step add 20 px at the top and 20 at the bottom.
		bounds.top -= (lines.length - 1) * line_delta_y / 2;

		// gap between text and popup border:
		final int padding = (int) convertDpToPix(textSize);

		// distance from the view center to the text, along the rotated vertical axis:
		final int y_pixel_offset;
		// At 90 or 270 degrees the rotated vertical axis runs along the canvas width, so the
		// offset is measured from half the width.
		if ((orientation == 0) || (orientation == 180)) {
			y_pixel_offset = (int) ((screen_h / 2.0) - convertDpToPix(offset_y_dp));
		} else {
			y_pixel_offset = (int) ((screen_w / 2.0) - convertDpToPix(offset_y_dp));
		}

		final float radius = convertDpToPix(mRadiusDp);

		canvas.save();
		// keep the popup upright relative to the device:
		canvas.rotate(360 - orientation, screen_w / 2f, screen_h / 2f);
		// Text is drawn starting at x = half the canvas width minus half the text width, so its
		// pixels run from that x plus bounds.left to that x plus bounds.right; the box adds
		// padding plus half the corner radius on each side.
		rect.left = screen_w / 2f - bounds.width() / 2 + bounds.left - padding
				- radius / 2;
		rect.top = screen_h / 2f + bounds.top - padding + y_pixel_offset;
		rect.right = screen_w / 2f - bounds.width() / 2 + bounds.right
				+ padding + radius / 2;
		rect.bottom = screen_h / 2f + bounds.bottom + padding + y_pixel_offset;

		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.argb(200, 90, 90, 90));
		canvas.drawRoundRect(rect, radius, radius, paint);

		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		// Draw multiple lines
		int text_y = canvas.getHeight() / 2 + y_pixel_offset
				- (lines.length - 1) * line_delta_y / 2;

		// The first baseline sits half of (lines - 1) steps above the offset center, and each
		// later line moves down one step, so the block stays centered in the box.
		for (String line : lines) {
			canvas.drawText(line, canvas.getWidth() / 2 - bounds.width() / 2,
					text_y, paint);
			text_y += line_delta_y;
		}

		// Undoes the rotation set up by save, so it does not carry over to later drawing on this
		// canvas.
		canvas.restore();
	}

	/**
	 * Adds 0.5 but still returns a float, so rounding happens only where the caller casts to int:
	 * 14 dp at density 2 gives 28.5, and padding becomes 28.
	 */
	private float convertDpToPix(int dp) {
		return (float) ((dp * mScale) + 0.5);
	}

}
