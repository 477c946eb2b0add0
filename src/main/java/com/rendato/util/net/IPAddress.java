package com.rendato.util.net;

import java.net.UnknownHostException;

/**
 * An IPv4 address held as its four octets, as in the dotted form "192.168.1.10".
 */
public class IPAddress
{
	/**
	 * Number of octets in an address.
	 */
	private static final int OCTETS = 4;

	/**
	 * The octets, most significant first, each from 0 to 255.
	 */
	private int[] octets;

	/**
	 * Creates an address from its dotted form. No name lookup is done.
	 * @param address four decimal octets from 0 to 255 joined by dots, such as "10.0.0.1".
	 * @throws UnknownHostException if the text is null or not such an address.
	 */
	public IPAddress(String address) throws UnknownHostException
	{
		int[] parsed = null;
		if (address != null)
		{
			String[] parts = address.split("\\.", -1);
			if (parts.length == OCTETS)
			{
				parsed = new int[OCTETS];
				for (int i = 0; i < OCTETS && parsed != null; i++)
				{
					String part = parts[i];
					boolean digits = part.length() > 0 && part.length() <= 3;
					for (int j = 0; j < part.length() && digits; j++)
						digits = part.charAt(j) >= '0' && part.charAt(j) <= '9';
					if (digits && Integer.parseInt(part) <= 255)
						parsed[i] = Integer.parseInt(part);
					else
						parsed = null;
				}
			}
		}
		if (parsed == null)
			throw new UnknownHostException("Not an IP address: " + address);
		octets = parsed;
	}

	/**
	 * Creates an address from its octets, as carried by the IDL IPAddr type.
	 * @param address four octets, most significant first, each from 0 to 255.
	 * @throws IllegalArgumentException if the array does not hold four such octets.
	 */
	public IPAddress(int[] address)
	{
		if (address == null || address.length != OCTETS)
			throw new IllegalArgumentException("An IP address needs " + OCTETS + " octets");
		for (int i = 0; i < OCTETS; i++)
		{
			if (address[i] < 0 || address[i] > 255)
				throw new IllegalArgumentException("Bad IP address octet: " + address[i]);
		}
		octets = address.clone();
	}

	/**
	 * Returns a copy of the octets, most significant first, one int each, as carried by the IDL
	 * IPAddr type.
	 */
	public int[] getAddressIntArray()
	{
		return octets.clone();
	}

	/**
	 * Returns the number of leading one bits of this address read as a subnet mask, for example
	 * 24 for 255.255.255.0.
	 * @throws IllegalArgumentException if a one bit follows a zero bit, so the address is not a
	 *         mask.
	 */
	public int getMaskPrefixLength()
	{
		long bits = toLong();
		int length = 0;
		while (length < 32 && (bits & (1L << (31 - length))) != 0)
			length++;
		long expected = (0xFFFFFFFFL << (32 - length)) & 0xFFFFFFFFL;
		if (bits != expected)
			throw new IllegalArgumentException("Not a subnet mask: " + this);
		return length;
	}

	/**
	 * Returns the address as an unsigned 32-bit number, from 0 to 4294967295.
	 */
	long toLong()
	{
		long bits = 0;
		for (int i = 0; i < OCTETS; i++)
			bits = (bits << 8) | octets[i];
		return bits;
	}

	/**
	 * Equal when the other object is an IPAddress with the same octets.
	 */
	public boolean equals(Object obj)
	{
		return obj instanceof IPAddress && toLong() == ((IPAddress)obj).toLong();
	}

	public int hashCode()
	{
		return (int)toLong();
	}

	/**
	 * Returns the dotted form, such as "10.0.0.1", which the String constructor reads back.
	 */
	public String toString()
	{
		StringBuffer buf = new StringBuffer(15);
		for (int i = 0; i < OCTETS; i++)
		{
			if (i > 0)
				buf.append('.');
			buf.append(octets[i]);
		}
		return buf.toString();
	}
}
