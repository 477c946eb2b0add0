/*
 * Stand-in for the VisiBroker ORB's bind options, a commercial product that no registry serves.
 */
package com.inprise.vbroker.CORBA;

/**
 * Options of a VisiBroker bind; the served ORB has no bind, so it carries none.
 */
public class BindOptions
{
}
