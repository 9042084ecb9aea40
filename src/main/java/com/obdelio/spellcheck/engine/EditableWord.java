package com.obdelio.spellcheck.engine;

public class EditableWord
{
  /**
   * Type values match EditableTLex's E_ codes, which are copied straight into type.
   */
  public static final int REMOVE     = -1;
  public static final int PLAIN      =  0;
  public static final int REPLACE    =  1;
  public static final int BANNED     =  3;

  /**
   * If type is REPLACE then value is the suggestion.
   * If type is BANNED then value is null.
   */
  public String word, value;
  public int type;
}
