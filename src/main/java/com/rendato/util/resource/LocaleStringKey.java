package com.rendato.util.resource;

import java.util.Locale;

/**
 * This LocaleStringKey is essentially a Pair for use as a Key in a
 * collection. The pair itself is a String and a Locale. LocaleStringKeys are
 * mutable - you can call setString and setLocale, after a LocaleStringKey is
 * in a collection, but that's a surefire way to break the collection so its
 * kinda strongly discouraged.
 *
 */
public class LocaleStringKey {

  /**
   * The string portion of the pair. Usually a resource key.
   */
  private String string;

  /**
   * The Locale portion of the pair.
   */
  private Locale locale;

  /**
   * Both fields stay null until set. hashCode and equals need both fields non-null, so set both
   * before the key is used in a map.
   */
  public LocaleStringKey() {
    string = null;
    locale = null;
  }

  public LocaleStringKey(String newString, Locale newLocale) {
    string = newString;
    locale = newLocale;
  }

  public void setString(String newString) {
    string = newString;
  }

  public void setLocale(Locale newLocale) {
    locale = newLocale;
  }

  /**
   * Combines the two hashes with XOR. Equal keys have equal strings and locales, so they always
   * produce equal hashes.
   */
  @Override
  public int hashCode() {
    return string.hashCode() ^ locale.hashCode();
  }

  @Override
  public boolean equals(Object otherObject) {
    boolean isEqual = false;
    if (otherObject instanceof LocaleStringKey) {
      LocaleStringKey otherKey = (LocaleStringKey)otherObject;
      isEqual =
          string.equals(otherKey.string) && locale.equals(otherKey.locale);
    }
    return isEqual;
  }
}
