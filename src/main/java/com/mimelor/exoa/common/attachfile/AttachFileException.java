/*
 * Checked exception for failures in the attachment module. Every constructor only forwards to
 * GenericException, which builds the message.
 */
package com.mimelor.exoa.common.attachfile;

import com.mimelor.exoa.common.attachfile.util.GenericException;

/**
 * <p>AttachFile模块异常封装</p>
 */
public class AttachFileException extends GenericException {

  public AttachFileException() {
    super();
  }

  public AttachFileException(String msg) {
    super(msg);
  }

  public AttachFileException(String msg, Exception cause) {
    super(msg, cause);
  }

  public AttachFileException(String className,
                             String methodName,
                             String msg) {
    super(className, methodName, msg);
  }

  /**
   * The cause must be non-null, because GenericException reads its message while building the
   * text.
   */
  public AttachFileException(String className,
                             String methodName,
                             String msg,
                             Exception cause) {
    super(className, methodName, msg, cause);
  }

}
