/*
 * Checks ResourceManager's static string and file lookup. With no bundle registered, a key comes
 * back as itself. After TestStrings is added, keys resolve per locale, @[key] references expand,
 * and formatString fills in arguments; removing the bundle brings the fallback back. The other
 * tests cover picking a localized file, turning locales into strings and back, and per-user
 * locales. All of this state is static, which is why the first test removes the bundle it added.
 */
package com.rendato.util.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResourceManagerTest
{
    private static final String BUNDLE = "com.rendato.util.resource.TestStrings";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void looksUpFormatsAndExpandsStrings()
    {
        assertEquals("test.user", ResourceManager.getString("test.user"));
        // An unknown key comes back unchanged even when arguments are given.
        assertEquals("test.greeting", ResourceManager.formatString("test.greeting", new Object[] { "Ann" }));
        ResourceManager.addResourceBundle(BUNDLE);
        assertEquals("User", ResourceManager.getString("test.user"));
        assertEquals("Utilisateur", ResourceManager.getString("test.user", Locale.FRENCH));
        // A reference to a known key expands, while the unknown @[test.none] stays as written.
        assertEquals("See User and @[test.none].", ResourceManager.getString("test.ref"));
        assertEquals("Hello Ann, you are User number 3.",
                ResourceManager.formatString("test.greeting", new Object[] { "Ann", Integer.valueOf(3) }));
        // Removing the bundle undoes the static registration, so later tests start without it.
        ResourceManager.removeResourceBundle(BUNDLE);
        assertEquals("test.user", ResourceManager.getString("test.user", Locale.FRENCH));
    }

    @Test
    public void findsLocalizedFilesAndStreams() throws Exception
    {
        File dir = tmp.getRoot();
        Files.write(new File(dir, "help.html").toPath(), "plain".getBytes());
        Files.write(new File(dir, "help_fr.html").toPath(), "fr".getBytes());
        // Canada French has no help_fr_CA.html, so it falls back to the language-only
        // help_fr.html; US has no match at all and gets the plain file.
        assertEquals("help_fr.html", ResourceManager.getLocalizedFile(dir.getPath(), "help.html", Locale.CANADA_FRENCH).getName());
        assertEquals("help.html", ResourceManager.getLocalizedFile(dir.getPath(), "help.html", Locale.US).getName());
        InputStream in = ResourceManager.getResourceStream(dir.getPath(), "help.html", Locale.FRENCH);
        assertEquals("fr", new String(in.readAllBytes()));
        in.close();
        // The properties file is not in dir, so a non-null stream shows the lookup reaches past
        // the directory to where the bundle file lies on the class path.
        assertNotNull(ResourceManager.getResourceStream(dir.getPath(), "com/rendato/util/resource/TestStrings.properties", Locale.GERMAN));
    }

    @Test
    public void roundTripsLocaleStringsAndKeepsUserLocales()
    {
        Locale locale = new Locale("fr", "CA", "X");
        // Language, country and variant are joined by underscores, and makeLocaleFromString splits
        // them back into an equal Locale.
        assertEquals("fr_CA_X", ResourceManager.makeStringFromLocale(locale));
        assertEquals(locale, ResourceManager.makeLocaleFromString("fr_CA_X"));
        ResourceManager.setLocaleForUser("ann", Locale.FRENCH);
        assertEquals(Locale.FRENCH, ResourceManager.getLocaleForUser("ann"));
    }
}
