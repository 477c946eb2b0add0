package com.rendato.util;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A map that compares its keys by identity (==) rather than by equals(), and holds its keys and
 * values strongly (type 0), softly (type 1) or weakly (type 2). An entry whose key or value the
 * collector has cleared counts as gone: size() and keySet() leave it out.
 */
public class IdentityReferenceMap
{
	/**
	 * Holds one key or value in the way its type asks for.
	 */
	private static final class Ref
	{
		private Object		hard;
		private Reference	ref;

		Ref(final Object o, final int type)
		{
			if (o != null && type == 1) this.ref = new SoftReference(o);
			else if (o != null && type == 2) this.ref = new WeakReference(o);
			else this.hard = o;
		}

		Object get()
		{
			return (this.ref != null ? this.ref.get() : this.hard);
		}

		boolean isCleared()
		{
			return (this.ref != null && this.ref.get() == null);
		}
	}

	/**
	 * A key, hashed and compared by the identity of the object it holds.
	 */
	private static final class Key
	{
		private Ref	ref;
		private int	hash;

		Key(final Object o, final int type)
		{
			this.ref = new Ref(o, type);
			this.hash = System.identityHashCode(o);
		}

		@Override
		public int hashCode()
		{
			return (this.hash);
		}

		@Override
		public boolean equals(final Object o)
		{
			if (o == this) return (true);
			if (!(o instanceof Key) || this.ref.isCleared()) return (false);
			return (this.ref.get() == ((Key) o).ref.get());
		}
	}

	private int	keyType;
	private int	valueType;
	private Map	map	= new HashMap();

	/**
	 * @param keyType how keys are held: 0 strongly, 1 softly, 2 weakly
	 * @param valueType how values are held: 0 strongly, 1 softly, 2 weakly
	 */
	public IdentityReferenceMap(final int keyType, final int valueType)
	{
		this.keyType = keyType;
		this.valueType = valueType;
	}

	/**
	 * Maps that very key object to the value.
	 * @return the value the key had before, or null
	 */
	public Object put(final Object key, final Object value)
	{
		purge();
		Ref old = (Ref) this.map.put(new Key(key, this.keyType), new Ref(value, this.valueType));
		return (old == null ? null : old.get());
	}

	/**
	 * Removes the entry of that very key object.
	 * @return the value it had, or null
	 */
	public Object remove(final Object key)
	{
		Ref old = (Ref) this.map.remove(new Key(key, 0));
		purge();
		return (old == null ? null : old.get());
	}

	/**
	 * The number of entries whose key and value are still held.
	 */
	public int size()
	{
		purge();
		return (this.map.size());
	}

	/**
	 * A snapshot of the keys still held, compared by identity. Changing it does not change the map.
	 */
	public Set keySet()
	{
		purge();
		Set keys = new IdentitySet();
		for (Iterator i = this.map.keySet().iterator(); i.hasNext();)
		{
			Object key = ((Key) i.next()).ref.get();
			if (key != null) keys.add(key);
		}
		return (keys);
	}

	/**
	 * Drops the entries whose key or value has been cleared.
	 */
	private void purge()
	{
		for (Iterator i = this.map.entrySet().iterator(); i.hasNext();)
		{
			Map.Entry e = (Map.Entry) i.next();
			if (((Key) e.getKey()).ref.isCleared() || ((Ref) e.getValue()).isCleared()) i.remove();
		}
	}
}
