package com.rendato.util.loader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class JarFileClassLoader extends FileClassLoader {

  /**
   * Stream over a jar entry that also closes the jar file when closed.
   */
  private static class ResourceInputStream extends InputStream {
    private InputStream is;
    private ZipFile jarFile;

    ResourceInputStream(InputStream is, ZipFile jarFile) {
      this.is = is;
      this.jarFile = jarFile;
    }

    public int read(byte[] b, int off, int len) throws IOException {
      return is.read(b, off, len);
    }
    public int read() throws IOException {
      return is.read();
    }
    public long skip(long n) throws IOException {
      return is.skip(n);
    }
    public int available() throws IOException {
      return is.available();
    }
    public void close() throws IOException {
      is.close();
      jarFile.close();
    }
  } // end ResourceInputStream class.

  /**
   * Opens jar URLs without the JVM's cache of open jars, so that a replaced jar is read as it
   * is now.
   */
  private static final URLStreamHandler UNCACHED_JAR_HANDLER = new URLStreamHandler() {
    protected URLConnection openConnection(URL url) throws IOException {
      URLConnection connection = new URL(url.toString()).openConnection();
      connection.setUseCaches(false);
      return connection;
    }
  };

  protected JarFileClassLoader(File newFile) {
    super(newFile);
  }

  /**
   * Synchronized, so one loader reads one class at a time.
   */
  synchronized protected byte[] loadClassData(String fullClassName) throws ClassNotFoundException {

    byte classData[] = null;

    // Example: "a.b.C" becomes "a/b/C.class".
    String classFileName = fullClassName.replace('.', '/') + ".class";

    ZipFile jarFile = null;
    try {
      // The jar is opened per call, so a file replaced on disk is read fresh; it is closed in
      // finally.
      jarFile = new ZipFile(file);
      ZipEntry jarEntry = jarFile.getEntry(classFileName);
      if (jarEntry == null)
        throw new ClassNotFoundException(fullClassName);
      InputStream classStream = jarFile.getInputStream(jarEntry);

      // Get size of class file:
      byte[] data = new byte[(int)jarEntry.getSize()];
      int remainLength = data.length;
      int readOffset = 0;
      int readLength = classStream.read(data, readOffset, remainLength);
      // Reads until the buffer is full or the stream ends. Example: size 1000 and a first read of
      // 600 leave remain 400 at offset 600.
      while ((readLength != -1) && (remainLength - readLength > 0)) {
        remainLength -= readLength;
        readOffset += readLength;
        readLength = classStream.read(data, readOffset, remainLength);
      }
      classStream.close();
      classData = data;
    }
    catch (Throwable except) {
      // Every failure, I/O included, becomes ClassNotFoundException, which loadNewClass treats as
      // not found.
      throw new ClassNotFoundException(fullClassName + ": " + except);
    }
    finally {
      if (jarFile != null) {
        try {
          jarFile.close();
        }
        catch (Exception e) {
        }
      }
    }
    return classData;
  }

  /**
   * This method first tries to return the resource from the System.
   * If it is not found there, it is located within this module.
   */
  protected URL findResource(String name) {
    // System resources win over jar entries.
    URL url = super.findResource(name);
    if (url != null)
      return url;

    ZipFile jarFile = null;
    try {
      jarFile = new ZipFile(file);
      ZipEntry jarEntry = jarFile.getEntry(name);
      if (jarEntry != null)
        url = new URL(null, "jar:file:" + file.getPath() + "!/" + name, UNCACHED_JAR_HANDLER);
    }
    catch (Throwable except) {
      url = null;
    }
    if (jarFile != null) {
      try {
        jarFile.close();
      }
      catch (Exception e) {
      }
    }
    return url;
  }

  /**
   * This method first tries to return the resource stream from the System.
   * If it is not found there, it is located within this module.
   */
  public InputStream getResourceAsStream(String name) {
    InputStream stream = super.getResourceAsStream(name);
    if (stream != null)
      return stream;

    ZipFile jarFile = null;
    try {
      jarFile = new ZipFile(file);
      ZipEntry jarEntry = jarFile.getEntry(name);
      if (jarEntry != null) {
        InputStream is = jarFile.getInputStream(jarEntry);
        // The jar stays open; the wrapper closes it with the stream.
        stream = new ResourceInputStream(is, jarFile);
      }
    }
    catch (Throwable e) {
    }
    // Closed here only when no stream was handed out.
    if (jarFile != null && stream == null) {
      try {
        jarFile.close();
      }
      catch (Exception e) {
      }
    }
    return stream;
  }

  public String toString() {
    return super.toString() + ": module " + getModuleName();
  }

}
