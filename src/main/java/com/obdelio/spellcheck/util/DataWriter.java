/*
 * Writes values to a file in the little-endian layout CoreReader reads; fixedInt emits the low
 * size bytes, because write keeps only the low 8 bits.
 */
package com.obdelio.spellcheck.util;

import java.io.IOException;
import java.io.RandomAccessFile;

public class DataWriter extends RandomAccessFile {
		     
    public DataWriter(String filePath) throws IOException {
	super(filePath, "rw");
    }

    public void fixedInt(int i, int size) throws IOException {
	write(i);
	if (size > 1) {
	    write(i >> 8);
	}
	if (size > 2) {
	    write(i >> 16);
	}
	if (size > 3) {
	    write(i >> 24);
	}
    }
    
    public void string(String s) throws IOException {
	fixedInt(s.length(), 4);
	for (int i = 0; i < s.length(); ++i) {
	    fixedInt(s.charAt(i), 2);
	}
    }

    public void byteArray(byte[] array) throws IOException {
	// A null array is written as a count of 0, just like an empty array.
	int count = array == null ? 0 : array.length;
	fixedInt(count, 4);
	if (count > 0) {
	    write(array);
	}
    }
}
