package globus.glmap;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Alignment for map object.
 *
 * <p>Specifies where origin point of object is located relatively to position point.
 *
 */
@IntDef({
        // Source retention means this only guides lint and the IDE. At runtime these are plain
        // ints, and any int value can still be passed.
        GLMapTextAlignment.Undefined,
        GLMapTextAlignment.Center,
        GLMapTextAlignment.Bottom,
        GLMapTextAlignment.Top,
        GLMapTextAlignment.Right,
        GLMapTextAlignment.Left
})
@Retention(RetentionPolicy.SOURCE)
public @interface GLMapTextAlignment {
    /** Origin is located undefined point.*/
    int Undefined = 0;
    /** Origin is located at center of area of the text.*/
    int Center = 1;
    /** Origin is located at right side below text.*/
    int Bottom = 2;
    /** Origin is located at left side above text.*/
    int Top = 3;
    /** Origin is located at left side of the text.*/
    int Right = 4;
    /** Origin is located at right side of the text.*/
    int Left = 5;
}
