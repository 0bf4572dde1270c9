package com.mimelor.common.servicelocator.web;

import com.mimelor.common.servicelocator.ServiceLocatorException;

import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;
import javax.sql.DataSource;

/**
 * This is a singleton service locator that hides the classnames and lookup
 * mechnisms for the other components in the system (EJBs, JMS Queues, Topics,
 * etc.)
 * Looked-up objects, except strings, booleans and URLs, are cached in the
 * ServiceLocator's cache Map.
 * <p>
 * Example of use:<br>
 * <blockquote>
 * ServiceLocator serviceLocator = ServiceLocator.getInstance();<br>
 * Object obj = serviceLocator.getString("myString");
 * </blockquote>
 * </p>
 */
public class ServiceLocator 
{
	private InitialContext context;
	/**
	 * One cache serves every getter, keyed by name alone. A name cached by one getter fails the
	 * cast in a getter of another type. Entries are never evicted or refreshed.
	 */
	private Map cache;
	private static ServiceLocator instance;

	/**
	 * Static construct that create the singleton instance of Servicelocator. If
	 * any errors occur when this class is initialized, no exceptions will be
	 * thrown, but rather <TT>getInstance()</TT> will return null.
	 */
	static 
	{
		try 
		{
			instance = new ServiceLocator();
		} 
		catch (ServiceLocatorException e) 
		{
			System.err.println(e);
			e.printStackTrace(System.err);
		}
	}

	private ServiceLocator() throws ServiceLocatorException 
	{
		try 
		{
			context  = new InitialContext();
			// The map is synchronized, but check-then-put is not atomic. Concurrent first calls
			// may each hit the context, and the later put wins.
			cache = Collections.synchronizedMap(new HashMap());
		} 
		catch (NamingException ex) 
		{
			throw new ServiceLocatorException(ex);
		}
		catch (Exception ex)
		{
			throw new ServiceLocatorException(ex);
		}
	}
	
	/**
	 * Return a <TT>boolean</TT>.
	 * @param name java string name of the object to lookup
	 * @return a <TT>boolean</TT>.
	 */	
	public boolean getBoolean(String  name) throws ServiceLocatorException 
	{
		Object result = null;
		try 
		{
			// Booleans, strings and URLs are not cached, so every call goes to the context. A
			// bound object of another type fails the cast and is wrapped.
			result = (Boolean) context.lookup(name);
		} 
		catch (NamingException ex) 
		{
			throw new ServiceLocatorException(ex);
		}
		catch (Exception ex)
		{
			throw new ServiceLocatorException(ex);
		}
		return (boolean) result;
	}

	/**
	 * Return a <TT>javax.sql.DataSource</TT> connection.
	 * @param dbName java string name of the object to lookup
	 * @return a <TT>javax.sql.DataSource</TT> connection.
	 */	
	public DataSource getDataSource(String dbName) throws ServiceLocatorException 
	{
		Object result = null;

		try 
		{
			if (cache.containsKey(dbName) == true) 
			{
				result = (DataSource) cache.get(dbName);
			} 
			else 
			{
				result = (DataSource) context.lookup(dbName);
				cache.put(dbName, result);
			}
		} 
		catch (NamingException ex) 
		{
			throw new ServiceLocatorException(ex);
		}
		catch (Exception ex)
		{
			throw new ServiceLocatorException(ex);
		}
		return (DataSource) result;
	}

	/**
	 * Return the <TT>ServiceLocator</TT>.
	 * @return ServiceLocator the single service locator instance.
	 */	
	public static ServiceLocator getInstance() 
	{
		return instance;
	}

	/**
	 * Return a local <TT>javax.ejb.EJBLocalHome</TT>.
	 * 
	 * <p>
	 * The name is looked up first as given (using the cache), then with the
	 * first "java:comp/env/" removed, and then with the first "java:comp/env/"
	 * replaced by "java:".
	 * </p>
	 * 
	 * @param  realName  The actual name of the local home referenced in the Context.
	 * @return       The EJBLocalHome found.  
	 */	
	public EJBLocalHome getLocalHome(String realName) throws ServiceLocatorException 
	{
		EJBLocalHome localHome = null;
	
		// Holds only the most recent failure; each later attempt replaces it.
		ServiceLocatorException exception = null;
		
		try 
		{
			if (cache.containsKey(realName)) 
			{ 
				localHome = (EJBLocalHome) cache.get(realName);
			} 
			else 
			{
				localHome = (EJBLocalHome) context.lookup(realName);
				cache.put(realName, localHome);
			}
		} 
		catch (NamingException ex) 
		{
			exception = new ServiceLocatorException(ex);
		}
		catch (Exception ex)
		{
			exception = new ServiceLocatorException(ex);
		}
		
		// Fallbacks: "java:comp/env/ejb/Foo" is tried as "ejb/Foo", then as "java:ejb/Foo". A name
		// without that prefix is looked up unchanged again.
		if (localHome == null)
		{
			try
			{
				localHome = (EJBLocalHome) context.lookup(realName.replaceFirst("java:comp/env/", ""));
				// The fallback result is cached under the original name, so the next call hits the
				// cache directly.
				cache.put(realName, localHome);
			}
			catch (NamingException ex) 
			{
				exception = new ServiceLocatorException(ex);
			}
			catch (Exception ex)
			{
				exception = new ServiceLocatorException(ex);
			}
		}

		if (localHome == null)
		{
			try
			{
				localHome = (EJBLocalHome) context.lookup(realName.replaceFirst("java:comp/env/", "java:"));
				cache.put(realName, localHome);
			}
			catch (NamingException ex) 
			{
				exception = new ServiceLocatorException(ex);
			}
			catch (Exception ex)
			{
				exception = new ServiceLocatorException(ex);
			}
		}
		
		// Returns null without throwing only if lookups yield null and none fails.
		if ((localHome == null) && (exception != null))
		{
			throw exception;
		}
		
		return localHome;
	}

	/**
	 * Return a <TT>javax.jms.Queue</TT>.
	 * @param name java string name of the object to lookup
	 * @return a <TT>javax.jms.Queue</TT>.
	 */	
	public Queue getQueue(String name) throws ServiceLocatorException 
	{
		Object result = null;
		try 
		{
			if (cache.containsKey(name) == true) 
			{
				result = (Queue) cache.get(name);
			} 
			else 
			{
				result = (Queue) context.lookup(name);
				cache.put(name, result);
			}
		} 
		catch (NamingException ex) 
		{
			throw new ServiceLocatorException(ex);
		}
		catch (Exception ex)
		{
			throw new ServiceLocatorException(ex);
		}
		return (Queue) result;
	}

	/**
	 * Return a <TT>javax.jms.QueueConnectionFactory</TT>.
	 * @param name java string name of the object to lookup
	 * @return a <TT>javax.jms.QueueConnectionFactory</TT>.
	 */	
	public QueueConnectionFactory getQueueConnectionFactory(String name) throws ServiceLocatorException 
	{
		Object result = null;
		try 
		{
			if (cache.containsKey(name) == true) 
			{
				result = (QueueConnectionFactory) cache.get(name);
			} 
			else 
			{
				result = (QueueConnectionFactory) context.lookup(name);
				cache.put(name, result);
			}
		} 
		catch (NamingException ex) 
		{
			throw new ServiceLocatorException(ex);
		}
		catch (Exception ex)
		{
			throw new ServiceLocatorException(ex);
		}
		return (QueueConnectionFactory) result;
	}

	/**
	 * Return a remote <TT>javax.ejb.EJBHome</TT>.
	 * <p>
	 * The name is looked up first as given (using the cache), then with the
	 * first "java:comp/env/" removed, and then with the first "java:comp/env/"
	 * replaced by "java:". The looked-up object is narrowed to classType with
	 * PortableRemoteObject.narrow.
	 * </p>
	 * 
	 * @param  realName  The actual name of the home referenced in the Context.
	 * @param  classType The EJBHome class the looked-up object is narrowed to.
	 * @return       A connected <code>javax.ejb.EJBHome</code>.  
	 */			
	public EJBHome getRemoteHome(String realName, Class classType) throws ServiceLocatorException 
	{
		EJBHome remoteHome 				= null;
		ServiceLocatorException exception 	= null;
		
		try 
		{
			if (cache.containsKey(realName)) 
			{
				// A cached home is returned without narrowing again, so classType is ignored on a
				// cache hit.
				remoteHome = (EJBHome) cache.get(realName);	
			} 
			else 
			{
				// narrow rejects an object not of classType. That failure is wrapped and leads on
				// to the fallback names.
				remoteHome = (EJBHome) PortableRemoteObject.narrow(context.lookup(realName), classType);
				cache.put(realName, remoteHome);
			}
		} 
		catch (NamingException ex) 
		{
			exception = new ServiceLocatorException(ex);
		}
		catch (Exception ex)
		{
			exception = new ServiceLocatorException(ex);
		}
		
		if (remoteHome == null)
		{
			try
			{
				// Same fallback order as getLocalHome, and each result is still narrowed to
				// classType.
				remoteHome = (EJBHome) PortableRemoteObject.narrow(context.lookup(realName.replaceFirst("java:comp/env/", "")), classType);
				cache.put(realName, remoteHome);
			}
			catch (NamingException ex) 
			{
				exception = new ServiceLocatorException(ex);
			}
			catch (Exception ex)
			{
				exception = new ServiceLocatorException(ex);
			}
		}

		if (remoteHome == null)
		{
			try
			{
				remoteHome = (EJBHome) PortableRemoteObject.narrow(context.lookup(realName.replaceFirst("java:comp/env/", "java:")), classType);
				cache.put(realName, remoteHome);
			}
			catch (NamingException ex) 
			{
				exception = new ServiceLocatorException(ex);
			}
			catch (Exception ex)
			{
				exception = new ServiceLocatorException(ex);
			}
		}
		
		if ((remoteHome == null) && (exception != null))
		{
			throw exception;
		}
		
		return remoteHome;
	}

	/**
	 * Return a <TT>java.lang.String</TT>.
	 * @param name java string name of the object to lookup
	 * @return a <TT>java.lang.String</TT>.
	 */	
	public String getString(String name) throws ServiceLocatorException 
	{
		Object result = null;
		try 
		{
			result = (String) context.lookup(name);
		} 
		catch (NamingException ex) 
		{
			throw new ServiceLocatorException(ex);
		}
		catch (Exception ex)
		{
			throw new ServiceLocatorException(ex);
		}
		return (String) result;
	}

	/**
	 * Return a <TT>javax.jms.Topic</TT>.
	 * @param name java string name of the Topic to lookup
	 * @return a <TT>javax.jms.Topic</TT>.
	 */	
	public Topic getTopic(String name) throws ServiceLocatorException 
	{
		Object result = null;
		try 
		{
			if (cache.containsKey(name) == true) 
			{
				result = (Topic) cache.get(name);
			} 
			else 
			{
				result = (Topic) context.lookup(name);
				cache.put(name, result);
			}
		} 
		catch (NamingException ex) 
		{
			throw new ServiceLocatorException(ex);
		}
		catch (Exception ex)
		{
			throw new ServiceLocatorException(ex);
		}
		return (Topic) result;
	}

	/**
	 * Return a <TT>javax.jms.TopicConnectionFactory</TT>.
	 * @param name java string name of the object to lookup
	 * @return a TopicConnectionFactory connection.
	 */
	public TopicConnectionFactory getTopicConnectionFactory(String name) throws ServiceLocatorException 
	{
		Object result = null;
		try 
		{
			if (cache.containsKey(name)) 
			{
				result = (TopicConnectionFactory) cache.get(name);
			} 
			else 
			{
				result = (TopicConnectionFactory) context.lookup(name);
				cache.put(name, result);
			}
		} 
		catch (NamingException ex) 
		{
			throw new ServiceLocatorException(ex);
		}
		catch (Exception ex)
		{
			throw new ServiceLocatorException(ex);
		}
		return (TopicConnectionFactory) result;
	}

	/**
	 * Return a <TT>java.net.URL</TT>.
	 * @param name java string name of the object to lookup
	 * @return a <TT>java.net.URL</TT>.
	 */	
	public URL getUrl(String name) throws ServiceLocatorException 
	{
		Object result = null;
		try 
		{
			result = (URL) context.lookup(name);
		} 
		catch (NamingException ex) 
		{
			throw new ServiceLocatorException(ex);
		}
		catch (Exception ex)
		{
			throw new ServiceLocatorException(ex);
		}
		return (URL) result;
	}
	
}
