/*
 * Keeps registrations of listeners against base classes and tells them when matching classes are
 * loaded, reloaded or unloaded. Public add and remove calls record a change under editLock in the
 * pending tables newClassTable, oldClassTable and oldListenerSet. notifyNewListeners later moves
 * those changes into the live classTable and listenerSet while it holds notificationLock.
 * notifyBeginClassChange() takes notificationLock and notifyEndClassChange() releases it, so those
 * two calls must come in pairs, with the per-class notifications between them. Loaders recorded
 * with addClass let newly added registrations be sent every known class, and nothing pending is
 * applied before the first such pair has ended.
 */
package com.rendato.util.loader;

import com.rendato.util.Lock;
import com.rendato.util.log.ErrorLog;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class ClassLoadedManager
{
  /**
   * Live registrations: base Class to a HashSet of listeners; a list can stay in the map empty
   * after a per-class removal, and the one-argument notifyClassLoaded, notifyClassReloaded and
   * notifyClassUnloaded read this table.
   */
  protected Map classTable = new HashMap();
  /**
   * Union of the listeners in classTable, kept so by the add and remove helpers; the begin and end
   * calls of a batch go to this set.
   */
  protected Set listenerSet = new HashSet();
  protected Lock notificationLock;
  /**
   * False until the first notifyEndClassChange(); until then notifyNewListeners takes the lock but
   * leaves every pending edit queued.
   */
  protected boolean hadFirstNotification = false;

  /**
   * Pending additions, shaped like classTable and guarded by editLock; a pair leaves here when it
   * is removed before being applied, and leaves oldClassTable when it is added.
   */
  protected Map newClassTable = null;
  protected Map oldClassTable = null;
  /**
   * Listeners queued for removal from every base class.
   */
  protected Set oldListenerSet = null;
  protected Lock editLock;
  /**
   * Class name to the FileClassLoader serving it, filled by addClass and replayed to new
   * registrations.
   */
  protected Map loaderMap = new HashMap();
  
  protected ClassLoadedManager()
  {
    notificationLock = new Lock(getClass(), "Notification Lock");
    editLock = new Lock(getClass(), "Edit Lock");
  }

  /**
   * Union of all listener collections in the table; an empty table gives an empty set.
   */
  private Set getListenerSetFromClassTable(Map classTable)
  {
    Set tableListenerSet = new HashSet();
    Collection listenerLists = classTable.values();
    Iterator listenerListIterator = listenerLists.iterator();
    while(listenerListIterator.hasNext()) {
      Collection listenerList = (Collection)listenerListIterator.next();
      tableListenerSet.addAll(listenerList);
    }
    return tableListenerSet;
  }

  /**
   * Applies pending additions to the live table; a listener that was already registered for that
   * base class is removed from addedClassTable's own list, so afterwards the table holds only the
   * newly added pairs, which notifyNewListeners replays classes to.
   */
  protected void addClassTable(Map addedClassTable)
  {
    Set baseClasses = addedClassTable.keySet();
    Iterator iter = baseClasses.iterator();
    while (iter.hasNext()) {
      Class baseClass = (Class) iter.next();
      Collection listenerList = (Collection) addedClassTable.get(baseClass);
      if(listenerList != null) {
        Iterator listenerIterator = listenerList.iterator();
        while (listenerIterator.hasNext()) {
          ClassLoadedListener listener = (ClassLoadedListener) listenerIterator.next();
          if(!addClassLoadedListener(classTable, listenerSet, listener, baseClass))
            listenerIterator.remove();
        }
      }
    }
  }

  /**
   * Applies pending per-class removals; a listener stays in listenerSet while any other base class
   * still lists it.
   */
  protected void removeClassTable(Map removedClassTable)
  {
    Set baseClasses = removedClassTable.keySet();
    Iterator iter = baseClasses.iterator();
    while (iter.hasNext()) {
      Class baseClass = (Class) iter.next();
      Collection listenerList = (Collection) removedClassTable.get(baseClass);
      if(listenerList != null) {
        Iterator listenerIterator = listenerList.iterator();
        while (listenerIterator.hasNext()) {
          ClassLoadedListener listener = (ClassLoadedListener) listenerIterator.next();
          removeClassLoadedListener(classTable, listenerSet, listener, baseClass);
        }
      }
    }
  }

  /**
   * Drops each listener from listenerSet and from every base class, deleting lists left empty.
   */
  protected void removeListenerSet(Collection removedListenerSet)
  {
    Iterator listenerIterator = removedListenerSet.iterator();
    while(listenerIterator.hasNext()) {
      ClassLoadedListener listener = (ClassLoadedListener)listenerIterator.next();
      removeClassLoadedListener(classTable, listenerSet, listener);
    }
  }
  
  private void notifyNewListeners()
  {
    // If tryLock fails the call returns at once and the pending edits wait for a later call, such
    // as the one at the end of notifyEndClassChange().
    if(notificationLock.tryLock()) {
      if(hadFirstNotification) {
        // Only the hand-over of the pending tables happens under editLock, so public add and
        // remove calls made from the callbacks below can queue new edits meanwhile.
        editLock.lock();

        Set copyNewListenerSet = null;
        Map copyNewClassTable = null;
        if((newClassTable != null)&&(!newClassTable.isEmpty())) {
          // Taken before addClassTable prunes the table, so it also holds listeners whose pairs
          // were already registered; those get begin and end but no classLoaded.
          copyNewListenerSet = getListenerSetFromClassTable(newClassTable);
          copyNewClassTable = newClassTable;
          newClassTable = null;
        }

        Set copyOldListenerSet = null;
        if((oldListenerSet != null)&&(!oldListenerSet.isEmpty())) {
          copyOldListenerSet = oldListenerSet;
          oldListenerSet = null;
        }

        Map copyOldClassTable = null;
        if((oldClassTable != null)&&(!oldClassTable.isEmpty())) {
          copyOldClassTable = oldClassTable;
          oldClassTable = null;
        }

        editLock.unlock();

        // Additions, then per-class removals, then whole-listener removals: a listener pending
        // addition that is still in oldListenerSet therefore ends up removed.
        if(copyNewClassTable != null)
          addClassTable(copyNewClassTable);

        if(copyOldClassTable != null)
          removeClassTable(copyOldClassTable);

        if(copyOldListenerSet != null)
          removeListenerSet(copyOldListenerSet);

        // Replay for the new registrations: each class in loaderMap is loaded through its loader
        // and offered only to copyNewClassTable, so listeners registered earlier are not told
        // again.
        if((copyNewListenerSet != null)&&(!copyNewListenerSet.isEmpty())) {
          notifyBeginClassChange(copyNewListenerSet);

          Set loaderSet = loaderMap.keySet();
          Iterator loaderIterator = loaderSet.iterator();

          while(loaderIterator.hasNext()) {
            String className = (String)loaderIterator.next();
            FileClassLoader loader = (FileClassLoader)loaderMap.get(className);

            // A class its loader cannot find is skipped without notice.
            try {
              Class loadedClass = loader.loadClass(className);
              notifyClassLoaded(copyNewClassTable, loadedClass);
            }
            catch(ClassNotFoundException e) {}
          }

          notifyEndClassChange(copyNewListenerSet);
        }
      }      

      notificationLock.unlock();
    } 
  }

  /**
   * Adds the pair to the given table, creating the base class's HashSet on first use, and the
   * listener to the set when one is given; returns true only if the pair was new, and false when
   * the table is null.
   */
  private boolean addClassLoadedListener(Map currentClassTable, Set currentListenerSet, ClassLoadedListener newListener, Class newBaseClass)
  {
    boolean result = false;
 
    if(currentListenerSet != null)
      currentListenerSet.add(newListener);

    if(currentClassTable != null) {
      Collection listenerList = (Collection)currentClassTable.get(newBaseClass);
      
      if(listenerList == null) {
        listenerList = new HashSet();
        currentClassTable.put(newBaseClass, listenerList);
      }
      
      result = listenerList.add(newListener);
    }
    
    return result;
  }

  /**
   * Removes the pair, then takes the listener out of the set only if no other base class in the
   * table still lists it; with a null table the listener leaves the set outright. A list emptied
   * here stays in the table.
   */
  private void removeClassLoadedListener(Map currentClassTable, Set currentListenerSet, ClassLoadedListener oldListener, Class oldBaseClass)
  {
    boolean isStillListener = false;
    
    if(currentClassTable != null) {
      Collection listenerList = (Collection)currentClassTable.get(oldBaseClass);
      
      if(listenerList != null)
        listenerList.remove(oldListener);

      Collection values = currentClassTable.values();
      Iterator iter = values.iterator();

      while(iter.hasNext() && !isStillListener) {
        Collection classListenerList = (Collection)iter.next();

        if(classListenerList.contains(oldListener))
          isStillListener = true;
      }
    }

    if((currentListenerSet != null) && (!isStillListener))
      currentListenerSet.remove(oldListener);
  }

  /**
   * Queues the pair and cancels a pending removal of the same pair; the pending whole-listener
   * removal is cancelled too once no pending per-class removal lists the listener.
   */
  public void addClassLoadedListener(ClassLoadedListener newListener, Class newBaseClass)
  {
    editLock.lock();

    if(newClassTable == null)
      newClassTable = new HashMap();
    addClassLoadedListener(newClassTable, null, newListener, newBaseClass);

    removeClassLoadedListener(oldClassTable, oldListenerSet, newListener, newBaseClass);

    editLock.unlock();
    // Runs after editLock is released, so the edit is applied at once when tryLock succeeds and a
    // first batch has ended.
    notifyNewListeners();
  }

  /**
   * Queues the removal and cancels a pending addition of the same pair; pending additions of this
   * listener for other base classes stay.
   */
  public void removeClassLoadedListener(ClassLoadedListener oldListener, Class oldBaseClass)
  {
    editLock.lock();

    if(oldClassTable == null)
      oldClassTable = new HashMap();
    addClassLoadedListener(oldClassTable, null, oldListener, oldBaseClass);

    removeClassLoadedListener(newClassTable, null, oldListener, oldBaseClass);
    editLock.unlock();
    notifyNewListeners();
  }

  /**
   * Removes the listener from the set and from every list in the table, deleting lists left empty
   * through the iterator so the scan stays valid.
   */
  private void removeClassLoadedListener(Map currentClassTable, Set currentListenerSet, ClassLoadedListener oldListener)
  {
    if(currentListenerSet != null)
      currentListenerSet.remove(oldListener);

    if(currentClassTable != null) {
      Collection values = currentClassTable.values();
      Iterator iter = values.iterator();
      while(iter.hasNext()) {
        Collection listenerList = (Collection)iter.next();
        listenerList.remove(oldListener);
        if(listenerList.isEmpty())
          iter.remove();
      }
    }
  }

  /**
   * Queues removal from every base class and drops all pending additions of the listener; it does
   * not call notifyNewListeners, so the change waits for the next call to it, such as after the
   * next batch or any two-argument add or remove.
   */
  public void removeClassLoadedListener(ClassLoadedListener oldListener)
  {
    editLock.lock();

    if(oldListenerSet == null)
      oldListenerSet = new HashSet();

    oldListenerSet.add(oldListener);

    removeClassLoadedListener(newClassTable, null, oldListener);
    editLock.unlock(); 
  }
  
  protected void notifyBeginClassChange(Collection currentListenerSet)
  {
    Iterator listenerIterator = currentListenerSet.iterator();
    while(listenerIterator.hasNext()) {
      ClassLoadedListener listener = (ClassLoadedListener)listenerIterator.next();
      listener.beginClassChange();
    }
  }
  
  /**
   * Opens a batch: notificationLock stays held from here until notifyEndClassChange(), and every
   * live listener is told a change is starting.
   */
  protected void notifyBeginClassChange()
  {
    notificationLock.lock();
    notifyBeginClassChange(listenerSet);
  }

  protected void notifyEndClassChange(Collection currentListenerSet)
  {
    Iterator listenerIterator = currentListenerSet.iterator();
    while(listenerIterator.hasNext()) {
      ClassLoadedListener listener = (ClassLoadedListener)listenerIterator.next();
      listener.endClassChange();
    }
  }

  /**
   * Closes the batch, marks that a first batch has happened, releases the lock and then applies
   * registrations queued meanwhile, replaying known classes to them.
   */
  protected void notifyEndClassChange()
  {
    notifyEndClassChange(listenerSet);
    hadFirstNotification = true;
    notificationLock.unlock();
    notifyNewListeners();
  }

  /**
   * Done under notificationLock, which notifyNewListeners holds while it iterates loaderMap; a
   * second call for the same name replaces the loader.
   */
  protected void addClass(String className, FileClassLoader loader)
  {
    notificationLock.lock();
    loaderMap.put(className, loader);
    notificationLock.unlock();
  }

  /**
   * Sends classLoaded to each listener registered in the given table for each base class that
   * FileClassLoaderManager.getBaseClasses lists for newClass, so a listener registered for two of
   * them is called twice. Each Throwable from a listener is logged with the listener's class name
   * and the loop goes on.
   */
  private void notifyClassLoaded(Map currentClassTable, Class newClass)
  {
    List baseClassList = FileClassLoaderManager.getBaseClasses(newClass);
    Iterator classIterator = baseClassList.iterator();

    while(classIterator.hasNext()) {
      Class baseClass = (Class)classIterator.next();
      Collection listenerList = (Collection)currentClassTable.get(baseClass);

      if(listenerList != null) {
        Iterator listenerIterator = listenerList.iterator();
        
        while(listenerIterator.hasNext()) {
          ClassLoadedListener listener = (ClassLoadedListener)listenerIterator.next();
          
          try {
            listener.classLoaded(newClass);
          } catch(Throwable e) {
            Object data[] = new Object[1];
            data[0] = listener.getClass().getName();
            ErrorLog.logException(ClassLoadedManager.class, "error1", data, e, true);
          }
        }
      }
    }
  }

  protected void notifyClassLoaded(Class newClass)
  {
    notifyClassLoaded(classTable, newClass);
  }

  /**
   * Listeners are found through the base classes of newClass, not of oldClass; errors are handled
   * as in notifyClassLoaded.
   */
  protected void notifyClassReloaded(Class oldClass, Class newClass)
  {
    List baseClassList = FileClassLoaderManager.getBaseClasses(newClass);
    Iterator classIterator = baseClassList.iterator();

    while(classIterator.hasNext()) {
      Class baseClass = (Class)classIterator.next();
      Collection listenerList = (Collection)classTable.get(baseClass);

      if(listenerList != null) {
        Iterator listenerIterator = listenerList.iterator();
        
        while(listenerIterator.hasNext()) {
          ClassLoadedListener listener = (ClassLoadedListener)listenerIterator.next();
          
          try {
            listener.classReloaded(oldClass, newClass);
          } catch(Throwable e) {
            Object data[] = new Object[1];
            data[0] = listener.getClass().getName();
            ErrorLog.logException(ClassLoadedManager.class, "error1", data, e, true);
          }
        }
      }
    }
  }
 
  protected void notifyClassUnloaded(Class oldClass)
  {
    List baseClassList = FileClassLoaderManager.getBaseClasses(oldClass);
    Iterator classIterator = baseClassList.iterator();

    while(classIterator.hasNext()) {
      Class baseClass = (Class)classIterator.next();
      Collection listenerList = (Collection)classTable.get(baseClass);

      if(listenerList != null) {
        Iterator listenerIterator = listenerList.iterator();
        
        while(listenerIterator.hasNext()) {
          ClassLoadedListener listener = (ClassLoadedListener)listenerIterator.next();
          
          try {
            listener.classUnloaded(oldClass);
          } catch(Throwable e) {
            Object data[] = new Object[1];
            data[0] = listener.getClass().getName();
            ErrorLog.logException(ClassLoadedManager.class, "error1", data, e, true);
          }
        }
      }
    }
  }

  /**
   * A shallow copy, so adding to or removing from it leaves the live set as it is.
   */
  public Set getListeners()
  {
    return (Set)((HashSet)listenerSet).clone();
  }

  /**
   * HashMap.clone is shallow: the copy shares the per-class listener collections with the live
   * table, so changing one of those changes the registrations.
   */
  public Map getRegistrations()
  {
    return (Map)((HashMap)classTable).clone();
  }
  
  /**
   * A file that serves several classes is listed once.
   */
  public Set getLoadedModules()
  {
    Set modules = new HashSet();

    Set classNameSet = loaderMap.keySet();
    Iterator classNameIterator = classNameSet.iterator();
    while(classNameIterator.hasNext()) {
      String className = (String)classNameIterator.next();
      FileClassLoader loader = (FileClassLoader)loaderMap.get(className);
      // Loaders without a file are skipped, as in getModuleClasses.
      if(loader.getFile() != null)
        modules.add(loader.getFile().getName());
    }
    
    return modules;
  }

  /**
   * Class names whose loader's file has exactly this name; a null moduleName throws
   * NullPointerException once a loader with a file is reached.
   */
  public Set getModuleClasses(String moduleName)
  {
    Set classes = new HashSet();

    Set classNameSet = loaderMap.keySet();
    Iterator classNameIterator = classNameSet.iterator();
    while(classNameIterator.hasNext()) {
      String className = (String)classNameIterator.next();
      FileClassLoader loader = (FileClassLoader)loaderMap.get(className);
      if((loader.getFile() != null)&&(moduleName.equals(loader.getFile().getName())))
        classes.add(className);
    }
    
    return classes;
  }
}
