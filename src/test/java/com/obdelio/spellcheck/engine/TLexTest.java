/*
 * Tests check and suggest against three lexicons built before each test. They are the compiled
 * word list with compound minimum 3, a two-word text lexicon loaded with that list as its hint,
 * and a multilink composite of both. The test borrows DictionaryManagerTest's helpers by handing
 * them this test's temporary folder.
 */
package com.obdelio.spellcheck.engine;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TLexTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	DictionaryManagerTest files = new DictionaryManagerTest();
	TLex compiled, composite, text;

	@Before
	public void load() throws Exception {
		// The rule on DictionaryManagerTest is not run for this class, so its tmp must be set here
		// before image or file is called.
		files.tmp = tmp;
		File dir = tmp.newFolder();
		assertTrue(files.image(DictionaryManagerTest.WORDS, 3).renameTo(new File(dir, "main.cdi")));
		files.file(dir, "user.txt", "Obdelio\nsunhat\n");
		DictionaryManager dm = new DictionaryManager(dir.getPath());
		compiled = dm.load(new File(dir, "main.cdi").toURI().toURL(), null);
		text = dm.load(new File(dir, "user.txt").toURI().toURL(), compiled);
		composite = dm.load(files.file(dir, "all", "@multilink:\nmain.cdi\nuser.txt\n").toURI().toURL(),
			null);
	}

	void check(TLex lex, String words, boolean right) throws SpellException {
		String[] w = words.split(" ");
		for (int i = 0; i < w.length; ++i) {
			assertEquals(w[i], right, lex.check(w[i]));
		}
	}

	@Test
	public void checkFollowsCapitalsCompoundsAndPrefixes() throws Exception {
		// "Hello" and "HELLO" add capitals to a lower-case word, "sunflower" passes as a compound,
		// and "unhappy" passes through the prefix "un".
		check(compiled, "hello Hello HELLO Paris PARIS NASA well-known sunflower unhappy hats", true);
		// a short compound part, a prefix alone, a proper noun in lower case
		check(compiled, "helo paris Nasa suncat un well-knwn -known sunflowerx unhapy Obdelio", false);
		// "sunhat" comes from the text member, while "sun-hat" and "catflower" join words of the
		// compiled member.
		check(composite, "Obdelio world sunhat sun-hat catflower", true);
		check(composite, "obdelio wrld", false);
		check(text, "Obdelio sunhat", true);
		check(text, "hello", false);
		// a char the charset lacks, a word longer than the buffers
		String[] bad = { "col\u0151r", new String(new char[101]).replace('\0', 'a') };
		for (int i = 0; i < bad.length; ++i) {
			try {
				compiled.check(bad[i]);
				fail(bad[i]);
			} catch (SpellException e) {
			}
		}
	}

	@Test
	public void suggestionsFindSlipsNearestFirst() throws Exception {
		String[] asked = { "wrld", "worlld", "wprld", "wrold", "Helo", "HELO", "thecat", "teh",
			"paris", "sunday", "Parishello" };
		String[] first = { "world", "world", "world", "world", "Hello", "HELLO", "the cat", "the",
			"Paris", "Sunday", "Paris hello" };
		// Each edit or split costs 10, and "paris" and "sunday" cost 0 because only their capitals
		// differ. "the" ranks at 7, three below a single edit.
		int[] cost = { 10, 10, 10, 10, 10, 10, 10, 10 - 3, 0, 0, 10 };
		for (int i = 0; i < asked.length; ++i) {
			Suggestions s = compiled.suggest(asked[i], 10);
			assertEquals(asked[i], first[i], s.getSuggestion(0));
			assertEquals(asked[i], cost[i], s.getSuggestionPenalty(0));
		}
		Suggestions s = compiled.suggest("helo", 1);
		assertEquals(1, s.getCount());
		assertEquals("hello", s.getSuggestion(0));
		s = compiled.suggest("hats", 10);
		assertEquals("hats", s.getSuggestion(0));
		assertEquals(0, s.getSuggestionPenalty(0));
		assertTrue(s.getSuggestionPenalty(1) > 0);
		assertEquals(0, compiled.suggest("", 10).getCount());
		// no prefix alone, no split after a proper noun or an acronym in lower case
		String[] none = { "un", "un", "nasa", "nasa", "paris-hello", "paris" };
		for (int i = 0; i < none.length; i += 2) {
			String[] got = compiled.suggest(none[i], 10).toArray();
			for (int j = 0; j < got.length; ++j) {
				assertFalse(none[i] + ": " + got[j], got[j].equals(none[i + 1]) ||
					got[j].startsWith(none[i + 1] + " "));
			}
		}
	}

	@Test
	public void compositesSuggestFromEveryMember() throws Exception {
		Suggestions s = composite.suggest("obdelo", 10);
		// The composite's best suggestion comes from its text member.
		assertEquals("Obdelio", s.getSuggestion(0));
		assertTrue(composite.suggest("sunhta", 10).contain("sunhat", -1));
		assertTrue(composite.suggest("wrold", 10).contain("world", 1));
	}
}
