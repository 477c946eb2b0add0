package com.rendato.util.loader;

import com.rendato.util.log.ErrorLog;
import com.rendato.util.resource.ResourceManager;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

/**
 * A manager class for managing the loading, reloading and unloading
 * of xml files for new, changed or removed jar file and xml files.
 * When the changes are complete to the directory, a notification
 * message is sent out to allow the subclasses to create the managed
 * objects that those listeners managed. When a jar file is loaded, it's
 * associated classes go on the class path, and it's properties are
 * added to the resource manager. Only Java jar files
 * and standalone XML files are monitored.  Note, when a jar file is
 * processed, if a file with the name specified by
 * <code>MODULE_FILE_NAME</code> is not found in the jar file, no
 * document is loaded for the jar.
 */

public class DirectoryXmlLoadedManager extends XmlLoadedManager 
          implements DirectoryChangeListener {


  /**
   * Name of the module file expected in the jar file.
   */

  public static final String   MODULE_FILE_NAME = "module.xml";


  static {

    // load the resources bundle

    ResourceManager.addResourceBundle("com.rendato.util.loader.properties.loader");
  }


  /** Directory watcher. */

  private PolledDirectoryChangeManager        watch = null;


  /**
   * The table of file class loaders for use parsing the
   * xml files. It is only valid between beginDirectoryChange and
   * endDirectoryChange. This allows retrieval of the old class loader
   * (payload removal) before a new one is added (payload addition)
   */

  private Map currentFileLoaderTable = null;


  /**
   * List of new files, used during the start of a directory change
   * scan. If new xml/jar files are found, the files are stored, and
   * not load until the end of the directory change. This allows
   * removed files to be processed first, so we dont try to load new
   * files before the old ones have been unloaded.
   */

  private ArrayList     newFiles = null;


  /**
   * List of changed files, used during the start of a directory
   * change scan. If changed xml/jar files are found, the files are
   * stored, and not load until the end of the directory change. This
   * allows removed files to be processed first, so we dont try
   * reloading files for xml files that have been removed.
   */

  private ArrayList     changedFiles = null;


  /**
   * List of removed files, used during the start of a directory
   * change scan. If removed xml/jar files are found, the files are
   * stored, and processed first at the end of the directory change.
   */

  private ArrayList     removedFiles = null;


  /**
   * Constructor.
   *
   *@param   dirName   Name of directory to monitor for new, removed or changed files.
   *@param   timer     <code>Timer</code> object to schedule polling jobs on.
   *@param   pollInterval   Directory polling period in milliseconds.
   */

  public DirectoryXmlLoadedManager(String dirName, Timer timer, long pollInterval) {

    // add the directory to the loader manager

    FileClassLoaderManager.addDirectory(dirName);

    // create the directory change watcher

    watch = new PolledDirectoryChangeManager(dirName, timer, pollInterval);
    // Registers for the scan callbacks. The file lists and currentFileLoaderTable are set only
    // between beginDirectoryChange and endDirectoryChange.
    watch.addDirectoryChangeListener(this);
  }


  /**
   * Constructor.
   *
   *@param   timer     <code>Timer</code> object to schedule polling jobs on.
   *@param   pollInterval   Directory polling period in milliseconds.
   */

  public DirectoryXmlLoadedManager(Timer timer, long pollInterval) {

    // Unlike the other constructor, this one adds no directory to FileClassLoaderManager.
    watch = new PolledDirectoryChangeManager(timer, pollInterval);
    watch.addDirectoryChangeListener(this);
  }


  /** Start the directory change manager. */

  public void start() {

    watch.start();
  }


  /** Fire a directory change scan. */

  public void scanDirectory() {
    watch.scanDirectory();
  }


  /** Start polling the directory. */

  public void startPolling() {
    watch.startPolling();
  }


  /** Stop polling the directory. */

  public void stopPolling() {
    watch.stopPolling();
  }


  /**
   * Set the polling interval time.
   *
   *@param  pollInterval   Poll interval in milliseconds.
   */

  public void setPollInterval(long pollInterval) {
    watch.setPollInterval(pollInterval);
  }


  /**
   * Get the polling interval time.
   *
   *@return                The poll interval in milliseconds.
   */

  public long getPollInterval() {
    return watch.getPollInterval();
  }


  /**
   * Get the loader to use for the module, resolved on the monitored
   * directory.
   *
   *@param  moduleName  String name of file to load.
   *@return             <code>FileClassLoader</code> of proper jar for file.
   */

  @Override
  protected FileClassLoader getLoaderForModule(String moduleName) {
    // Module names are resolved against the watcher's directory; an unknown name gets no loader.
    return FileClassLoaderManager.getInstance(new File(watch.getDirectory(), moduleName),
        FileClassLoaderManager.getCurrentFileLoaderTable());
  }


  /**
   * Create a document builder factory that does not resolve external
   * entities.
   *
   *@return             Configured <code>DocumentBuilderFactory</code>.
   */

  private static DocumentBuilderFactory newSecureDocumentBuilderFactory() {

    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

    try {
      // A parser may reject a feature (ParserConfigurationException) or, like crimson, lack
      // setFeature (AbstractMethodError). Then the second is not attempted and the parser keeps
      // its defaults for both.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    } catch (ParserConfigurationException | AbstractMethodError e) {
      // parser does not support these features, keep its defaults
    }

    return factory;
  }


  /**
   * Extract the core name from the file name passed
   * in, ie. the filename without the extension (".properties"),
   * with the path separators turned into dots.
   *
   *@param   fileName   The filename to extract the base string from.
   *@return             String containing the base filename minus extension.
   */

  private String extractBasePropName(String fileName) {

    // get the extension index

    int index = fileName.lastIndexOf('.');

    // get the substring

    String baseName = fileName.substring(0, index);

    // check for package component

    baseName = baseName.replace('/', '.');

    // For example, "com/x/msg.properties" gives "com.x.msg". Callers pass only names ending in
    // ".properties", so lastIndexOf always finds a dot.
    return baseName;
  }


  /**
   * Check if this is the "base" properties file, ie. not japanese
   * (_ja), french (_fr) etc.
   *
   *@param   fileName   The filename to check.
   *@return             True if this is the base properties file.
   */

  private boolean isBasePropName(String fileName) {

    // get the index from file name for slash

    int slash = fileName.lastIndexOf('/');

    // With no slash, the whole name is the file part, so an underscore anywhere, even at index 0,
    // excludes the file.
    if (slash < 0) {
      slash = 0;
    }

    // see if the file name beyond the last slash contains the
    // underscore, so japenese names are excluded.

    int underScore = fileName.lastIndexOf('_');

    // Only an underscore after the last slash excludes a file. "a/b/msg_ja.properties" gives false
    // and "a/b/msg.properties" gives true. "my_pkg/msg.properties" also gives true, because its
    // underscore lies before the slash.
    if (underScore < 0 || underScore < slash) {
      return true;
    }

    return false;
  }


  /**
   * Load the properties files for a jar file.
   *
   *@param  jarFile  Loaded jar file, open for reading.
   *@param  loader  <code>FileClassLoader</code> for the jar, 
   */

  private void loadPropertiesFiles(ZipFile jarFile, FileClassLoader loader) {

    Enumeration jarContents = jarFile.entries();

    while (jarContents.hasMoreElements()) {

      ZipEntry jarEntry = (ZipEntry)jarContents.nextElement();
      String fileName = jarEntry.getName();

      if (fileName.endsWith(".properties") && isBasePropName(fileName)) {

        String baseName = extractBasePropName(fileName);

        // Bundles are bound to the jar's loader, so unloadXmlFile can drop them with
        // removeResourceBundles(loader).
        ResourceManager.addResourceBundle(baseName, loader);
      }
    }
  }


  /**
   * Load the xml from a jar file.
   *
   *@param  newFile  <code>File</code> object to load.
   *@param  loader  <code>FileClassLoader</code> for the jar.
   *@return            Populated <code>Document</code>
   */

  private Document loadXmlFromJar(File newFile, FileClassLoader loader) {

    Document doc = null;
    ZipFile jarFile = null;

    try {

      // Properties are registered before the module file is looked up, so a jar without
      // MODULE_FILE_NAME still adds its bundles but returns a null document.
      jarFile = new ZipFile(newFile);

      // load the properties files

      loadPropertiesFiles(jarFile, loader);

      // get the module.xml file

      ZipEntry xmlEntry = jarFile.getEntry(MODULE_FILE_NAME);

      // see if we have the module.xml in the file

      if (xmlEntry != null) {

        // getEntry matches the exact entry name, so only a module.xml at the jar's root is used.
        DocumentBuilderFactory factory = newSecureDocumentBuilderFactory();

        DocumentBuilder builder = factory.newDocumentBuilder();

        // parse out of the zip entry

        InputStream stream = jarFile.getInputStream(xmlEntry);

        doc = builder.parse(stream);

        stream.close();

        // normalize merges adjacent text nodes, so readers see one text node per run of text.
        doc.getDocumentElement().normalize();
      }

    } catch (Throwable e) {

      // typically cannot read the jar file (security exception of the
      // corrupt file)

      Object[] data = new Object[2];

      data[0] = MODULE_FILE_NAME;
      data[1] = newFile.getName();

      ErrorLog.logException(getClass(), "error1", data, e, true);
    }

    // The jar is closed whether or not parsing succeeded; a failure to close is ignored.
    if (jarFile != null) {
      try {
        jarFile.close();
      } catch (Exception e) {
      }
    }

    return doc;
  }


  /**
   * Load the xml from a standalone file.
   *
   *@param  newFile  <code>File</code> object to load.
   *@return            Populated <code>Document</code>
   */

  private Document loadXmlFromFile(File newFile) {

    Document doc = null;

    try {

      DocumentBuilderFactory factory = newSecureDocumentBuilderFactory();

      DocumentBuilder builder = factory.newDocumentBuilder();

      // Parse the input file into a Document object based on the
      // xml file description

      doc = builder.parse(newFile);

      // if we get here, we should have a document

      doc.getDocumentElement().normalize();

    } catch (Throwable e) {

      // typically cannot read the file (security exception)

      Object[] data = new Object[1];

      data[0] = newFile.getName();

      ErrorLog.logException(getClass(), "error5", data, e, true);
    }

    return doc;
  }


  /**
   * Load the xml from the file or jar.
   *
   *@param  newFile  <code>File</code> object to load.
   *@param  loader  <code>FileClassLoader</code> for the file.
   *@return            Populated <code>Document</code>
   */

  private Document loadXmlDocument(File newFile, FileClassLoader loader) {

    Document doc = null;

    // Only ".jar" and ".xml" are read; any other name yields null, which callers treat as nothing
    // to load.
    if (newFile.getName().endsWith(".jar")) {
      doc = loadXmlFromJar(newFile, loader);
    } else if (newFile.getName().endsWith(".xml")) {
      doc = loadXmlFromFile(newFile);
    }

    return doc;
  }


  /**
   * Load the XML from a file.
   *
   *@param  newFile  <code>File</code> object to load.
   */

  private void loadXmlFile(File newFile) {

    try {

      // create the new loader

      FileClassLoader loader = FileClassLoaderManager.getInstance(newFile);

      // get the document

      Document doc = loadXmlDocument(newFile, loader);

      // A null document means the jar had no module file or parsing failed. In that case the
      // loader is neither stored nor reported.
      if (doc != null) {

        // store off the document and module/loader

        addXmlDocument(doc, loader);

        // notify listeners if we got the document

        notifyXmlLoaded(doc, loader);
      }

    } catch (Throwable e) {

      // typically cannot read the jar file (security exception of the
      // corrupt file)

      Object[] data = new Object[1];

      data[0] = newFile.getName();

      ErrorLog.logException(getClass(), "error2", data, e, true);
    }
  }


  /**
   * Reload the XML from a file.
   *
   *@param  changedFile  <code>File</code> object to reload.
   */

  private void reloadXmlFile(File changedFile) {

    try {

      // unload the old stuff, get the document and loader

      FileClassLoader unloader = 
        FileClassLoaderManager.getInstance(changedFile, currentFileLoaderTable);

      // The old loader comes from the table captured in beginDirectoryChange, because
      // removeClassLoaders has already dropped it from FileClassLoaderManager. The old document is
      // keyed by that loader.
      Document oldXml = (Document)loaderDocMap.remove(unloader);

      // unload all properties resource bundles of the old loader; the new one adds its own

      ResourceManager.removeResourceBundles(unloader);

      // now load the new stuff, get a new loader for the file

      FileClassLoader loader = FileClassLoaderManager.getInstance(changedFile);

      Document newXml = loadXmlDocument(changedFile, loader);

      // If the new document is null, the old one is already gone from loaderDocMap and no reload
      // is reported.
      if (newXml != null) {

        // we got the document, store it away

        addXmlDocument(newXml, loader);

        // notify listeners of change

        notifyXmlReloaded(oldXml, unloader, newXml, loader);
      }

    } catch (Throwable e) {

      // typically cannot read the jar file (security exception of the
      // corrupt file)

      Object[] data = new Object[1];

      data[0] = changedFile.getName();

      ErrorLog.logException(getClass(), "error3", data, e, true);
    }
  }


  /**
   * Remove the XML from a file.
   *
   *@param  oldFile  <code>File</code> object to remove.
   */

  private void unloadXmlFile(File oldFile) {

    try {

      // unload the old stuff, get the document and loader

      FileClassLoader loader = 
        FileClassLoaderManager.getInstance(oldFile, currentFileLoaderTable);
      
      // Same lookup through the captured table as in reloadXmlFile. The old loader's bundles are
      // removed before listeners are told.
      Document doc = (Document)loaderDocMap.remove(loader);

      // unload all properties resource bundles for class loader

      ResourceManager.removeResourceBundles(loader);

      // tell listeners XML unloaded

      notifyXmlUnloaded(doc, loader);

    } catch (Throwable e) {

      // typically cannot read the jar file (security exception on the
      // corrupt file)

      Object[] data = new Object[1];

      data[0] = oldFile.getName();

      ErrorLog.logException(getClass(), "error4", data, e, true);
    }
  }


  // --------------------------------------------------------------------------
  // DirectoryChangeListener interface method implementation
  // --------------------------------------------------------------------------


  /**
   * Notification that a directory change scan is beginning.
   *
   *@param directory Name of directory changing.
   */

  @Override
  public void beginDirectoryChange(File directory) {

    // tell everyone listening that we are beginning the change

    notifyBeginXmlChange();

    // get the current loader table

    currentFileLoaderTable = FileClassLoaderManager.getCurrentFileLoaderTable();

    // reset all the file lists to empty

    newFiles     = new ArrayList(10);
    changedFiles = new ArrayList(10);
    removedFiles = new ArrayList(10);
  }



  /**
   * For a list of files, remove all the class loaders and add the
   * modules found to the dependent set.
   *
   *@param fileList Files removed, and add their modules to set.
   *@param dependentFiles set of Files that are dependent.
   */

  private void removeClassLoaders(List fileList, Set dependentFiles) {

    // Each file joins the set, then its loader's dependent modules are handled the same way, for
    // as long as removeInstance returns a loader.
    for (int i = 0; i < fileList.size(); ++i) {

      File file = (File)fileList.get(i);

      dependentFiles.add(file);

      FileClassLoader loader = FileClassLoaderManager.removeInstance(file);

      if (loader != null) {
        removeClassLoaders(loader.getDependentModules(), dependentFiles);
      }
    }
  }


  /**
   * Notification that a directory change scan is ending.
   *
   *@param directory Name of directory changing.
   */

  @Override
  public void endDirectoryChange(File directory) {

    Set newChangedFiles = new HashSet();

    // iterate through both the changed and removed file list and
    // unload all the class loaders from the file loader manager

    removeClassLoaders(changedFiles, newChangedFiles);
    // Loaders for changed and removed files and their dependents leave FileClassLoaderManager
    // here. getInstance below therefore hands out new loaders, while the captured table still
    // holds the old ones.
    removeClassLoaders(removedFiles, newChangedFiles);
    newChangedFiles.removeAll(removedFiles);

    // iterate through the remove list and unload all the files

    int i;

    for (i = 0; i < removedFiles.size(); ++i) {

      // service the removed module

      unloadXmlFile((File)removedFiles.get(i));
    }

    // now iterate through all the changed files

    Iterator iter = newChangedFiles.iterator();

    // The set also holds dependent modules, but not the removed files; each is reloaded once and
    // in no defined order.
    while (iter.hasNext()) {
      reloadXmlFile((File)iter.next());
    }

    // iterate through the new files last, after the removed and changed

    for (i = 0; i < newFiles.size(); ++i) {

      // service the added module

      loadXmlFile((File)newFiles.get(i));
    }

    // drop the loader table of this change

    currentFileLoaderTable = null;

    // reset all the file lists

    newFiles     = null;
    changedFiles = null;
    removedFiles = null;

    // tell everyone listening that we are ending the change

    notifyEndXmlChange();
  }


  /**
   * Notification that a new file is there.
   *
   *@param newFile <code>File</code> object to add to the configuration.
   */

  @Override
  public void fileAdded(File newFile) {

    // check to see if its a file we are interested in

    if (newFile.getName().endsWith(".jar") ||
      newFile.getName().endsWith(".xml")) {
      // Files other than .jar and .xml are dropped; newFiles is null outside a scan.
      newFiles.add(newFile);
    }
  }


  /**
   * Notification that a file was removed.
   *
   *@param oldFile <code>File</code> object to remove from the configuration.
   */

  @Override
  public void fileRemoved(File oldFile) {

    // check to see if its a file we are interested in

    if (oldFile.getName().endsWith(".jar") ||
      oldFile.getName().endsWith(".xml")) {
      removedFiles.add(oldFile);
    }

  }


  /**
   * Notification that a file changed.
   *
   *@param changedFile <code>File</code> object that changed.
   */

  @Override
  public void fileChanged(File changedFile) {

    // check to see if its a file we are interested in

    if (changedFile.getName().endsWith(".jar") ||
      changedFile.getName().endsWith(".xml")) {
      changedFiles.add(changedFile);
    }
  }
}
