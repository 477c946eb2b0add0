package com.rendato.util.distributed;

/**
 * The parent interface for all classes implementing a listener for some type
 * of configuration change.
 * 
 */
public interface DistributedListener
{
}
