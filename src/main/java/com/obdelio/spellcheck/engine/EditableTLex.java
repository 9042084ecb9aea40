/*
 * Keeps an editable trie of words in a growable list of nodes, each able to carry an entry type
 * and a string value. Index 0 holds null, so any index of zero or less means "no node". Each
 * node's children form a linked list sorted by ascending character code. Words are added one by
 * one or read from text lines by load, and save or getEditableWords walk the whole trie through
 * fullVisit. The node layout is exposed to TLex through step, getFlags and the KEnum child
 * enumerator.
 */
package com.obdelio.spellcheck.engine;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

public class EditableTLex extends TLex
{
  public EditableTLex(String location, TLexRules rules)
  {
    super(location);
    shareRules(rules);

    nodes_.add(null); // item 0: undefined.
    rootNode_ = 1; // root Node cannot be null (and cannot be 0 either).
    nodes_.add(new Node());
  }

  static class Entry
  {
    String value;
    byte type;
  }

  /**
   * getNode yields null for any index of zero or below, so lookup returns null when searchItem
   * gives such an index, and a copy of the node's type and value otherwise.
   */
  Entry lookup(CharSequence seq, int start, int len)
      throws SpellException
  {
    encodeWord(seq, start, len);
    int node = searchItem(rootNode_, word_, 0, wLength_);
    Node n = getNode(node);
    if (n == null)
      return null;

    Entry entry = new Entry();
    entry.value = n.value;
    entry.type = n.type;
    return entry;
  }

  // ---

  int addWord(String word, byte type, String value)
      throws SpellException
  {
    return addWord(word, type, value, true);
  }

  // @param when true, update the existing node for this word.
  int addWord(String word, byte type, String value, boolean update)
      throws SpellException
  {
    // encodeWord fills word_ and wLength_, and its return value is turned into the node flags by
    // wordFlags below.
    int cnt = encodeWord(word, 0, word.length());
    int node = rootNode_;
    // haveNode creates each missing node on the path, so after this loop a node exists for every
    // prefix of the word.
    for (int i = 0; i < wLength_; ++i)
      node = haveNode(node, word_[i]);

    Node n = getNode(node);
    // With update false, a node whose flags are 0 is still filled in, because it is not a word yet
    // or was removed. Otherwise only two suggestion entries are merged, and every other case
    // leaves the node unchanged.
    if (update || n.flags == 0)
    {
      n.flags = wordFlags(cnt);
      n.type = type;
      n.value = value; // possibly null.
    }
    else if (type == E_SUGGESTIONS && value != null &&
        n.type == E_SUGGESTIONS && n.value != null)
    {
      boolean found = false;
      // Suggestions are tab-separated, so existing "a\tb" plus "c" becomes "a\tb\tc", while adding
      // "b" changes nothing.
      StringTokenizer st = new StringTokenizer(n.value, "\t");
      while (st.hasMoreTokens())
      {
        if (st.nextToken().equals(value))
        {
          found = true;
          break;
        }
      }
      if (!found)
        n.value += "\t" + value;
    }

    return node;
  }

  boolean removeWord(String word) throws SpellException
  {
    encodeWord(word, 0, word.length());
    int node = rootNode_;
    // step never creates nodes, so a word whose path is missing returns false without changing the
    // trie.
    for (int i = 0; i < wLength_ && node >= 0; ++i)
      node = step(node, word_[i]);
    if (node < 0)
      return false;

    Node n = getNode(node);
    // The node stays linked in the trie. Only its value and flags are cleared, and its type is
    // kept.
    n.value = null;
    n.flags = 0;
    return true;
  }

  void load(BufferedReader reader, boolean update)
      throws IOException, SpellException
  {
    String s;
    while ((s = reader.readLine()) != null)
    {
      // Escapes are resolved before the line is split, so an escaped tab also acts as the
      // separator.
      s = unescape(s);
      int len = s.length();
      if (len == 0 || s.charAt(0) == '#')
        continue;

      // A line with no tab is all word and stays plain. In "colour\t!color", the word is "colour",
      // the type E_REPLACE and the value "color".
      int idx = s.indexOf('\t');
      if (idx < 0)
        idx = len;

      byte type = E_PLAIN;
      String value = null;
      // A line ending right after the tab, or with an unknown marker character, gives a plain
      // entry with a null value.
      if (idx+1 < len)
      {
        char c = s.charAt(idx+1);
        switch (c)
        {
        case '?':
          type = E_SUGGESTIONS;
          value = s.substring(idx+2);
          break;

        case '!':
          type = E_REPLACE;
          value = s.substring(idx+2);
          break;

        case '%':
          type = E_BANNED;
          break;

        case '@':
          type = E_FILEEXT;
          break;
        }
      }

      addWord(s.substring(0, idx), type, value, update);
    }
  }

  private static final String unescape(String s)
  {
    if (s.indexOf('\\') < 0)
      return s;

    StringBuffer sb = new StringBuffer();
    for (int i = 0, len = s.length(); i < len; ++i)
    {
      char c = s.charAt(i);
      switch (c)
      {
      case '\\':
        // A backslash followed by anything other than a backslash or a valid u escape is kept as
        // it is.
        if (i+1 < len)
        {
          switch (s.charAt(i+1))
          {
          case '\\':
            c = '\\';
            ++i;
            break;

          case 'u':
            if (i+5 < len)
            {
              int ch = -1;
              try
              {
                ch = Integer.parseInt(s.substring(i+2, i+2+4), 16);
              }
              catch (NumberFormatException e) {};
              if (ch >= 0)
              {
                c = (char) ch;
                i += 1+4;
              }
            }
            break;
          }
        }
      }
      sb.append(c);
    }

    return sb.toString();
  }

  void save(BufferedWriter writer, String charset)
      throws IOException
  {
    final CharsetEncoder encoder =
        Charset.forName(charset).newEncoder();

    fullVisit(new Visitor() {
      public void getWord(char[] w, int len, int capFlags, int data)
      {
        try
        {
          Node n = getNode(data);
          for (int i = 0; i < len; ++i)
          {
            char c = w[i];
            // capFlags 2 upper-cases every character and 1 upper-cases only the first.
            if (capFlags == 2 ||
                i == 0 && capFlags == 1)
              c = Character.toUpperCase(c);
            escape(c, encoder, writer);
          }
          // Each line is the word, a tab, then the same marker and value that load parses. A plain
          // word leaves nothing after the tab.
          writer.write('\t');

          switch (n.type)
          {
          case E_REPLACE:
            writer.write("!");
            escape(n.value, encoder, writer);
            break;

          case E_SUGGESTIONS:
            writer.write("?");
            escape(n.value, encoder, writer);
            break;

          case E_BANNED:
            writer.write("%");
            break;

          case E_FILEEXT:
            writer.write("@");
            break;

          case E_PLAIN:
            break;
          }
          writer.write('\n');
        }
        catch (IOException e)
        {
          // This getWord declares no checked exceptions, so the IOException is rethrown unchecked
          // and keeps only its message.
          throw new RuntimeException(e.getMessage());
        }
      }
    });
  }

  private static final void escape(String s, CharsetEncoder encoder,
      Writer writer) throws IOException
  {
    for (int i = 0, len = s.length(); i < len; ++i)
      escape(s.charAt(i), encoder, writer);
  }

  private static final void escape(char c, CharsetEncoder encoder,
      Writer writer) throws IOException
  {
    // Backslashes are doubled so that unescape restores them.
    if (c == '\\')
      writer.write("\\\\");
    else
    {
      if (encoder.canEncode(c))
        writer.write(c);
      else
      {
        writer.write("\\u");
        String s = Integer.toString(c, 16);
        for (int i = s.length(); i < 4; ++i)
          writer.write('0');
        writer.write(s);
      }
    }
  }

  /**
   * getEditableWords copies the type unchanged, and 0, 1 and 3 coincide with EditableWord's PLAIN,
   * REPLACE and BANNED.
   */
  static final byte E_PLAIN = 0;
  static final byte E_REPLACE = 1;
  static final byte E_SUGGESTIONS = 2;
  static final byte E_BANNED = 3;
  static final byte E_FILEEXT = 4;

  EditableWord[] getEditableWords() throws SpellException
  {
    final Vector list = new Vector();

    fullVisit(new Visitor() {
      public void getWord(char[] w, int len, int capFlags, int data)
      {
        Node n = getNode(data);
        EditableWord ew = new EditableWord();
        // The word is taken from the raw buffer, so capitalization flags are not applied here,
        // unlike in save.
        ew.word = new String(w, 0, len);
        ew.type = n.type;
        ew.value = n.value;
        list.add(ew);
      }
    });

    return (EditableWord[]) list.toArray(new EditableWord[0]);
  }

  void fullVisit(Visitor visitor)
  {
    fullVisit(visitor, new char[100], 0, rootNode_);
  }

  /**
   * buffer[0..cursor) holds the prefix leading to node_. Each sibling overwrites buffer[cursor]
   * before it descends, so a visitor must copy any characters it needs to keep.
   */
  private void fullVisit(Visitor visitor, char buffer[], int cursor, int node_)
  {
    Node n = getNode(node_);
    // A node is reported before its children, so a word comes before its longer extensions.
    if (actualWord(n.flags))
      visitor.getWord(buffer, cursor, getWordType(n.flags), node_);

    TLex.KEnum k = newKEnum(node_);
    while (k.next())
    {
      buffer[cursor] = decode(k.getCurrentChar());

      int node = k.getCurrentNode();
      if (node > 0)
        fullVisit(visitor, buffer, cursor+1, node);
      else if (node == 0)
        visitor.getWord(buffer, cursor+1, getWordType(getFlags(node)), node);
    }
  }

  int getFlags(int node)
  {
    Node n = getNode(node);
    // A value is returned only for plain entries that are actual words. -1 is the value
    // SuggestionBox.storeWord returns on at once.
    if (n != null && n.type == E_PLAIN)
      return actualWord(n.flags) ? n.flags : -1;
    else
      return -1;
  }

  int step(int node, byte c)
  {
    int n = getNode(node).children;
    while (n >= 0)
    {
      Node next = getNode(n);
      if (next.charCode == c)
        return n;
      // Siblings are sorted by ascending code, so the search stops as soon as it passes c, and -1
      // means there is no such child.
      if (next.charCode > c)
        break;
      n = next.next;
    }
    return -1;
  }

  Node getNode(int node)
  {
    return node <= 0 ? null : (Node) nodes_.get(node);
  }

  /**
   * Returns the child of node for c, or inserts one at its sorted place. For example, with
   * children coded 3 and 7, adding 5 gives 5.next = 7 and 3.next = 5.
   */
  private int haveNode(int node, byte c)
  {
    Node n = getNode(node);
    int next = n.children;
    int prev = -1;

    while (next >= 0)
    {
      Node nx = getNode(next);
      if (nx.charCode == c)
        return next;
      if (nx.charCode > c)
        break;
      prev = next;
      next = nx.next;
    }

    // The new index equals the list size before the add, which is why the links are set before the
    // node is appended.
    int ret = nodes_.size();
    Node nx = new Node();
    nx.next = next;
    nx.charCode = c;
    if (prev < 0)
      n.children = ret;
    else
      getNode(prev).next = ret;
    nodes_.add(nx);

    return ret;
  }

  TLex.KEnum newKEnum(int node)
  {
    return new KEnum(node);
  }

  private ArrayList nodes_ = new ArrayList();

  private static class Node
  {
    /**
     * Flags 0 mark a node that ends no word. A value of -1 in children or next means there is
     * none.
     */
    byte flags = 0;
    byte charCode;
    int children = -1;
    int next = -1;
    byte type;
    String value;
  }

  private class KEnum implements TLex.KEnum
  {
    int curNode_;
    boolean atStart_ = true;

    KEnum(int node)
    {
      curNode_ = node;
      atStart_ = true;
    }

    /**
     * The first call moves to the first child and later calls move to the next sibling. Once at -1
     * it stays there, and getCurrentChar is valid only after next returned true.
     */
    public boolean next()
    {
      if (atStart_)
        curNode_ = getNode(curNode_).children;
      else if (curNode_ >= 0)
        curNode_ = getNode(curNode_).next;
      atStart_ = false;
      return curNode_ >= 0;
    }

    public int getCurrentNode()
    {
      return curNode_;
    }

    public byte getCurrentChar()
    {
      return getNode(curNode_).charCode;
    }
  }
}
