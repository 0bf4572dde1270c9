package com.mimelor.common.util;

import java.io.InputStream;
import java.net.URL;

import org.apache.commons.digester.Digester;

/**
 * <p>解析具有指定结构的XML文档的抽象类</p>
 * <p>继承的子类必须实现createDigester和createUrl</p>
 * 
 */

public abstract class BaseConfigParser
{
    
    /**
     * 构建digester实例
     * 
     * @return digester实例
     * @throws Exception
     */
    protected abstract Digester createDigester() throws Exception;
    
    /**
     * <p>　获取有待解析的XML文档的url</p>
     * <p>　此方法决定了文档所在的位置，方式有多种：可以指定路径名，也可通过Class类的getResource方法得到classloader路径下的文件</p>
     * 
     * @return 待解析的XML文档的url实例
     * @throws Exception
     */
    protected abstract URL createUrl() throws Exception;
    
    /**
     * 执行解析XML文档为对象的方法
     * 
     * @param Digester digester
     * @param URL url
     * @return 指定的java类实例
     * @throws Exception
     */
    protected final Object executeDigesterParse(Digester digester, URL url)
            throws Exception
    {
        // Returns the object that the digester's rules build for the document root; parse and I/O
        // errors go to the caller as exceptions.
        InputStream in = url.openStream();
        try {
            return digester.parse(in);
        } finally {
            in.close();
        }
    }
    
    /**
     * <p>解析指定的XML文档</p>
     * <p>首先调用抽象方法createDigester，获取处理具体文档的digester实例</p>
     * <p>然后调用抽象方法createUrl，获取有待处理的文档路径url实例</p>
     * <p>整合上面两步的结果，执行解析，返回指定的对象实例，如果出现异常，向客户端抛出</p>
     * 
     * @return 解析得到的对象实例
     * @throws Exception
     */
    public Object parse() throws Exception
    {
        // createUrl runs before createDigester, so a null URL is rejected before any digester is
        // built.
        URL url = createUrl();
        System.out.println("url is: "+url);
        if (url == null)
        {
            throw new Exception("url is null!");
        }
        return executeDigesterParse(createDigester(), url);
    }
}
