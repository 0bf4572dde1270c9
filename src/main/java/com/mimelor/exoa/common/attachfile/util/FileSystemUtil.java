/*
 * Static directory helpers: one checks that a path is an existing directory, the other creates a
 * single directory level when it is absent.
 */
package com.mimelor.exoa.common.attachfile.util;

import java.io.File;

public class FileSystemUtil {

	public FileSystemUtil() {
	}

	public static final String module = FileSystemUtil.class.getName();

	public static boolean IsExistDirectory(String dirName) throws Exception {
		File dirFile = new File(dirName);
		try {
			return dirFile.exists() && dirFile.isDirectory();
		} catch (Exception e) {
			throw new Exception(new StringBuffer("Error:[").append(module).append(".IsExistDirectory].").append(e.getMessage())
					.toString());
		}
	}

	public static void createDirectory(String dirName) throws Exception {
		File dirFile = new File(dirName);
		try {
			if (!dirFile.exists()) {
				dirFile.mkdir();
			} else {
				// An existing directory needs no action. Otherwise mkdir's result is not checked,
				// so a failed creation raises nothing.
				if (dirFile.isDirectory())
					return;
				dirFile.mkdir();
			}
		} catch (Exception e) {
			throw new Exception(new StringBuffer("Exception:[").append(module).append(".createDirectory].").append(e.getMessage())
					.toString());
		}
	}

}
