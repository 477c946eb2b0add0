/*
 * Checked security exception, carrying a message, signalling refused access.
 */
package com.rendato.util.security;

import java.security.GeneralSecurityException;

public class AccessDeniedException extends GeneralSecurityException
{
	public AccessDeniedException(String message)
	{
		super(message);
	}
}
