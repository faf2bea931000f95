/*
 * Draws a translucent rounded badge showing the frames-per-second value near the top-left corner,
 * offset by the insets plus a margin. Callers push the FPS value and the insets through the
 * setters, which call invalidateSelf only when a value changes. draw then rebuilds the text and
 * its background from those values.
 */
package globus.glmap;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

final class GLMapFpsMeterDrawable extends Drawable
{
	private final float horizontalPadding;
	private final float verticalPadding;
	private final float margin;
	private final float cornerRadius;
	
	private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	private final Rect insets = new Rect();
	private final RectF backgroundRect = new RectF();
	
	private float actualFps = 0.0f;
	
	GLMapFpsMeterDrawable(@NonNull Resources res)
	{
		// Sizes are given in dp and converted to pixels by density; at density 2 the margin is 16
		// px and the text is 24 px.
		final float d = res.getDisplayMetrics().density;
		horizontalPadding = 6 * d;
		verticalPadding = 4 * d;
		margin = 8 * d;
		cornerRadius = 4 * d;
		
		// Alpha 160 of 255 makes the black background about 63% opaque.
		backgroundPaint.setColor(Color.argb(160, 0, 0, 0));
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(12 * d);
	}
	
	void setActualFps(float value)
	{
		// Float.compare treats NaN as equal to NaN, so a repeated NaN also skips the redraw.
		if (Float.compare(actualFps, value) == 0)
			return;
		actualFps = value;
		invalidateSelf();
	}
	
	void setInsets(int left, int top, int right, int bottom)
	{
		if (insets.left == left && insets.top == top && insets.right == right && insets.bottom == bottom)
			return;
		insets.set(left, top, right, bottom);
		invalidateSelf();
	}
	
	@Override
	public void draw(@NonNull Canvas canvas)
	{
		// Locale.US keeps the decimal separator a dot, so 59.94 becomes "59.9 FPS".
		final String text = String.format(Locale.US, "%.1f FPS", actualFps);
		
		final Paint.FontMetrics fm = textPaint.getFontMetrics();
		final float textWidth = textPaint.measureText(text);
		// Ascent is negative, so this gives the full text height.
		final float textHeight = fm.descent - fm.ascent;
		
		final float left = insets.left + margin;
		final float top = insets.top + margin;
		// With a 60 px text at density 1, the box is 72 px wide and starts at insets.left + 8.
		backgroundRect.set(left, top, left + textWidth + 2 * horizontalPadding, top + textHeight + 2 * verticalPadding);
		canvas.drawRoundRect(backgroundRect, cornerRadius, cornerRadius, backgroundPaint);
		
		// A baseline at the padded top minus ascent puts the top of the glyphs on the padded edge.
		canvas.drawText(text, left + horizontalPadding, top + verticalPadding - fm.ascent, textPaint);
	}
	
	@Override
	public void setAlpha(int alpha)
	{
		// The given alpha replaces the background's own 160 alpha.
		backgroundPaint.setAlpha(alpha);
		textPaint.setAlpha(alpha);
	}
	
	@Override
	public void setColorFilter(@Nullable ColorFilter colorFilter)
	{
		backgroundPaint.setColorFilter(colorFilter);
		textPaint.setColorFilter(colorFilter);
	}
	
	@Override
	public int getOpacity()
	{
		return PixelFormat.TRANSLUCENT;
	}
}
