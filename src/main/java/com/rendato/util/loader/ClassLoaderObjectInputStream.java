/*
 * An ObjectInputStream that resolves every class named in the stream through the loader given to
 * its constructor.
 */
package com.rendato.util.loader;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

public class ClassLoaderObjectInputStream extends ObjectInputStream
{ 
  ClassLoader classLoader;
  
  public ClassLoaderObjectInputStream(InputStream inputStream, ClassLoader newClassLoader) throws IOException
  {
    super(inputStream);
    classLoader = newClassLoader;
  }
  
  protected Class resolveClass(ObjectStreamClass streamClass) throws IOException, ClassNotFoundException
  {
    // initialize is false, so the class is only loaded here, not initialized.
    return Class.forName(streamClass.getName(), false, classLoader);
  }
}
