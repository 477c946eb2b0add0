package com.rendato.util.distributed;

import com.rendato.util.corba.CORBAHelper;
import com.rendato.util.net.IPAddress;
import com.rendato.util.net.IPRange;
import com.rendato.util.xml.XmlHelper;

import org.w3c.dom.Document;

/**
 * Test peer in its own process: a distributed server manager over a file, with the ORB settings
 * of its system properties, one IP range definition, and listeners for the data "greeting" and
 * the document "doc" that print what reaches them and answer with their own.
 * <p>
 * Usage: <code>DistributedPeer name ip file low high</code>
 */
public class DistributedPeer implements DistributedDataListener, DistributedDocumentListener
{
    public static void main(String[] args) throws Exception
    {
        CORBAHelper helper = CORBAHelper.getServerHelperImpl();
        helper.init(new String[0], null);
        XmlFileDistributedServerManager manager = new XmlFileDistributedServerManager(helper, args[0],
            new IPAddress(args[1]), "test", args[2]);
        IPRangeCriteriaDef.registerMe(manager);
        IPSubnetCriteriaDef.registerMe(manager);
        OSPFArea.registerMe(manager);
        manager.initialize();
        DistributedPeer peer = new DistributedPeer();
        manager.addDistributedDataListener("greeting", peer);
        manager.addDistributedDocumentListener("doc", peer);
        manager.addServerDefinition(new IPRangeCriteriaDef(new IPRange(args[3], args[4])));
        System.out.println("PEER UP");
        Thread.currentThread().join();
    }

    public Object getData(String id)
    {
        return "peer-data";
    }

    public void dataUpdated(String id, Object data)
    {
        System.out.println("DATA " + id + " " + data);
    }

    public Document getDocument(String id)
    {
        return XmlHelper.createDocumentFromString("<peer/>");
    }

    public void documentUpdated(String id, Document doc)
    {
        System.out.println("DOC " + id + " " + doc.getDocumentElement().getTagName());
    }
}
