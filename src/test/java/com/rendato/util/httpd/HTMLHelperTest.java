/*
 * Checks the HTML template expander: marker replacement, literal percent signs and sub-templates
 * with parameters, and the page header and footer loaded from template files.
 */
package com.rendato.util.httpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class HTMLHelperTest
{
    @Test
    public void replacesMarkersLiteralPercentAndSubTemplates()
    {
        Map parms = new HashMap();
        parms.put("X", "1");
        parms.put("ROW", "<td>%name%</td>");
        // Worked case: %X% becomes 1, %% becomes %, %ROW name=disk% expands the ROW template with
        // name=disk into <td>disk</td>, an unknown %NONE% becomes empty, and a trailing lone %
        // stays as it is.
        assertEquals("a1b 50% <td>disk</td> [] 7%", HTMLHelper.replaceTemplate(
                "a%X%b 50%% %ROW name=disk% [%NONE%] 7%", parms));
    }

    @Test
    public void pageHeaderAndFooterComeFromTheTemplateFiles()
    {
        // The application name is set statically and shows up in the title as "Logs - Console".
        HttpServer.setApplicationName("Console");
        String page = HTMLHelper.replaceTemplate("%PAGE_HEADER PAGE_TITLE=Logs%<p>body</p>%PAGE_FOOTER%", new HashMap());
        assertTrue(page, page.startsWith("<html>") && page.contains("<title>Logs - Console</title>"));
        assertTrue(page, page.contains("<body style=\"\">") && page.contains("<p>body</p>"));
        assertTrue(page, page.contains(HTMLHelper.getLocalHostName()) && page.trim().endsWith("</html>"));
    }
}
