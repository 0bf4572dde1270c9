/*
 * File-system helpers: an existence check, directory creation, byte-by-byte file copy, recursive
 * directory copy and delete, and path-to-File shortcuts. Most report failure through boolean
 * results or printed stack traces rather than exceptions.
 */
package com.mimelor.exoa.common.attachfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileSystemUtil {

	public FileSystemUtil() {
	}

	public static final String module = FileSystemUtil.class.getName();

	public static boolean IsExistDirectory(String dirName) throws Exception {
		File dirFile = new File(dirName);
		try {
			// Returns false both when nothing exists at the path and when the path is a plain
			// file.
			return dirFile.exists() && dirFile.isDirectory();
		} catch (Exception e) {
			throw new Exception(new StringBuffer("Error:[").append(module).append(".IsExistDirectory].").append(e.getMessage())
					.toString());
		}
	}

	public void copy(File inFile, File outFile) throws IOException {
		InputStream in = new FileInputStream(inFile);
		try {
			OutputStream out = new FileOutputStream(outFile);
			try {
				byte buf[] = new byte[1024];
				int len;
				// read returns -1 at end of file, which ends the loop. The nested finally blocks
				// close both streams even when a write throws.
				while ((len = in.read(buf)) > 0)
					out.write(buf, 0, len);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Recurses over each child name. dest.mkdir creates only one level, so the parent of dest must
	 * already exist.
	 */
	public void copyDirectory(File src, File dest) throws IOException {
		if (src.isDirectory()) {
			if (!dest.exists())
				dest.mkdir();
			String list[] = src.list();
			for (int i = 0; i < list.length; i++) {
				File src1 = new File(src, list[i]);
				File dest1 = new File(dest, list[i]);
				copyDirectory(src1, dest1);
			}
		} else {
			copy(src, dest);
		}
	}

	public static void createDirectory(String dirName) throws Exception {
		File dirFile = new File(dirName);
		try {
			if (!dirFile.exists()) {
				dirFile.mkdir();
			} else {
				if (dirFile.isDirectory())
					return;
				dirFile.mkdir();
			}
		} catch (Exception e) {
			throw new Exception(new StringBuffer("Exception:[").append(module).append(".createDirectory].").append(e.getMessage())
					.toString());
		}
	}

	/**
	 * The IOException is caught and printed, so callers never see it despite the throws clause. An
	 * existing file is left untouched.
	 */
	public void createFile(String filename) throws IOException {
		try {
			File newFile = new File(filename);
			newFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike createDirectory, mkdirs also creates any missing parent directories.
	 */
	public static void createNonexistentDirectory(String dirName) throws Exception {
		File dirFile = new File(dirName);
		try {
			if (!dirFile.exists()) {
				dirFile.mkdirs();
			} else {
				if (dirFile.isDirectory())
					return;
				dirFile.mkdirs();
			}
		} catch (Exception e) {
			throw new Exception(new StringBuffer("Exception:[").append(module).append(".createDirectory].").append(e.getMessage())
					.toString());
		}
	}

	/**
	 * Deletes depth-first so each directory is empty before its own delete. It stops at the first
	 * child that fails, leaving later children in place.
	 */
	public static boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String children[] = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success)
					return false;
			}

		}
		return dir.delete();
	}

	public static File file(String pathname) {
		return new File(pathname);
	}

	public static File file(String parent, String child) {
		return new File(parent, child);
	}

	public long fileLength(String filename) throws IOException {
		// A null name gives 0. So does a missing file, since File.length returns 0 for it.
		if (filename == null)
			return 0;
		File fileIn = new File(filename);
		return fileIn.length();
	}

	public String workingPath() {
		return System.getProperty("user.dir");
	}
}
