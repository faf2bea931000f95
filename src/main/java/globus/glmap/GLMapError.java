/*
 * Holds an optional error message; only this package can construct one.
 */
package globus.glmap;

import androidx.annotation.Nullable;

public class GLMapError
{
	@Nullable
	public final String message;

	GLMapError(@Nullable String message)
	{
		this.message = message;
	}
}
