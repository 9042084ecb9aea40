package com.obdelio.spellcheck.engine;

import java.util.ArrayList;

public class CompositeTLex extends TLex {
	ArrayList members = new ArrayList();

	CompositeTLex(Object location) {
		super(location);
	}

	void addMember(TLex member) {
		shareRules(member);
		members.add(member);
	}

	TLex getMember(int index) {
		return (members.size() == 0) ? null : (TLex) members.get(index);
	}

	protected int getCompoundMin() {
		// Only the first member's compound minimum is used. With no members it is 0, which turns
		// off splitting into words.
		return (members.size() == 0) ? 0 : getMember(0).getCompoundMin();
	}

	int simpleSearch(CharSequence c, int start, int end)
		throws SpellException
	{
		// A lower word type is better. Starting at 4 lets the first actual word of type below 4
		// win, and -1 is returned when no member finds one.
		int bestType = 4;
		int bestCode = -1;

		for (int i = 0; i < members.size(); ++i) {
			int result = getMember(i).simpleSearch(c, start, end);
			if (actualWord(result) && getWordType(result) < bestType) {
				bestType = getWordType(result);
				bestCode = result;
			}
			// Type 0 ends the scan early, so later members are not searched.
			if (bestType == 0) {
				return bestCode;
			}
		}
		return bestCode;
	}

	/**
	 * Every member adds its suggestions to the same box.
	 */
	void approximateSearch(CharSequence c, int start, int end, SuggestionBox box, int depth)
		throws SpellException
	{
		for (int i = 0; i < members.size(); ++i) {
			getMember(i).approximateSearch(c, start, end, box, depth);
		}
	}

	boolean compoundSearch(
		CharSequence c, int start, int end,
		boolean checkCompounds, boolean checkForAffixes) throws SpellException
	{
		// Here end is a length, not an index. The first part of a compound may not need a
		// capitalization type stricter than the whole word.
		int startType = capType(c, start, end);
		if (checkCompounds) {
			// try hyphens
			for (int splitPoint = 1; splitPoint < end - 1; ++splitPoint)
				if (c.charAt(start + splitPoint) == '-') {
					// A hyphen is tried only at offsets 1 to end-2, so both sides are non-empty;
					// "e-mail" (length 6) checks "e" and "mail".
					int resultBefore = simpleSearch(c, start, splitPoint);
					if (!actualWord(resultBefore) || getWordType(resultBefore) > startType) {
						continue;
					}

					int resultAfter = simpleSearch(c, start + splitPoint + 1, end - splitPoint - 1);
					if (actualWord(resultAfter) &&
						getWordType(resultAfter) <= capType(c, start + splitPoint + 1, end - splitPoint - 1))
					{
						return true;
					}
				}

			// try 'words'
			int minCompoundWordLength = getCompoundMin();
			if (minCompoundWordLength > 0) {
				// The first part is at least min long and the remainder is strictly longer than
				// min. With min 3 and length 8, splits 3 and 4 are tried.
				for (int splitPoint = minCompoundWordLength;
					 splitPoint < end - minCompoundWordLength; ++splitPoint)
				{
					int resultBefore = simpleSearch(c, start, splitPoint);
					if (!actualWord(resultBefore) || getWordType(resultBefore) > startType) {
						continue;
					}

					// the rest after the first 'word' must be a valid word
					if (validWord(simpleSearch(c, start + splitPoint, end - splitPoint), 1)) {
						return true;
					}
				}
			}
		}

		if (checkForAffixes) {
			// check 'prefix-word'
			for (int splitPoint = 2; splitPoint < end - 2; ++splitPoint) {
				// The prefix is at least 2 chars and the rest at least 3.
				int resultBefore = simpleSearch(c, start, splitPoint);
				if (actualWord(resultBefore) && isaPrefix(resultBefore) &&
					actualWord(simpleSearch(c, start + splitPoint, end - splitPoint)))
				{
					return true;
				}
			}
		}
		return false;
	}

}
