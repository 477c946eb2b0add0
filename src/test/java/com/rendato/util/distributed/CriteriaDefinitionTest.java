/*
 * Checks the three criteria definitions, an IP range, an IP subnet and an OSPF area, on which
 * addresses each claims and on their XML round trip.
 */
package com.rendato.util.distributed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rendato.util.net.IPAddress;
import com.rendato.util.net.IPRange;
import com.rendato.util.net.IPSubnet;
import com.rendato.util.xml.XmlHelper;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The three criteria definitions: the addresses they claim and their XML form.
 */
public class CriteriaDefinitionTest
{
    private static IPAddress ip(String ip) throws Exception
    {
        return new IPAddress(ip);
    }

    @Test
    public void definitionsClaimAddressesAndSurviveXml() throws Exception
    {
        IPRangeCriteriaDef range = new IPRangeCriteriaDef(new IPRange("10.1.0.0", "10.1.0.255"));
        IPSubnetCriteriaDef subnet = new IPSubnetCriteriaDef(new IPSubnet(ip("10.3.0.0"), ip("255.255.0.0")));
        OSPFArea area = new OSPFArea(7);
        // The range claims an address inside it with 0 and one outside with -1.
        assertEquals(0, range.definesIPAddress(ip("10.1.0.7")));
        assertEquals(-1, range.definesIPAddress(ip("10.1.1.0")));
        // For a matching address the subnet answers 16, the number of one bits in its mask
        // 255.255.0.0.
        assertEquals(16, subnet.definesIPAddress(ip("10.3.9.9")));
        assertEquals(-1, subnet.definesIPAddress(ip("10.4.0.1")));
        // The area claims no address.
        assertEquals(-1, area.definesIPAddress(ip("10.1.0.7")));

        Document doc = XmlHelper.createDocumentFromString("<defs/>");
        CriteriaDefXmlParser[] defs = { range, subnet, area };
        for (int i = 0; i < defs.length; i++)
        {
            // Each definition is also its own parser: the element it writes must compare equal
            // with equalsXml and parse back to an equal definition.
            Element elem = defs[i].toXml(doc, (CriteriaDefinition) defs[i]);
            assertTrue(defs[i].equalsXml((CriteriaDefinition) defs[i], elem));
            assertEquals(defs[i], defs[i].fromXml(elem, "test"));
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void rangeWithLowAboveHighIsRefused() throws Exception
    {
        Element elem = XmlHelper.createDocumentFromString("<range low=\"10.0.0.9\" high=\"10.0.0.1\"/>")
            .getDocumentElement();
        CriteriaDefXmlParser parser = new IPRangeCriteriaDef(new IPRange("10.0.0.1", "10.0.0.9"));
        // Parsing a range whose low is above its high yields null, not an exception.
        assertNull(parser.fromXml(elem, "test"));
        // The expected IllegalArgumentException comes from constructing the reversed range
        // directly.
        new IPRange("10.0.0.9", "10.0.0.1");
    }
}
