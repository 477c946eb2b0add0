/*
 * Tests the XmlHelper DOM helpers: parsing a string, finding child and sibling elements, and
 * reading text, numbers and attributes. It also covers adding a text element, writing a node back
 * to a string, and comparing trees with equalsNode in document order or with sibling order
 * ignored. The last test checks that XmlEntityResolver serves a mapped DTD system id from the
 * classpath and returns null for an unmapped one.
 */
package com.rendato.util.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XmlHelperTest
{
    @Test
    public void domHelpersReadCompareAndWrite() throws Exception
    {
        Document doc = XmlHelper.createDocumentFromString("<r><!--c--><a x=\"1\"> t </a><b>7</b></r>");
        Element root = doc.getDocumentElement();
        Element a = (Element) XmlHelper.getChildElement(root, "a");
        Node b = XmlHelper.getNextSiblingElement(a);

        // The element's text " t " is returned trimmed to "t".
        assertEquals("t", XmlHelper.getElementText(a));
        assertEquals("b", b.getNodeName());
        assertEquals(7, XmlHelper.getElementInt(b));
        assertEquals("1", XmlHelper.getElementAttrValue(a, "x"));
        // The three-argument forms return null for a missing attribute or child.
        assertNull(XmlHelper.getElementAttrValue(a, "y", "test"));
        assertNull(XmlHelper.getChildElement(root, "z", "test"));

        XmlHelper.addTextElement(doc, root, "n", "a<b");
        String xml = XmlHelper.writeNodeAsString(root, true);
        // The written form keeps the comment and the untrimmed " t ", and escapes the added text
        // "a<b" as a&lt;b.
        assertEquals("<r><!--c--><a x=\"1\"> t </a><b>7</b><n>a&lt;b</n></r>", xml);
        assertTrue(XmlHelper.equalsNode(doc, XmlHelper.createDocumentFromString(xml), false));
        // The second root lacks the comment and a, so the comparison must fail.
        assertFalse(XmlHelper.equalsNode(root, XmlHelper.createDocumentFromString("<r><b>7</b></r>").getDocumentElement(), false));
    }

    @Test
    public void sortedCompareMatchesRunsOfSiblingsInAnyOrder() throws Exception
    {
        Document doc = XmlHelper.createDocumentFromString("<r><!--a--><!--b--><i>1</i><i>2</i></r>");
        // With sorting on, the children <i>2</i> and <i>1</i> match <i>1</i> and <i>2</i>, but
        // <i>1</i> and <i>3</i> have no match for 2.
        assertTrue(XmlHelper.equalsNode(doc, XmlHelper.createDocumentFromString("<r><!--a--><!--b--><i>2</i><i>1</i></r>"), true));
        assertFalse(XmlHelper.equalsNode(doc, XmlHelper.createDocumentFromString("<r><!--a--><!--b--><i>1</i><i>3</i></r>"), true));
    }

    @Test
    public void documentsWhoseDtdDeclaresAnInternalEntityCompare() throws Exception
    {
        String xml = "<!DOCTYPE r [<!ENTITY e \"text\">]><r/>";
        // The same text with an internal DTD entity, parsed twice, must compare equal.
        assertTrue(XmlHelper.equalsNode(XmlHelper.createDocumentFromString(xml), XmlHelper.createDocumentFromString(xml), false));
    }

    @Test
    public void entityResolverReadsMappedDtdFromTheClasspath() throws Exception
    {
        // Any system id ending in this suffix is answered from the classpath resource at the given
        // path.
        XmlEntityResolver.addSystemIdSuffixMapping("/web-app_2_3.dtd", "com/rendato/util/xml/web-app_2_3.dtd");
        XmlEntityResolver resolver = XmlEntityResolver.getInstance();

        InputSource source = resolver.resolveEntity(null, "http://java.sun.com/dtd/web-app_2_3.dtd");
        InputStream in = source.getByteStream();
        assertTrue(new String(in.readAllBytes()).contains("<!ELEMENT web-app ANY>"));
        in.close();
        // An unmapped id gives null, which under SAX leaves the parser to its default resolution.
        assertNull(resolver.resolveEntity("-//Unknown//EN", "http://example.invalid/x.dtd"));
    }
}
