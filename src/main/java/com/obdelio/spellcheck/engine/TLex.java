/*
 * Checks spellings and suggests corrections by walking a byte-coded trie. check looks the word up
 * whole, then as a hyphenated or run-together compound, then as a prefix followed by a word.
 * suggest runs an edit search over the trie, bounded by cost, and fills a SuggestionBox. Both go
 * through encodeWord, which fills the shared buffer word_ and wLength_, so each simpleSearch
 * overwrites the word left by the one before. The walk itself rests on step, getFlags and
 * newKEnum, which in this class return -1 or null.
 */
package com.obdelio.spellcheck.engine;

/**
 * Base of every lexicon: a trie walked from rootNode_ with step, newKEnum and getFlags, which a
 * subclass with a trie of its own overrides. Flags: bits 0-1 the word type (the capitalization,
 * as capType gives it), 4 an actual word, 8 a bonus for suggestions, 16 a prefix.
 */
public abstract class TLex extends TLexRules {
	private Object location_;
	private String copyright_;

	int rootNode_;
	int compoundMin_;
	int stepCnt_;			// steps taken, counted by CompiledTLex
	/**
	 * encodeWord refuses longer words with a SpellException, so a word of 101 letters fails check.
	 */
	byte word_[] = new byte[100];	// the word last encoded
	int wLength_;
	/**
	 * Set by approximateSearch before the recursive search starts, and read there to decide
	 * whether the candidate so far may end a first part before a space.
	 */
	int wType_;		// the capType of the word searched approximately

	static final int EDIT_COST = 10;	// a letter substituted, inserted, deleted or two swapped
	static final int SPLIT_COST = 10;	// a space inserted
	/**
	 * This allows two edits, or one edit and one split, since each costs 10.
	 */
	static final int COST_MAXIMUM = 20;

	/**
	 * Enumerates the children of a node: after next returns true, getCurrentChar and
	 * getCurrentNode describe the child it reached.
	 */
	interface KEnum {
		boolean next();
		int getCurrentNode();
		byte getCurrentChar();
	}

	interface Visitor {
		void getWord(char[] w, int len, int capFlags, int data);
	}

	public TLex(Object location) {
		location_ = location;
	}

	public Object getLocation() {
		return location_;
	}

	void setCopyright(String copyright) {
		copyright_ = copyright;
	}

	public String getCopyright() {
		return copyright_;
	}

	// -----------------------------------------------------------------------

	/**
	 * Tells whether a word is spelled right: a valid word of this lexicon whose capitalization
	 * fits the word's, or else a compound of such words.
	 */
	public boolean check(CharSequence word) throws SpellException {
		// The stored type must be at most the typed word's capType. "hello", stored as type 0,
		// passes as "Hello" (1) and "HELLO" (2), while "Paris", stored as type 1, fails as "paris"
		// (0).
		int len = word.length();
		if (validWord(simpleSearch(word, 0, len), capType(word, 0, len))) {
			return true;
		}
		return compoundSearch(word, 0, len, true, true);
	}

	/**
	 * Returns at most count suggestions for a word, the best first.
	 */
	public Suggestions suggest(CharSequence word, int count) throws SpellException {
		// An empty word skips the search, so the box selects from nothing and returns no
		// suggestions.
		SuggestionBox box = new SuggestionBox();
		box.setWord(word, 0, word.length());
		box.setRules(this);
		box.setCostMaximum(COST_MAXIMUM);
		if (word.length() > 0) {
			// Depth 1 lets the search insert at most one space, splitting a candidate into two
			// words.
			approximateSearch(word, 0, word.length(), box, 1);
		}
		box.selectBestSuggestions(count);
		return box;
	}

	// -----------------------------------------------------------------------

	int step(int node, byte c) {
		// With no nodes of its own, this class fails every step with -1, so a lexicon that does
		// not override these methods finds no word.
		return -1;
	}

	int getFlags(int node) {
		return -1;
	}

	KEnum newKEnum(int node) {
		return null;
	}

	protected int getCompoundMin() {
		return compoundMin_;
	}

	static boolean actualWord(int flags) {
		// A negative value, such as the -1 given for no node, is never a word, even though -1 has
		// every bit set.
		return flags >= 0 && (flags & 4) != 0;
	}

	static int getWordType(int flags) {
		return flags & 3;
	}

	static boolean isaPrefix(int flags) {
		return (flags & 16) != 0;
	}

	/**
	 * An actual word, not a prefix, whose type is at most type.
	 */
	static boolean validWord(int flags, int type) {
		return actualWord(flags) && !isaPrefix(flags) && getWordType(flags) <= type;
	}

	static byte wordFlags(int type) {
		// Bit 4 marks an actual word and the type fills bits 0-1, so type 2 gives 6.
		return (byte) (4 | type);
	}

	/**
	 * Puts the word, lower-cased and coded, in word_ and wLength_, and returns its capType.
	 */
	int encodeWord(CharSequence s, int start, int len) throws SpellException {
		if (len > word_.length) {
			throw new SpellException("word longer than " + word_.length);
		}
		for (int i = 0; i < len; ++i) {
			// The trie holds only lower-case codes, and capitalization is checked apart from it
			// through capType. encode throws for a char the charset lacks.
			word_[i] = encode(Character.toLowerCase(s.charAt(start + i)));
		}
		wLength_ = len;
		return capType(s, start, len);
	}

	/**
	 * Steps along the bytes, and returns the node reached or -1. Node 0 has no children, so it
	 * can only end a walk.
	 */
	int searchItem(int node, byte[] word, int off, int len) {
		for (int i = off; i < off + len; ++i) {
			// A node of -1 means a failed step and 0 a leaf, so bytes left over after either give
			// -1. "parisx" stops at the leaf for "paris".
			if (node <= 0) {
				return -1;
			}
			node = step(node, word[i]);
		}
		return node;
	}

	/**
	 * Returns the flags of the word, or -1.
	 */
	int simpleSearch(CharSequence c, int start, int len) throws SpellException {
		// The capType that encodeWord returns is dropped here; callers compute it themselves where
		// they need it.
		encodeWord(c, start, len);
		return getFlags(searchItem(rootNode_, word_, 0, wLength_));
	}

	boolean compoundSearch(
		CharSequence c, int start, int len,
		boolean checkCompounds, boolean checkForAffixes) throws SpellException
	{
		// The first part of a compound may not need a capitalization type stricter than the whole
		// word.
		int startType = capType(c, start, len);
		if (checkCompounds) {
			// try hyphens
			for (int splitPoint = 1; splitPoint < len - 1; ++splitPoint)
				if (c.charAt(start + splitPoint) == '-') {
					// A hyphen is tried only at offsets 1 to len-2, so both sides are non-empty;
					// "e-mail" (length 6) checks "e" and "mail".
					int resultBefore = simpleSearch(c, start, splitPoint);
					// Only actualWord is tested on the part before the hyphen, not the prefix bit,
					// and it is held to the whole word's type.
					if (!actualWord(resultBefore) || getWordType(resultBefore) > startType) {
						continue;
					}

					int resultAfter = simpleSearch(c, start + splitPoint + 1, len - splitPoint - 1);
					// The part after the hyphen is held to its own capType: in "well-known" both
					// parts are stored as type 0 and typed in lower case.
					if (actualWord(resultAfter) &&
						getWordType(resultAfter) <= capType(c, start + splitPoint + 1, len - splitPoint - 1))
					{
						return true;
					}
				}

			// try 'words'
			int minCompoundWordLength = getCompoundMin();
			// A minimum of zero or less turns run-together compounds off. "sunflower" (9 letters,
			// minimum 3) tries splits 3 to 5 and succeeds at 3 with "sun" and "flower". "suncat"
			// (6 letters) tries no split at all.
			if (minCompoundWordLength > 0) {
				// The first part is at least min long and the remainder is strictly longer than
				// min. With min 3 and length 8, splits 3 and 4 are tried.
				for (int splitPoint = minCompoundWordLength;
					 splitPoint < len - minCompoundWordLength; ++splitPoint)
				{
					int resultBefore = simpleSearch(c, start, splitPoint);
					if (!actualWord(resultBefore) || getWordType(resultBefore) > startType) {
						continue;
					}

					// the rest after the first 'word' must be a valid word
					if (validWord(simpleSearch(c, start + splitPoint, len - splitPoint), 1)) {
						return true;
					}
				}
			}
		}

		if (checkForAffixes) {
			// check 'prefix-word'
			for (int splitPoint = 2; splitPoint < len - 2; ++splitPoint) {
				// The prefix is at least 2 chars and the rest at least 3.
				int resultBefore = simpleSearch(c, start, splitPoint);
				// "unhappy" (7 letters) tries splits 2 to 4 and succeeds at 2, where "un" has the
				// prefix bit and "happy" is a word. The rest is tested only with actualWord, so
				// its capitals are not compared.
				if (actualWord(resultBefore) && isaPrefix(resultBefore) &&
					actualWord(simpleSearch(c, start + splitPoint, len - splitPoint)))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Hands the box every word of this lexicon within its cost maximum of the word given.
	 */
	void approximateSearch(CharSequence c, int start, int len, SuggestionBox box, int depth)
		throws SpellException
	{
		// word_ now holds the typed word, and the recursion compares trie bytes against it
		// position by position.
		wType_ = encodeWord(c, start, len);
		// The search starts at the root with no letters consumed. The space code goes between the
		// two parts of a split, so a charset without a space makes encode throw.
		approximateSearch(rootNode_, getFlags(rootNode_), 0, box, depth, encode(' '));
	}

	/**
	 * The box holds the candidate up to node, whose flags are read by the caller before any other
	 * step; pos is how much of word_ it stands for.
	 */
	private void approximateSearch(int node, int flags, int pos, SuggestionBox box, int depth,
		byte space)
	{
		// Each branch below adds letters and cost and then calls back with these values, so the
		// next branch starts from the same candidate.
		int cursor = box.getCursor();
		int cost = box.getCost();
		if (pos == wLength_) {
			// Type 3 admits every stored type, so any actual word that is not a prefix is stored.
			// The search then goes on below, trying letters inserted at the end.
			if (validWord(flags, 3)) {
				box.storeWord(flags);
			}
			box.back(cursor, cost);
		} else {
			// the rest starts again as a word of its own, after a first part whose type is at
			// most the word's, as in compoundSearch
			if (depth > 0 && validWord(flags, wType_) && box.checkCost(SPLIT_COST)) {
				box.putCost(SPLIT_COST);
				box.put(space);
				box.split(1);
				approximateSearch(rootNode_, getFlags(rootNode_), pos, box, depth - 1, space);
				box.split(-1);
				box.back(cursor, cost);
			}
			// a letter deleted
			if (box.checkCost(EDIT_COST)) {
				box.putCost(EDIT_COST);
				// Position advances on the same node, so the typed letter is dropped.
				approximateSearch(node, flags, pos + 1, box, depth, space);
				box.back(cursor, cost);
			}
		}
		if (node <= 0) {
			return;	// a compiled leaf has no children
		}

		KEnum k = newKEnum(node);
		while (k.next()) {
			byte c = k.getCurrentChar();
			int kid = k.getCurrentNode();
			int kidFlags = getFlags(kid);
			boolean same = pos < wLength_ && c == word_[pos];
			// the letter kept or substituted
			if (pos < wLength_ && (same || box.checkCost(EDIT_COST))) {
				box.putCost(same ? 0 : EDIT_COST);
				box.put(c);
				approximateSearch(kid, kidFlags, pos + 1, box, depth, space);
				box.back(cursor, cost);
			}
			// a letter inserted
			if (box.checkCost(EDIT_COST)) {
				box.putCost(EDIT_COST);
				box.put(c);
				approximateSearch(kid, kidFlags, pos, box, depth, space);
				box.back(cursor, cost);
			}
			// two letters swapped
			if (kid > 0 && pos + 1 < wLength_ && c == word_[pos + 1] && !same &&
				box.checkCost(EDIT_COST))
			{
				int next = step(kid, word_[pos]);
				if (next >= 0) {
					int nextFlags = getFlags(next);
					box.putCost(EDIT_COST);
					box.put(c);
					box.put(word_[pos]);
					approximateSearch(next, nextFlags, pos + 2, box, depth, space);
					box.back(cursor, cost);
				}
			}
		}
	}

}
