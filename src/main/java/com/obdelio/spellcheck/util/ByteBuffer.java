/*
 * Growable byte array: append and insert enlarge the backing array by half its length when it is
 * full, and toArray copies out only the first size_ bytes.
 */
package com.obdelio.spellcheck.util;

public class ByteBuffer {
    byte[] data_ = new byte[4];

    int size_ = 0;

    public ByteBuffer(int initialCapacity) {
        // The array already holds 4 bytes, so capacity after construction is 4 plus
        // initialCapacity; for example, 10 gives 14.
        extend(initialCapacity);
    }

    public byte get(int index) {
	return data_[index];
    }
    
    public void append(byte value) {
        if (size_ >= data_.length) {
            // Growth is half the current length: 4 becomes 6, then 9, then 13.
            extend(data_.length / 2);
        }

        data_[size_++] = value;
    }

    public void insert(byte value, int index) {
	if (size_ >= data_.length) {
	    extend(data_.length / 2);
	}

	System.arraycopy(data_, index, data_, index+1, size_ - index);

	data_[index] = value;
	++size_;
    }
    
    public void setSize(int s) {
        size_ = s;
    }
    
    public int getSize() {
        return size_;
    }

    public byte[] toArray() {
	byte[] array = new byte[size_];
	System.arraycopy(data_, 0, array, 0, size_);

	return array;
    }

    void extend(int delta) {
        if (delta > 0) {
            byte[] data2 = new byte[data_.length + delta];
            System.arraycopy(data_, 0, data2, 0, data_.length);
            data_ = data2;
        }
    }
}
