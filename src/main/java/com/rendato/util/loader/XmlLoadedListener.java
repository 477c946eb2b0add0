package com.rendato.util.loader;

import org.w3c.dom.NodeList;

/**
 * This interface is used by classes that want to be notified when an XML document
 * is first loaded, reloaded or unloaded.
 */
public interface XmlLoadedListener {

  /**
   * This interface method contains the code to preform the new XML scanning.
   * @param tagName is the registered tag name that the nodes match.
   * @param topLevelNodes The top level XML nodes of the document being scanned.
   * @param loader The FileClassLoader used to load the entityClient that caused
   * loaded.xml and/or reloaded.xml to be invoked.
   */
  void xmlLoaded(String tagName, NodeList topLevelNodes, FileClassLoader loader);

  /**
   * This interface method contains the code to preform the reset of fields as part
   * of an XML re-scanning. This is invoked after any clients affected by the
   * reset are also reset, in order to prevent corruption problems with an XML
   * re-scan method invoking code on an existing client. Actually, it is best to
   * prevent a re-scan from re-opening existing clients.
   * @param tagName is the registered tag name that the nodes match.
   * @param oldTopLevelNodes is the list of XML nodes for the old classes being replaced.
   * This list can be used to help with the reset of changed fields (and many only
   * be needed if fields that were previously there are to be reset).
   * @param oldLoader The FileClassLoader used to load the old entityClient (version of
   * an entityClient that hasn't yet been reloaded).
   * @param newTopLevelNodes is the list of XML nodes for the entityClient instances
   * to be reloaded.
   * The topLevelNodes list can be used to be very selective about fields to reset. This
   * is especially significant if some fields are set by the user and should NOT be reset.
   * @param newLoader The FileClassLoader used to load the new entityClient (version of
   * entityClient that just reloaded).
   */
  void xmlReloaded(String tagName, NodeList oldTopLevelNodes, FileClassLoader oldLoader, NodeList newTopLevelNodes, FileClassLoader newLoader);

  /**
   * This interface method contains the code to clean up as part of an
   * XML un-scanning.
   * @param tagName is the registered tag name that the nodes match.
   * @param topLevelNodes The root list of XML nodes of the entityClient to unload.
   * The topLevelNodes list can be used to access the dataTypeClient elements constructed
   * from the entityClient to properly clean up the contents of the dataTypeClient (often
   * to filter this cleanup).
   * @param loader The FileClassLoader used to load the entityClient that caused
   * loaded.xml and/or reloaded.xml to be invoked.
   */
  void xmlUnloaded(String tagName, NodeList topLevelNodes, FileClassLoader loader);

  /*
   * This method is called to notify the scanner (e.g. a EntityModel) that a batch
   * of XML scans is beginning.
   * The batch will be updating modules that are highly interdependent and need to be
   * batched together.
   * Although NOT guaranteed, beginXML will always occur before endXML (unless the
   * beginXML failed).
   * Although it is reentrant to call beginXML more than once, it is up to each scanner
   * to ensure that beginXML is invoked at least once.
   * Actually, it is up to the scanner to ensure that ending is performed regardless
   * of any failures. E.g. if beginXML was invoked, then endXML should always be invoked.
   */
  void beginXmlChange();

  /*
   * This method is called to notify the scanner (e.g. a EntityModel) that the batch
   * of interdependent XML scans has terminated.
   * Although NOT guaranteed, beginXML will always occur before endXML (unless the
   * beginXML failed).
   * Actually, it is up to the scanner to ensure that ending is performed regardless
   * of any failures. E.g. if beginXML was invoked, then endXML should always be invoked.
   */
  void endXmlChange();

} // end XmlLoadedListener class.
