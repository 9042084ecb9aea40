package com.obdelio.spellcheck.engine;

/**
 * This interface introduces methods able to check chars.
 */
public interface CharChecker
{
	/**
	 * Allows to split a sentence into words.
	 *
	 * @param	ch	char to check
	 *
	 * @return	true if ch may be part of a word
	 */
	public boolean isWordChar(char ch);

	/**
	 * Allows to find where a word starts.
	 *
	 * @param	ch	char to check
	 *
	 * @return	true if ch may start a word
	 */
	public boolean isWordStart(char ch);

	/**
	 * Allows to find where a word ends.
	 *
	 * @param	ch	char to check
	 *
	 * @return	true if ch may end a word
	 */
	public boolean isWordEnd(char ch);
}
