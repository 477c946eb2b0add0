package com.rendato.util.security;

import java.security.GeneralSecurityException;

/**
 * A credentials failure (i.e. invalid username or password).
 */
public class InvalidCredentialsException extends GeneralSecurityException
{
	/**
	 * No message. Use the String form to describe the failure.
	 */
	public InvalidCredentialsException()
	{
		super();
	}

	public InvalidCredentialsException(final String message)
	{
		super(message);
	}
}
