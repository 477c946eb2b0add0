package com.rendato.util.loader;

import com.rendato.util.Lock;
import com.rendato.util.log.ErrorLog;
import com.rendato.util.xml.XmlHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * XmlLoadedManager allows you to register listeners for
 * xml tags. When those tags appear during reload or during initial load they
 * are given to the listeners.
 */

public abstract class XmlLoadedManager
{
    /**
     * The xml tag table that maps xml tag names (Strings) to a Set of
     * interested xml loaded listeners (XmlLoadedListener).
     */
    protected Map tagTable = new HashMap();

    /**
     * The listener Set which contains all of the XmlLoadedListeners of
     * interest.
     */
    protected Set listenerSet = new HashSet();

    /** The object we use to lock on notifications. */
    protected Lock notificationLock;

    /** True if we had our first notification. */
    protected boolean hadFirstNotification = false;

    /** True if we are in the midst of a notification. */
    protected boolean inNotification = false;

    /** Those things to be added to the tag table at next convenience. */
    protected Map newTagTable = null;

    /** Those things to be removed from the tag table at next convenience. */
    protected Map oldTagTable = null;

    /** Those things to be removed from the listener set at next convenience. */
    protected Set oldListenerSet = null;

    /**
     * The object we lock on while we copy the current registrations from the
     * existing hash. This lets us stay synchronized.
     */
    protected Lock editLock;

    /** ClassLoader to Document hashtable. */
    protected Map loaderDocMap = new HashMap();


    /**
     * Constructor.
     */
    public XmlLoadedManager()
    {
        // editLock guards the three queues; notificationLock guards tagTable, listenerSet and
        // loaderDocMap while changes are applied and notified.
        notificationLock = new Lock(getClass(), "Notification Lock");
        editLock = new Lock(getClass(), "Edit Lock");
    }

    /**
     * Get the loader for this module.
     */
    abstract protected FileClassLoader getLoaderForModule(String name);

    /**
     * Utility method for synthesizing a listener set from a tag table.
     * The passed in table remains unchanged.
     * @param theTagTable a tag table to extract a listener set from.
     * @return A Set that contains the union of all of the listener sets in the
     *          passed in table.
     */
    protected Set getListenerSetFromTagTable(Map theTagTable)
    {
        // A listener registered under several tags appears once in the result. An empty table
        // gives an empty set.
        Set tableListenerSet = new HashSet();

        // Loop through all of the values (ListenerList) in the
        // Tag->ListenerList map and add each of their elements to the
        // listener set.

        Collection listenerLists = theTagTable.values();
        Iterator listenerListIterator = listenerLists.iterator();
        while (listenerListIterator.hasNext())
        {
            Collection listenerList = (Collection)
                listenerListIterator.next();
            tableListenerSet.addAll(listenerList);
        }

        return tableListenerSet;
    }

    /**
     * Add a tag table, its contents to the string hash table, and add all
     * its xml loaded listeners.
     * @param addedTagTable the table to add.
     */
    protected void addTagTable(Map addedTagTable)
    {
        // Loop through each tag and add each xml listener to the, possibly
        // new, tag hash table.

        Set keyTags = addedTagTable.keySet();
        Iterator tagIterator = keyTags.iterator();
        while (tagIterator.hasNext())
        {
            String tagName = (String) tagIterator.next();
            Collection listenerList =
                (Collection) addedTagTable.get(tagName);

            if (listenerList != null)
            {
                Iterator listenerIterator = listenerList.iterator();
                while (listenerIterator.hasNext())
                {
                    XmlLoadedListener listener =
                        (XmlLoadedListener) listenerIterator.next();

                    // The add operation can fail if this item is already in
                    // the listener hash set.

                    if (! addXmlLoadedListener(tagTable, listenerSet,
                            listener, tagName))
                    {
                        // Listeners already registered for this tag are taken out of the passed
                        // table itself. Afterwards it holds only registrations that were really
                        // new, and notifyNewListeners replays documents using that pruned table.
                        listenerIterator.remove();
                    }
                }
            }
        }
    }

    /**
     * Remove a tag table, its contents to the string hash table, and remove
     * all its xml loaded listeners.
     * @param removedTagTable the table to remove.
     */
    protected void removeTagTable(Map removedTagTable)
    {
        // Loop through each tag and remove each xml listener from the, possibly
        // new tag hash table.

        Set keyTags = removedTagTable.keySet();
        Iterator tagIterator = keyTags.iterator();
        while (tagIterator.hasNext())
        {
            String tagName = (String) tagIterator.next();
            Collection listenerList =
                (Collection) removedTagTable.get(tagName);

            if (listenerList != null)
            {
                Iterator listenerIterator = listenerList.iterator();
                while (listenerIterator.hasNext())
                {
                    XmlLoadedListener listener =
                        (XmlLoadedListener) listenerIterator.next();

                    // listenerSet loses the listener only when no other tag still lists it.
                    removeXmlLoadedListener(tagTable, listenerSet,
                        listener, tagName);
                }
            }
        }
    }

    /**
     * Remove a set of listeners from the tag table and the listener set.
     * @param removedListenerSet the listener set to remove.
     */
    protected void removeListenerSet(Collection removedListenerSet)
    {
        // Loop through each listener and remove it from its lists in the
        // tag table and listener set, if it is found.

        Iterator listenerIterator = removedListenerSet.iterator();
        while (listenerIterator.hasNext())
        {
            XmlLoadedListener listener =
                (XmlLoadedListener) listenerIterator.next();

            // Removes the listener from every tag and drops tags whose list becomes empty.
            removeXmlLoadedListener(tagTable, listenerSet,listener);
        }
    }

    /**
     * Notify all of the new listeners that we currently know about. This is
     * a no-op when a listener is registered before being notified of the
     * first XML set.
     */
    public void notifyNewListeners()
    {
        // Returns at once, leaving every queued change in place, while a begin/end pair is running
        // or while tryLock fails. The queues are drained on a later call, such as the one made
        // from notifyEndXmlChange(). Testing inNotification first means a call made from a
        // listener during notification never touches the tables, whatever tryLock would answer.
        if ((! inNotification) && notificationLock.tryLock())
        {
            // Before the first notifyEndXmlChange() nothing is drained, and registrations stay
            // queued. The first end of notification then applies them and replays every recorded
            // document to them. This is how listeners registered before the initial load learn
            // about it, because notifyBeginXmlChange() only reaches listenerSet.
            if (hadFirstNotification)
            {
                // Get the list of new listeners to be notified.

                editLock.lock();

                // Only the swap of the three queues happens under editLock. Each queue is set to
                // null, so registrations made from here on, including ones made by listener
                // callbacks, start fresh queues and wait for the next drain.
                Set copyNewListenerSet = null;
                Map copyNewTagTable = null;
                if ((newTagTable != null) && ! newTagTable.isEmpty())
                {
                    copyNewListenerSet =
                        getListenerSetFromTagTable(newTagTable);
                    copyNewTagTable = newTagTable;
                    newTagTable = null;
                }

                Set copyOldListenerSet = null;
                if ((oldListenerSet != null) && ! oldListenerSet.isEmpty())
                {
                    copyOldListenerSet = oldListenerSet;
                    oldListenerSet = null;
                }

                Map copyOldTagTable = null;
                if ((oldTagTable != null) && ! oldTagTable.isEmpty())
                {
                    copyOldTagTable = oldTagTable;
                    oldTagTable = null;
                }

                editLock.unlock();

                // Now perform the actual adds and removes!

                if (copyNewTagTable != null)
                {
                    // Adds are applied before removals. A listener still in a drained
                    // oldListenerSet therefore loses a registration added in the same batch.
                    addTagTable(copyNewTagTable);
                }
                if (copyOldTagTable != null)
                {
                    removeTagTable(copyOldTagTable);
                }
                if (copyOldListenerSet != null)
                {
                    removeListenerSet(copyOldListenerSet);
                }

                // Now fire the sequence of changes to update the new
                // listeners that we know about.

                if ((copyNewListenerSet != null) &&
                    ! copyNewListenerSet.isEmpty())
                {
                    // Only the newly added listeners are told. Each recorded document is replayed
                    // to them with just the new registrations, all between one begin and one end.
                    notifyBeginXmlChange(copyNewListenerSet);

                    // notificationLock is held here, and addXmlDocument takes the same lock, so
                    // loaderDocMap does not change during this loop.
                    Set loaderSet = loaderDocMap.keySet();
                    Iterator loaderIterator = loaderSet.iterator();
                    while (loaderIterator.hasNext())
                    {
                        FileClassLoader loader = (FileClassLoader)
                            loaderIterator.next();

                        Document xmlDocument = (Document)
                            loaderDocMap.get(loader);

                        notifyXmlLoaded(copyNewTagTable, xmlDocument, loader);
                    }

                    notifyEndXmlChange(copyNewListenerSet);
                }
            }
            notificationLock.unlock();
        }
    }

    /**
     * Add an xml loaded listener to a tag table and listener set.
     * @param currentTagTable the tag table to modify.
     * @param currentListenerSet the listener set to modify.
     * @param newListener the new xml loaded listener.
     * @param newTagName the name of the tag that we are interested in.
     * @return true if item was added to listener list, or false
     *          if it could not be added because
     *          the same listener is already in this list.
     */
    protected boolean addXmlLoadedListener(Map currentTagTable,
                                           Set currentListenerSet,
                                           XmlLoadedListener newListener,
                                           String newTagName)
    {
        // Stays false when currentTagTable is null, even if the listener went into
        // currentListenerSet.
        boolean result = false;

        // Add this listener to the listener set.

        if (currentListenerSet != null)
        {
            currentListenerSet.add(newListener);
        }

        // Next find the list of listeners in the tag table registered for
        // the specified tag.

        if (currentTagTable != null)
        {
            Collection listenerList = (Collection)
                currentTagTable.get(newTagName);

            if (listenerList == null)
            {
                // If the listener list isn't already there create a new list,
                // and insert it into the tag table.

                listenerList = new HashSet();
                // Tag lists are HashSets, so a listener is held at most once per tag, and the add
                // below returns false for a repeat.
                currentTagTable.put(newTagName, listenerList);
            }

            // Finally add this listener to the tag table list.

            result = listenerList.add(newListener);
        }

        return(result);
    }

    /**
     * Add an xml loaded listener.
     * @param newListener the new xml loaded listener.
     * @param newTagName the name of the tag that we are interested in.
     */
    public void addXmlLoadedListener(XmlLoadedListener newListener,
                                     String newTagName)
    {
        // Nothing reaches tagTable here; the registration is queued in newTagTable and applied by
        // notifyNewListeners. Passing oldListenerSet to the removal below also cancels a queued
        // removal of the whole listener, unless another per-tag removal of it is still queued.
        editLock.lock();

        if (newTagTable == null)
        {
            newTagTable = new HashMap();
        }
        addXmlLoadedListener(newTagTable, null, newListener, newTagName);

        // If we have queued this listener or tag for deletion, then we need
        // to "undo" this delete.

        removeXmlLoadedListener(oldTagTable, oldListenerSet,
            newListener, newTagName);

        editLock.unlock();

        // notify the new listeners.

        notifyNewListeners();
    }

    /**
     * Remove an xml loaded listener from a tag table and listener set.
     * @param currentTagTable the tag table to modify.
     * @param currentListenerSet the listener set to modify.
     * @param oldListener the old xml loaded listener.
     * @param oldTagName the name of the tag that we are interested in.
     */
    protected void removeXmlLoadedListener(Map currentTagTable,
                                           Set currentListenerSet,
                                           XmlLoadedListener oldListener,
                                           String oldTagName)
    {
        // Remove this listener from the listener set.

        boolean isStillListener = false;

        // The listener leaves currentListenerSet unless some tag list still holds it afterwards. A
        // tag list left empty stays in the table.
        if (currentTagTable != null)
        {
            // Next find the list of listeners in the tag table registered for
            // the specified tag.

            Collection listenerList = (Collection)
                currentTagTable.get(oldTagName);

            if (listenerList != null)
            {
                // Finally remove this listener from the tag table list.

                listenerList.remove(oldListener);
            }

            // See if the listener is still in our tag table. Loop through
            // each List and seek the listener.

            Collection tagValues = currentTagTable.values();

            Iterator tagIterator = tagValues.iterator();
            while (tagIterator.hasNext() && ! isStillListener)
            {
                Collection tagListenerList =
                    (Collection) tagIterator.next();

                if (tagListenerList.contains(oldListener))
                {
                    isStillListener = true;
                }
            }
        }

        // If it isn't in any of the lists, then remove it from the master list.

        if (currentListenerSet != null)
        {
            if (! isStillListener)
            {
                currentListenerSet.remove(oldListener);
            }
        }
    }


    /**
     * Remove an xml loaded listener.
     * @param oldListener the old xml loaded listener.
     * @param oldTagName the name of the tag that we are interested in.
     */
    public void removeXmlLoadedListener(XmlLoadedListener oldListener,
                                        String oldTagName)
    {
        // Lock the edit monitor!

        editLock.lock();

        // Add to the old tag list that will be deleted after the next
        // notification.

        if (oldTagTable == null)
        {
            oldTagTable = new HashMap();
        }

        // Record the registration in the old tag table so that it is
        // removed from the tag table at the next notification.

        addXmlLoadedListener(oldTagTable, null, oldListener, oldTagName);

        // Try as best we can to remove this listener from other lists.

        removeXmlLoadedListener(newTagTable, null, oldListener, oldTagName);

        // Unlock the edit monitor!

        editLock.unlock();

        // notify the new listeners.

        notifyNewListeners();
    }

    /**
     * Remove an xml loaded listener from a tag table and listener set.
     * @param currentTagTable the tag table to modify.
     * @param currentListenerSet the listener set to modify.
     * @param oldListener the old xml loaded listener.
     */
    protected void removeXmlLoadedListener(Map currentTagTable,
                                           Set currentListenerSet,
                                           XmlLoadedListener oldListener)
    {
        // Remove this listener from the listener set.

        if (currentListenerSet != null)
        {
            currentListenerSet.remove(oldListener);
        }

        if (currentTagTable != null)
        {
            // Loop through all of the values (ListenerList) in the
            // Tag->ListenerList map and remove this listener.

            Collection tagValues = currentTagTable.values();

            Iterator tagIterator = tagValues.iterator();
            while (tagIterator.hasNext())
            {
                Collection listenerList =
                    (Collection) tagIterator.next();

                // Finally remove this listener from this tag table list.

                listenerList.remove(oldListener);

                if (listenerList.isEmpty())
                {
                    // Removing through the iterator drops an emptied tag entry without breaking
                    // the loop over values(). The per-tag removal leaves such entries in place.
                    tagIterator.remove();
                }
            }
        }
    }

    /**
     * Remove an xml loaded listener.
     * @param oldListener the old xml loaded listener.
     */
    public void removeXmlLoadedListener(XmlLoadedListener oldListener)
    {
        // Lock the edit monitor!

        editLock.lock();

        // Add to the old listener set that will be removed after the next
        // notification.

        if (oldListenerSet == null)
        {
            oldListenerSet = new HashSet();
        }

        // This entry point does not call notifyNewListeners. The removal takes effect at the next
        // drain, triggered by another add or remove or by the end of a notification.
        oldListenerSet.add(oldListener);

        // Try as best we can to remove this listener from the new tag
        // table.

        removeXmlLoadedListener(newTagTable, null, oldListener);

        // Unlock the edit monitor!

        editLock.unlock();
    }

    /**
     * Notify all of the xml loaded listeners that we are beginning
     * a series of notification calls.
     * @param currentListenerSet the listener set to notify.
     */
    protected void notifyBeginXmlChange(Collection currentListenerSet)
    {
        Iterator listenerIterator = currentListenerSet.iterator();
        while (listenerIterator.hasNext())
        {
            XmlLoadedListener listener =
                (XmlLoadedListener) listenerIterator.next();
            // A listener that throws is logged with its class name and skipped, so the rest are
            // still called. Every notify loop here follows the same rule.
            try
            {
                listener.beginXmlChange();
            }
            catch (final Throwable e)
            {

                final Object[] data = { listener.getClass().getName() };
                ErrorLog.logException(XmlLoadedManager.class, "error1", data, e, true);
            }
        }
    }

    /**
     * Notify all of the xml loaded listeners that we are beginning
     * a series of notification calls.
     */
    protected void notifyBeginXmlChange()
    {
        // Takes notificationLock and keeps it until notifyEndXmlChange(), so the two calls must be
        // paired. In between, notifyNewListeners returns at once and queued edits wait. Listeners
        // still sitting in newTagTable are not in listenerSet, so they are not told here.
        notificationLock.lock();
        inNotification = true;
        notifyBeginXmlChange(listenerSet);
    }

    /**
     * Notify all of the xml loaded listeners that we are ending
     * a series of notification calls.
     * @param currentListenerSet the listener set to notify.
     */
    protected void notifyEndXmlChange(Collection currentListenerSet)
    {
        Iterator listenerIterator = currentListenerSet.iterator();
        while (listenerIterator.hasNext())
        {
            XmlLoadedListener listener =
                (XmlLoadedListener) listenerIterator.next();

            try
            {
                listener.endXmlChange();
            }
            catch (final Throwable e)
            {

                final Object[] data = { listener.getClass().getName() };
                ErrorLog.logException(XmlLoadedManager.class, "error1", data, e, true);
            }
        }
    }

    /**
     * Notify all of the xml loaded listeners that we are ending
     * a series of notification calls.
     */
    protected void notifyEndXmlChange()
    {
        notifyEndXmlChange(listenerSet);
        // Set before the unlock and the drain below, so that drain is allowed to apply the queued
        // registrations and replay the recorded documents to them.
        hadFirstNotification = true;
        inNotification = false;
        notificationLock.unlock();

        // notify the new listeners.

        notifyNewListeners();
    }

    /**
     * Add an xml document and class loader. This is used for later use
     * when new listeners are added.
     * @param newXml the xml document just loaded.
     * @param loader the class loader that loaded this xml document.
     */
    protected void addXmlDocument(Document newXml,
                                  FileClassLoader loader)
    {
        // A second document for the same loader replaces the first. Taking notificationLock keeps
        // this from changing the map while a replay loop reads it.
        notificationLock.lock();
        loaderDocMap.put(loader, newXml);
        notificationLock.unlock();
    }

    /**
     * Notify all of the xml loaded listeners that we have loaded
     * a new xml document.
     * @param currentTagTable the tag table to use for notification.
     * @param newXml the xml document just loaded.
     * @param loader the class loader that loaded this xml document.
     */
    protected void notifyXmlLoaded(Map currentTagTable,
                                   Document newXml,
                                   FileClassLoader loader)
    {
        // Get the root element from the xml document.

        Element root = newXml.getDocumentElement();

        // Loop through each tag and seek out the registered listeners.

        Set keyTags = currentTagTable.keySet();

        Iterator tagIterator = keyTags.iterator();
        // The tag names are copied before any listener runs, so the loop does not walk the live
        // key view during callbacks. A tag with no list is skipped below.
        ArrayList tags = new ArrayList(currentTagTable.size());
        while (tagIterator.hasNext())
        {
            tags.add(tagIterator.next());
        }

        for (int i = 0; i < tags.size(); i++)
        {
            String tagName = (String) tags.get(i);
            Collection listenerList =
                (Collection) currentTagTable.get(tagName);

            if (listenerList != null)
            {
                // Given a tag list, find the matching elements within
                // the xml document.

                NodeList tagList = root.getElementsByTagName(tagName);
                // getElementsByTagName searches only below the root, in document order, so a tag
                // naming the root element finds nothing. The DOM name "*" matches every
                // descendant. A tag with no matches calls no one.
                if ((tagList != null) && (tagList.getLength() > 0))
                {
                    // Loop through all of the listeners interested in this type
                    // of tag and notify each.

                    Iterator listenerIterator = listenerList.iterator();
                    while (listenerIterator.hasNext())
                    {
                        XmlLoadedListener listener =
                            (XmlLoadedListener) listenerIterator.next();
                        try
                        {
                            listener.xmlLoaded(tagName, tagList, loader);
                        }
                        catch (final Throwable e)
                        {
                            final Object[] data = { listener.getClass().getName() };
                            ErrorLog.logException(XmlLoadedManager.class, "error1", data, e, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Notify all of the xml loaded listeners that we have loaded
     * a new xml document.
     * @param newXml the xml document just loaded.
     * @param loader the class loader that loaded this xml document.
     */
    protected void notifyXmlLoaded(Document newXml,
                                   FileClassLoader loader)
    {
        // Uses the live tagTable, so every applied registration is notified, but none still
        // queued.
        notifyXmlLoaded(tagTable, newXml, loader);
    }

    /**
     * Notify all of the xml loaded listeners that we have reloaded
     * an xml document.
     * @param oldXml the xml document being unloaded.
     * @param unloader the class loader that loaded the xml document.
     * @param newXml the xml document just loaded.
     * @param loader the class loader that loaded this xml document.
     */
    protected void notifyXmlReloaded(Document oldXml,
                                     FileClassLoader unloader,
                                     Document newXml,
                                     FileClassLoader loader)
    {
        // Get the root element from the xml document.

        Element oldRoot = null;
        if (oldXml == null)
        {
            // The new element has no children, so every old tag list comes out empty, and
            // listeners see only what newXml adds.
            oldRoot = newXml.createElement("xxx");
        }
        else
        {
            oldRoot = oldXml.getDocumentElement();
        }

        Element newRoot = newXml.getDocumentElement();

        // Loop through each tag and seek out the registered listeners.

        Set keyTags = tagTable.keySet();

        Iterator tagIterator = keyTags.iterator();
        ArrayList tags = new ArrayList(tagTable.size());
        while (tagIterator.hasNext())
        {
            tags.add(tagIterator.next());
        }

        for (int i = 0; i < tags.size(); i++)
        {
            String tagName = (String) tags.get(i);
            Collection listenerList =
                (Collection) tagTable.get(tagName);

            if (listenerList != null)
            {
                // Given a tag list, find the matching elements within
                // the xml document.

                NodeList oldTagList = oldRoot.getElementsByTagName(tagName);
                NodeList newTagList = newRoot.getElementsByTagName(tagName);
                // Listeners are called when the tag occurs in either document. A tag that vanished
                // arrives with an empty new list, and a tag that appeared arrives with an empty
                // old list.
                if (((oldTagList != null) && (oldTagList.getLength() > 0)) ||
                    ((newTagList != null) && (newTagList.getLength() > 0)))
                {
                    // Loop through all of the listeners interested in this type
                    // of tag and notify each.

                    Iterator listenerIterator = listenerList.iterator();
                    while (listenerIterator.hasNext())
                    {
                        XmlLoadedListener listener =
                            (XmlLoadedListener) listenerIterator.next();
                        try
                        {
                            listener.xmlReloaded(tagName,
                                                 oldTagList, unloader,
                                                 newTagList, loader);
                        }
                        catch (final Throwable e)
                        {
                            final Object[] data = { listener.getClass().getName() };
                            ErrorLog.logException(XmlLoadedManager.class, "error1", data, e, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Notify all of the xml loaded listeners that we have unloaded
     * an xml document.
     * @param oldXml the xml document being unloaded.
     * @param unloader the class loader that loaded the xml document.
     */
    protected void notifyXmlUnloaded(Document oldXml,
                                     FileClassLoader unloader)
    {
        // No document means no unload calls at all.
        if (oldXml == null)
        {
            return;
        }

        // Get the root element from the xml document.

        Element root = oldXml.getDocumentElement();

        // Loop through each tag and seek out the registered listeners.

        Set keyTags = tagTable.keySet();

        Iterator tagIterator = keyTags.iterator();
        ArrayList tags = new ArrayList(tagTable.size());
        while (tagIterator.hasNext())
        {
            tags.add(tagIterator.next());
        }

        for (int i = 0; i < tags.size(); i++)
        {
            String tagName = (String) tags.get(i);
            Collection listenerList =
                (Collection) tagTable.get(tagName);

            if (listenerList != null)
            {
                // Given a tag list, find the matching elements within
                // the xml document.

                NodeList tagList = root.getElementsByTagName(tagName);
                if ((tagList != null) && (tagList.getLength() > 0))
                {
                    // Loop through all of the listeners interested in this type
                    // of tag and notify each.

                    Iterator listenerIterator = listenerList.iterator();
                    while (listenerIterator.hasNext())
                    {
                        XmlLoadedListener listener =
                            (XmlLoadedListener) listenerIterator.next();
                        try
                        {
                            listener.xmlUnloaded(tagName,
                                                  tagList,
                                                  unloader);
                        }
                        catch (final Throwable e)
                        {
                            final Object[] data = { listener.getClass().getName() };
                            ErrorLog.logException(XmlLoadedManager.class, "error1", data, e, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * @return a list of all the currently registered listeners.
     */
    public Set getListeners()
    {
        // The copy can be changed without touching listenerSet. The cast requires listenerSet to
        // still be a HashSet.
        return (Set) ((HashSet) listenerSet).clone();
    }

    /**
     * @return a table of all the currently registered tags.
     */
    public Map getRegistrations()
    {
        // HashMap.clone() is shallow: the map is new, but each value is the live per-tag listener
        // set, so changing one changes the registrations. The cast requires tagTable to still be a
        // HashMap.
        return (Map) ((HashMap) tagTable).clone();
    }

    /**
     * @return a set of all the currently loaded modules.
     */
    public Set getLoadedModules()
    {
        Set modules = new HashSet();

        Set loaderSet = loaderDocMap.keySet();
        Iterator loaderIterator = loaderSet.iterator();
        while (loaderIterator.hasNext())
        {
            FileClassLoader loader = (FileClassLoader) loaderIterator.next();
            // Loaders whose files share a name give a single entry.
            modules.add(loader.getFile().getName());
        }

        return modules;
    }

    /**
     * Print an xml document identified by the module with the given name.
     * @param name The name of the loaded module.
     * @param writer The place to write it to.
     */
    public void printXMLDocument(String name, PrintWriter writer)
        throws IOException
    {
        // Writes nothing when the module has no loader or the loader has no recorded document.
        FileClassLoader loader = getLoaderForModule(name);
        if (loader != null)
        {
            Document xmlDocument = (Document)
                loaderDocMap.get(loader);

            if (xmlDocument != null)
            {
                XmlHelper.writeDocument(xmlDocument, writer);
            }
        }
    }
}
