/*
 * Reads little-endian values from an in-memory byte array through one cursor, ptr_, which each
 * getter advances; integers take 1 to 4 bytes, low byte first, and strings are a 4-byte length
 * followed by 2-byte chars, the same layout DataWriter writes.
 */
package com.obdelio.spellcheck.util;

public class CoreReader implements DataReader {
    byte[] data_;

    int ptr_;

    public CoreReader(byte[] data) {
        data_ = data;
        ptr_  = 0;
    }

    public byte[] getData() {
        return data_;
    }

    public void seek(int ptr) {
        ptr_ = ptr;
    }

    public void skip(int n) {
        ptr_ += n;
    }

    public byte getByte() {
        return data_[ptr_++];
    }

    public int getInt(int size) {
        // Masking with 0xff stops sign extension; for example, bytes 0x34, 0xF2 with size 2 give
        // 0xF234, not a negative value.
        int i = data_[ptr_++] & 0xff;
        if (size > 1) {
            i += (data_[ptr_++] & 0xff) << 8;
        }
        if (size > 2) {
            i += (data_[ptr_++] & 0xff) << 16;
        }
        if (size > 3) {
            i += (data_[ptr_++] & 0xff) << 24;
        }
        return i;
    }
    
    public int[] getIntArray(int arraySize, int elemSize) {
        int[] array = new int[arraySize];
        for (int i = 0; i < arraySize; ++i) {
            array[i] = getInt(elemSize);
        }

        return array;
    }

    public int getInt() {
        return getInt(4);
    }
    
    public int getVarInt() {
        throw new RuntimeException("not implemented");
    }

    public byte[] getBytes(int length) {
        byte[] b = new byte[length];
        System.arraycopy(data_, ptr_, b, 0, length);
        ptr_ += length;
        return b;
    }

    public String getString() {
        int len = getInt(4);
        char[] chars = new char[len];
        for (int i = 0; i < len; ++i) {
            chars[i] = (char) getInt(2);
        }
        return new String(chars);
    }
    
    public int sortedArrayFind(byte elem, int arraySize) {
        int low = ptr_;
        int high = ptr_ + arraySize;

        int start = ptr_;
        // The cursor is moved past the whole array before searching, so the next read starts after
        // it whether or not elem is found.
        ptr_ = high;

        if (arraySize == 1) {
            return data_[start] == elem ? 0 : -1;
        } else {            
            while (low < high) {
                int i = (low + high) / 2;
                // Bytes compare as signed values, so the array must be sorted in signed order; the
                // result is an offset from the array start.
                if (data_[i] == elem) {
                    return i - start;
                } else if (data_[i] > elem) {
                    high = i;
                } else {
                    low = i + 1;
                }
            }
            return -1;
        }
    }
}
