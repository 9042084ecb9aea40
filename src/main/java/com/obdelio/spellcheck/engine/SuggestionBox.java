/*
 * Collects correction candidates for a target word, each with a cost. Callers build a candidate
 * byte by byte with put, and track cost against costMax_ using checkCost, putCost,
 * getCursor/getCost snapshots and back. storeWord then decodes the bytes with the rules set by
 * setRules, applies the target's capitalization and any suffix, and adds the result. add merges
 * duplicates and caps the list at 100 entries, and selectBestSuggestions sorts and truncates it.
 * setRules and setWord must come before storeWord.
 */
package com.obdelio.spellcheck.engine;

import java.util.Arrays;
import java.util.Comparator;

public final class SuggestionBox implements Suggestions
{
  private String targetWord_;
  private byte targetCap_;
  private TLex rules_;
  private int suggestCnt_;
  private static final int SUGGEST_MAX = 100;
  private Item[] suggestions_;
  private byte[] currentWord_;
  private int cursor_;
  private int cost_;
  private int costMax_;

  static private class Item
  {
    String word;
    int cost;
  }

  private int splitCount_ = 0;
  private String suffix_;
  private StringBuffer sbuffer_ = new StringBuffer();

  public String getWord()
  {
    return targetWord_;
  }

  public int getCount()
  {
    return suggestCnt_;
  }

  public String getSuggestion(int i)
  {
    return suggestions_[i].word;
  }

  public int getSuggestionPenalty(int i)
  {
    return suggestions_[i].cost;
  }

  public boolean contain(String s, int n)
  {
    // A negative n, or one above the count, searches every suggestion. With n=3 and 5 stored, only
    // the first three are checked.
    int e = n < 0 || n > suggestCnt_ ? suggestCnt_ : n;
    for (int i = 0; i < e; ++i)
    {
      if (suggestions_[i].word.equals(s))
        return true;
    }
    return false;
  }

  public String[] toArray()
  {
    String[] ret = new String[suggestCnt_];
    for (int i = 0; i < suggestCnt_; i++)
      ret[i] = getSuggestion(i);
    return ret;
  }

  SuggestionBox()
  {
    suggestCnt_ = 0;
    // The 100 Item objects are allocated once and reused by add, and currentWord_ limits a
    // candidate to 100 bytes.
    suggestions_ = new Item[SUGGEST_MAX];
    for (int i = 0; i < SUGGEST_MAX; ++i)
      suggestions_[i] = new Item();
    currentWord_ = new byte[SUGGEST_MAX];
  }

  void setWord(CharSequence seq, int off, int len)
  {
    char[] buffer = new char[len];
    for (int i = 0; i < len; ++i)
      buffer[i] = seq.charAt(off+i);
    targetWord_ = new String(buffer);
    targetCap_ = TLexRules.capType(seq, off, len);
  }

  /**
   * Forces an initial capital unless the target word already has
   * some capitalization.
   */
  void mustCapitalize()
  {
    if (targetCap_ == 0)
      targetCap_ = 1;
  }

  void setCostMaximum(int max)
  {
    costMax_ = max;
  }

  void selectBestSuggestions(int nbr)
  {
    // Sorting is by ascending cost, with ties broken alphabetically. Costs 5 "b", 3 "c", 5 "a"
    // with nbr 2 leave "c" and then "a".
    Comparator cmp = new Comparator() {
      public int compare(Object o1, Object o2) {
        Item i1 = (Item) o1, i2 = (Item) o2;
        int ret = i1.cost - i2.cost;
        if (ret != 0)
          return ret;

        return i1.word.compareTo(i2.word);
      }
    };

    Arrays.sort(suggestions_, 0, suggestCnt_, cmp);
    if (suggestCnt_ > nbr)
      suggestCnt_ = nbr;
  }

  int getCursor()
  {
    return cursor_;
  }

  int getCost()
  {
    return cost_;
  }

  void back(int cursor, int cost)
  {
    cursor_ = cursor;
    cost_ = cost;
    // Returning to the empty, zero-cost state starts a new candidate, so the split count is reset
    // too.
    if (cursor_ == 0 && cost_ == 0)
      splitCount_ = 0;
  }

  boolean put(byte c)
  {
    // put does not change the cost. It only reports whether the cost so far is still within the
    // maximum.
    currentWord_[cursor_++] = c;
    return cost_ <= costMax_;
  }

  boolean put(byte[] src, int off, int end)
  {
    // Copies src[off, end) so that it starts at the cursor.
    for (int i = off; i < end; ++i)
      currentWord_[i+cursor_-off] = src[i];
    cursor_ += end-off;
    return cost_ <= costMax_;
  }

  boolean checkCost(int cost)
  {
    return cost_+cost <= costMax_;
  }

  void putCost(int cost)
  {
    cost_ += cost;
  }

  // Adds to the split count and returns the new total.
  int split(int factor)
  {
    return splitCount_ += factor;
  }

  void storeWord(int flags)
  {
    if (flags < 0)
      return;

    int cap = TLex.getWordType(flags);
    // A candidate built with splits costs 27 more when the dictionary word has capitalization of
    // its own.
    if (cap > 0 && splitCount_ > 0)
      cost_ += 27;
    // The target's capitalization wins when it is stronger, unless it is 3. For example, target 1
    // over dictionary 0 gives an initial capital. Cap 3 leaves the decoded characters as they are.
    if (cap < targetCap_ && targetCap_ != 3)
      cap = targetCap_;

    boolean initCap = false, allCap = false;
    if (cap == 1)
      initCap = true;
    else if (cap == 2)
      allCap = true;

    sbuffer_.setLength(0);
    for (int i = 0; i < cursor_; ++i)
    {
      char c = rules_.decode(currentWord_[i]);
      if (!allCap && !(initCap && i == 0))
        sbuffer_.append(c);
      else
        sbuffer_.append(Character.toUpperCase(c));
    }
    if (suffix_ != null)
    {
      // A suffix starting with '-' joins a word ending in '-' without doubling it, so "well-" plus
      // "-known" gives "well-known".
      if (suffix_.charAt(0) == '-' &&
          sbuffer_.charAt(sbuffer_.length()-1) == '-')
        sbuffer_.append(suffix_.substring(1));
      else
        sbuffer_.append(suffix_);
    }

    String s = new String(sbuffer_);
    // These adjustments change cost_ itself, so they remain until back resets it.
    if ((flags&8) != 0)
      cost_ -= 3;
    add(s, cost_);
  }

  public void setSuffix(String s)
  {
    suffix_ = s;
  }

  public void add(String s, int cost)
  {
    // A word already present keeps the lower of its two costs.
    for (int i = suggestCnt_; --i >= 0; )
    {
      if (suggestions_[i].word.equals(s))
      {
        if (suggestions_[i].cost > cost)
          suggestions_[i].cost = cost;
        return;
      }
    }

    if (suggestCnt_ >= SUGGEST_MAX)
    {
      int i;
      // When full, the scan runs from the end and replaces the first item found with a higher
      // cost. If no stored item costs more, the new word is dropped.
      for (i = suggestCnt_; --i >= 0; )
        if (suggestions_[i].cost > cost)
          break;
      if (i < 0)
        return;
      suggestions_[i].word = s;
      suggestions_[i].cost = cost;
    }
    else
    {
      suggestions_[suggestCnt_].word = s;
      suggestions_[suggestCnt_++].cost = cost;
    }
  }

  void setRules(TLex rules)
  {
    rules_ = rules;
  }
}
