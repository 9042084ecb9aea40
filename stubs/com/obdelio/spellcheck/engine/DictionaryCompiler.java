/*
 * STAND-IN: the maker's dictionary compiler is not part of this source. This small replacement,
 * written from CompiledTLex's reading code, turns a word list into the compiled image that
 * CompiledTLex reads. Tests and the example make their images with it.
 */
package com.obdelio.spellcheck.engine;

import com.obdelio.spellcheck.util.DataWriter;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class DictionaryCompiler {

	private static class Node {
		int flags;			// 0 for no word
		TreeMap kids = new TreeMap();	// Byte code -> Node, in signed order
		int id;				// the same for identical subtrees
	}

	/**
	 * Compiles one word a line; a word ending in '*' gets the bonus bit, one ending in '-' is a
	 * prefix. The capitalization of a word gives its type.
	 */
	public static void compile(BufferedReader words, String charset, int compoundMin, String path)
		throws IOException
	{
		Node root = new Node();
		String s;
		while ((s = words.readLine()) != null) {
			s = s.trim();
			if (s.length() == 0) {
				continue;
			}
			int flags = 4;
			char last = s.charAt(s.length() - 1);
			if (last == '*' || last == '-') {
				flags |= last == '*' ? 8 : 16;
				s = s.substring(0, s.length() - 1);
			}
			flags |= TLexRules.capType(s, 0, s.length());
			Node n = root;
			byte codes[] = s.toLowerCase(Locale.ROOT).getBytes(charset);
			for (int i = 0; i < codes.length; ++i) {
				Node kid = (Node) n.kids.get(new Byte(codes[i]));
				if (kid == null) {
					kid = new Node();
					n.kids.put(new Byte(codes[i]), kid);
				}
				n = kid;
			}
			if (n.flags == 0 || (flags & 3) < (n.flags & 3)) {
				n.flags = flags;
			}
		}

		Vector unique = new Vector();
		identify(root, new Hashtable(), unique);
		int refs[] = new int[unique.size()];
		for (int i = 0; i < unique.size(); ++i) {
			for (Iterator it = ((Node) unique.get(i)).kids.values().iterator(); it.hasNext(); ) {
				++refs[((Node) it.next()).id];
			}
		}

		DataWriter out = new DataWriter(path);
		out.setLength(0);
		out.write(CompiledTLex.MAGIC);
		out.write(CompiledTLex.MAJOR_VERSION);
		out.write(CompiledTLex.MINOR_VERSION);
		out.fixedInt(0, 4); // main offset, written at the end
		out.fixedInt(compoundMin, 4);
		out.write(new byte[CompiledTLex.HEADER_SIZE - (int) out.getFilePointer()]);

		int trieOffset = (int) out.getFilePointer();
		out.string(charset);
		int offsets[] = new int[unique.size()];
		int shared[] = new int[unique.size()];	// index in the shared table, by id
		int sharedOffsets[] = new int[unique.size()];
		int sharedCnt = 0;
		for (int i = 0; i < unique.size(); ++i) {
			Node n = (Node) unique.get(i);
			if (n.kids.isEmpty() && n != root) {
				continue; // a leaf lives in its parent's pointer
			}
			int node = (int) out.getFilePointer();
			int ptrs[] = new int[n.kids.size()];
			int all = 0, k = 0;
			out.write(n.kids.size());
			for (Iterator it = n.kids.entrySet().iterator(); it.hasNext(); ++k) {
				Map.Entry e = (Map.Entry) it.next();
				Node kid = (Node) e.getValue();
				out.write(((Byte) e.getKey()).byteValue());
				if (kid.kids.isEmpty()) {
					ptrs[k] = (kid.flags << 2) | CompiledTLex.FAKE_CHILD;
				} else if (refs[kid.id] > 1) {
					ptrs[k] = (shared[kid.id] << 2) | CompiledTLex.SHARED_CHILD |
						CompiledTLex.FAKE_CHILD;
				} else {
					ptrs[k] = (node - offsets[kid.id]) << 1;
				}
				all |= ptrs[k];
			}
			int width = (all >>> 24) != 0 ? 4 : (all >>> 16) != 0 ? 3 : (all >>> 8) != 0 ? 2 : 1;
			out.write((n.flags << 2) | (width - 1));
			for (k = 0; k < ptrs.length; ++k) {
				out.fixedInt(ptrs[k], width);
			}
			offsets[n.id] = node;
			if (refs[n.id] > 1) {
				shared[n.id] = sharedCnt;
				sharedOffsets[sharedCnt++] = node;
			}
		}

		int mainOffset = (int) out.getFilePointer();
		out.fixedInt(offsets[root.id], 4);
		out.fixedInt(trieOffset, 4);
		out.fixedInt(mainOffset + 12, 4);
		out.fixedInt(sharedCnt, 4);
		for (int i = 0; i < sharedCnt; ++i) {
			out.fixedInt(sharedOffsets[i], 4);
		}
		out.seek(CompiledTLex.MAGIC.length + 2);
		out.fixedInt(mainOffset, 4);
		out.close();
	}

	/**
	 * Gives each subtree the id of the first one identical to it, and lists those first ones,
	 * children before parents.
	 */
	private static int identify(Node n, Hashtable ids, Vector unique) {
		StringBuffer key = new StringBuffer().append(n.flags);
		for (Iterator it = n.kids.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry e = (Map.Entry) it.next();
			key.append(' ').append(e.getKey()).append('=');
			key.append(identify((Node) e.getValue(), ids, unique));
		}
		Integer id = (Integer) ids.get(key.toString());
		if (id == null) {
			id = new Integer(unique.size());
			ids.put(key.toString(), id);
			unique.add(n);
		}
		n.id = id.intValue();
		return n.id;
	}
}
