package muse.server;

import muse.entity.Locale;

/**
 * Registers combat mangar with a locale
 */
public interface LocaleListener {
	/**
	 * Adds a locale to this combat manager
	 * @param locale the locale to use
	 */
	public void setLocale2(Locale locale);
}
