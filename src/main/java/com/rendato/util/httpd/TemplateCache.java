package com.rendato.util.httpd;

import java.util.Locale;

/**
* This class is cached object for template contents
*/

class TemplateCache {

	// Locale of template
	Locale locale;

	// template name
	String name;

	// template contents
	String fileString;

	/**
	 * Get hash code for locale and file name
	 */
    public int hashCode() {
		// Hash and equality both use name and locale, so instances can act as hash keys. Both
		// fields must be non-null.
		return(name.hashCode() ^ locale.hashCode());
    }

	/**
	 * check for equality for locale and file name
	 */
    public boolean equals(Object obj) {
		TemplateCache other = (TemplateCache)obj;
		return(this.name.equals(other.name) == true && this.locale.equals(other.locale) == true);
    }
}
