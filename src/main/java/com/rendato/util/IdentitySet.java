package com.rendato.util;

import java.util.AbstractSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A Set that compares its elements by identity (==) rather than by equals().
 */
public class IdentitySet extends AbstractSet
{
	private Map map = new IdentityHashMap();

	/**
	 * Adds an element unless that very object is held already.
	 * @return true when the set changed.
	 */
	public boolean add(Object o)
	{
		return map.put(o, Boolean.TRUE) == null;
	}

	/**
	 * Removes that very object.
	 * @return true when the set changed.
	 */
	public boolean remove(Object o)
	{
		return map.remove(o) != null;
	}

	public boolean contains(Object o)
	{
		return map.containsKey(o);
	}

	public Iterator iterator()
	{
		return map.keySet().iterator();
	}

	public int size()
	{
		return map.size();
	}
}
