/*
 * Runs both merge programs as separate JVMs through ProgramTestSupport in a temporary folder, then
 * checks the files they write and the usage or error text they print. AppConfigFileMerger joins
 * the XML files of a directory under one app-config root. XmlConfigFileMerger merges a new
 * settings file into the installed one in place.
 */
package com.rendato.util.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlConfigFileMergersTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String read(File f) throws Exception
    {
        return Files.readString(f.toPath());
    }

    @Test
    public void appConfigFileMergerJoinsTheDirectoryIntoAnOutputWithoutParentFolder() throws Exception
    {
        File apps = tmp.newFolder("apps");
        Files.writeString(new File(apps, "one.xml").toPath(), "<app-config><a>1</a></app-config>");
        Files.writeString(new File(apps, "two.xml").toPath(), "<other><b x=\"y\"/></other>");
        // notes.txt is not XML and two.xml has a different root, yet the expected output holds
        // only a and b under app-config: the text file is skipped, and only the children of each
        // root are copied.
        Files.writeString(new File(apps, "notes.txt").toPath(), "not xml");

        ProgramTestSupport.run(tmp.getRoot(), AppConfigFileMerger.class.getName(), "apps", "out.xml");

        // All whitespace is removed before comparing, so the merger's indentation does not matter;
        // endsWith allows a declaration before the root.
        String out = read(new File(tmp.getRoot(), "out.xml")).replaceAll("\\s", "");
        assertTrue(out, out.endsWith("<app-config><a>1</a><bx=\"y\"/></app-config>"));
        // Given one argument instead of two, the program prints its usage line.
        assertTrue(ProgramTestSupport.run(tmp.getRoot(), AppConfigFileMerger.class.getName(), "apps")
            .startsWith("Usage: merge <directory>"));
    }

    @Test
    public void xmlConfigFileMergerKeepsInstalledValuesAndAddsNewSettings() throws Exception
    {
        File orig = tmp.newFile("orig.xml");
        File neu = tmp.newFile("new.xml");
        Files.writeString(orig.toPath(), "<s><a type=\"java.lang.Integer\" time=\"5\">7</a></s>");
        Files.writeString(neu.toPath(), "<s><a type=\"java.lang.Long\" time=\"9\">1</a><!--b--><b>2</b></s>");

        ProgramTestSupport.run(tmp.getRoot(), XmlConfigFileMerger.class.getName(), "orig.xml", "new.xml");

        String merged = read(orig).replaceAll("\\s", "");
        // The merged a keeps the installed value 7 and time 5 but takes the new type Long, and the
        // comment and b from new.xml are appended after it.
        assertTrue(merged, merged.contains("<atype=\"java.lang.Long\"time=\"5\">7</a><!--b--><b>2</b></s>"));

        // When the new file is missing, the program prints this message and orig.xml stays exactly
        // as merged.
        String out = ProgramTestSupport.run(tmp.getRoot(), XmlConfigFileMerger.class.getName(), "orig.xml", "gone.xml");
        assertEquals("New file gone.xml does not exist", out.trim());
        assertEquals(merged, read(orig).replaceAll("\\s", ""));
        assertTrue(ProgramTestSupport.run(tmp.getRoot(), XmlConfigFileMerger.class.getName(), "orig.xml")
            .startsWith("Usage: merge_config <original> <new>"));
    }
}
