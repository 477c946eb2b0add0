package com.rendato.util;

/**
 * An int value that can be changed after construction, for use where a Number is expected.
 */
public class MutableInt extends Number
{
	private int value;

	/**
	 * Creates the holder with the given value.
	 */
	public MutableInt(int value)
	{
		this.value = value;
	}

	/**
	 * Replaces the value.
	 */
	public void setValue(int value)
	{
		this.value = value;
	}

	public int intValue()
	{
		return value;
	}

	public long longValue()
	{
		return value;
	}

	public float floatValue()
	{
		return value;
	}

	public double doubleValue()
	{
		return value;
	}
}
