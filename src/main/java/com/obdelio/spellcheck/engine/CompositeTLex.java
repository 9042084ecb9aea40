/*
 * Merges several lexicons into one: members are added in order, exact lookups keep the member
 * result with the lowest word type, approximate searches feed every member into one suggestion
 * box, and the compound minimum comes from the first member.
 */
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
		return (members.size() == 0) ? 0 : getMember(0).getCompoundMin();
	}

	int simpleSearch(CharSequence c, int start, int len)
		throws SpellException
	{
		// Starting at 4 means a result wins only if it is an actual word with a type below 4; with
		// no such result, -1 is returned.
		int bestType = 4;
		int bestCode = -1;

		for (int i = 0; i < members.size(); ++i) {
			int result = getMember(i).simpleSearch(c, start, len);
			if (actualWord(result) && getWordType(result) < bestType) {
				bestType = getWordType(result);
				bestCode = result;
			}
			// Type 0 cannot be beaten, so later members are skipped.
			if (bestType == 0) {
				return bestCode;
			}
		}
		return bestCode;
	}

	void approximateSearch(CharSequence c, int start, int len, SuggestionBox box, int depth)
		throws SpellException
	{
		for (int i = 0; i < members.size(); ++i) {
			getMember(i).approximateSearch(c, start, len, box, depth);
		}
	}

}
