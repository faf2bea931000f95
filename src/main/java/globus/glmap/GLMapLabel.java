package globus.glmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class GLMapLabel extends GLMapDrawable {
	/**
	 * Create a new label.
	 *
	 * @param drawOrder drawing order of the label.
	 */
	public GLMapLabel(int drawOrder) {
		super(create(drawOrder, false));
	}

	/**
	 * Create new test label.
	 */
	public GLMapLabel() {
		// Default label, created with the lowest possible draw order.
		super(create(Integer.MIN_VALUE, true));
	}

	private static native long create(int drawOrder, boolean isDefault);

	/**
	 * Sets the text of the label.
	 *
	 * @param txt text to display.
	 * @param style vector style for the text.
	 * @param callback a callback to be executed when rendering is finished.
	 */
	public native void setText(@NonNull String txt, @NonNull GLMapVectorStyle style, @Nullable Runnable callback);

	/**
	 * Sets the text of the label.
	 *
	 * @param txt text to display.
	 * @param style vector style for the text.
	 */
	public void setText(@NonNull String txt, @NonNull GLMapVectorStyle style) {
		// No completion callback.
		setText(txt, style, null);
	}
}
