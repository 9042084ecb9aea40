/*
 * Cursor-based reading contract: seek and skip move the position, and each getter consumes bytes
 * from it.
 */
package com.obdelio.spellcheck.util;

public interface DataReader {
    public void seek(int ptr);

    public void skip(int n);

    public byte getByte();

    public int getInt(int size);
    
    public int getInt();
    
    public byte[] getBytes(int length);
    
    public int[] getIntArray(int arraySize, int elemSize);
    
    public int getVarInt();
    
    public String getString();
    
    public int sortedArrayFind(byte elem, int arraySize);
}
