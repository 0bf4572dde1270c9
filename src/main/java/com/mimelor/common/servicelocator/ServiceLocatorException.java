/*
 * Wraps a lookup failure and reports the innermost cause through any nested
 * ServiceLocatorException wrappers.
 */
package com.mimelor.common.servicelocator;

public class ServiceLocatorException extends Exception 
{
	private Exception exception;

	public ServiceLocatorException(Exception ex) 
	{
		this(null, ex);
	}
    
	public ServiceLocatorException(String msg) 
	{
		this(msg, null);
	}

	public ServiceLocatorException(String msg, Exception ex) 
	{
		super(msg);
		exception = ex;
	}

	public Exception getException() 
	{
		return exception;
	}

	public Exception getRootCause() 
	{
		// Unwrapping is recursive, so SLE(SLE(NamingException)) yields the NamingException, while
		// a wrapper with no cause returns itself.
		if (exception instanceof ServiceLocatorException) 
		{
			return ((ServiceLocatorException) exception).getRootCause();
		}
		else if (exception == null)
		{
			return this;
		}
		else 
		{
			return exception;
		}
	}

	 /**
     *  Returns a string representation of the root cause of this exception.
     *
     *@return    String
     */
    public String toString() 
	{
    	// Follows the same chain as getRootCause, so the text shows the innermost cause instead of
    	// this wrapper's message.
    	if (exception instanceof ServiceLocatorException) 
    	{
        	return ((ServiceLocatorException) exception).toString();
    	}
    	else if (exception == null)
    	{
    		return super.toString();
    	}
    	else 
    	{
        	return exception.toString();
    	}
    }

}
