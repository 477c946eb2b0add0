package com.rendato.util.loader;

import java.io.File;

/**
 * Class to implement one item THAT IS MONITORED in a
 * directory. One item could be a file or a subdirectory.
 */

class DirectoryItem {

  /**
   * <code>File</code> object that this class represents.
   */

  protected File	   file         = null;


  /**
   * Time stamp of the <code>File</code> object.
   */

  protected long         lastModified = 0;


  /**
   * Length of the <code>File</code> object.
   */

  protected long	   length       = 0;


  /**
   * Is the object a file? (handy).
   */

  protected boolean	   isFile       = true;


  /**
   * Is the object a directory?
   */

  protected boolean	   isDirectory  = true;


  /**
   * True if the file associated with this class was removed.
   */

  protected boolean      isRemoved    = false;


  /**
   * Constructor, takes in <code>File</code> object.
   *
   *@param  newFile  <code>File</code> object to track.
   */

  DirectoryItem(File newFile) {

    // The constructor takes a snapshot of the file's state. Later scans compare against it with
    // hasChanged and refresh it with update.
    file         = newFile;

    // take the current state of the file

    lastModified = file.lastModified();
    length       = file.length();
    isFile       = file.isFile();
    // For a path that does not exist, both flags are false and lastModified and length are 0.
    isDirectory  = file.isDirectory();
  }


  /**
   * Get the <code>File</code> object associated with this class.
   *
   *@return  The <code>File</code> object associated with this class.
   */

  File getFile() {
    return file;
  }


  /**
   * Set this directory item as not scanned. Typically called before a
   * directory scan.
   */

  void resetScan() {
    // The item stays marked removed until setScanned is called, so an item a scan never reaches
    // reports isRemoved.
    isRemoved = true;
  }


  /**
   * Set this directory item as scanned.
   */

  void setScanned() {
    isRemoved = false;
  }


  /**
   * Is this file missing from the directory scan.
   *
   *@return True if this file was not found in the directory scan.
   */

  boolean isRemoved() {
    return isRemoved;
  }


  /**
   * See if this DirectoryItem is equal to the passed in
   * DirectoryItem--compares to see if they are the same file.
   *
   * @param object The DirectoryObject object to compare to
   * this
   * @return True indicates equality
   */

  @Override
  public boolean equals(Object object) {

    // Equality is by File only; the snapshot fields are ignored, and only the exact same class
    // matches, not a subclass.
    if (object.getClass() == this.getClass()) {

      DirectoryItem comparator = (DirectoryItem)object;

      return comparator.file.equals(file);

    } else {
      return false;
    }
  }


  /**
   * Has this item changed? Compares this file's lastModified,
   * isFile, isDirectory, length to the passed in
   * DirectoryItem.
   *
   * @param comparator DirectoryItem to compare to fields.
   * @return True indicates a change
   */

  boolean hasChanged(DirectoryItem comparator) {
    // Any differing field counts as a change. A rewrite that keeps both length and timestamp is
    // not seen.
    return (comparator.length != length ||
      comparator.lastModified != lastModified ||
      comparator.isFile != isFile ||
      comparator.isDirectory != isDirectory);
  }


  /**
   * Has this item changed? Compares this file's lastModified,
   * isFile, isDirectory, length to the passed in File
   * object.
   *
   * @param comparator File to compare to fields.
   * @return True indicates a change
   */

  boolean hasChanged(File comparator) {
    // A file that has disappeared reports 0 for lastModified and length and false for both flags.
    // It therefore shows as changed unless the snapshot already held those values.
    return (comparator.lastModified() != lastModified ||
      comparator.isFile()   != isFile ||
      comparator.isDirectory() != isDirectory ||
      comparator.length()   != length);
  }


  /**
   * Update the fields in this class with those in the passed in
   * File.
   *
   * @param comparator File to update fields.
   */

  void update(File comparator) {

    lastModified = comparator.lastModified();
    isFile       = comparator.isFile();
    isDirectory  = comparator.isDirectory();
    length       = comparator.length();
  }


  /**
   * Compare this DirectoryItem's name to the passed in
   * DirectoryItem's name, to order the directory items.
   *
   * @param object The DirectoryObject object to compare to
   * this.
   * @return integer >0 this is greater than comparator,
   *         0 they are equal, <0 this is less.
   */

  int compareTo(Object object) {

    DirectoryItem comparator = (DirectoryItem)object;

    // Orders by full path string, the same path that decides File equality.
    return file.getPath().compareTo(comparator.file.getPath());
  }


  /**
   * For debugging.
   * @return string representation of object.
   */

  @Override
  public String toString() {
    return (file.getName() + " " + lastModified + " " + length + " " +
      isFile + " " + isDirectory);
  }
}
