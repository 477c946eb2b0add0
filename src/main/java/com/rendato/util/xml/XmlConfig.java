package com.rendato.util.xml;

import com.rendato.util.Lock;
import com.rendato.util.ValueHelper;
import com.rendato.util.distributed.DistributedDocumentListener;
import com.rendato.util.distributed.DistributedServerManager;
import com.rendato.util.loader.FileChangeManager;
import com.rendato.util.log.ErrorLog;
import com.rendato.util.resource.ResourceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * A class to handle reading a configuration file in XML format.
 *
 * Each child element of the root element is a setting.  The element name
 * identifies the configuration value, and its contained text specifies the
 * value of the configuration information.  The optional type attribute
 * identifies the data type of the value.
 */
public class XmlConfig  {
    /** Register the resource bundle used for messages. */
    static { ResourceManager.addResourceBundle("com.rendato.util.xml.properties.XmlHelper"); }

    /** Type of possible event. */
    private static final int NONE = 0;
    private static final int CHANGED = 1;
    private static final int BEGIN = 2;
    private static final int END = 3;

    /** Name of the type attribute. */
    static final String TYPE_ATTR = "type";
    /** Name of the delimiter attribute. */
    static final String DELIM_ATTR = "delim";
    /** Name of the no-display attribute. */
    static final String NO_DISPLAY_ATTR = "no-display";
    /** Name of the time attribute. */
    static final String TIME_ATTR = "time";
    /** Name of the distribute attribute. */
    static final String DISTRIBUTE_ATTR = "distribute";

    /**
     * The helper class to handle modifications in the file.
     */
    private FileChangeManager manager = null;

    /**
     * Private helper value to holds the actual config data. Its own monitor guards it, so a
     * getter never reads it while a parse replaces a setting.
     */
    private Map configMap = Collections.synchronizedMap(new HashMap());

    /**
     * List of listeners for changes in the config file.  Need to synchronize
     * on this when changing or iterating over listenerList.
     */
    private Collection listenerList = new ArrayList();

    /**
     * Map of properties to their expected data types, used for setting
     * the XML. A Null indicates no defaults.
     */
    private Map tagTypes = null;
    
    /**
     * Lock for modifying the setting file.
     */
    private Lock modifyLock;

    /**
     * To dynamically distribute a marked setting .
     */
    private DistributedServerManager distManager = null;

    /**
     * Create the XmlConfig and read the given file for settings.
     * @param xmlFileName The XML file to read settings from.
     * @param timer The timer used to perform polling of the file.
     * @param pollInterval The interval used between each polling attempt.
     */
    public XmlConfig(String xmlFileName, Timer timer, long pollInterval) {
	// The lock is keyed by class and file name. It is assigned first, before anything in this
	// constructor can reach parseFile or getDocument, which both take it.
	modifyLock = new Lock(getClass(), xmlFileName);
	manager = new FileChangeManager(xmlFileName, timer, pollInterval);
	manager.addFileChangeListener(new FileListener(this));
	readFile();
    }

    /**
     * Create the XmlConfig and read the given file for settings.  The tagTypes
     * parameter is used to allow the user to allow the XmlConfig to handle
     * values that are specified in XML config files without the
     * type attribute.  The tagTypes parameter is a map that maps tags to the
     * class names stored as Strings that should be set for those corrisponding
     * tags.
     * @param xmlFileName The XML file to read settings from.
     * @param timer The timer used to perform polling of the file.
     * @param pollInterval The interval used between each polling attempt.
     * @param tagTypes map from config tags to class names as Strings.
     */
    public XmlConfig(String xmlFileName, Timer timer, long pollInterval,
		     Map tagTypes) throws IllegalArgumentException {
	modifyLock = new Lock(getClass(), xmlFileName);
	this.tagTypes = tagTypes;
	// The map is checked before the file is first read, because parseSetting consults it while
	// reading. A bad map fails construction with no settings loaded.
	confirmTagTypes(); //throws IllegalArgumentException
	manager = new FileChangeManager(xmlFileName, timer, pollInterval);
	manager.addFileChangeListener(new FileListener(this));
	readFile();
    }

    /**
     * Helper method to confim that the tagTypes parameter to the 
     * constructor is properly filled out.
     * @throws IllegalArgumentException With generic error message indicating
     *  that it is up to the developer to find the error.
     */
    private void confirmTagTypes() throws IllegalArgumentException {
        // Checking stops at the first bad entry, and the message gives the kind of error but not
        // which key. A null key or value throws NullPointerException from getClass() instead.
        Iterator keyIterator = tagTypes.keySet().iterator();
        boolean foundError = false;
        String errorMessage = "\n\nError: XmlConfig.confirmTagTypes:\n";
        while (keyIterator.hasNext() && !foundError) {
            Object key = keyIterator.next();
            if (key.getClass().equals(String.class)) {
                Object value = tagTypes.get(key);
                if (value.getClass().equals(String.class)) {
                    String valueString = (String) value;
                    // Only fully qualified wrapper names pass, such as "java.lang.Integer". "int"
                    // or "Integer" is rejected.
                    if (valueString.equals(String.class.getName()) || 
                        valueString.equals(Integer.class.getName()) ||
                        valueString.equals(Long.class.getName()) ||
                        valueString.equals(Short.class.getName()) ||
                        valueString.equals(Double.class.getName()) ||
                        valueString.equals(Float.class.getName()) ||
                        valueString.equals(Boolean.class.getName())) {
                    //good value, no op.
                    } else {
                        foundError = true;
                        errorMessage += "value must be one of the following:\n"
                            + " java.lang.String \n java.lang.Integer \n "
                            + "java.lang.Long \n java.lang.Short\n "
                            + "java.lang.Double \n java.lang.Float\n "
                            + "java.lang.Boolean\n\n";
                    }
                } else {
                    foundError = true;
                    errorMessage += " value must be of type java.lang.String\n\n";
                }
            } else {
                foundError = true;
                errorMessage += " key must be of type java.lang.String\n\n";
            }
            if (foundError) {
                throw new IllegalArgumentException(errorMessage);
            }
        }
    }
    
    /**
     * Register with the distributed server manager, apply any distributed
     * document already available and distribute the local settings.
     */
    public void setDistributedServerManager(
            DistributedServerManager serverManager) {
        if (serverManager != null) {
            distManager = serverManager;
            // Distributed documents are keyed by the bare file name, so files with the same name
            // in different directories share one key.
            String fileName = manager.getFile().getName();
            // Order matters here. The listener is registered first, then a document the manager
            // already holds is applied to the local file, and only then is the local file sent
            // out. The copy sent therefore already carries any newer remote values.
            distManager.addDistributedDocumentListener(fileName,
                new DistributedConfigListener(this));
            Document distDoc = distManager.getDistributedDocument(fileName);
            if (distDoc != null ) {
                // documentUpdated writes only settings whose time stamp is newer than the file's,
                // and it does not redistribute them.
                documentUpdated(fileName, distDoc);
            }
            distManager.distributeDocument(fileName, getDocument(fileName));
        }
    }

    /**
     * Prep a document to be distributed, it only keeps the elements 
     * that have a distribute attribute and removes any element 
     * whose name is not in the includeTags list unless it is null then all
     * elements with the distrubte attribute will remain.
     * @param  Document to be made distributable
     * @param Array of dom element names ones to be included.
     */
    private void makeDistributableDoc(Document doc, ArrayList includeTags) {
        if (doc != null) {
            Element root = doc.getDocumentElement();
            Node childNode = root.getFirstChild();
            ArrayList removes = new ArrayList();
	    // Nodes are collected during the walk and removed afterwards, because removing one during
	    // the walk would break getNextSibling().
	    for (; childNode != null; 
                 childNode = childNode.getNextSibling()) {
                // Text, comment and other non-element children are dropped. So are elements not
                // named in includeTags when that list is not null.
                if(childNode.getNodeType() == Node.ELEMENT_NODE && (
                        includeTags == null || includeTags.contains(
                        childNode.getNodeName()))) {
                    String dist = XmlHelper.getElementAttrValue(
                                      (Element) childNode, 
                                      DISTRIBUTE_ATTR);
                    // Any non-empty distribute value keeps the element, so distribute="false" is
                    // still distributed.
                    if (dist == null || dist.length() == 0) {
                        removes.add(childNode);
                    }
                } else {
                    removes.add(childNode);
                }
            }
            for (int i = 0; i < removes.size(); i++) {
                root.removeChild((Node) removes.get(i));
            }
        }
    }

    /**
     * Read the config file and reduce it to its distributable settings.
     * @param name Name of the distributed document.
     * @return the distributable document, or null if the file can't be read.
     */
    private Document getDocument(String name) {
        Document configDoc = null;
        modifyLock.lock();
        try { 
	    //Create a basic Document
	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    DocumentBuilder builder = factory.newDocumentBuilder();
	    // The file is read under the same lock modifySettings runs under when called from this
	    // class, so it is not read while being rewritten here.
	    configDoc = builder.parse(manager.getFile());
        } catch (Throwable e) {
        } finally {
	    modifyLock.unlock();
	}
        // configDoc is null when the file is missing or does not parse.
        if (configDoc != null) {
	    //Do the real work
	    Element root = configDoc.getDocumentElement();
	    root.normalize();
            // The document is pruned in place. Passing null keeps every element marked with the
            // distribute attribute.
            makeDistributableDoc(configDoc, null);
        }
        return configDoc;
    }

    /**
     * Update the local configuration file with the stored distributed
     * configuration file.
     * @param name Name of the DistributedConfig
     * @param doc The document to copy over the local contents with.
     */
    private void documentUpdated(String name, Document doc) {
        modifyLock.lock();
        try {
            Element root = doc.getDocumentElement();
            ArrayList settings = new ArrayList();
	    for (Node childNode = root.getFirstChild(); childNode != null; 
		 childNode = childNode.getNextSibling()) {
		ConfigSetting newSetting = null;
		// Elements whose value fails to parse yield null from parseSetting and are skipped. The
		// local file is passed only to name it in the logged error.
		if(childNode.getNodeType() == Node.ELEMENT_NODE && (newSetting =
		   parseSetting((Element)childNode, manager.getFile())) != null) {
                    settings.add(newSetting);
		}
	    }
            // Passing false keeps a received update from being sent back out. Only settings
            // stamped newer than the local file's are written.
            modifySettings(settings, false);
        } catch (Throwable e) {
	    Object[] data = new Object[]{name, manager.getFile().getName()};
	    ErrorLog.logException(XmlConfig.class, "error5", data, e, true);
        } finally {
	    modifyLock.unlock();
	}
	// Re-parse the file so that our settings reflect the new values.
	readFile();
    }
    
    
    /**
     * Start the file change manager.
     */
    public void start() {
        manager.start();
    }
  
    /**
     * Read the settings from the file and update listeners of any new
     * changes.
     */
    public void readFile() {
	manager.scanFile();
    }
  
    /**
     * Start the polling engine.  Must be stopped by a later call to
     * stopPolling().
     */
    public void startPolling() {
        manager.startPolling();
    }

    /**
     * Stop the polling engine.
     */
    public void stopPolling( ) {
        manager.stopPolling();
    }

    /**
     * Set the poll interval for this XML config.
     * @param pollInterval the desired poll interval.
     */
    public void setPollInterval(long pollInterval) {
	manager.setPollInterval(pollInterval);
    }

    /**
     * Read the poll interval. This may give a different value than requested
     * by the set method if that value is invalid.
     * @return the current poll interval.
     */
    public long getPollInterval() {
	return manager.getPollInterval();
    }

    /**
     * Add a ConfigChangeListener
     * @param listener to be added
     */
    public void addConfigChangeListener(ConfigChangeListener listener) {
	synchronized (listenerList) {
	    listenerList.add(listener);
	}
    }

    /**
     * Remove a ConfigChangeListener
     * @param listener to be removed
     */
    public void removeConfigChangeListener(ConfigChangeListener listener) {
	synchronized (listenerList) {
	    listenerList.remove(listener);
	}
    }

    /**
     * Get the boolean value for a config property.  If it has not been set,
     * return it's default value.
     */
    public boolean getBoolean(String configTag, boolean defaultValue) {
	ConfigSetting setting = (ConfigSetting) configMap.get(configTag);
	// Each getter requires the stored value to be exactly its own wrapper type. For example, a
	// setting holding an Integer makes getLong(tag, 9) return 9.
	if (setting != null && setting.value instanceof Boolean)
 	    return ((Boolean)setting.value).booleanValue();
	else
	    return defaultValue;
    }

    /**
     * Get the integer value for a config property.  If it has not been set, 
     * return it's default value.
     */
    public int getInteger(String configTag, int defaultValue) {
	ConfigSetting setting = (ConfigSetting) configMap.get(configTag);
	if (setting != null && setting.value instanceof Integer)
	    return ((Integer)setting.value).intValue();
	else
	    return defaultValue;
    }

    /**
     * Get the long value for a config property.  If it has not been set,
     * return it's default value.
     */
    public long getLong(String configTag, long defaultValue) {
	ConfigSetting setting = (ConfigSetting) configMap.get(configTag);
	if (setting != null && setting.value instanceof Long)
	    return ((Long)setting.value).longValue();
	else
	    return defaultValue;
    }

    /**
     * Get the String value for a config property.  If it has not been set,
     * return it's default value.
     */
    public String getString(String configTag, String defaultValue) {
	ConfigSetting setting = (ConfigSetting) configMap.get(configTag);
	if (setting != null && setting.value instanceof String)
	    return (String)setting.value;
	else
	    return defaultValue;
    }

    /**
     * Get the double value for a config property.  If it has not been set, 
     * return it's default value.
     */
    public double getDouble(String configTag, double defaultValue) {
	ConfigSetting setting = (ConfigSetting) configMap.get(configTag);
	if (setting != null && setting.value instanceof Double)
	    return ((Double)setting.value).doubleValue();
	else
	    return defaultValue;
    }


    /**
     * Get the float value for a config property.  If it has not been set, 
     * return it's default value.
     */
    public float getFloat(String configTag, float defaultValue) {
	ConfigSetting setting = (ConfigSetting) configMap.get(configTag);
	if (setting != null && setting.value instanceof Float)
	    return ((Float)setting.value).floatValue();
	else
	    return defaultValue;
    }

    /**
     * Get the short value for a config property.  If it has not been set,
     * return it's default value.
     */
    public short getShort(String configTag, short defaultValue) {
	ConfigSetting setting = (ConfigSetting) configMap.get(configTag);
	if (setting != null && setting.value instanceof Short)
	    return ((Short)setting.value).shortValue();
	else
	    return defaultValue;
    }

    /**
     * Get the value for a config property, which could be any type
     * supported by XmlConfig.  If it has not been set, 
     * return null.
     */
    public Object getObject(String configTag) {
	ConfigSetting setting = (ConfigSetting) configMap.get(configTag);
	// Returns null for an unknown tag.
	return setting != null ? setting.value : null;
    }

    /**
     * Get the String that represents the value.  If the value is an array type,
     * then the string representation delimits the elements using the tag's
     * delimeter.
     */
    public String valueToString(String configTag, Object value) {
	// The tag's current delimiter is used, which is '\0' for an unknown tag.
	return ValueHelper.valueToString(value, getTagDelimiter(configTag));
    }
	
    /**
     *  Create a readable value string with the value of the given
     *  config tag.  If the value is an array type, then the value string
     *  delimits the elements using the tag's current delimeter.
     */
    public String configValueToString(String configTag) {
	return valueToString(configTag, getObject(configTag));
    }

    /**
     * Get the delimiter for a config property. If not set, return
     * '\0'.
     */
     public char getTagDelimiter(String configTag) {
	ConfigSetting setting = (ConfigSetting) configMap.get(configTag);
	return setting != null ? setting.delimiter : '\0';
    }

    /**
     * Get a list of all current config tags (keys into configMap).
     * @return the possibly empty String array.
     */
    public String[] getAllConfigTags() {
	String[] tags;
	synchronized (configMap) {
	    // The keys are copied under the configMap monitor, so the caller gets a snapshot that
	    // later parses do not change. The copy into String[] works because every key is a tag name
	    // String.
	    Object[] keys = configMap.keySet().toArray();
	    tags = new String[keys.length];
	    System.arraycopy(keys, 0, tags, 0, keys.length);
	}
	return tags;
    }
	
    /**
     * Get a list of current config tags (keys into configMap) that are
     * displayable.
     * @return the possibly empty String array.
     */
    public String[] getDisplayableConfigTags() {
	String[] tags;
	synchronized (configMap) {
	    ArrayList disp = new ArrayList(configMap.size());
	    Iterator iter = configMap.values().iterator();
	    while (iter.hasNext()) {
		ConfigSetting setting = (ConfigSetting)iter.next();
		// Settings with a non-empty no-display attribute are left out.
		if (setting.displayable)
		    disp.add(setting.tag);
	    }
	    tags = new String[disp.size()];
	    System.arraycopy(disp.toArray(), 0, tags, 0, disp.size());
	}
	return tags;
    }

    /**
     * Helper routine to set the passed in config settings in the XML file.
     * Only values of a newer time stamp than the existing file are saved.
     * @param settings - settings to save to the XML file.
     * @param distribute - whether to distribute the modified settings.
     */
    private void modifySettings(ArrayList settings, boolean distribute) 
			       throws Throwable {
	// An empty list does nothing: no parse and no write.
	if ( settings.size() > 0 ) {
	    // Parse the settings file.
	    DocumentBuilderFactory factory = 
		DocumentBuilderFactory.newInstance();
	    DocumentBuilder builder = factory.newDocumentBuilder();
	    // The file is parsed fresh rather than rebuilt from configMap. Only elements already
	    // present in the file can be updated.
	    Document doc = builder.parse(manager.getFile());
	    Element root = doc.getDocumentElement();
	    // normalize() merges adjacent text nodes, so the single text child removed below holds the
	    // whole old value.
	    root.normalize();
			
	    // Update the settings that are different
            ArrayList modifiedTags = new ArrayList();
	    Iterator iter = settings.iterator();
	    while (iter.hasNext()) {
		ConfigSetting setting = (ConfigSetting)iter.next();
		String tag = setting.tag;
		// Convert the value to a string.
		String value = valueToString(tag, setting.value);
				
		// Find the existing node in the XML file.
		Element 
		    node = (Element) XmlHelper.getChildElement(root, tag);
				
		// Tags missing from the file are ignored. A missing or unreadable time attribute counts as
		// 0. A setting stamped 1200 replaces one stamped 1000, while an equal stamp leaves the
		// element as it is.
		if ((node != null) && (setting.timeStamp > parseTimeStamp(node))) {
		    // Remove the old text from the node.
                    modifiedTags.add(node.getNodeName());
		    Node oldText = XmlHelper.getChildNodeOfType(node, 
								Node.TEXT_NODE);
		    if (oldText != null) node.removeChild(oldText);
					
		    // Add the new value to the node.
		    Text newText = doc.createTextNode(value);
		    node.appendChild(newText);
				
		    // Set the time attribute on the node.
		    node.setAttribute(TIME_ATTR, Long.toString(setting.timeStamp));
		} 
	    }
	    // The file is written only when at least one element changed. The callers reread it
	    // once modifyLock is released, since the file watcher holds its own lock while it waits
	    // for modifyLock.
	    if (modifiedTags.size() > 0) {
		// Write out the file we just read in with all of the new modified
		// settings.
		XmlHelper.writeDocument(doc, manager.getFile());
			
                if (distribute && distManager != null) {
                    // Pruning happens after the write because it strips the document in place;
                    // done earlier, it would cut the file down to distributed settings. Only
                    // changed tags that carry the distribute attribute are sent.
                    makeDistributableDoc(doc, modifiedTags);
                    distManager.distributeDocument(manager.getFile().getName(),
						   doc);
                }
	    }
	}
    }

    /**
     * Set the values in the XML configuration file corresponding to the tags
     * in tags.  Each value string at the same position in valueStrings is
     * parsed with the type of the tag's current value.  Only tags that
     * already have a value are modified.
     * @param tags The list of tags to set values for.
     * @param valueStrings The list of value strings to set the tags to.
     * @param locale The locale for error messages.
     * @throws IllegalArgumentException if a value string can't be parsed.
     */
    void modifyValues(ArrayList tags, ArrayList valueStrings,
		      Locale locale) throws Throwable {
	// The whole batch is built and written under the lock. A value that fails to parse throws
	// before anything is written, so no setting in the batch changes.
	modifyLock.lock();
	try {
	    // Build up the array of settings we will modify.
	    ArrayList settings = new ArrayList(tags.size());
	    Iterator tagIter = tags.iterator();
	    Iterator valueIter = valueStrings.iterator();
	    // When the lists differ in length, the extra entries are ignored. Null entries and tags
	    // without a current value are skipped silently.
	    while (tagIter.hasNext() && valueIter.hasNext()) {
		String tag = (String)tagIter.next();
		String valueStr = (String)valueIter.next();
				
		// Replace this value only if it exists.
		if (tag != null && valueStr != null) {
		    Object oldValue = getObject(tag);
		    if (oldValue != null) {
			
			// New text is parsed with the type of the current value and the tag's current
			// delimiter, so an edit cannot change a setting's type.
			String type = ValueHelper.valueClassToString(oldValue);
			try {
			    Object value =
				ValueHelper.parseValueText(valueStr, type,
							   getTagDelimiter(tag));
			    settings.add(new ConfigSetting(tag, value));
			} catch (NumberFormatException e) {
			    throw new IllegalArgumentException(
				ResourceManager.formatString(XmlConfig.class,
							     "badVal", new 
							     Object[]{valueStr,
								      tag},
							     locale));
			}
		    }
		}
	    }
	    
	    modifySettings(settings, true);
	} finally {
	    modifyLock.unlock();
	}
	// Re-parse the file so that our settings reflect the new values.
	readFile();
    }
	
    /**
     * Helper routine to notify associated listeners.  Catches and logs
     * any Throwable generated by listeners.
     * @param Listener to notify.
     * @param Type of change
     * @param configTag that changed
     * @param newValue of config tag
     * @param oldvalue of config tag
     */
    private void notifyListener(ConfigChangeListener listener, int type,
				String configTag, Object newValue, 
				Object oldValue) {
	// A failing listener is logged and does not stop the remaining listeners or the parse that
	// called it. NONE matches no branch and does nothing.
	try {
	    if (type == CHANGED)
		listener.configChanged(configTag, oldValue, newValue);
	    else if (type == BEGIN)
		listener.beginConfigChange();
	    else if (type == END) 
		listener.endConfigChange();
	} catch (Throwable e) {
	    // We have to use format for the name as it may be specific to the
	    // instance of the listener interface.
	    Object[] data = new Object[]{listener.getClass().getName(), 
					 type == CHANGED ? "fileChanged" :
					 type == BEGIN ? "beginConfigChange" :
					 "endConfigChange"};
	    ErrorLog.logException
		(XmlConfig.class, "error1", data, e, true);
	}
    }
	
    /**
     * Helper routine to notify listeners.  The passed in array of listeners
     * should be used, and not listenerList, since that may 
     * change as a result of notification.  Catches and logs
     * any Throwable generated by listeners.
     * @param Array of listeners to notify.
     * @param Type of change
     * @param configTag that changed
     * @param newValue of config tag
     * @param oldvalue of config tag
     */
    private void notifyListeners(Object[] listeners, int type,
				 String configTag, Object newValue,
				 Object oldValue) {
	// listeners is a snapshot, so a listener may add or remove listeners during its callback
	// without disturbing this loop.
	for (int i = 0; i < listeners.length; i++)
	    notifyListener((ConfigChangeListener)listeners[i], type, configTag,
			   newValue, oldValue);
    }
	
    /**
     * Helper routine to parse time stamp from the DOM Element.
     * @param A DOM Element.
     * @return A time as a long value
     */
    private long parseTimeStamp(Element node) {
	String timeStr = XmlHelper.getElementAttrValue(node, TIME_ATTR);
	long timeStamp = 0;
	// A missing, empty or non-numeric value gives 0; time="abc" is one example. Such a setting is
	// older than any stamped one.
	if (timeStr != null && timeStr.length() > 0) {
	    try { timeStamp = Long.parseLong(timeStr); } catch (Throwable e) {}
	}
	return timeStamp;
    }

    /**
     * Helper routine to parse individual setting in XML into a ConfigSetting
     * Involves unloading XML DOM attributes and text contained in the
     * config element and formatting that into a typed ConfigSetting object.
     * @param Element (assumed valid)
     * @param File (for generating error status message)
     * @return ConfigSetting on success, null on failure (logs error status).
     */
    private ConfigSetting parseSetting(Element node, File file) {
	ConfigSetting setting = null;
	String type = XmlHelper.getElementAttrValue(node, TYPE_ATTR);
	String strValue = XmlHelper.getElementText(node);
	String delimStr = XmlHelper.getElementAttrValue(node, DELIM_ATTR);

	// An explicit type attribute wins. tagTypes only supplies a type when the attribute is missing
	// or empty, and a tag absent from the map leaves type null.
	if (tagTypes != null ) {
	    if (type == null || type.length() == 0) {
		String tag = node.getTagName();
		type = (String) tagTypes.get(tag);
	    }
	}

	// NumberFormatException is a subclass of IllegalArgumentException, so its handler must come
	// before the broader one. Either failure is logged and null is returned.
	try {
	    // a missing value is treated as an empty string
	    if (strValue == null) strValue = ""; // empty string

	    // The whole delim string goes to the parser, but only its first character is stored, so
	    // delim=";," stores ';'.
	    Object value = ValueHelper.parseValueText(strValue, type, delimStr);
	    setting = new ConfigSetting(node.getNodeName(), value);			
			
	    // set the delimiter attribute for arrays
	    if (delimStr != null && delimStr.length() > 0)
		setting.delimiter = delimStr.charAt(0);

	    // set the displayable attribute
	    String attrValue = XmlHelper.getElementAttrValue(node, 
							NO_DISPLAY_ATTR);
	    if (attrValue != null && attrValue.length() > 0)
		setting.displayable = false;

	    // Set the distribute attribute
	    attrValue = XmlHelper.getElementAttrValue(node, DISTRIBUTE_ATTR);
	    // Any non-empty value marks the setting for distribution.
	    if (attrValue != null && attrValue.length() > 0)
		setting.distribute = true;

	    // Finally, set its time stamp
	    setting.timeStamp = parseTimeStamp(node);
			
	} catch (NumberFormatException e) {
	    Object[] data = new Object[]{strValue, node.getNodeName(), type,
					 file.getName()};
	    ErrorLog.logException(XmlConfig.class, "error2", data, e, 
				  false);
	} catch (IllegalArgumentException e) {
	    Object[] data = new Object[]{type, node.getNodeName(), 
					 file.getName()};
	    ErrorLog.log(XmlConfig.class, "error4", data);
	}
	return setting;
    }

    /**
     * Read and parse the given config file.  Modifies configMap.
     * This method assumes that the given file is a potentially valid
     * config file.
     * @return true on success, false on failure, whereupon the error
     * will also be logged in the ErrorLog.
     */
    private boolean parseFile(File file) {
	modifyLock.lock();
	boolean result = false;
	try {
	    // Create a basic Document
	    DocumentBuilderFactory factory = 
		DocumentBuilderFactory.newInstance();
	    DocumentBuilder builder = factory.newDocumentBuilder();
	    Document doc = builder.parse(file);

	    // Do the real work
	    Element root = doc.getDocumentElement();
	    root.normalize();

	    // loop through all of the children element nodes (this is
	    // the actual config setting), parsing 
	    // individual settings as we go

	    // notify listeners of begin config change only once and
	    // only if we make some actual changes
	    Object[] listeners = null;
	    // Listeners are copied before configMap is locked, and that one copy serves the whole
	    // parse.
	    synchronized (listenerList) {
		listeners = listenerList.toArray();
	    }
	    boolean notifiedBegin = false;
		
	    // Listeners run while this thread holds the configMap monitor. Calls back into this object
	    // from the same thread work, but other threads calling the getters, getAllConfigTags or
	    // getDisplayableConfigTags wait until the parse finishes.
	    synchronized (configMap) {
		for (Node childNode = root.getFirstChild(); childNode != null; 
		     childNode = childNode.getNextSibling()) {
		    ConfigSetting newSetting = null;
		    if(childNode.getNodeType() == Node.ELEMENT_NODE && 
		       (newSetting = parseSetting((Element)childNode, file)) != null) {
						
			// found a valid change, this is defined as a new
			//	setting or a newer setting
						
			String tag = newSetting.tag;
			ConfigSetting current = (ConfigSetting)configMap.
			    get(tag);
			// Only tags present in the file are touched here, so a tag removed from the file keeps
			// its last value.
			if (current == null || !newSetting.equals(current)) {
			    Object curValue = current != null ? 
				current.value : null;
			    // A setting that differs only in attributes, such as its time stamp, is stored
			    // without any event.
			    boolean valueChanged = !ValueHelper.valuesEqual
				(newSetting.value, curValue);

			    // value changed - notify listeners
			    if (valueChanged && !notifiedBegin) {
				notifyListeners(listeners, BEGIN, null, 
						null, null);
				notifiedBegin = true;
			    }

			    // update the config value
			    configMap.remove(tag);
			    configMap.put(tag, newSetting);

			    // notify listeners of change
			    if (valueChanged)
				notifyListeners(listeners, CHANGED, tag,
						newSetting.value, curValue);
			}
		    }
		}
	    }
	    
	    if (notifiedBegin)
		notifyListeners(listeners, END, null, null, null);
	    result = true;
        } catch (Throwable e) {
	    // Settings applied before a failure stay in configMap. The error is logged and false is
	    // returned.
	    Object[] data = new Object[]{file.getName()};
	    ErrorLog.logException(XmlConfig.class, "error3", data, 
				  e, false);
	} finally {
	    modifyLock.unlock();
	}
	return result;
    }


    /**
     * Handler for file addition notifications.  Should NOT be called by
     * external classes.
     */
    void fileAdded(File file) {
	parseFile(file);
    }

    /**
     * Handler for file removal notifications.  Should NOT be called by
     * external classes.
     */
    void fileRemoved(File file) {
    }

    /**
     * Handler for file change notifications.  Should NOT be called by
     * external classes.
     */
    void fileChanged(File file) {
	parseFile(file);
    }
	
    /**
     * Listener for distributed config changes.
     */
    private static class DistributedConfigListener 
	implements DistributedDocumentListener {
	/**
	 * This static class holds an explicit reference, through which the distribution manager
	 * reaches the private getDocument and documentUpdated.
	 */
	XmlConfig config;
        DistributedConfigListener(XmlConfig config) {
            this.config = config;
        }
        public Document getDocument(String name) {
	    return config.getDocument(name);
        }
	public void documentUpdated(String name, Document doc) {
            config.documentUpdated(name, doc);
        }
    }
}
