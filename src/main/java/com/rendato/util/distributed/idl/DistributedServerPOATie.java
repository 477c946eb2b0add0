/*
 * Implements none of the operations itself; each call is forwarded to a
 * DistributedServerOperations delegate, which can be replaced at run time. An optional POA given
 * at construction overrides the inherited default.
 */
package com.rendato.util.distributed.idl;

import org.omg.PortableServer.POA;

public class DistributedServerPOATie extends DistributedServerPOA
{
	/**
	 * Must be non-null before requests arrive, since every operation dereferences it.
	 */
	private DistributedServerOperations _delegate;
	private POA _poa;

	/**
	 * Leaves _poa null, so _default_POA falls back to the inherited default.
	 */
	public DistributedServerPOATie(DistributedServerOperations _delegate)
	{
		this._delegate = _delegate;
	}

	public DistributedServerPOATie(DistributedServerOperations _delegate, org.omg.PortableServer.POA _poa)
	{
		this._delegate = _delegate;
		this._poa = _poa;
	}

	public DistributedServerOperations _delegate()
	{
		return _delegate;
	}

	/**
	 * Replaces the target of every operation called after this point.
	 */
	public void _delegate(DistributedServerOperations the_delegate)
	{
		_delegate = the_delegate;
	}

	/**
	 * Uses the POA passed to the constructor when present, otherwise the servant's inherited
	 * default.
	 */
	public org.omg.PortableServer.POA _default_POA()
	{
		if(_poa != null)
		{
			return _poa;
		}
		else
		{
			return super._default_POA();
		}
	}

	public byte[] getDataFromMaster(String name)
	{
		return _delegate.getDataFromMaster(name);
	}

	public void dataUpdateFromMaster(String serverName, int[] serverIP, String name, byte[] data, String[] servers)
	{
		_delegate.dataUpdateFromMaster(serverName, serverIP, name, data, servers);
	}

	public void dataUpdateToMaster(String serverName, int[] serverIP, String name, byte[] data, String[] servers)
	{
		_delegate.dataUpdateToMaster(serverName, serverIP, name, data, servers);
	}

	public void removeRemoteServers(String serverName, int[] serverIP, String[] remServerNames, String[] servers)
	{
		_delegate.removeRemoteServers(serverName, serverIP, remServerNames, servers);
	}

	public String getMasterServerName()
	{
		return _delegate.getMasterServerName();
	}
	public void removeSlave(String serverName, int[] serverIP, String[] remServerNames)
	{
		_delegate.removeSlave(serverName, serverIP, remServerNames);
	}

	public byte[] addSlave(String serverName, int[] serverIP, byte[] definitions)
	{
		return _delegate.addSlave(serverName, serverIP, definitions);
	}
}
