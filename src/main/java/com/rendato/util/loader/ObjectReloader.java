package com.rendato.util.loader;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * This class allows a user to easily clone an object by using a separate ClassLoader.
 * This way, an object of an old class loaded with an old loader can be serialized
 * and read back with classes loaded in a new loader.
 */
public class ObjectReloader implements Runnable {

  protected PipedInputStream inputStream = null;
  protected PipedOutputStream outputStream = null;
  protected ObjectInputStream objectInput = null;
  protected ObjectOutputStream objectOutput = null;
  protected Thread writeThread = null;
  protected Object writeObject = null;

  public ObjectReloader(ClassLoader loader) throws IOException {
    outputStream = new PipedOutputStream();
    inputStream = new PipedInputStream(outputStream);
    // ObjectOutputStream writes its header on construction and ObjectInputStream reads one, so the
    // output side must exist first or the input constructor blocks.
    objectOutput = new ObjectOutputStream(outputStream);
    objectInput = new ClassLoaderObjectInputStream(inputStream, loader);
    // Now start those streams flowing to simulate a write and read:
    writeThread = new Thread(this);
    // A daemon, so that the loop for ever does not keep the JVM alive.
    writeThread.setDaemon(true);
    // A separate writer thread is needed because reading and writing both ends of a pipe on one
    // thread can deadlock once the pipe buffer fills.
    writeThread.start();
  }

  protected void finalize() throws IOException {
    objectInput.close();
    inputStream.close();
    objectOutput.close();
    outputStream.close();
  }

  public synchronized Object reloadObject(Object oldObject) throws IOException, ClassNotFoundException {
    // Do write:
    synchronized (writeThread) {
      // Single-slot handoff: the writer takes writeObject and resets it to null. Callers take
      // turns, so the read below gets this call's copy.
      writeObject = oldObject;
      writeThread.notify();
    }
    // Do read:
    return objectInput.readObject();
  }

  public void run() {
    while (true) {
      Object oldObject = null;
      synchronized (writeThread) {
        // The loop covers spurious wakeups and a notify that arrives before wait.
        while (writeObject == null) {
          try {
            writeThread.wait();
          }
          catch (InterruptedException except) {
            // OK. Loop through again and write next object.
          }
        }
        oldObject = writeObject;
        writeObject = null;
      }
      try {
        objectOutput.writeObject(oldObject);
        // Flushing keeps readObject from waiting on bytes still held in the buffer.
        objectOutput.flush(); // Make sure that it is written/flushed immediately from buffer.
        objectOutput.reset(); // Forget the objects written, so the next write sends them anew.
      }
      catch (IOException except) {
        // Note that this exception should really not ever occur. There are not multiple threads
        // writing on the same pipe.
      }
    }
  }

} // end ObjectReloader class.
