package com.rendato.util.distributed;

import com.rendato.util.log.ErrorLog;
import com.rendato.util.net.IPAddress;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.TRANSIENT;

/**
 * Holds a CORBA object reference and invokes methods on it, rebinding
 * when the object can no longer be reached.
 * 
 */
class RemoteObject
{
	//The CORBA object
  private org.omg.CORBA.Object obj = null;

  org.omg.CORBA.Object getObj( )
  {
    return obj;
  }
  
  //Bind to the CORBA object if not already bound
	private void bind( Class objClass, String objName ) throws Throwable
  {
		// Binds only while obj is null; invokeMethod and close clear it to force a fresh bind.
		if ( obj == null )
      obj = DistributedServerManager.corbaHelper.getObjectImplementation( objClass, objName );
  }

	//Get the parameter class for a value, mapping wrapper classes to their primitive types
  private Class getObjectClass (Object value)
  {
    Class objClass = null;
    // Wrappers map to primitives so that getMethod finds signatures declared with primitive
    // parameters; a method declared with an Integer parameter is then not found. Other values use
    // their runtime class.
    if ( value.getClass().equals( Integer.class ) )
      objClass = int.class;
    else if ( value.getClass().equals( Short.class ) )
      objClass = short.class;
    else if ( value.getClass().equals( Boolean.class ) )
      objClass = boolean.class;
    else if ( value.getClass().equals( Byte.class ) )
      objClass = byte.class;
    else if ( value.getClass().equals( Character.class ) )
      objClass = char.class;
    else if ( value.getClass().equals( Double.class ) )
      objClass = double.class;
    else if ( value.getClass().equals( Float.class ) )
      objClass = float.class;
    else if ( value.getClass().equals( Long.class ) )
      objClass = long.class;
  
    if (objClass == null)
      objClass = value.getClass();
    
    return objClass;
  }
  
  /**
   * Invokes a method on a remote CORBA entity
   * 
   * @param objClass
   *            the class of the CORBA object.
   * @param objName
   *            the name of the CORBA object.
   * @param methodName
   *            the name of the method to invoke on the CORBA object.
   * @param params
   *            parameters to pass to the method
   * @param paramTypes
   *            the parameter types, or <code>null</code> to derive them
   *            from the parameters
   * @return the value returned by the method.
   */
  synchronized Object invokeMethod( Class objClass, String objName, IPAddress objIP, String methodName,
  		Object[] params, Class[] paramTypes ) throws RemoteMethodException
  {
  	Object retObj = null;
  	boolean failure = true;
    
    Method method = null;
    
    try
		{
    int tries=1;
	  // Runs at most twice: the test passes with tries at 1 and 2 and fails at 3.
	  while(tries++ <= 2)
  	{
    try {
	  	bind( objClass, objName );
      // The method is looked up once and reused after a rebind.
      if (method == null)
      {
        if (params != null && paramTypes == null)
        {
          paramTypes = new Class[params.length];
          // A null parameter leaves its type null in the derived array.
          for (int i=0;i<params.length;i++)
            if (params[i] != null)
              paramTypes[i] = getObjectClass( params[i] );
        }
        method = obj.getClass().getMethod(methodName, paramTypes);
      }
      retObj = method.invoke( obj, params );
      failure = false;
      break;
    } catch (Throwable e) {
      Throwable ex = e;
      // Reflection wraps the exception thrown by the call, so it is unwrapped before testing for
      // the CORBA communication failures.
      if ( ex instanceof InvocationTargetException )
        ex = ( ( InvocationTargetException )ex ).getTargetException();
  		if ( ex instanceof NO_IMPLEMENT
  				|| ex instanceof COMM_FAILURE
  				|| ex instanceof OBJECT_NOT_EXIST || ex instanceof TRANSIENT )
      {
        // obj is still null only when bind itself failed, so there is no second try, and failure
        // stays set.
        if (obj == null)
          break;

        // Cleared so that the next try binds afresh.
        obj = null;
      }
      else
        throw ex;
    }
    }
		}
		catch ( Throwable t )
		{
    	// Reached by any other exception, including one from bind or getMethod. It is logged and
    	// wrapped as the target, so InvokeServerThread does not retry it.
    	Object data[] = new Object[3];
    	data[0] = methodName;
    	data[1] = ( obj == null ? objClass.getName() : obj.getClass().getName() );
    	data[2] = objName;
    	ErrorLog.logException( RemoteObject.class, "error1",  data, t, true  );
      throw new RemoteMethodException( t );
		}
  	
  	// Both tries hit communication failures, or the bind did; the exception carries no target.
  	if ( failure )
  		throw new RemoteMethodException();
  	
    return retObj;
	}
  
  /*
   * Attempt to bind to the CORBA object and return back the result of this bind action.
   */
  synchronized boolean areYouUp( Class objClass, String objName )
  {
  	boolean result = false;
  	try
		{
			bind( objClass, objName );
			result = true;
		}
  	catch ( Throwable t )
		{
  		// Communication failures just return false; only other errors are logged.
  		if ( !( t instanceof NO_IMPLEMENT
  				|| t instanceof COMM_FAILURE
  				|| t instanceof OBJECT_NOT_EXIST || t instanceof TRANSIENT ) )
        {
          	Object data[] = new Object[3];
          	data[0] = "";
          	data[1] = objClass.getName();
          	data[2] = objName;
          	ErrorLog.logException( RemoteObject.class, "error1", data, t, true );
        }
		}
    return result;
  }
  
  /*
   * Close the CORBA object
   */
	synchronized void close()
  {
    obj = null;
  }
}
