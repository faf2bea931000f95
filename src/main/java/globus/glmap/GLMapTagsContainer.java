/*
 * Key-value tags of a map object: one or several values per key, set as strings, with
 * localized-name lookup and copying.
 */
package globus.glmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface GLMapTagsContainer
{
	@Nullable
	GLMapValue valueForKey(String key);

	@Nullable
	GLMapValue[] valuesForKey(String key);

	void setValueForKey(@NonNull String key, @Nullable String value);

	@Nullable
	GLMapValue localizedName(@NonNull GLMapLocaleSettings settings);

	void copyProperties(GLMapTagsContainer another);
}
