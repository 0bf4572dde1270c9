/*
 * Checked exception, with optional message, signalling a requested cookie is absent.
 */
package com.mimelor.common.util;

public class CookieNotFoundException extends Exception
{
    public CookieNotFoundException()
    {
    }

    public CookieNotFoundException(String message)
    {
        super(message);
    }
}
