/*
 * Declares the file operations, modelled on those of java.io.File plus streams, that code can call
 * on a shared-folder file without knowing its implementation; 13 of its 19 methods declare a
 * checked exception, while the name, length, path and getFile accessors declare none.
 */
package com.me.opmanager.extranet.utils.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A file on the shared state folder, as FileHandler uses it when the path is a network share.
 */
public interface SharedFileIfc {

	boolean exists() throws Exception;

	void createNewFile() throws Exception;

	String getName();

	long getLength();

	boolean delete() throws Exception;

	String getCanonicalPath();

	String getAbsolutePath();

	String getPath();

	boolean mkdir() throws Exception;

	boolean mkdirs() throws Exception;

	InputStream getInputStream() throws IOException;

	OutputStream getOutputStream() throws IOException;

	boolean isDirectory() throws Exception;

	boolean isFile() throws Exception;

	String[] list() throws Exception;

	/**
	 * Elements are typed Object, so what they are is left to the implementation.
	 */
	Object[] listFiles() throws Exception;

	boolean renameTo(Object dest) throws Exception;

	URL toURL() throws MalformedURLException;

	/**
	 * For SharedFileImpl, FileHandlerTest expects this to equal a java.io.File built from the same
	 * path string.
	 */
	Object getFile();
}
