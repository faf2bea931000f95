package globus.glmap;

import android.os.LocaleList;

import androidx.annotation.NonNull;

/**
 * Languages that localized names are looked up in, in order.
 */
public class GLMapLocaleSettings
{
	@NonNull
	public final String[] languages;

	/**
	 * The device's languages.
	 */
	public GLMapLocaleSettings()
	{
		LocaleList locales = LocaleList.getDefault();
		languages = new String[locales.size()];
		for (int i = 0; i < languages.length; i++) {
			languages[i] = locales.get(i).getLanguage();
		}
	}
}
