package com.rendato.util.loader;

import java.io.File;

/**
 * Created for ".xml" files so they are tracked in the table, but never defines classes;
 * loadNewClass returns null for it.
 */
class XmlFileClassLoader extends FileClassLoader {

  protected XmlFileClassLoader(File newFile) {
    super(newFile);
  }

  /**
   * Actually, XML files don't have classes, so this method always throws the ClassNotFoundException.
   */
  protected byte[] loadClassData(String fullClassName) throws ClassNotFoundException {
    // Actually, XML files don't have classes, so throw the exception:
    throw new ClassNotFoundException(fullClassName);
  }

}
