/*
 * Checked exception for the spell-check engine, carrying a message and an integer detail that
 * stays 0 when none is given.
 */
package com.obdelio.spellcheck.engine;

public class SpellException extends Exception
{
  private int detail;

  public SpellException(String msg, int detail)
  {
    super(msg);
    this.detail = detail;
  }

  public SpellException(String msg)
  {
    super(msg);
  }

  public int getDetail()
  {
    return detail;
  }
}
