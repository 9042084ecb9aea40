/*
 * Maps chars to one-byte codes and back through a 256-char table decoded from the charset an image
 * names, and classifies the capitalization of words. TLex encodes every word through this table
 * before it walks its trie. load or shareRules must run before encode or decode, because chars_ is
 * unset until one of them does.
 */
package com.obdelio.spellcheck.engine;

import com.obdelio.spellcheck.util.DataReader;

import java.nio.charset.Charset;

/**
 * The rules a lexicon codes its characters with: a single-byte charset, named in a compiled image,
 * whose 256 characters give the char of each byte code and, by position, the code of each char.
 */
public class TLexRules {
	private String chars_;	// chars_.charAt(code & 0xff) is the char of a code

	/**
	 * 0 all lower case, 1 initial capital only, 2 all capitals, 3 mixed. Chars that are neither
	 * upper nor lower case, such as '-', do not count.
	 */
	static byte capType(CharSequence s, int off, int len) {
		// "Paris" gives 1, "NASA" gives 2, and "hELLO" gives 3. "aB" also gives 3, because a
		// lower-case letter precedes its only capital.
		int upper = 0, lower = 0;
		boolean initial = false;
		for (int i = off; i < off + len; ++i) {
			char c = s.charAt(i);
			if (Character.isUpperCase(c)) {
				initial |= upper + lower == 0;
				++upper;
			} else if (Character.isLowerCase(c)) {
				++lower;
			}
		}
		if (upper == 0) {
			return 0;
		}
		if (upper == 1 && initial) {
			return 1;
		}
		return (byte) (lower == 0 ? 2 : 3);
	}

	char decode(byte code) {
		return chars_.charAt(code & 0xff);
	}

	byte encode(char c) throws SpellException {
		int code = c == '\uFFFD' ? -1 : chars_.indexOf(c);
		if (code < 0) {
			throw new SpellException("cannot encode '" + c + "'");
		}
		return (byte) code;
	}

	void shareRules(TLexRules rules) {
		chars_ = rules.chars_;
	}

	/**
	 * Reads the charset name, as DataWriter.string writes it, and builds the table from it.
	 */
	void load(DataReader reader) {
		byte codes[] = new byte[256];
		for (int i = 0; i < codes.length; ++i) {
			codes[i] = (byte) i;
		}
		// Decoding the bytes 0 to 255 in order makes char i of the table the char of code i for a
		// single-byte charset.
		chars_ = new String(codes, Charset.forName(reader.getString()));
	}
}
