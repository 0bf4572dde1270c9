/*
 * Loads and saves raw bytes: readFile reads a whole file, writeFile replaces a file's content, and
 * readFileByClassName loads a .class resource through this class. That last method caches the
 * Class in fileOptClass on first use and gathers 16384-byte chunks in a static array that every
 * call shares.
 */
package com.mimelor.exoa.encrypt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileOpt
{
  private static byte[][] chunks = new byte[64][];
  static Class fileOptClass;

  private FileOpt()
  {
  }

  static Class classForName(String name)
  {
    try
    {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  public static byte[] readFile(String path) throws IOException
  {
    File file = new File(path);
    long length = file.length();
    byte[] data = new byte[(int)length];
    FileInputStream stream = new FileInputStream(file);
    // One read must return the whole length, otherwise an IOException names both counts.
    int read = stream.read(data);
    if (read != length)
    {
      throw new IOException("Only read " + read + " of " + length + " for " + file);
    }

    stream.close();

    return data;
  }

  public static byte[] readFileByClassName(String className)
    throws IOException
  {
    StringBuffer resourceName = new StringBuffer(className.length() + 12);
    resourceName.append('/');
    // For example "a.b.C" becomes "/a/b/C.class"; the leading slash makes the resource path
    // absolute.
    resourceName.append(className.replace('.', '/'));
    resourceName.append(".class");
    InputStream in;
    if (fileOptClass != null)
    {
      in = fileOptClass.getResourceAsStream(resourceName.toString());
    }
    else
    {
      fileOptClass = classForName("com.mimelor.exoa.encrypt.FileOpt");
      in = fileOptClass.getResourceAsStream(resourceName.toString());
    }
    // A resource that cannot be found gives null rather than an exception.
    if (in == null)
    {
      return null;
    }
    byte[] buffer = new byte[16384];
    int count = 0;
    int read = in.read(buffer);
    // A full 16384-byte read is taken to mean more may follow; the final array holds count full
    // chunks plus the last read's bytes.
    while (read >= 16384)
    {
      chunks[(count++)] = buffer;
      buffer = new byte[16384];
      read = in.read(buffer);
    }
    chunks[count] = buffer;
    buffer = new byte[count * 1024 * 16 + read];
    int pos = 0;
    for (int i = 0; i < count; i++)
    {
      for (int j = 0; j < 16384; j++)
      {
        buffer[(pos++)] = chunks[i][j];
      }

    }

    for (int i = 0; i < read; i++)
    {
      buffer[(pos++)] = chunks[count][i];
    }
    return buffer;
  }

  public static void writeFile(String path, byte[] data) throws IOException
  {
    FileOutputStream stream = new FileOutputStream(path);
    stream.write(data);
    stream.close();
  }
}
