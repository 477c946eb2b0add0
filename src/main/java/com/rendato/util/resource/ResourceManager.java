package com.rendato.util.resource;

import java.io.File;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * ResourceManager is the class from which all resources within the java
 * application will be loaded from. The resource bundles are loaded based on
 * non-localized resource names and the locale can be retrieved per user or
 * from a default passed in by the application. <br>
 * All calls are delegated to a ResourceManagerInterface implementation that
 * is created when this class is loaded.
 *
 */
public class ResourceManager {
  // static fields
  /**
   * Default string used for retrieving the default language.
   */
  public static final String DEFAULT_LANG_STRING = "";

  /**
   * my singleton
   */
  private static ResourceManagerInterface manager = null;

  /**
   * Creates the ResourceManagerInterface implementation that is used to
   * process the calls.
   */
  static {
    // start bootstrap
    String managerClassName = null;
    // The implementation class name comes from the optional resourcemanager bundle. A missing
    // bundle or key is swallowed here so the default below applies.
    try {
        ResourceBundle bundle = ResourceBundle.getBundle("resourcemanager");
        managerClassName = bundle.getString(
                "com.rendato.util.resource.manager");
    }
    catch (Throwable e) {
    }
    if (managerClassName == null) {
       managerClassName = "com.rendato.util.resource.ResourceManagerLocal";
    }

    // Class.newInstance needs a public no-argument constructor. If loading or construction fails,
    // manager stays null and every call checked below falls back: strings return the tag
    // unchanged, files and streams return null, user locales return Locale.US, and reports are
    // empty.
    try {
        Class managerClass = Class.forName(managerClassName);
        manager = (ResourceManagerInterface) managerClass.newInstance();
    }
    catch (Throwable e) {
        e.printStackTrace(System.err);
    }
    
    // end bootstrap
  }

  public static void addResourceBundle(String bundleName) {
    if (manager != null)
      manager.addResourceBundle(bundleName);
  }

  public static void addResourceBundle(String bundleName, ClassLoader loader) {
    if (manager != null)
      manager.addResourceBundle(bundleName, loader);
  }

  /**
   * The bundle is recorded under refClass's class loader, so removeResourceBundles with that same
   * loader removes it again.
   */
  public static void addResourceBundle(String bundleName, Class refClass) {
    addResourceBundle(bundleName, refClass.getClassLoader());
  }

  /**
   * Removes the bundle passed in. Uses the same ClassLoader that was used
   * to load the bundle.
   *
   * @param bundleName The name of the bundle to remove from
   * the loaded bundles.
   */
  public static void removeResourceBundle(String bundleName) {
    if (manager != null)
      manager.removeResourceBundle(bundleName);
  }

  /**
   * Removes the all the bundles that were loaded using this class loader.
   *
   * @param loader The ClassLoader used to load bundles. Use null if you
   * want to remove the bundles that were added by the system classloader.
   */
  public static void removeResourceBundles(ClassLoader loader) {
    if (manager != null)
      manager.removeResourceBundles(loader);
  }

  // There are 4 ways to (GET) retrieve a string from the resource manager.
  //
  // 1. retrieve a string/key for a specific locale
  // 2. retrieve a string/key for a specific locale (local to a class)
  // 3. retrieve a floating point string/key for a specific locale
  // 4. retrieve a floating point specific class string/key for a specific locale

  public static String getString(String tag) {
    return getString(tag, null);
  }

  public static String getString(String tag, Locale locale) {
    if (manager != null)
      return manager.getString(tag, locale);
    else
      return tag;
  }

  public static String getString(Class theClass, String tag) {
    return getString(theClass, tag, null);
  }

  public static String getString(Class theClass, String tag, Locale locale) {
    if (manager != null)
      return manager.getString(theClass, tag, locale);
    else
      return tag;
  }

  public MessageFormat getMessageFormat(String tag, Locale locale) {
      
      // Without a manager the tag itself becomes the pattern.
      if (manager != null)
          return manager.getMessageFormat(tag, locale);
      else
          return new MessageFormat(tag);
  }
      
  public MessageFormat getMessageFormat(Class theClass, String tag,
          Locale locale) {
      
      if (manager != null)
          return manager.getMessageFormat(theClass, tag, locale);
      else
          return new MessageFormat(tag);
  }
  
  public static String formatString(String tag, Object[] formatObjs) {
    return formatString(tag, formatObjs, null);
  }

  public static String formatString(
    String tag,
    Object[] formatObjs,
    Locale locale) {
    if (manager != null)
      return manager.formatString(tag, formatObjs, locale);
    else
      return tag;
  }

  public static String formatString(
    Class theClass,
    String tag,
    Object[] formatObjs) {
    return formatString(theClass, tag, formatObjs, null);
  }

  public static String formatString(
    Class theClass,
    String tag,
    Object[] formatObjs,
    Locale locale) {
    if (manager != null)
      return manager.formatString(theClass, tag, formatObjs, locale);
    else
      return tag;
  }
  
  public StringBuffer formatString(String tag, Object[] formatObjs,
          Locale locale, StringBuffer buffer) {
      
      if (manager != null)
          return manager.formatString(tag, formatObjs, locale, buffer);
      else {
          // Without a manager the raw tag is appended unformatted to the caller's buffer, and that
          // same buffer is returned.
          buffer.append(tag);
          return buffer;
      }
  }
  
  public StringBuffer formatString(Class theClass, String tag, 
          Object[] formatObjs, Locale locale, StringBuffer buffer) {
      
      if (manager != null)
          return manager.formatString(theClass, tag, formatObjs, locale, buffer);
      else {
          buffer.append(tag);
          return buffer;
      }
  }

  /**
   * Returns null when no manager was created, whereas ResourceManagerBase falls back to a File for
   * the bare name.
   */
  public static File getLocalizedFile(
    String filePath,
    String fileName,
    Locale locale) {
    if (manager != null)
      return manager.getLocalizedFile(filePath, fileName, locale);
    else
      return null;
  }

  public static File getLocalizedFile(
    String[] filePathList,
    String fileName,
    Locale locale) {
    if (manager != null)
      return manager.getLocalizedFile(filePathList, fileName, locale);
    else
      return null;
  }

  public static InputStream getResourceStream(
    String filePath,
    String name,
    Locale locale) {
    if (manager != null)
      return manager.getResourceStream(filePath, name, locale);
    else
      return null;
  }

  public static Locale getLocaleForUser(String userName) {
    if (manager != null)
      return manager.getLocaleForUser(userName);
    else
      return Locale.US;
  }

  public static void setLocaleForUser(String userName, Locale locale) {
    if (manager != null)
      manager.setLocaleForUser(userName, locale);
  }

  /**
   * Builds language_country_variant. For example, Locale("en", "US", "POSIX") gives "en_US_POSIX"
   * and Locale("fr") gives "fr". The variant is appended only when a country is present, so a
   * locale with a variant but no country comes back without it. A null locale gives
   * DEFAULT_LANG_STRING.
   */
  public static String makeStringFromLocale(Locale locale) {

    // If locale is null return default
    //
    if (locale == null)
      return DEFAULT_LANG_STRING;

    String string = locale.getLanguage();

    // If country is not null then add it on
    //
    String country = locale.getCountry();
    if (country != null && country.length() > 0) {
      string += ResourceManagerBase.LANG_SEPERATOR + country;

      // If variant is not null then add it on
      //
      String variant = locale.getVariant();
      if (variant != null && variant.length() > 0) {
        string += ResourceManagerBase.LANG_SEPERATOR + variant;
      }
    }

    return string;
  }

  /**
   * Converts a string of the form language_country_variant into a Locale.
   *
   * @param      string        the locale string that is converted back into
   *                            a locale
   *
   * @return     Locale              the newly formed locale
   */
  public static Locale makeLocaleFromString(String string) {

    // If string is null or empty then return default locale
    //
    if (string == null || string.equals(DEFAULT_LANG_STRING))
      return Locale.getDefault();

    // get language string
    //
    String    language      = DEFAULT_LANG_STRING;
    String    country       = DEFAULT_LANG_STRING;
    String    variant       = DEFAULT_LANG_STRING;

    Locale    locale        = null;

    int       index         = -1;
    int       lastIndex     = -1;

    // see if there is a country extension
    //
    index   = string.indexOf(ResourceManagerBase.LANG_SEPERATOR);

    // Null or DEFAULT_LANG_STRING input has already returned the JVM default locale rather than an
    // empty locale. Only the first two separators split the string: "en_US_POSIX" gives
    // en/US/POSIX, "en_US" gives en/US with no variant, and "a_b_c_d" keeps "c_d" as the variant.
    if (index < 0) {
        language = string;
    } else {
        language = string.substring(0, index);

        // see if there is a variant extension
        //
        lastIndex = string.indexOf(ResourceManagerBase.LANG_SEPERATOR,
                index+1);

        // build string for country
        //
        if (lastIndex < 0) {
            country = string.substring(index+1);
        }
        else {
            country = string.substring(index+1, lastIndex);

            // build string for variant
            //
            variant = string.substring(lastIndex + 1);
        }
    }

    locale  = new Locale(language, country, variant);

    return locale;
  }

  public static String report() {
    if (manager != null)
      return manager.report();
    else
      return "";
  }

  public static String reportHTML() {
    if (manager != null)
      return manager.reportHTML();
    else
      return "";
  }

  public static void reloadBundles() {
    if (manager != null)
      manager.reloadBundles();
  }

}
