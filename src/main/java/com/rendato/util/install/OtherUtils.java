/*
 * Static helpers for an installer that copy streams, files and directory trees and delete files
 * and directories. Every stream copy ends in one read/write loop. That loop uses either a buffer
 * sized by the caller or a class-wide 64 KiB buffer, which callers take turns on by locking it.
 * File copies open both files and pass the streams to the two-argument loop. Directory copies walk
 * the source tree, recreating each directory and copying each file. Deletion walks a tree
 * depth-first, removing each directory's entries before the directory itself.
 */
package com.rendato.util.install;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class OtherUtils {

  //------------------------------------------------------------------------------------------------------//
  //FILE/DIRECTORY COPY UTILS

  //bufStreamCopy family
  private static final int BUFFER_SIZE = 64*1024;
  /**
   * Shared by every call to the two-argument bufStreamCopy, including every copyFile. Those calls
   * lock on this array, so concurrent copies wait for one another rather than writing into the
   * same bytes.
   */
  private static byte[] BUFFER = new byte[BUFFER_SIZE];

  public static long bufStreamCopy(InputStream is, OutputStream os, int bufferSizeInBytes) throws IOException {
      // Allocates a new buffer on each call, so this overload never contends for the shared one.
      byte[] b = new byte[bufferSizeInBytes];
      return bufStreamCopy(is, os, b);
  }

  public static long bufStreamCopy(InputStream is, OutputStream os)
          throws IOException {
      // Recreates the shared buffer if it is null. Locking on the array object itself means two
      // threads never fill it at the same time.
      if (BUFFER == null)
          BUFFER = new byte[BUFFER_SIZE];
      synchronized (BUFFER) {
          return bufStreamCopy(is, os, BUFFER);
      }
  }

  /**
   * Writes exactly the count each read returned, since a read may fill only part of b, and stops
   * when read returns -1. For example, 100000 bytes through a 65536-byte buffer take reads of
   * 65536 and 34464, and 100000 is returned. The output is flushed but neither stream is closed;
   * closing belongs to the caller.
   */
  public static long bufStreamCopy(InputStream is, OutputStream os, byte[] b) throws IOException {
      long bytes = 0;
      int read = is.read(b, 0, b.length);
      while (read != -1) {
          os.write(b, 0, read);
          bytes += read;
          read = is.read(b, 0, b.length);
      }
      os.flush();
      return bytes;
  }

  //Copy File
  public static void copyFile(File source, File destination) throws IOException {
      copyFile(source, destination, false );
  }

  public static void copyFile(File source, File destination, boolean overrideReadOnly) throws IOException {
      InputStream in = null;
      OutputStream out = null;
      boolean revertToReadOnly = false;
      //Check for read-only file; if overrideReadOnly, make it writable for the copy and restore it afterwards
      if ( overrideReadOnly && destination.exists() && !destination.canWrite() ) {
          revertToReadOnly = destination.setWritable( true );
          if ( !revertToReadOnly ) {
              System.err.println( "Unable to force overwrite of the read-only file '" + destination + "' due to lack of permissions" );
          }
      }
      try {
          in = new FileInputStream(source);
          // Opening a FileOutputStream truncates an existing destination before any byte is
          // copied.
          out = new FileOutputStream(destination);
          //delegate actual copy
          bufStreamCopy(in, out);
          //cleanup
          out.flush();
          out.close();
          in.close();
      } finally {
          // Runs after the normal path as well, so flush and close are repeated on streams the try
          // block already closed. The read-only flag is put back after the output is closed.
          if ( out != null ) { out.flush();out.close(); }
          if ( revertToReadOnly ) { destination.setWritable( false ); }
          if ( in != null )  { in.close(); }
      }
  }

  public static void copyFile(String source, String destination) throws IOException {
      copyFile(new File(source), new File(destination));
  }

  public static void copyFile(File source, String destination) throws IOException {
    copyFile(source, new File (destination));
  }

  public static void copyFile(String source, File destination) throws IOException {
    copyFile(new File(source), destination);
  }


  //Copy Directory
  public static void copyDirectory(File srcPath, String dstPath) throws IOException {
      copyDirectory( srcPath, dstPath, false );
  }
  /**
   * Copies the contents of srcPath recursively into dstPath, creating dstPath and its parents if
   * missing. Existing files are overwritten, read-only ones only with overrideReadOnly.
   */
  public static void copyDirectory(File srcPath, String dstPath, boolean overrideReadOnly) throws IOException {
      
      // Child paths below are built by string concatenation with this separator.
      String fileSep = System.getProperty("file.separator");
      //Check to ensure that the source is valid...
      if (!srcPath.exists()) {
          throw new FileNotFoundException("CopyDirectory: sourceDirectory " +
          srcPath + " not found.");
      } else if (!srcPath.isDirectory()) {
          throw new FileNotFoundException("CopyDirectory: sourceDirectory " +
          srcPath + " is not a directory.");
      }

      //Get a list of files & directories from this directory
      String[] filesAndDirs = srcPath.list();
      // list() gives bare entry names, which are joined to srcPath below to form full paths.
      int numberFiles = filesAndDirs.length;

      //Ensure here that dstPath is a directory, and that it exists...
      File dstDir = new File(dstPath);
      // Creates the destination before the empty check, so an empty source still yields an empty
      // destination directory.
      if (!dstDir.exists()) {
          if (!dstDir.mkdirs()) {
              throw new IOException("CopyDirectory: couldn't create directory " +
              dstDir.getAbsolutePath());
          }
      }

      //Catch case where there is nothing to copy
      if (numberFiles == 0) {
          return;
      }

      //Run through all files/directories
      //If directory, recursively call this method
      //If file, send to copyFile method.
      for (int i=0; i < numberFiles; i++) {
          
          // For example, srcPath "a" and entry "b.txt" give "a/b.txt" where the separator is "/".
          File currentFile = new File(srcPath.getPath() + fileSep + filesAndDirs[i]);
          
          if (currentFile.isDirectory()) {
              // Recursion depth follows the depth of the source tree, and overrideReadOnly is
              // passed down to every level.
              copyDirectory(currentFile, dstDir.getPath() + fileSep + currentFile.getName(), overrideReadOnly);
          } else {
              // dstDir was created before the loop, so this check matters only if it was removed
              // in the meantime.
              if (!dstDir.exists()) {
                  if (!dstDir.mkdirs()) {
                      throw new IOException("CopyDirectory: couldn't make directory " +
                      dstDir.getAbsolutePath());
                  }
              }
              File newFile = new File(dstDir.getPath() + fileSep + currentFile.getName());
              copyFile(currentFile, newFile, overrideReadOnly);
          }
      }
  }

  public static void copyDirectory(File srcPath, File dstPath) throws IOException {
      // Passes the absolute destination path and leaves overrideReadOnly false.
      copyDirectory(srcPath, dstPath.getAbsolutePath());
  }
  public static void copyDirectory(String srcPath, File dstPath) throws IOException {
      copyDirectory(new File(srcPath), dstPath.getAbsolutePath());
  }
  public static void copyDirectory(String srcPath, String dstPath) throws IOException {
      copyDirectory(new File(srcPath), dstPath, false );
  }
  public static void copyDirectory(String srcPath, String dstPath, boolean overrideReadOnly) throws IOException {
      copyDirectory(new File(srcPath), dstPath, overrideReadOnly);
  }

  //------------------------------------------------------------------------------------------------------//
  //DELETE UTILS

  //Delete Directory
  public static boolean deleteDirectory(File dir) throws IOException{
      // isDirectory() is false for a path that does not exist too, so such a path throws below
      // with the "is a file" message. A subdirectory whose removal returns false stops the walk
      // and returns false, leaving the remaining entries in place. A plain file that cannot be
      // deleted throws. The final result is that of deleting dir itself once it is emptied.
      if ( dir.isDirectory() ) {
      
          String fileSep = System.getProperty("file.separator");
          //get list of files & directories in it
          String[] filesAndDirs = dir.list();
          int noFiles = filesAndDirs.length;
          for (int i=0; i < noFiles; i++) {
              
              File currentFile = new File(dir.getPath() + fileSep + filesAndDirs[i]);
              //If directory, recursively call this method
              //If file then delete it.
              if ( currentFile.isDirectory() ) {
                  boolean success = deleteDirectory(currentFile);
                  if(!success) {
                      return false;
                  }
              }
              else {
        	  if ( !currentFile.delete() ) {
        	      System.err.println("DELETING");
        	      throw new IOException("Can't delete file or directory: " + currentFile.getAbsolutePath());
        	  }
              }
          }
          return dir.delete();
      }
      else {
          throw new IOException("Couldn't delete directory because directory is a file: " + dir.getAbsolutePath() );
      }

  }

  public static void deleteDirectory(String dir) throws IOException{
      // Drops the boolean result, so callers of this overload learn of failure only through
      // exceptions.
      deleteDirectory(new File(dir));
  }


  //Delete File
  public static void deleteFile(String file) throws IOException {
    deleteFile( new File(file) );
  }

  public static void deleteFile(File file) throws IOException {
    // isFile() is false for directories and for missing paths alike, so a missing file also
    // throws, with the directory message.
    if ( file.isFile() ) {
        if ( !file.delete() ) {
            throw new IOException("Couldn't delete file: " + file.getAbsolutePath() );
        }
    }
    else {
        throw new IOException("Couldn't delete file because file is a directory: " + file.getAbsolutePath() );
    }
  }
}
