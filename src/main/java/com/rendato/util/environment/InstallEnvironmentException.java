package com.rendato.util.environment;

/**
 * Thrown when a property of the install environment can't be had.
 */
public class InstallEnvironmentException extends Exception
{
    /**
     * @param message what could not be had.
     */
    public InstallEnvironmentException(String message)
    {
        super(message);
    }
}
