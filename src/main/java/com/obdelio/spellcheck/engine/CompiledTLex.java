package com.obdelio.spellcheck.engine;

import com.obdelio.spellcheck.util.DataReader;

import java.io.IOException;

/**
 * Lexicon read straight from a compiled binary image. A node is a byte offset into that image, 0
 * stands for a child that carries only flags, and a negative value means "no node".
 */
public class CompiledTLex extends TLex {
	private DataReader reader_;
	private int curNodeFlags_;		// reused temporary flags
	private int sharedSuffixes_[];	// shared suffix nodes

	static final int HEADER_SIZE = 256;
	static final byte MAGIC[] = { -96, 65, 90, 99, 104, 101, 99, 107 };
	static final byte MAJOR_VERSION = 1;
	static final byte MINOR_VERSION = 3;

	static final int FAKE_CHILD = 1;	// pointer bit: flags-only child
	static final int SHARED_CHILD = 2;	// pointer bit: shared suffix

	public CompiledTLex(Object location)
	{
		super(location);
	}

	// -----------------------------------------------------------------------

	public CompiledTLex setReader(DataReader reader)
		throws IOException, SpellException
	{
		reader_ = reader;
		if (reader_ == null) {
			return null;
		}

		for (int i = 0; i < MAGIC.length; ++i) {
			byte b = reader.getByte();
			if (b != MAGIC[i]) {
				throw new SpellException("bad magic number");
			}
		}

		byte majorVersion = reader.getByte();
		byte minorVersion = reader.getByte();
		// The version is compared as major*100+minor, so this reader accepts up to 103. A file
		// marked 1.2 (102) loads, while one marked 2.0 (200) is rejected.
		if (majorVersion * 100 + minorVersion > MAJOR_VERSION * 100 + MINOR_VERSION) {
			throw new SpellException("version " + majorVersion + "." +
				minorVersion + " not supported");
		}

		int mainOffset = reader.getInt();
		compoundMin_ = reader.getInt();
		// The header fields are read in a fixed order: magic, two version bytes, main offset, then
		// the compound minimum. load() seeks away from the header, so it must come last.
		load(mainOffset);

		return this;
	}

	// -----------------------------------------------------------------------

	protected int step(int node, byte c) {
		// 0 (a flags-only child) and negative values (not found) are not offsets in the image and
		// cannot be seeked to: nothing follows them, so no char is found.
		if (node <= 0) {
			return -1;
		}
		++stepCnt_;

		reader_.seek(node);
		byte charCnt = reader_.getByte(); // number of child chars
		int val = reader_.sortedArrayFind(c, charCnt);
		if (val < 0) {
			// char not found
			return -1;
		}

		// go to the right position (the node start + charCnt
		// + number of pointers to the left)
		int sizeFlags = reader_.getByte();
		// The low two bits give the pointer width, 1 to 4 bytes. The child found at index val is
		// reached by skipping val pointers; with width 2 and val 3, that is 6 bytes.
		int sizePtr = (sizeFlags & 3) + 1;
		reader_.skip(val*sizePtr);

		// get the pointer
		val = reader_.getInt(sizePtr);
		// Pointer encoding: bit 0 clear means a backward offset of val>>1 from this node (10 gives
		// node-5). Bits 0 and 1 set give shared suffix val>>2 (7 gives entry 1). Bit 0 alone gives
		// inline flags val>>2 (9 gives flags 2).
		if ((val&FAKE_CHILD) == 0) {
			// the pointer is real
			return node - (val >> 1);
		}
		else if ((val&SHARED_CHILD) != 0) {
			// a shared suffix
			return sharedSuffixes_[val >> 2];
		}
		else {
			// it's a fake node carrying only flags
			curNodeFlags_ = val >> 2;
			// The flags stay in curNodeFlags_ for getFlags(0), and the next fake child reached by
			// step or KEnum overwrites them.
			return 0;
		}
	}

	/**
	 * Returns -1 for a missing node or when the flags do not mark an actual word.
	 */
	int getFlags(int node) {
		if (node < 0) {
			return -1;
		}

		int flags;
		if (node > 0) {
			reader_.seek(node);
			int charCnt = reader_.getByte(); // input chars count
			if (charCnt > 0) {
				reader_.skip(charCnt); // skip the input chars array
			}
			// Flags sit in the upper six bits of the byte whose low two bits hold the pointer
			// width.
			flags = reader_.getByte() >> 2;
		}
		else {
			flags = curNodeFlags_;
		}
		return actualWord(flags) ? flags : -1;
	}

	protected int getCompoundMin() {
		return compoundMin_;
	}

	// -----------------------------------------------------------------------

	TLex.KEnum newKEnum(int node) {
		return new KEnum(node);
	}

	// -----------------------------------------------------------------------

	class KEnum implements TLex.KEnum {
		int node_;
		int kidCnt_; // number of kids
		int kidPtr_;
		byte chars_[]; // the kids chars(array)
		int kids_[]; // the kids pointers(array)

		/**
		 * Child chars and pointers are read eagerly here, so the enumeration does not depend on
		 * later reader seeks. next() must be called before the first getCurrent call.
		 */
		public KEnum(int node) {
			node_ = node;
			reader_.seek(node);

			// get the kids' count, the kids' chars and the kids' pointers
			kidCnt_ = reader_.getByte();
			chars_ = reader_.getBytes(kidCnt_);
			int sizePtr = (reader_.getByte() & 3) + 1;
			kids_ = reader_.getIntArray(kidCnt_, sizePtr);
			kidPtr_ = -1;
		}

		public boolean next() {
			return ++kidPtr_ < kidCnt_;
		}

		public int getCurrentNode() {
			int val = kids_[kidPtr_];
			if ((val&FAKE_CHILD) == 0) {
				return node_ - (val >> 1);
			}
			else if ((val&SHARED_CHILD) != 0) {
				return sharedSuffixes_[val >> 2];
			}
			else {
				// it's a fake node carrying only flags
				curNodeFlags_ = val >> 2;
				return 0;
			}
		}

		public byte getCurrentChar() {
			return chars_[kidPtr_];
		}
	}

	// -----------------------------------------------------------------------

	void load(int mainOffset) throws IOException, SpellException {
		// The main block holds three ints in this order: root node, trie offset, shared-suffix
		// table offset.
		reader_.seek(mainOffset);
		rootNode_ = reader_.getInt();
		int trieOffset = reader_.getInt();
		int sharedOffset = reader_.getInt();
		reader_.seek(trieOffset);
		super.load(reader_);

		// initialize the shared-suffix pseudo-nodes
		reader_.seek(sharedOffset);
		int sharedCnt = reader_.getInt();
		sharedSuffixes_ = new int[sharedCnt];
		for (int i = 0; i < sharedCnt; ++i) {
			// Table entries are always 4 bytes wide, whatever pointer width the nodes use. step()
			// indexes this table, so it needs load() to have finished.
			sharedSuffixes_[i] = reader_.getInt(4);
		}
	}

}
