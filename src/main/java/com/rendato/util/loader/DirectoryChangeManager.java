/*
 * Watches one directory by polling: each checkDir lists it, diffs the listing against the
 * File-to-DirectoryItem map kept from the last check, and tells listeners what was removed,
 * changed and added. Listener additions and removals are queued under editLock and applied only by
 * notifyNewListeners, which runs after each check once the notification round is over. A listener
 * that joins is first told of every file already known as added, inside its own begin/end pair,
 * before it receives regular changes.
 */
package com.rendato.util.loader;

import com.rendato.util.Lock;
import com.rendato.util.log.ErrorLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class DirectoryChangeManager
{
  /**
   * Must be non-null before the first checkDir, since diffDir calls list() on it.
   */
  protected File currentDirectory = null;
  /**
   * Live listeners; an ArrayList, so a listener added twice is called twice for each event.
   */
  protected Collection listenerList = new ArrayList();
  
  /**
   * Pending changes guarded by editLock; adding or removing a listener cancels the opposite
   * pending entry for it.
   */
  protected Collection newListenerList = null;
  protected Collection oldListenerList = null;
  
  /**
   * File to DirectoryItem for every entry kept from the last check; also the source of the replay
   * to new listeners.
   */
  protected Map lastDirList = new HashMap();
  protected Lock notificationLock = new Lock(getClass(), "Notification Lock");
  protected Lock editLock = new Lock(getClass(), "Edit Lock");

  protected DirectoryChangeManager()
  {
  }

  /**
   * lastDirList is kept, and its keys are Files built from the old directory, so the next check
   * finds none of them in the new listing.
   */
  public void setDirectory(File directory)
  {
    currentDirectory = directory;
  }

  public File getDirectory()
  {
    return currentDirectory;
  }

  /**
   * Brings oldDirectory up to date with the listing of newDirectory in place, appends the affected
   * DirectoryItems to the three collections, and returns true if any was found. A null from
   * list(), which File returns when the path is not a directory or cannot be read, is treated as
   * an empty listing.
   */
  protected boolean diffDir(Map oldDirectory, File newDirectory, Collection addedItems, Collection removedItems, Collection changedItems)
  {
    boolean isDiff = false;

    Collection oldItems = oldDirectory.values();
    Iterator oldIterator = oldItems.iterator();
    while(oldIterator.hasNext()) {
      DirectoryItem oldItem = (DirectoryItem)oldIterator.next();
      oldItem.resetScan();
    }

    String fileList[] = newDirectory.list();
    for(int index = 0; ((fileList != null) && (index < fileList.length)); index++) {
      File childFile = new File(newDirectory, fileList[index]);
      // Keys are Files built from the directory and the entry name, so an entry matches only a
      // path seen under this same directory.
      DirectoryItem childItem = (DirectoryItem)oldDirectory.get(childFile);
      
      // A new entry is stored and reported as added at once; it is not checked for changes in this
      // scan.
      if(childItem == null) {
        childItem = new DirectoryItem(childFile);
        oldDirectory.put(childFile, childItem);
        addedItems.add(childItem);
        isDiff = true;
      } else {
        childItem.setScanned();
        if(childItem.hasChanged(childFile)) {
          childItem.update(childFile);
          changedItems.add(childItem);
          isDiff = true;
        }
      }
    }

    oldItems = oldDirectory.values();
    oldIterator = oldItems.iterator();
    while(oldIterator.hasNext()) {
      DirectoryItem oldItem = (DirectoryItem)oldIterator.next();
      if(oldItem.isRemoved()) {
        removedItems.add(oldItem);
        isDiff = true;
      }
    }

    // Removed items leave the map only after the loop over its values has ended; removing from the
    // map inside that loop could throw ConcurrentModificationException.
    Iterator removedIterator = removedItems.iterator(); 
    while(removedIterator.hasNext()) {
      DirectoryItem removedItem = (DirectoryItem)removedIterator.next();
      oldDirectory.remove(removedItem.getFile());
    }

    return isDiff;
  }

  protected void notifyNewListeners()
  {
    // If tryLock fails, the queued changes wait for a later call.
    if(notificationLock.tryLock()) {
      Collection copyNewListenerList = null;
      Collection copyOldListenerList = null;

      editLock.lock();

      if((newListenerList != null)&&(!newListenerList.isEmpty())) {
        copyNewListenerList = newListenerList;
        newListenerList = null;
      }

      if((oldListenerList != null)&&(!oldListenerList.isEmpty())) {
        copyOldListenerList = oldListenerList;
        oldListenerList = null;
      }

      editLock.unlock();

      // The replay runs before the new listeners join listenerList, so only they hear each known
      // file as added; with nothing known yet they get no calls at all.
      if((copyNewListenerList != null)&&(!lastDirList.isEmpty()))
        notifyListeners(copyNewListenerList, lastDirList.values(), null, null);
      
      if(copyNewListenerList != null)
        listenerList.addAll(copyNewListenerList);

      // removeAll drops every copy of the listener, including duplicates added earlier.
      if(copyOldListenerList != null)
        listenerList.removeAll(copyOldListenerList);
      
      notificationLock.unlock();
    }
  }
  
  /**
   * Queued only; the listener joins when notifyNewListeners next runs, as at the end of checkDir.
   */
  public void addDirectoryChangeListener(DirectoryChangeListener listener)
  {
    editLock.lock();
    if(newListenerList == null)
      newListenerList = new ArrayList();
    newListenerList.add(listener);
    if(oldListenerList != null)
      oldListenerList.remove(listener);
    editLock.unlock();
  }

  /**
   * Also queued; the listener keeps receiving events until notifyNewListeners runs.
   */
  public void removeDirectoryChangeListener(DirectoryChangeListener listener)
  {
    editLock.lock();
    if(oldListenerList == null)
      oldListenerList = new ArrayList();
    oldListenerList.add(listener);
    if(newListenerList != null)
      newListenerList.remove(listener);
    editLock.unlock();
  }
  
  /**
   * Each listener gets begin first, then the removed, changed and added events in that order, then
   * end; for each item every listener is called before the next item, and a null collection is
   * skipped. A Throwable from a listener is logged with its class name and the remaining calls
   * still run.
   */
  private void notifyListeners(Collection currentListenerList, Collection addedItems, Collection removedItems, Collection changedItems)
  {
    Iterator listenerIterator;

    listenerIterator = currentListenerList.iterator();
    while(listenerIterator.hasNext()) {
      DirectoryChangeListener listener = (DirectoryChangeListener)listenerIterator.next();
      try {
        listener.beginDirectoryChange(currentDirectory);
      } catch(Throwable e) {
        Object data[] = new Object[1];
        data[0] = listener.getClass().getName();
        ErrorLog.logException(DirectoryChangeManager.class, "error1", data, e, true);
      }
    }

    if(removedItems != null) {
      Iterator itemIterator = removedItems.iterator();
      while(itemIterator.hasNext()) {
        DirectoryItem removedItem = (DirectoryItem)itemIterator.next();
        listenerIterator = currentListenerList.iterator();
        while(listenerIterator.hasNext()) {
          DirectoryChangeListener listener = (DirectoryChangeListener)listenerIterator.next();
          try {
            listener.fileRemoved(removedItem.getFile());
          } catch(Throwable e) {
            Object data[] = new Object[1];
            data[0] = listener.getClass().getName();
            ErrorLog.logException(DirectoryChangeManager.class, "error1", data, e, true);
          }
        }
      }
    }

    if(changedItems != null) {
      Iterator itemIterator = changedItems.iterator();
      while(itemIterator.hasNext()) {
        DirectoryItem changedItem = (DirectoryItem)itemIterator.next();
        listenerIterator = currentListenerList.iterator();
        while(listenerIterator.hasNext()) {
          DirectoryChangeListener listener = (DirectoryChangeListener)listenerIterator.next();
          try {
            listener.fileChanged(changedItem.getFile());
          } catch(Throwable e) {
            Object data[] = new Object[1];
            data[0] = listener.getClass().getName();
            ErrorLog.logException(DirectoryChangeManager.class, "error1", data, e, true);
          }
        }
      }
    }

    if(addedItems != null) {
      Iterator itemIterator = addedItems.iterator();
      while(itemIterator.hasNext()) {
        DirectoryItem addedItem = (DirectoryItem)itemIterator.next();
        listenerIterator = currentListenerList.iterator();
        while(listenerIterator.hasNext()) {
          DirectoryChangeListener listener = (DirectoryChangeListener)listenerIterator.next();
          try {
            listener.fileAdded(addedItem.getFile());
          } catch(Throwable e) {
            Object data[] = new Object[1];
            data[0] = listener.getClass().getName();
            ErrorLog.logException(DirectoryChangeManager.class, "error1", data, e, true);
          }
        }
      }
    }

    listenerIterator = currentListenerList.iterator();
    while(listenerIterator.hasNext()) {
      DirectoryChangeListener listener = (DirectoryChangeListener)listenerIterator.next();
      try {
        listener.endDirectoryChange(currentDirectory);
      } catch(Throwable e) {
        Object data[] = new Object[1];
        data[0] = listener.getClass().getName();
        ErrorLog.logException(DirectoryChangeManager.class, "error1", data, e, true);
      }
    }
  }

  /**
   * notificationLock is held over the diff and the notifications, so listener changes queued from
   * callbacks wait for the notifyNewListeners call made after it is released; when nothing differs
   * no listener is called.
   */
  protected void checkDir()
  {
    notificationLock.lock();
    
    Collection addedItems = new ArrayList();
    Collection removedItems = new ArrayList();
    Collection changedItems = new ArrayList();
    
    if(diffDir(lastDirList, getDirectory(), addedItems, removedItems, changedItems))
      notifyListeners(listenerList, addedItems, removedItems, changedItems);
    
    notificationLock.unlock();
    
    notifyNewListeners(); 
  }

  /**
   * Prints each key of the map on its own line to standard output.
   */
  protected void dumpDir(Map newList)
  {
    Set keys = newList.keySet();
    Iterator listIterator = keys.iterator();
    while(listIterator.hasNext())
      System.out.println(listIterator.next().toString());
  }
}
