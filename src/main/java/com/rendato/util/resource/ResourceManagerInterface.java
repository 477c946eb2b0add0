/*
 * Declares the operations that ResourceManager forwards to the implementation it creates when the
 * class loads; that class is named in the "resourcemanager" bundle, or is ResourceManagerLocal by
 * default, and is cast to this interface.
 */
package com.rendato.util.resource;

import java.io.File;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Locale;

public interface ResourceManagerInterface {
  public void addResourceBundle(String bundleName);
  public void addResourceBundle(String bundleName, ClassLoader loader);
  public void removeResourceBundle(String bundleName);
  public void removeResourceBundles(ClassLoader loader);
  /**
   * ResourceManager's one-argument overloads pass null for locale, so every locale-taking method
   * here can receive null.
   */
  public String getString(String tag, Locale locale);
  public String getString(Class theClass, String tag, Locale locale);
  public MessageFormat getMessageFormat(String tag, Locale locale);
  public MessageFormat getMessageFormat(Class theClass, String tag, Locale locale);
  public String formatString(String tag, Object[] formatObjs, Locale locale);
  public String formatString(Class theClass, String tag, Object[] formatObjs, Locale locale);
  /**
   * When no implementation loaded, ResourceManager appends the bare tag to buffer instead of
   * calling this.
   */
  public StringBuffer formatString(String tag, Object[] formatObjs, 
          Locale locale, StringBuffer buffer);
  public StringBuffer formatString(Class theClass, String tag, 
          Object[] formatObjs, Locale locale, StringBuffer buffer);
  public File getLocalizedFile(String filePath, String fileName, Locale locale);
  public File getLocalizedFile(String[] filePathList, String fileName, Locale locale);
  public InputStream  getResourceStream(String filePath, String name, Locale locale);
  /**
   * Without an implementation, ResourceManager answers Locale.US for every user.
   */
  public Locale getLocaleForUser(String userName);
  public void setLocaleForUser(String userName, Locale locale);
  public String report();
  public String reportHTML();
  public void reloadBundles();
}
