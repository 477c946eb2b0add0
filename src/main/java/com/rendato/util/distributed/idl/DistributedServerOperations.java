/*
 * Declares the seven operations of the distributed server. On the wire, byte arrays travel as
 * PackedData, int arrays as IPAddr and string arrays as StringList sequences, matching the helpers
 * used in the POA dispatch.
 */
package com.rendato.util.distributed.idl;

public interface DistributedServerOperations
{
	public byte[] getDataFromMaster(String name);
	public void dataUpdateFromMaster(String serverName, int[] serverIP, String name, byte[] data, String[] servers);
	public void dataUpdateToMaster(String serverName, int[] serverIP, String name, byte[] data, String[] servers);
	public void removeRemoteServers(String serverName, int[] serverIP, String[] remServerNames, String[] servers);
	public String getMasterServerName();
	public void removeSlave(String serverName, int[] serverIP, String[] remServerNames);
	public byte[] addSlave(String serverName, int[] serverIP, byte[] definitions);
}
