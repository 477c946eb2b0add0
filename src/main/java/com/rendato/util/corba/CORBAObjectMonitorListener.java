package com.rendato.util.corba;

/**
 * This interface is used by classes that want to be notified of
 * CORBA connection events.
 */
public interface CORBAObjectMonitorListener {

     /**
        * Method to notify listeners that a connection has been lost.
        *
        * @param objectName Name of the object whose connection has been lost
        * @param idlInterfaceClass The class for the IDL interface
        */
     void connectionLost(String objectName, 
            Class idlInterfaceClass);

     /**
     * Method to notify listeners that an error has occured while getting
     * a connection to the object.  This is usually a transient error
     * but could indicate that the server is having problems.
     *
     * @param objectName Name of the object
     * @param idlInterfaceClass The class for the IDL interface
     * @param t the exception
     */
     void connectionError(String objectName, 
            Class idlInterfaceClass, Throwable t);
            
     /**
        * Method to notify listeners that a connection has been established.
        * If a listener returns false, the new connection is discarded and
        * the remaining listeners are not notified.
        *
        * @return whether or not the connection use continues after notification.
        * @param currObject the current CORBA object
        * @param objectName Name of the object whose connection has been established
        * @param idlInterfaceClass The class for the IDL interface
        */
     public boolean connectionEstablished(org.omg.CORBA.Object currObject, String objectName, Class idlInterfaceClass);


     /**
        * Method to notify listeners that polling was successful.
        *
        * @param currObject the current CORBA object
        * @param objectName Name of the object that was polled
        * @param idlInterfaceClass The class for the IDL interface
        */
     public void successfullyPolled(org.omg.CORBA.Object currObject, String objectName, Class idlInterfaceClass);
}
