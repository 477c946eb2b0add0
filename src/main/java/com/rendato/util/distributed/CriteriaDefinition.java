package com.rendato.util.distributed;

import com.rendato.util.net.IPAddress;

/**
 * An interface implemented to define custom criteria for registering a component
 * with a {@link DistributedServerManager}.
 * 
 */
public interface CriteriaDefinition
{
	/**
	 * Determine if an IP address is applicable to this criteria. This method is
	 * invoked to determine which distributed components are applicable to a particular
	 * IP address. If multiple components define (or claim) the same IP address, the
	 * component that defines a more specific IP address for that address is determined
	 * to be applicable to the IP address.
	 * 
	 * @param ipAddr
	 *        the IP address to test. This must not be <code>null</code>.
	 * @return the specificity of the criteria to the specified IP address, or
	 * a negative number if this criteria does not define (or claim) the IP
	 * address.
	 * <br><br>The specificity is defined as the number of bits in the IP address
	 * that must match the IP address in order for this criteria to include the IP address.
	 */
	public int definesIPAddress ( IPAddress ipAddr );

}
