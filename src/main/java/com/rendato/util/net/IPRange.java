package com.rendato.util.net;

import java.net.UnknownHostException;

/**
 * An inclusive range of IPv4 addresses, from a low address to a high address.
 */
public class IPRange
{
	private IPAddress low;
	private IPAddress high;

	/**
	 * Creates the range of addresses from low to high, both included.
	 * @throws IllegalArgumentException if low is above high.
	 */
	public IPRange(IPAddress low, IPAddress high)
	{
		if (low.toLong() > high.toLong())
			throw new IllegalArgumentException("IP range low " + low + " is above high " + high);
		this.low = low;
		this.high = high;
	}

	/**
	 * Creates the range from the dotted forms of its two ends.
	 * @throws UnknownHostException if either text is not an IP address.
	 * @throws IllegalArgumentException if low is above high.
	 */
	public IPRange(String low, String high) throws UnknownHostException
	{
		this(new IPAddress(low), new IPAddress(high));
	}

	/**
	 * Returns the lowest address of the range.
	 */
	public IPAddress getLowAddress()
	{
		return low;
	}

	/**
	 * Returns the highest address of the range.
	 */
	public IPAddress getHighAddress()
	{
		return high;
	}

	/**
	 * Tells whether the address lies in the range, its two ends included.
	 */
	public boolean isInRange(IPAddress address)
	{
		long bits = address.toLong();
		return bits >= low.toLong() && bits <= high.toLong();
	}

	/**
	 * Equal when the other object is an IPRange with the same two ends.
	 */
	public boolean equals(Object obj)
	{
		if (!(obj instanceof IPRange))
			return false;
		IPRange other = (IPRange)obj;
		return low.equals(other.low) && high.equals(other.high);
	}

	public int hashCode()
	{
		return low.hashCode() * 31 + high.hashCode();
	}

	/**
	 * Returns the two ends, such as "10.0.0.1 - 10.0.0.9".
	 */
	public String toString()
	{
		return low + " - " + high;
	}
}
