package com.rendato.util.net;

/**
 * An IPv4 subnet, given by an address in it and its mask. The address is kept as given, host
 * bits included.
 */
public class IPSubnet
{
	private IPAddress address;
	private IPAddress mask;

	/**
	 * Creates the subnet that holds the given address under the given mask.
	 */
	public IPSubnet(IPAddress address, IPAddress mask)
	{
		this.address = address;
		this.mask = mask;
	}

	/**
	 * Returns the address the subnet was created with.
	 */
	public IPAddress getSubnetAddress()
	{
		return address;
	}

	/**
	 * Returns the subnet mask.
	 */
	public IPAddress getSubnetMask()
	{
		return mask;
	}

	/**
	 * Tells whether the address agrees with the subnet address in every bit the mask sets.
	 */
	public boolean isInSubnet(IPAddress other)
	{
		long maskBits = mask.toLong();
		return (other.toLong() & maskBits) == (address.toLong() & maskBits);
	}

	/**
	 * Equal when the other object is an IPSubnet with the same address and mask.
	 */
	public boolean equals(Object obj)
	{
		if (!(obj instanceof IPSubnet))
			return false;
		IPSubnet other = (IPSubnet)obj;
		return address.equals(other.address) && mask.equals(other.mask);
	}

	public int hashCode()
	{
		return address.hashCode() * 31 + mask.hashCode();
	}

	/**
	 * Returns the address and the mask, such as "10.1.2.0 mask 255.255.255.0".
	 */
	public String toString()
	{
		return address + " mask " + mask;
	}
}
