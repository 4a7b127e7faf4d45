/*
 * Adapts a RandomAccessFile to InputStream, reading from the file's current position. Each
 * overridden read delegates directly, so it moves the file pointer that the file itself shares.
 */
package com.ixdedex.halib.async;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class RandomAccessInputStream extends InputStream {

	RandomAccessFile file;
	
	public RandomAccessInputStream(RandomAccessFile afile) {
		file = afile;
	}
	
	@Override
	public int read() throws IOException {
		return file.read();
	}
	
	@Override
	public int read(byte[] buffer) throws IOException {
		return file.read(buffer);
	}
	
	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		return file.read(buffer, offset, length);
	}
	
}
