package com.obdelio.spellcheck.engine;

/**
 * Read-only view of a word's suggestions and their penalties, indexed from zero.
 */
public interface Suggestions
{
  String getWord();
  int getCount();
  String getSuggestion(int idx);
  String[] toArray();
  boolean contain(String s, int n);
  int getSuggestionPenalty(int idx);
}
