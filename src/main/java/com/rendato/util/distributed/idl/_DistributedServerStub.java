/*
 * Client-side CORBA proxy for the DistributedServer interface. It forwards each of seven
 * operations either over the ORB to a remote object or straight to a servant in the same process.
 * Every operation loops on _is_local(). The remote branch marshals arguments into a two-way
 * request, invokes it and unmarshals any result. The local branch asks _servant_preinvoke for the
 * servant and calls it directly when it implements DistributedServerOperations, or otherwise feeds
 * marshalled arguments to its InvokeHandler, always pairing the call with _servant_postinvoke.
 */
package com.rendato.util.distributed.idl;

import com.inprise.vbroker.CORBA.portable.ObjectImpl;
import com.inprise.vbroker.orb.VBResponseHandler;

import org.omg.CORBA.NO_RESPONSE;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

/**
 * Extends the vbroker ObjectImpl so the inherited _request, _invoke, _releaseReply, _is_local and
 * servant pre/post-invoke calls act on this object's delegate; the methods below repeat one
 * pattern and differ only in operation name, argument list and result type.
 */
public class _DistributedServerStub extends ObjectImpl implements DistributedServer {
	/**
	 * Returns the packed byte data the target yields for name: remotely the reply body is read
	 * with PackedDataHelper, locally the servant's own return value is passed back, and null is
	 * returned for the one NO_RESPONSE minor code handled below.
	 */
	public byte[] getDataFromMaster(java.lang.String name) {
		DistributedServerOperations servant = null;
		org.omg.CORBA.portable.ServantObject servObj;
		// The loop repeats only when a remote request must be remarshalled or no local servant
		// object is available; every other path returns, throws or breaks out to the direct call
		// after the loop.
		while (true) {
			// _is_local() is re-checked on every pass, so a retry takes whichever branch applies
			// at that moment.
			if (!_is_local()) {
				OutputStream out = null;
				InputStream in = null;
				try {
					// The true flag asks for a two-way request, so _invoke below waits for and
					// returns the reply stream that the result is read from.
					out = this._request("getDataFromMaster", true);
					out.write_string(name);
					in = this._invoke(out);
					// The reply body is decoded with the same PackedDataHelper format this class
					// uses for packed data arguments.
					byte[] result = PackedDataHelper.read(in);
					return result;
				} catch (ApplicationException e) {
					// This proxy maps no user exceptions, so any ApplicationException reply is
					// reported as a CORBA UNKNOWN system exception carrying the repository id the
					// server sent.
					String id = e.getId();
					throw new UNKNOWN("Unexpected User Exception: " + id);
				} catch (NO_RESPONSE e) {
					// Only this exact minor code is treated as a silent no-reply, yielding null to
					// the caller; any other NO_RESPONSE propagates unchanged.
					if (e.minor == 1330446435) {
						return null;
					}
					throw e;
				} catch (RemarshalException e) {
				} finally {
					// Also runs after a RemarshalException, whose empty handler falls through so
					// the while loop builds and sends the request again; the reply stream, still
					// null if the invoke never returned, is handed back to the ORB on every exit.
					_releaseReply(in);
				}
			} else {
				// Asks the ORB for an in-process servant for this operation, passing _opsClass as
				// the expected type; a non-null result must later be matched by
				// _servant_postinvoke.
				servObj = _servant_preinvoke("getDataFromMaster", _opsClass);
				// A null servant object means no local dispatch is possible on this pass, so the
				// loop starts over and re-tests _is_local().
				if (servObj == null)
					continue;
				try {
					// A successful cast leaves the loop with servant and servObj set for the
					// direct call after it; servants that only implement InvokeHandler land in the
					// ClassCastException path instead.
					servant = (DistributedServerOperations) servObj.servant;
					break;
				} catch (ClassCastException ex) {
					// servant is not an operations object: dispatch through its InvokeHandler
					OutputStream out = null;
					InputStream in = null;
					try {
						// Arguments are marshalled into an ORB-created in-memory stream and
						// replayed as an input stream, so the servant reads them the same way it
						// would read a network request.
						out = _orb().create_output_stream();
						OutputStream responseOut = _orb().create_output_stream();
						OutputStream responseExOut = _orb().create_output_stream();
						// The servant's _invoke is given this handler to build its reply, and the
						// stream it returns is read back as the result.
						VBResponseHandler handler = VBResponseHandler.getResponseHandler(responseOut, responseExOut);
						out.write_string(name);
						OutputStream resultOut = ((InvokeHandler) servObj.servant)
								._invoke("getDataFromMaster", out.create_input_stream(), handler);
						in = resultOut.create_input_stream();
						byte[] result = PackedDataHelper.read(in);
						// ServantObjectExt lets the ORB learn how a local call ended, so
						// successful completion is reported only after the result has been fully
						// unmarshalled.
						if (servObj instanceof org.omg.CORBA.portable.ServantObjectExt) {
							((org.omg.CORBA.portable.ServantObjectExt) servObj).normalCompletion();
						}
						return result;
					} catch (RuntimeException e) {
						// Runtime exceptions and errors from the servant are reported to the ORB
						// before being rethrown unchanged to the caller.
						if (servObj instanceof org.omg.CORBA.portable.ServantObjectExt) {
							((org.omg.CORBA.portable.ServantObjectExt) servObj).exceptionalCompletion(e);
						}
						throw e;
					} catch (Error e) {
						if (servObj instanceof org.omg.CORBA.portable.ServantObjectExt) {
							((org.omg.CORBA.portable.ServantObjectExt) servObj).exceptionalCompletion(e);
						}
						throw e;
					} finally {
						// Runs on every exit from the handler path, pairing the earlier
						// _servant_preinvoke; the in stream is released too, and may still be null
						// if dispatch failed before it was created.
						_servant_postinvoke(servObj);
						_releaseReply(in);
					}
				}
			}
		}
		// Reached only through the break above, when the servant implements
		// DistributedServerOperations, so this is a plain Java method call with no marshalling.
		try {
			byte[] retval = servant.getDataFromMaster(name);
			if (servObj instanceof org.omg.CORBA.portable.ServantObjectExt) {
				((org.omg.CORBA.portable.ServantObjectExt) servObj).normalCompletion();
			}
			return retval;
		} catch (RuntimeException e) {
			if (servObj instanceof org.omg.CORBA.portable.ServantObjectExt) {
				((org.omg.CORBA.portable.ServantObjectExt) servObj).exceptionalCompletion(e);
			}
			throw e;
		} catch (Error e) {
			if (servObj instanceof org.omg.CORBA.portable.ServantObjectExt) {
				((org.omg.CORBA.portable.ServantObjectExt) servObj).exceptionalCompletion(e);
			}
			throw e;
		} finally {
			// Releases the servant obtained by _servant_preinvoke whether the direct call returned
			// or threw.
			_servant_postinvoke(servObj);
		}

	}// end of getDataFromMaster()

	/**
	 * Sends an update for one named entry together with the sender's name, its address as an int
	 * array, the packed data and a list of server names; nothing is returned.
	 */
	public void dataUpdateFromMaster(java.lang.String serverName, int[] serverIP, java.lang.String name, byte[] data,
			java.lang.String[] servers) {
		DistributedServerOperations servant = null;
		org.omg.CORBA.portable.ServantObject servObj;
		while (true) {
			if (!_is_local()) {
				OutputStream out = null;
				InputStream in = null;
				try {
					// Arguments must be written in exactly the order the receiving side reads them
					// (serverName, serverIP, name, data, servers); reordering or dropping one
					// would shift every later field.
					out = this._request("dataUpdateFromMaster", true);
					out.write_string(serverName);
					// The address travels as an int array marshalled by IPAddrHelper rather than
					// as a string.
					IPAddrHelper.write(out, serverIP);
					out.write_string(name);
					PackedDataHelper.write(out, data);
					StringListHelper.write(out, servers);
					in = this._invoke(out);
					// No result is read for a void operation; the reply stream is kept only so the
					// finally block can release it.
					return;
				} catch (ApplicationException e) {
					String id = e.getId();
					throw new UNKNOWN("Unexpected User Exception: " + id);
				} catch (NO_RESPONSE e) {
					// For this operation the handled minor code simply ends the call as if it had
					// succeeded.
					if (e.minor == 1330446435) {
						return;
					}
					throw e;
				} catch (RemarshalException e) {
				} finally {
					_releaseReply(in);
				}
			} else {
				// Same local dispatch as getDataFromMaster: null retries, a matching servant is
				// called directly, any other servant goes through InvokeHandler.
				servObj = _servant_preinvoke("dataUpdateFromMaster", _opsClass);
				if (servObj == null)
					continue;
				try {
					servant = (DistributedServerOperations) servObj.servant;
					break;
				} catch (ClassCastException ex) {
					// servant is not an operations object: dispatch through its InvokeHandler
					OutputStream out = null;
					InputStream in = null;
					try {
						out = _orb().create_output_stream();
						OutputStream responseOut = _orb().create_output_stream();
						OutputStream responseExOut = _orb().create_output_stream();
						VBResponseHandler handler = VBResponseHandler.getResponseHandler(responseOut, responseExOut);
						// The handler path writes the arguments in the same order as the remote
						// path, so both paths present the servant with the same byte layout.
						out.write_string(serverName);
						IPAddrHelper.write(out, serverIP);
						out.write_string(name);
						PackedDataHelper.write(out, data);
						StringListHelper.write(out, servers);
						OutputStream resultOut = ((InvokeHandler) servObj.servant)
								._invoke("dataUpdateFromMaster", out.create_input_stream(), handler);
						in = resultOut.create_input_stream();
						if (servObj instanceof org.omg.CORBA.portable.ServantObjectExt) {
							((org.omg.CORBA.portable.ServantObjectExt) servObj).normalCompletion();
						}
					} catch (RuntimeException e) {
						if (servObj instanceof org.omg.CORBA.portable.ServantObjectExt) {
							((org.omg.CORBA.portable.ServantObjectExt) servObj).exceptionalCompletion(e);
						}
						throw e;
					} catch (Error e) {
						if (servObj instanceof org.omg.CORBA.portable.ServantObjectExt) {
							((org.omg.CORBA.portable.ServantObjectExt) servObj).exceptionalCompletion(e);
						}
						throw e;
					} finally {
						_servant_postinvoke(servObj);
						_releaseReply(in);
					}
					// The void handler path returns here, after the finally block has already
					// released the servant and reply stream.
					return;
				}
			}
		}
		try {
			// Direct call on the in-process servant; Java passes the array references, so the
			// servant sees the caller's own serverIP, data and servers arrays.
			servant.dataUpdateFromMaster(serverName, serverIP, name, data, servers);
			if (servObj instanceof org.omg.CORBA.portable.ServantObjectExt) {
				((org.omg.CORBA.portable.ServantObjectExt) servObj).normalCompletion();
			}
		} catch (RuntimeException e) {
			if (servObj instanceof org.omg.CORBA.portable.ServantObjectExt) {
				((org.omg.CORBA.portable.ServantObjectExt) servObj).exceptionalCompletion(e);
			}
			throw e;
		} catch (Error e) {
			if (servObj instanceof org.omg.CORBA.portable.ServantObjectExt) {
				((org.omg.CORBA.portable.ServantObjectExt) servObj).exceptionalCompletion(e);
			}
			throw e;
		} finally {
			_servant_postinvoke(servObj);
		}

	}// end of dataUpdateFromMaster()

	/**
	 * Carries the same five arguments in the same order as dataUpdateFromMaster and differs on the
	 * wire only in the operation name sent with _request.
	 */
	public void dataUpdateToMaster(java.lang.String serverName, int[] serverIP, java.lang.String name, byte[] data,
			java.lang.String[] servers) {
		DistributedServerOperations servant = null;
		org.omg.CORBA.portable.ServantObject servObj;
		while (true) {
			if (!_is_local()) {
				OutputStream out = null;
				InputStream in = null;
				try {
					// The operation name string selects the method on the receiving side, so it
					// must match the interface's operation name exactly.
					out = this._request("dataUpdateToMaster", true);
					out.write_string(serverName);
					IPAddrHelper.write(out, serverIP);
					out.write_string(name);
					PackedDataHelper.write(out, data);
					StringListHelper.write(out, servers);
					in = this._invoke(out);
					// The reply carries no body, so the call returns as soon as _invoke completes.
					return;
				} catch (ApplicationException e) {
					String id = e.getId();
					throw new UNKNOWN("Unexpected User Exception: " + id);
				} catch (NO_RESPONSE e) {
					if (e.minor == 1330446435) {
						return;
					}
					throw e;
				} catch (RemarshalException e) {
				} finally {
					_releaseReply(in);
				}
			} else {
				// If preinvoke yields null here the loop retries, as in the other operations.
				servObj = _servant_preinvoke("dataUpdateToMaster", _opsClass);
				if (servObj == null)
					continue;
				try {
					servant = (DistributedServerOperations) servObj.servant;
					break;
				} catch (ClassCastException ex) {
					// servant is not an operations object: dispatch through its InvokeHandler
					OutputStream out = null;
					InputStream in = null;
					try {
						out = _orb().create_output_stream();
						OutputStream responseOut = _orb().create_output_stream();
						OutputStream responseExOut = _orb().create_output_stream();
						VBResponseHandler handler = VBResponseHandler.getResponseHandler(responseOut, responseExOut);
						out.write_string(serverName);
						IPAddrHelper.write(out, serverIP);
						out.write_string(name);
						PackedDataHelper.write(out, data);
						StringListHelper.write(out, servers);
						OutputStream resultOut = ((InvokeHandler) servObj.servant)
								._invoke("dataUpdateToMaster", out.create_input_stream(), handler);
						in = resultOut.create_input_stream();
						if (servObj instanceof org.omg.CORBA.portable.ServantObjectExt) {
							((org.omg.CORBA.portable.ServantObjectExt) servObj).normalCompletion();
						}
					} catch (RuntimeException e) {
						if (servObj instanceof org.omg.CORBA.portable.ServantObjectExt) {
							((org.omg.CORBA.portable.ServantObjectExt) servObj).exceptionalCompletion(e);
						}
						throw e;
					} catch (Error e) {
						if (servObj instanceof org.omg.CORBA.portable.ServantObjectExt) {
							((org.omg.CORBA.portable.ServantObjectExt) servObj).exceptionalCompletion(e);
						}
						throw e;
					} finally {
						_servant_postinvoke(servObj);
						_releaseReply(in);
					}
					// Returned after the finally block, so the servant is released before control
					// leaves the method.
					return;
				}
			}
		}
		try {
			// Direct local call; a RuntimeException or Error from it is reported through
			// exceptionalCompletion and rethrown by the handlers below.
			servant.dataUpdateToMaster(serverName, serverIP, name, data, servers);
			if (servObj instanceof org.omg.CORBA.portable.ServantObjectExt) {
				((org.omg.CORBA.portable.ServantObjectExt) servObj).normalCompletion();
			}
		} catch (RuntimeException e) {
			if (servObj instanceof org.omg.CORBA.portable.ServantObjectExt) {
				((org.omg.CORBA.portable.ServantObjectExt) servObj).exceptionalCompletion(e);
			}
			throw e;
		} catch (Error e) {
			if (servObj instanceof org.omg.CORBA.portable.ServantObjectExt) {
				((org.omg.CORBA.portable.ServantObjectExt) servObj).exceptionalCompletion(e);
			}
			throw e;
		} finally {
			_servant_postinvoke(servObj);
		}

	}// end of dataUpdateToMaster()

	/**
	 * Sends the sender's name and address plus two string lists, first remServerNames then
	 * servers, and expects no result.
	 */
	public void removeRemoteServers(java.lang.String serverName, int[] serverIP, java.lang.String[] remServerNames,
			java.lang.String[] servers) {
		DistributedServerOperations servant = null;
		org.omg.CORBA.portable.ServantObject servObj;
		while (true) {
			if (!_is_local()) {
				OutputStream out = null;
				InputStream in = null;
				try {
					out = this._request("removeRemoteServers", true);
					out.write_string(serverName);
					IPAddrHelper.write(out, serverIP);
					// Both lists use the same StringListHelper encoding, so only their position
					// tells the receiver which is remServerNames and which is servers.
					StringListHelper.write(out, remServerNames);
					StringListHelper.write(out, servers);
					in = this._invoke(out);
					return;
				} catch (ApplicationException e) {
					String id = e.getId();
					throw new UNKNOWN("Unexpected User Exception: " + id);
				} catch (NO_RESPONSE e) {
					if (e.minor == 1330446435) {
						return;
					}
					throw e;
				} catch (RemarshalException e) {
				} finally {
					_releaseReply(in);
				}
			} else {
				// Local dispatch mirrors the other void operations: null retries, a matching
				// servant breaks to the direct call.
				servObj = _servant_preinvoke("removeRemoteServers", _opsClass);
				if (servObj == null)
					continue;
				try {
					servant = (DistributedServerOperations) servObj.servant;
					break;
				} catch (ClassCastException ex) {
					// servant is not an operations object: dispatch through its InvokeHandler
					OutputStream out = null;
					InputStream in = null;
					try {
						out = _orb().create_output_stream();
						OutputStream responseOut = _orb().create_output_stream();
						OutputStream responseExOut = _orb().create_output_stream();
						VBResponseHandler handler = VBResponseHandler.getResponseHandler(responseOut, responseExOut);
						out.write_string(serverName);
						IPAddrHelper.write(out, serverIP);
						StringListHelper.write(out, remServerNames);
						StringListHelper.write(out, servers);
						OutputStream resultOut = ((InvokeHandler) servObj.servant)
								._invoke("removeRemoteServers", out.create_input_stream(), handler);
						in = resultOut.create_input_stream();
						if (servObj instanceof org.omg.CORBA.portable.ServantObjectExt) {
							((org.omg.CORBA.portable.ServantObjectExt) servObj).normalCompletion();
						}
					} catch (RuntimeException e) {
						if (servObj instanceof org.omg.CORBA.portable.ServantObjectExt) {
							((org.omg.CORBA.portable.ServantObjectExt) servObj).exceptionalCompletion(e);
						}
						throw e;
					} catch (Error e) {
						if (servObj instanceof org.omg.CORBA.portable.ServantObjectExt) {
							((org.omg.CORBA.portable.ServantObjectExt) servObj).exceptionalCompletion(e);
						}
						throw e;
					} finally {
						_servant_postinvoke(servObj);
						_releaseReply(in);
					}
					return;
				}
			}
		}
		try {
			// The servant receives both lists as the same array references the caller passed.
			servant.removeRemoteServers(serverName, serverIP, remServerNames, servers);
			if (servObj instanceof org.omg.CORBA.portable.ServantObjectExt) {
				((org.omg.CORBA.portable.ServantObjectExt) servObj).normalCompletion();
			}
		} catch (RuntimeException e) {
			if (servObj instanceof org.omg.CORBA.portable.ServantObjectExt) {
				((org.omg.CORBA.portable.ServantObjectExt) servObj).exceptionalCompletion(e);
			}
			throw e;
		} catch (Error e) {
			if (servObj instanceof org.omg.CORBA.portable.ServantObjectExt) {
				((org.omg.CORBA.portable.ServantObjectExt) servObj).exceptionalCompletion(e);
			}
			throw e;
		} finally {
			_servant_postinvoke(servObj);
		}

	}// end of removeRemoteServers()

	/**
	 * Fetches a single string from the target; the request carries no arguments, and null is
	 * returned for the handled NO_RESPONSE minor code.
	 */
	public java.lang.String getMasterServerName() {
		DistributedServerOperations servant = null;
		org.omg.CORBA.portable.ServantObject servObj;
		while (true) {
			if (!_is_local()) {
				OutputStream out = null;
				InputStream in = null;
				try {
					// No arguments are written, so the request is invoked straight after it is
					// created.
					out = this._request("getMasterServerName", true);
					in = this._invoke(out);
					// The reply body is one CORBA string read directly from the stream, without a
					// helper.
					String result = in.read_string();
					return result;
				} catch (ApplicationException e) {
					String id = e.getId();
					throw new UNKNOWN("Unexpected User Exception: " + id);
				} catch (NO_RESPONSE e) {
					// Null here stands for the handled no-reply case, not for a string the server
					// sent.
					if (e.minor == 1330446435) {
						return null;
					}
					throw e;
				} catch (RemarshalException e) {
				} finally {
					_releaseReply(in);
				}
			} else {
				// Local dispatch for a no-argument operation; a successful cast breaks to the
				// direct call that returns the servant's string.
				servObj = _servant_preinvoke("getMasterServerName", _opsClass);
				if (servObj == null)
					continue;
				try {
					servant = (DistributedServerOperations) servObj.servant;
					break;
				} catch (ClassCastException ex) {
					// servant is not an operations object: dispatch through its InvokeHandler
					OutputStream out = null;
					InputStream in = null;
					try {
						out = _orb().create_output_stream();
						OutputStream responseOut = _orb().create_output_stream();
						OutputStream responseExOut = _orb().create_output_stream();
						VBResponseHandler handler = VBResponseHandler.getResponseHandler(responseOut, responseExOut);
						OutputStream resultOut = ((InvokeHandler) servObj.servant)
								._invoke("getMasterServerName", out.create_input_stream(), handler);
						in = resultOut.create_input_stream();
						String result = in.read_string();
						if (servObj instanceof org.omg.CORBA.portable.ServantObjectExt) {
							((org.omg.CORBA.portable.ServantObjectExt) servObj).normalCompletion();
						}
						return result;
					} catch (RuntimeException e) {
						if (servObj instanceof org.omg.CORBA.portable.ServantObjectExt) {
							((org.omg.CORBA.portable.ServantObjectExt) servObj).exceptionalCompletion(e);
						}
						throw e;
					} catch (Error e) {
						if (servObj instanceof org.omg.CORBA.portable.ServantObjectExt) {
							((org.omg.CORBA.portable.ServantObjectExt) servObj).exceptionalCompletion(e);
						}
						throw e;
					} finally {
						_servant_postinvoke(servObj);
						_releaseReply(in);
					}
				}
			}
		}
		try {
			// The servant's string is returned as is, after normalCompletion and before
			// _servant_postinvoke in the finally block.
			String retval = servant.getMasterServerName();
			if (servObj instanceof org.omg.CORBA.portable.ServantObjectExt) {
				((org.omg.CORBA.portable.ServantObjectExt) servObj).normalCompletion();
			}
			return retval;
		} catch (RuntimeException e) {
			if (servObj instanceof org.omg.CORBA.portable.ServantObjectExt) {
				((org.omg.CORBA.portable.ServantObjectExt) servObj).exceptionalCompletion(e);
			}
			throw e;
		} catch (Error e) {
			if (servObj instanceof org.omg.CORBA.portable.ServantObjectExt) {
				((org.omg.CORBA.portable.ServantObjectExt) servObj).exceptionalCompletion(e);
			}
			throw e;
		} finally {
			_servant_postinvoke(servObj);
		}

	}// end of getMasterServerName()

	/**
	 * Sends the sender's name, address and one list of server names; unlike removeRemoteServers
	 * there is no second list.
	 */
	public void removeSlave(java.lang.String serverName, int[] serverIP, java.lang.String[] remServerNames) {
		DistributedServerOperations servant = null;
		org.omg.CORBA.portable.ServantObject servObj;
		while (true) {
			if (!_is_local()) {
				OutputStream out = null;
				InputStream in = null;
				try {
					out = this._request("removeSlave", true);
					out.write_string(serverName);
					IPAddrHelper.write(out, serverIP);
					// Only three fields go out, so the receiver must expect exactly name, address
					// and one string list in that order.
					StringListHelper.write(out, remServerNames);
					in = this._invoke(out);
					return;
				} catch (ApplicationException e) {
					String id = e.getId();
					throw new UNKNOWN("Unexpected User Exception: " + id);
				} catch (NO_RESPONSE e) {
					if (e.minor == 1330446435) {
						return;
					}
					throw e;
				} catch (RemarshalException e) {
				} finally {
					_releaseReply(in);
				}
			} else {
				// Same local dispatch pattern; a null servant object sends the loop back to the
				// _is_local() test.
				servObj = _servant_preinvoke("removeSlave", _opsClass);
				if (servObj == null)
					continue;
				try {
					servant = (DistributedServerOperations) servObj.servant;
					break;
				} catch (ClassCastException ex) {
					// servant is not an operations object: dispatch through its InvokeHandler
					OutputStream out = null;
					InputStream in = null;
					try {
						out = _orb().create_output_stream();
						OutputStream responseOut = _orb().create_output_stream();
						OutputStream responseExOut = _orb().create_output_stream();
						VBResponseHandler handler = VBResponseHandler.getResponseHandler(responseOut, responseExOut);
						out.write_string(serverName);
						IPAddrHelper.write(out, serverIP);
						StringListHelper.write(out, remServerNames);
						OutputStream resultOut = ((InvokeHandler) servObj.servant)
								._invoke("removeSlave", out.create_input_stream(), handler);
						in = resultOut.create_input_stream();
						if (servObj instanceof org.omg.CORBA.portable.ServantObjectExt) {
							((org.omg.CORBA.portable.ServantObjectExt) servObj).normalCompletion();
						}
					} catch (RuntimeException e) {
						if (servObj instanceof org.omg.CORBA.portable.ServantObjectExt) {
							((org.omg.CORBA.portable.ServantObjectExt) servObj).exceptionalCompletion(e);
						}
						throw e;
					} catch (Error e) {
						if (servObj instanceof org.omg.CORBA.portable.ServantObjectExt) {
							((org.omg.CORBA.portable.ServantObjectExt) servObj).exceptionalCompletion(e);
						}
						throw e;
					} finally {
						_servant_postinvoke(servObj);
						_releaseReply(in);
					}
					return;
				}
			}
		}
		try {
			// Direct call; the servant gets the caller's remServerNames array itself.
			servant.removeSlave(serverName, serverIP, remServerNames);
			if (servObj instanceof org.omg.CORBA.portable.ServantObjectExt) {
				((org.omg.CORBA.portable.ServantObjectExt) servObj).normalCompletion();
			}
		} catch (RuntimeException e) {
			if (servObj instanceof org.omg.CORBA.portable.ServantObjectExt) {
				((org.omg.CORBA.portable.ServantObjectExt) servObj).exceptionalCompletion(e);
			}
			throw e;
		} catch (Error e) {
			if (servObj instanceof org.omg.CORBA.portable.ServantObjectExt) {
				((org.omg.CORBA.portable.ServantObjectExt) servObj).exceptionalCompletion(e);
			}
			throw e;
		} finally {
			_servant_postinvoke(servObj);
		}

	}// end of removeSlave()

	/**
	 * The only operation that both sends and receives packed data: definitions go out through
	 * PackedDataHelper, and the reply is read back through the same helper as a byte array, or
	 * null for the handled NO_RESPONSE minor code.
	 */
	public byte[] addSlave(java.lang.String serverName, int[] serverIP, byte[] definitions) {
		DistributedServerOperations servant = null;
		org.omg.CORBA.portable.ServantObject servObj;
		while (true) {
			if (!_is_local()) {
				OutputStream out = null;
				InputStream in = null;
				try {
					out = this._request("addSlave", true);
					out.write_string(serverName);
					IPAddrHelper.write(out, serverIP);
					// definitions is written last, after the name and address, matching the
					// handler path below.
					PackedDataHelper.write(out, definitions);
					in = this._invoke(out);
					byte[] result = PackedDataHelper.read(in);
					return result;
				} catch (ApplicationException e) {
					String id = e.getId();
					throw new UNKNOWN("Unexpected User Exception: " + id);
				} catch (NO_RESPONSE e) {
					if (e.minor == 1330446435) {
						// Callers cannot tell this null apart from a null byte array sent by the
						// server.
						return null;
					}
					throw e;
				} catch (RemarshalException e) {
				} finally {
					_releaseReply(in);
				}
			} else {
				servObj = _servant_preinvoke("addSlave", _opsClass);
				if (servObj == null)
					continue;
				try {
					servant = (DistributedServerOperations) servObj.servant;
					break;
				} catch (ClassCastException ex) {
					// servant is not an operations object: dispatch through its InvokeHandler
					OutputStream out = null;
					InputStream in = null;
					try {
						out = _orb().create_output_stream();
						OutputStream responseOut = _orb().create_output_stream();
						OutputStream responseExOut = _orb().create_output_stream();
						VBResponseHandler handler = VBResponseHandler.getResponseHandler(responseOut, responseExOut);
						out.write_string(serverName);
						IPAddrHelper.write(out, serverIP);
						// Arguments are marshalled in the same order as the remote path before
						// being handed to the servant's InvokeHandler.
						PackedDataHelper.write(out, definitions);
						OutputStream resultOut = ((InvokeHandler) servObj.servant)
								._invoke("addSlave", out.create_input_stream(), handler);
						in = resultOut.create_input_stream();
						// The result is unmarshalled before normalCompletion is reported and
						// before the finally block releases the reply stream.
						byte[] result = PackedDataHelper.read(in);
						if (servObj instanceof org.omg.CORBA.portable.ServantObjectExt) {
							((org.omg.CORBA.portable.ServantObjectExt) servObj).normalCompletion();
						}
						return result;
					} catch (RuntimeException e) {
						if (servObj instanceof org.omg.CORBA.portable.ServantObjectExt) {
							((org.omg.CORBA.portable.ServantObjectExt) servObj).exceptionalCompletion(e);
						}
						throw e;
					} catch (Error e) {
						if (servObj instanceof org.omg.CORBA.portable.ServantObjectExt) {
							((org.omg.CORBA.portable.ServantObjectExt) servObj).exceptionalCompletion(e);
						}
						throw e;
					} finally {
						_servant_postinvoke(servObj);
						_releaseReply(in);
					}
				}
			}
		}
		try {
			// The servant's byte array is handed back directly, with no packing or copying on the
			// local path.
			byte[] retval = servant.addSlave(serverName, serverIP, definitions);
			if (servObj instanceof org.omg.CORBA.portable.ServantObjectExt) {
				((org.omg.CORBA.portable.ServantObjectExt) servObj).normalCompletion();
			}
			return retval;
		} catch (RuntimeException e) {
			if (servObj instanceof org.omg.CORBA.portable.ServantObjectExt) {
				((org.omg.CORBA.portable.ServantObjectExt) servObj).exceptionalCompletion(e);
			}
			throw e;
		} catch (Error e) {
			if (servObj instanceof org.omg.CORBA.portable.ServantObjectExt) {
				((org.omg.CORBA.portable.ServantObjectExt) servObj).exceptionalCompletion(e);
			}
			throw e;
		} finally {
			_servant_postinvoke(servObj);
		}

	}// end of addSlave()

	/**
	 * Returns the repository id list the ORB uses to identify the interface this proxy speaks for.
	 */
	public java.lang.String[] _ids() {
		return ids;
	}

	/**
	 * Passed to every _servant_preinvoke call as the servant type expected for local calls.
	 */
	public final static java.lang.Class _opsClass = DistributedServerOperations.class;
	/**
	 * Holds the single repository id reported by _ids().
	 */
	private static java.lang.String[] ids = { "IDL:DistributedServer:1.0" };
}
