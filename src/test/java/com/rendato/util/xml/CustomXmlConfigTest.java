/*
 * Writes a default file, orig.xml, and a partial custom.xml into a temporary folder. It checks
 * that CustomXmlConfig answers from the custom values first and from the defaults otherwise.
 * Reopening the saved custom file on its own shows what saveDocument wrote, and comparing orig.xml
 * with its original text shows the edits never reached the defaults.
 */
package com.rendato.util.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.jdom.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CustomXmlConfigTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void customValuesOverDefaultsAreEditedAndSaved() throws Throwable
    {
        String dir = tmp.getRoot().getPath();
        String orig = "<cfg><a>1</a><b>2</b><c><d>4</d></c></cfg>";
        Files.writeString(new File(dir, "orig.xml").toPath(), orig);
        // custom.xml overrides a with 9 and holds an empty c, yet d is still read as 4 from the
        // defaults.
        Files.writeString(new File(dir, "custom.xml").toPath(), "<cfg><a>9</a><c/></cfg>");

        CustomXmlConfig config = new CustomXmlConfig("custom.xml", "orig.xml", dir);
        assertEquals("9", config.getChildValue("a"));
        assertEquals("2", config.getChildValue("b"));
        assertEquals("4", config.getChild("c").getChildText("d"));

        config.setChildValue("a", "10");
        config.setChild("b", new Element("b").setText("20"));
        config.addElement(new Element("e").setText("5"));
        config.removeElement(config.getChild("c"));
        config.saveDocument();

        // Reopened from custom.xml alone, b reads 20, e reads 5 and c is absent only because the
        // save wrote those edits.
        CustomXmlConfig saved = new CustomXmlConfig("custom.xml", dir);
        assertEquals("10", saved.getChildValue("a"));
        assertEquals("20", saved.getChildValue("b"));
        assertEquals("5", saved.getChildValue("e"));
        assertNull(saved.getChild("c"));
        assertEquals(orig, Files.readString(new File(dir, "orig.xml").toPath()));
    }
}
