package com.rendato.util.resource;

import com.rendato.spectrum.global.VersionResource;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * ResourceManagerBase is the base class that has all of the things that
 * resource managers have in common.
 *
 */
public class ResourceManagerBase {
    // Statics ...

    static final String SEPERATOR = ".";
    /**
     * Joins language, country and variant in locale strings and in localized file names, e.g.
     * help_fr_CA.html.
     */
    static final String LANG_SEPERATOR = "_";
    static final String EMPTY = "";
    /**
     * Opens an embedded tag reference @[tag] inside a looked-up string. The reference ends at the
     * next ']'.
     */
    static final String EMBEDDED_PREFIX = "@[";

    /**
     * The Map of locale keyed maps containing the string lookups.
     *
     */
    private Map localeBundles;

    /**
     * The Map from the names of the bundles that have been loaded to the
     * ClassLoader used to load them. This is used when the resource manager
     * is reloaded to reload all of the bundles you need to build your tree from.
     *
     */
    private Map loadedBundles;

    /**
     * The Map containing the individual Locale's that are currently for each
     * the user.  Retrieve a Locale for a particular user w/ this map is A) if the
     * Map doesn't contain the userName then the default (locale) is passed back
     * and B)the UserName -> Locale is added to this map.
     *
     */
    private Map userLocales;

    /**
     * A hashmap of message formats - lookups are done by tag and locale. <br>
     * When bundles are removed we just clear it and the
     * fmts are reloaded on demand.
     *
     */
    private Map messageFormatCache;

    /**
     * Used to lookup a message format in the cache
     */
    private LocaleStringKey messageFormatCacheKey;

    /**
     * The default locale's map is seeded up front so the first loadBundle fills it. Other locales
     * are added lazily by loadBundlesForLocale on their first lookup.
     */
    protected ResourceManagerBase() {
        localeBundles = new HashMap();
        loadedBundles = new HashMap();
        userLocales = new HashMap();

        messageFormatCache = new HashMap();
        messageFormatCacheKey = new LocaleStringKey();

        localeBundles.put(
                Locale.getDefault(),
                new HashMap());
    }

    /**
     * Loads a resource bundle at a given name passed in. Uses the same name
     * format as java.util.ResourceBundle.getBundle(). The values are added
     * to the lists of every locale already loaded.
     *
     * @param bundleName The name of the bundle
     * @param loader The ClassLoader used to load the bundle
     */
    protected synchronized void loadBundle(String bundleName,
            ClassLoader loader) {

        // Loading a name that is already loaded first strips its old tags and its loader entry, so
        // the new loader replaces the old one.
        if (loadedBundles.get(bundleName) != null)
            removeResourceBundle(bundleName);

        // loading it into the set for reload purposes
        loadedBundles.put(bundleName, loader);

        // Cached formats may hold a pattern this bundle replaces, or the bare tag of one it
        // defines, so they are made again on demand.
        messageFormatCache.clear();

        // Keys and values are walked in step. This relies on keySet and values of the same
        // unmodified HashMap iterating in the same order, so the map must not change inside the
        // loop.
        Iterator keys = localeBundles.keySet().iterator();
        Iterator elems = localeBundles.values().iterator();

        while (elems.hasNext() && keys.hasNext()) {
            Locale locale = (Locale) keys.next();
            HashMap props = (HashMap) elems.next();

            // A bundle missing for one locale is logged and skipped; the other locales still load.
            try {
                ResourceBundle bundle =
                    ResourceBundle.getBundle(bundleName, locale, loader);

                Enumeration e = bundle.getKeys();

                while (e.hasMoreElements()) {
                    String tag = (String) e.nextElement();
                    // A tag defined by more than one bundle takes the value from the bundle loaded
                    // last.
                    props.put(tag, bundle.getString(tag));
                }
            } catch (MissingResourceException e) {
                // for now, do nothing other than print to stderr
                System.err.println(
                    "ResourceManager: could not locate resource bundle - "
                        + bundleName
                        + " for locale "
                        + locale);
            }
        }
    }


    /** 
     * remove all the data loaded from bundleName, for every locale.
     */
    private void removeLocaleBundles(String bundleName, ClassLoader loader) {
        //just clear the messageFormat cache, its easiest -
        //it will restored on demand
        messageFormatCache.clear();

        // Cached formats may hold patterns from this bundle, so the whole cache was cleared above.
        // The bundle is fetched again only to list its keys, which are then removed by name from
        // every locale map.
        Iterator keys = localeBundles.keySet().iterator();
        Iterator elems = localeBundles.values().iterator();
        while (elems.hasNext() && keys.hasNext()) {
            Locale locale = (Locale) keys.next();
            HashMap props = (HashMap) elems.next();

            try {
                ResourceBundle bundle =
                    ResourceBundle.getBundle(bundleName, locale, loader);

                Enumeration e = bundle.getKeys();

                while (e.hasMoreElements()) 
                    props.remove(e.nextElement());
            } catch (MissingResourceException e) {
            }
        }
    }

    /** 
     * remove all the data loaded from bundleName, for every locale.
     */
    public synchronized void removeResourceBundle(String bundleName) {
        // An unknown name gives null here and nothing is removed.
        ClassLoader loader = (ClassLoader) loadedBundles.remove(bundleName);

        if (loader != null)
            removeLocaleBundles(bundleName, loader);
    }

    /** 
     * remove all the data loaded with loader, for every locale.
     */
    public synchronized void removeResourceBundles(ClassLoader loader) {
        Iterator keys = loadedBundles.keySet().iterator();

        while (keys.hasNext()) {
            String bundleName = (String) keys.next();
            ClassLoader bundleLoader = (ClassLoader) loadedBundles.get(bundleName);

            // Loaders are compared by identity. A null loader matches bundles that were added with
            // null.
            if (bundleLoader == loader) {
                // Removing through the iterator keeps the keySet iteration valid while entries are
                // dropped.
                keys.remove();
                removeLocaleBundles(bundleName, loader);
            }
        }
    }


    /**
     * Loads all of the bundles for the particular locale. The
     * returned prop list will have all of the properties loaded from
     * all of the bundles included. This method will be called when a new
     * locale is encountered for a user and we need to add additional
     * resources into this property list.
     *
     * @param locale The locale whose properties list is built. The list
     *              contains all of the mappings loaded from all of the
     *              bundles that are loaded up and is stored as the value
     *              for this Locale.
     */
    private HashMap loadBundlesForLocale(Locale locale) {
        HashMap props = new HashMap();

        // The map is registered before it is filled, so the locale counts as loaded even if every
        // bundle is missing for it. Callers hold the instance lock.
        localeBundles.put(locale, props);

        Iterator elems = loadedBundles.values().iterator();
        Iterator keys = loadedBundles.keySet().iterator();

        while (keys.hasNext()) {
            String bundleName = (String) keys.next();
            ClassLoader loader = (ClassLoader) elems.next();

            try {
                ResourceBundle bundle =
                    ResourceBundle.getBundle(bundleName, locale, loader);

                Enumeration e = bundle.getKeys();

                while (e.hasMoreElements()) {
                    String tag = (String) e.nextElement();
                    props.put(tag, bundle.getString(tag));
                }
            } catch (MissingResourceException e) {
                // for now, do nothing other than print to stderr
                System.err.println(
                    "ResourceManager: could not locate resource bundle - "
                        + bundleName
                        + " for locale "
                        + locale);
            }
        }
        return props;
    }


    /**
     * For example, class com.x.Foo and tag title give com.x.Foo.title.
     */
    protected String getClassTagName(Class theClass, String tag) {
        return theClass.getName() + SEPERATOR + tag;
    }


    /**
     * retrieves a given localized string based on the tag that is passed in.
     * Embedded references of the form @[tag] in the string are replaced by
     * their own localized strings.
     *
     * @param tag The tag or lookup name of the String/message you want
     *            retrieved.
     *
     * @return A String containing the localized message/String
     */
    protected synchronized String getStringInternal(String tag, Locale locale) {
        String string = null;
        if (tag != null) {
            if (locale == null)
                locale = Locale.getDefault();

            // A locale seen for the first time gets its map built from all loaded bundles.
            HashMap props = (HashMap) localeBundles.get(locale);

            if (props == null)
                props = loadBundlesForLocale(locale);

            string = (String) props.get(tag);
        }

        // A missing tag falls back to VersionResource for the three product tags. Any other
        // missing tag returns the tag itself, so callers see the key.
        if (string == null) {
            // product name tags fall back to the version resource, anything else returns the tag
            if ("product.name".equals(tag))
                string = VersionResource.getProductFullName(null);
            else if ("product.short.name".equals(tag))
                string = VersionResource.getProductShortName(null);
            else if ("suite.name".equals(tag))
                string = VersionResource.getProductSuiteOrBrandName(null);
            else 
                string = tag;
        }
        else {
            // string is non-null
            for (int index = string.indexOf(EMBEDDED_PREFIX) ; index >= 0 ; index = string.indexOf(EMBEDDED_PREFIX, index)) {
                // Expands @[tag] references. A reference is skipped when the prefix is followed by
                // another '[' or ends the string. For example, with user.label = "User", "Hi
                // @[user.label]!" becomes "Hi User!".
                if ( index+2 < string.length() && string.charAt(index+2) != '[' ) {

                    int end = index+2;
                    boolean found = false;
                    for ( ; end < string.length() ; end++) {
                        char c = string.charAt(end);
                        if (c == ']') {
                            found = true;
                            break;
                        }
                    }

                    // The tag between the brackets must be at least two characters long, so @[x]
                    // and @[] stay literal.
                    if (found && end-(index+2) > 1 ) {
                        String embeddedTag = string.substring(index+2, end);

                        // The lookup recurses, so references inside the referenced string are
                        // expanded first.
                        String replacement = getStringInternal(embeddedTag, locale);
                        // A result equal to the tag means the lookup failed. That reference is
                        // left as written, and scanning resumes after its ']'.
                        if (!replacement.equals(embeddedTag)) { // valid return, hopefully

                            string = string.substring(0, index) + replacement + string.substring(end+1);
                            // Scanning resumes just past the inserted text, which is already fully
                            // expanded and must not be scanned again.
                            index += replacement.length();
                        } else {
                            // error case -- don't replace
                            index = end+1;
                        }
                    } else {
                        // error case -- not finished with an ']', or nothing to translate
                        index += 2;
                    }
                } else {
                    // error case -- followed by another '[' or end of string
                    index += 2;
                }
            }
        }

        return string;
    }

    protected synchronized MessageFormat getMessageFormatInternal(
        String tag,
        Locale locale) {

        MessageFormat messageFormat = null;

        if (locale == null)
            locale = Locale.getDefault();

        //lookup message format in the cache
        messageFormatCacheKey.setString(tag);
        // Reusing one lookup key works only because this method is synchronized. The key is
        // overwritten on every call.
        messageFormatCacheKey.setLocale(locale);
        messageFormat =
            (MessageFormat) messageFormatCache.get(messageFormatCacheKey);

        //if it is not there, then create it ...
        if (messageFormat == null) {
            //      look up the pattern string
            String formatString = getStringInternal(tag, locale);

            //if there is no such pattern - use the tag itself
            if (formatString == null)
                formatString = tag;

            //      create it
            messageFormat = new MessageFormat(formatString);
            messageFormat.setLocale(locale);

            //      place it in the cache
            LocaleStringKey newKey = new LocaleStringKey(tag, locale);
            // A fresh key is stored because the shared lookup key changes on the next call. It
            // would corrupt the map if it were the stored key.
            messageFormatCache.put(newKey, messageFormat);
        }

        return messageFormat;
    }

    protected String formatMessageInternal(
        MessageFormat messageFormat,
        Object[] formatObjs) {
        // Any formatting exception is swallowed and yields an empty string.
        String formattedStr = null;
        try {
            formattedStr =
                formatMessageInternal(
                    messageFormat,
                    formatObjs,
                    new StringBuffer()).toString();
        } catch (Exception e) {
        }
        if (formattedStr == null)
            formattedStr = "";
        return formattedStr;
    }


    protected StringBuffer formatMessageInternal(
        MessageFormat messageFormat,
        Object[] formatObjs,
        StringBuffer buffer) {
            StringBuffer formattedBuffer = buffer;

            // On an exception the caller's buffer is returned, possibly with part of the output
            // already appended.
            try {
                formattedBuffer =
                    messageFormat.format(formatObjs, buffer, null);
            } catch (Exception e) {
            }
            return formattedBuffer;
    }

    /**
     * Lists candidate names from most to least specific, ending with the name unchanged. For
     * example, "dir/help.html" with Locale("fr", "CA") gives dir/help_fr_CA.html,
     * dir/help_fr.html, dir/help.html.
     */
    protected String[] getLocalizedNames(String name, Locale locale) {
        // parse out the base string
        String baseName = name;
        String ext = "";
        int index = name.lastIndexOf(File.separatorChar);
        // The extension starts at the first '.' after the last separator, so "a.tar.gz" splits
        // into "a" and ".tar.gz". A dot in a directory name is ignored.
        index = name.indexOf('.', index + 1);
        if (index >= 0) {
            baseName = name.substring(0, index);
            ext = name.substring(index);
        }

        // retrieve all the parts out of the locale passed in
        String language = locale.getLanguage();
        String country = locale.getCountry();
        String variant = locale.getVariant();

        // allocate the space for the return string array
        int count = 1;

        if (variant != null && variant.length() > 0)
            count++;

        if (country != null && country.length() > 0)
            count++;

        if (language != null && language.length() > 0)
            count++;

        // The array holds one entry per non-empty locale part plus one for the plain name.
        String[] localizedNames = new String[count];

        count = 0;

        // fill in the array w/ the string
        if (variant != null && variant.length() > 0)
            localizedNames[count++] =
                baseName
                    + LANG_SEPERATOR
                    + language
                    + LANG_SEPERATOR
                    + country
                    + LANG_SEPERATOR
                    + variant
                    + ext;

        if (country != null && country.length() > 0)
            localizedNames[count++] =
                baseName
                    + LANG_SEPERATOR
                    + language
                    + LANG_SEPERATOR
                    + country
                    + ext;

        if (language != null && language.length() > 0)
            localizedNames[count++] = baseName + LANG_SEPERATOR + language + ext;

        localizedNames[count] = name;

        return localizedNames;
    }

    private File getLocalizedFile(
        String filePath,
        String fileName,
        Locale locale,
        String[] localizedNames) {
            String[] filePathList = null;
            // A null path leaves the list null, which makes names resolve against the working
            // directory.
            if (filePath != null) {
                filePathList = new String[1];
                filePathList[0] = filePath;
            }

            return getLocalizedFile(
                filePathList,
                fileName,
                locale,
                localizedNames);
    }

    private File getLocalizedFile(
        String[] filePathList,
        String fileName,
        Locale locale,
        String[] localizedNames) {

        if (fileName == null)
            return null;

        if (locale == null)
            locale = Locale.getDefault();

        File file = null;

        // For Locale.US only the plain name is tried; no localized names are searched.
        if (!locale.equals(Locale.US))
            {
                if (localizedNames == null)
                    localizedNames = getLocalizedNames(fileName, locale);

                // The loop body is empty. Each candidate is probed in the update clause, and the
                // condition stops at the first hit.
                for (int i = 0;
                file == null && i < localizedNames.length;
                file = getFileInPathList(filePathList, localizedNames[i]), i++);
            }
        else // US only
            file = getFileInPathList(filePathList, fileName);

        return file;
    }

    private File getFileInPathList(String[] filePathList, String fileName) {
        File file = null;

        if (filePathList != null) {
            // Directories are tried in list order for a single name, and the first existing file
            // wins. Names form the outer loop, so a more specific name in any directory beats a
            // plainer name in the first directory.
            for (int index = 0; file == null && index < filePathList.length; index++) {
                file = new File(filePathList[index], fileName);
                if (!file.exists())
                    file = null;
            }
        } else {
            file = new File(fileName);
            if (!file.exists())
                file = null;
        }

        return file;
    }

    public File getLocalizedFile(String filePath, String fileName, Locale locale) {
        File file = getLocalizedFile(filePath, fileName, locale, null);

        // When nothing exists, the bare name is returned as a File that may not exist, not null.
        if (file == null)
            file = new File(fileName);

        return file;
    }

    public File getLocalizedFile(String[] filePathList,
            String fileName,
            Locale locale) {

        File file = getLocalizedFile(filePathList, fileName, locale, null);

        if (file == null)
            file = new File(fileName);

        return file;
    }

    public InputStream getResourceStream(String filePath, String name, Locale locale) {

        if (name == null)
            return null;

        InputStream is = null;

        if (locale == null)
            locale = Locale.getDefault();

        File file = null;

        // Files on disk take precedence. Class loader resources are tried only when no file
        // matched, using the same candidate names in the same order.
        if (!locale.equals(Locale.US)) {
            String[] localizedNames = getLocalizedNames(name, locale);

            file = getLocalizedFile(filePath, name, locale, localizedNames);

            if (file == null) {
                for (int i = 0;
                is == null && i < localizedNames.length;
                is =
                    this.getClass().getClassLoader().getResourceAsStream(
                        localizedNames[i]),
                    i++);
            }
        }
        else {// US only
            file = getLocalizedFile(filePath, name, locale, null);

            if (file == null)
                is = this.getClass().getClassLoader().getResourceAsStream(name);
        }

        // A file that exists but cannot be opened yields null rather than an exception. The caller
        // owns the returned stream and must close it.
        if (file != null) {
            try {
                is = new FileInputStream(file);
            } catch (Throwable e) {
            }
        }

        return is;
    }


    public Locale getLocaleForUser(String userName) {
        // A null or empty name gets the JVM default and is not recorded.
        if (userName == null || userName.length() == 0)
            return Locale.getDefault();

        Locale locale = null;

        // Guarded by the userLocales lock rather than the instance lock, so locale lookups do not
        // wait on bundle loading.
        synchronized (userLocales) {
            // check if there is a user locale
            locale = (Locale) userLocales.get(userName);

            // add the user to the list, keyed on the default locale if no locale was found
            if (locale == null) {
                locale = Locale.getDefault();
                // The first lookup of a user pins the current default, so later changes to the JVM
                // default do not affect that user.
                userLocales.put(userName, locale);
            }
        }

        return locale;
    }

    public void setLocaleForUser(String userName, Locale locale) {
        // A null locale is ignored, and the user keeps any existing locale.
        if (locale == null) {
            // no-op
            return;
        }

        synchronized (userLocales) {
            // remove the entry from the collection
            Locale oldLocale = (Locale) userLocales.remove(userName);

            // place it back w/ new locale
            userLocales.put(userName, locale);

            // check length of locales, only time we'll want to remove is
            // if we just removed a user locale and no one is using it
            if (oldLocale != null) {

                // check that no one else is using the old hashmap
                boolean remove = true;

                Collection elemValues = userLocales.values();
                Iterator elems = elemValues.iterator();

                while (elems.hasNext()) {
                  Locale userLocale = (Locale) elems.next();
                  if (userLocale.equals(oldLocale))
                    remove = false;
                }

                // we can remove the map since we just replaced to the last one using it
                if (remove) {
                    // No other user has the old locale, so its string map is dropped and rebuilt
                    // on the next lookup. Locks are taken userLocales first, then this; code
                    // holding this must not then take userLocales.
                    synchronized(this) {
                        localeBundles.remove(oldLocale);
                    }
                }
            }
        }
    }

    public String report() {
        // Locks are taken userLocales first, then this, as in setLocaleForUser.
        synchronized (userLocales) {
            synchronized (this) {

                StringBuffer buf = new StringBuffer();

                // print out user locales

                buf.append("USER LOCALES: ");
                buf.append('\n');

                Collection elemValues = userLocales.values();
                Set keySet = userLocales.keySet();
                Iterator elems = elemValues.iterator();
                Iterator keys = keySet.iterator();
                while (elems.hasNext() && keys.hasNext()) {
                    Locale locale = (Locale) elems.next();
                    String userName = (String) keys.next();
                    buf.append( "  " + userName + ": " + locale.getDisplayName());
                    buf.append('\n');
                }

                buf.append('\n');

                // print out loaded bundles

                buf.append("LOADED BUNDLES: ");
                buf.append('\n');

                keySet = loadedBundles.keySet();
                keys = keySet.iterator();
                while (keys.hasNext()) {
                    String bundleName = (String) keys.next();
                    buf.append( "  " + bundleName);
                    buf.append('\n');
                }

                buf.append('\n');

                // print out the strings for each locale

                buf.append("BUNDLES FOR LOCALES: ");
                buf.append('\n');

                keys = localeBundles.keySet().iterator();
                elems = localeBundles.values().iterator();
                while (elems.hasNext() && keys.hasNext()) {
                    Locale locale = (Locale) keys.next();
                    HashMap props = (HashMap) elems.next();

                    buf.append('\n');
                    buf.append( "  " + locale.getDisplayName() );
                    buf.append('\n');
                    buf.append('\n');

                    Iterator  propKeys    = props.keySet().iterator();
                    while (propKeys.hasNext())
                    {
                        String  tag       = (String) propKeys.next();
                        buf.append("    " + tag + " = " + props.get(tag));
                        buf.append('\n');
                    }
                }

                return buf.toString();
            }
        }
    }

    public synchronized String reportHTML() {

        StringBuffer buf = new StringBuffer();

        // print out loaded bundles

        buf.append("LOADED BUNDLES: <ul>");

        Iterator keys = loadedBundles.keySet().iterator();
        while (keys.hasNext()) {
            String bundleName = (String) keys.next();
            buf.append( "<li>" + bundleName );
        }

        // print out the strings for each locale

        buf.append("</ul>BUNDLES FOR LOCALES: <ul>");

        keys = localeBundles.keySet().iterator();
        Iterator elems = localeBundles.values().iterator();
        while (elems.hasNext() && keys.hasNext()) {
            Locale locale = (Locale) keys.next();
            HashMap props = (HashMap) elems.next();

            buf.append( "<li>" + locale.getDisplayName() );

            buf.append("<ul>");

            Iterator propKeys = props.keySet().iterator();
            while (propKeys.hasNext()) {
                String tag = (String) propKeys.next();
                buf.append("<li><b>" + tag + "</b> = " + props.get(tag) );
                buf.append("</li>");
            }

            buf.append("</li></ul>");
        }

        return buf.toString();
    }

    public synchronized void reloadBundles() {
        // Both arrays come from the same unmodified map, so bundles[i] pairs with loaders[i].
        Object[] bundles = loadedBundles.keySet().toArray();
        Object[] loaders = loadedBundles.values().toArray();

        // Cleared first so loadBundle does not see each name as already loaded and strip its tags
        // through removeResourceBundle.
        loadedBundles.clear();

        Iterator elems = localeBundles.values().iterator();
        while (elems.hasNext()) {
            HashMap props = (HashMap) elems.next();
            // The maps are emptied but their locale entries are kept, so loadBundle refills every
            // locale already in use.
            props.clear();
        }

        for (int i = 0; i < bundles.length; i++) {
            String bundleName = (String) bundles[i];
            ClassLoader loader = (ClassLoader) loaders[i];

            loadBundle(bundleName, loader);
        }
    }

}
