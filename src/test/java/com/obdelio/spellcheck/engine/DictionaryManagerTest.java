/*
 * Tests DictionaryManager end to end on dictionaries built during the test. A fixed word list is
 * compiled into images in a temporary folder, packed into archives, or referenced from multilink
 * and text files. These are then listed, loaded, cached, released and checked. The helpers image,
 * file and jar build those inputs, and manager gives a test a manager over a fresh, empty folder.
 */
package com.obdelio.spellcheck.engine;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DictionaryManagerTest {
	/**
	 * "the*" gets the bonus bit and "un-" the prefix bit. "Paris" and "NASA" are stored as types 1
	 * and 2. sun, flower, well and known serve the compound checks.
	 */
	static final String WORDS = "hello\nhelp\nworld\nthe*\ncat\ncats\nhat\nhats\nParis\nNASA\n" +
		"sun\nSunday\nflower\nwell\nknown\nun-\nhappy\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Compiles the words with the stand-in compiler into a new file. */
	File image(String words, int compoundMin) throws IOException {
		File f = tmp.newFile();
		DictionaryCompiler.compile(new BufferedReader(new StringReader(words)), "ISO8859_1",
			compoundMin, f.getPath());
		return f;
	}

	File file(File dir, String name, String text) throws IOException {
		File f = new File(dir, name);
		Files.write(f.toPath(), text.getBytes("ISO8859_1"));
		return f;
	}

	/**
	 * Every entry holds the same bytes, so each name in the archive is a copy of one image.
	 */
	void jar(File file, byte[] data, String[] names) throws IOException {
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		for (int i = 0; i < names.length; ++i) {
			zip.putNextEntry(new ZipEntry(names[i]));
			zip.write(data);
		}
		zip.close();
	}

	DictionaryManager manager() throws IOException {
		return new DictionaryManager(tmp.newFolder().getPath());
	}

	@Test
	public void archivesInADirectoryBindTheBuiltInLanguages() throws Exception {
		File dir = tmp.newFolder();
		byte[] data = Files.readAllBytes(image(WORDS, 0).toPath());
		// Of these entries only de and en appear in the listing asserted below, and the text file
		// is not an archive.
		jar(new File(dir, "dicts.jar"), data, new String[] { "en/default", "de/default", "xx/default" });
		file(dir, "readme.txt", "not an archive");

		DictionaryManager dm = new DictionaryManager(dir.getPath());
		DictionaryManagerItem[] items = dm.listLanguages();
		// "it" is the resource it/default of the test class path
		assertEquals(3, items.length);
		assertEquals("Deutsch", items[0].local);
		assertEquals("English", items[1].local);
		assertEquals("Italiano", items[2].local);
		assertEquals("ISO8859_1", dm.getLanguageInfo("en").encoding);

		TLex lex = dm.load("en", null);
		// The lexicon was read from inside the archive, so its location is a jar URL.
		assertEquals("jar", ((URL) lex.getLocation()).getProtocol());
		assertTrue(lex.check("hello"));
	}

	@Test
	public void defaultConstructorTakesDictsOfTheClassPathElseResources() throws Exception {
		File dir = tmp.newFolder();
		File dicts = new File(dir, "dicts");
		dicts.mkdir();
		jar(new File(dicts, "fr.jar"), Files.readAllBytes(image(WORDS, 0).toPath()),
			new String[] { "fr/default" });
		String classPath = System.getProperty("java.class.path");
		try {
			// an empty component is skipped, and a jar's folder is searched
			System.setProperty("java.class.path", File.pathSeparator + new File(dir, "lib.jar"));
			DictionaryManager dm = new DictionaryManager();
			assertTrue(dm.load("fr", null).check("world"));

			System.setProperty("java.class.path", dicts.getPath());
			dm = new DictionaryManager();
			assertEquals(dicts.getPath(), dm.getAccessPath());
			assertEquals(1, dm.listLanguages().length);
			assertEquals(getClass().getResource("/it/default"), dm.listLanguages()[0].location);
		} finally {
			System.setProperty("java.class.path", classPath);
		}
	}

	@Test
	public void definedDictionariesLoadByName() throws Exception {
		DictionaryManager dm = manager();
		// After clear, only the two definitions made below are listed.
		dm.clear();
		dm.defineDictionary("sv-SE", image(WORDS, 0).toURI().toURL());
		DictionaryManagerItem sv = dm.getLanguageInfo("sv-SE");
		// The English and local names come from the tag "sv-SE".
		assertEquals("Swedish (Sweden)", sv.english);
		assertEquals("svenska (Sverige)", sv.local);
		TLex lex = dm.load("sv-SE/default", null);

		// A null URL binds "it" to its class-path resource. "zz" has no such resource, so the same
		// call throws.
		dm.defineDictionary("it", null);
		assertTrue(dm.load("it", lex).check("ciao"));
		assertEquals(2, dm.listLanguages().length);

		try {
			dm.defineDictionary("zz", null);
			fail();
		} catch (IOException e) {
		}
		dm.clear();
		try {
			dm.load("sv-SE", null);
			fail();
		} catch (SpellException e) {
			// The message shows that a bare name is completed with "/default" before the lookup.
			assertEquals("undefined dictionary name: sv-SE/default", e.getMessage());
		}
	}

	@Test
	public void compiledImagesLoadOnceAndStayCached() throws Exception {
		File f = image(WORDS, 3);
		URL url = f.toURI().toURL();
		DictionaryManager dm = manager();
		CompiledTLex lex = (CompiledTLex) dm.load(url, null);
		assertEquals(3, lex.getCompoundMin());
		// Each result is bit 4 for a word plus its type, 8 or 16 for the bonus or prefix bit, and
		// -1 where the path ends in no word.
		assertEquals(4 | 1, lex.simpleSearch("Paris", 0, 5));	// a leaf child
		assertEquals(4 | 8, lex.simpleSearch("the", 0, 3));
		assertEquals(4, lex.simpleSearch("cat", 0, 3));			// a node
		assertEquals(4, lex.simpleSearch("hats", 0, 4));		// a shared suffix
		assertEquals(4 | 16, lex.simpleSearch("un", 0, 2));
		assertEquals(-1, lex.simpleSearch("hel", 0, 3));
		assertEquals(-1, lex.simpleSearch("parisx", 0, 6));
		assertEquals(-1, lex.step(0, lex.encode('s')));		// nothing follows a leaf child

		assertTrue(f.delete());
		// The image was deleted, yet it still loads and checks, so it comes from the manager's
		// cache.
		assertTrue(dm.load(url, null).check("hello"));
		dm.reloadCompiledDictionary(lex);
		assertTrue(lex.check("world"));
		// Three releases succeed and a fourth returns false, so the cache counts each hold on the
		// image, not just its presence.
		for (int i = 0; i < 3; ++i) {
			assertTrue(dm.releaseCompiledDictionary(url));
		}
		assertFalse(dm.releaseCompiledDictionary(url));

		dm.unloadDictionaries();
		// After unloadDictionaries the cache is empty and the file is gone, so loading fails with
		// an IOException.
		try {
			dm.load(url, null);
			fail();
		} catch (IOException e) {
		}
	}

	@Test
	public void badMagicAndNewerVersionsAreRefused() throws Exception {
		File f = image(WORDS, 0);
		byte[] data = Files.readAllBytes(f.toPath());
		String[] errors = { "bad magic number", "version 2.3 not supported" };
		for (int i = 0; i < errors.length; ++i) {
			byte[] bad = data.clone();
			// Index 2 lies inside the magic number, and index 8 becomes the version 2 named in the
			// second message.
			bad[i == 0 ? 2 : 8] = 2;
			Files.write(f.toPath(), bad);
			try {
				manager().load(f.toURI().toURL(), null);
				fail();
			} catch (SpellException e) {
				assertEquals(errors[i], e.getMessage());
			}
		}
	}

	@Test
	public void multilinkFilesJoinTheirMembers() throws Exception {
		File dir = tmp.newFolder();
		assertTrue(image(WORDS, 3).renameTo(new File(dir, "main.cdi")));
		file(dir, "user.txt", "Obdelio\n");
		File all = file(dir, "all", "@multilink:\n##Copyright: (c) Obdelio\n\nmain.cdi\n" +
			"?missing.cdi\nuser.txt\n");
		DictionaryManager dm = manager();
		CompositeTLex lex = (CompositeTLex) dm.load(all.toURI().toURL(), null);
		assertEquals("(c) Obdelio", lex.getCopyright());
		assertEquals(2, lex.members.size());
		assertTrue(lex.getMember(1) instanceof EditableTLex);

		// A missing member without "?" fails the whole load.
		File broken = file(dir, "broken", "@multilink:\nmissing.cdi\n");
		try {
			dm.load(broken.toURI().toURL(), null);
			fail();
		} catch (IOException e) {
		}
	}

	String save(EditableTLex lex) throws IOException {
		StringWriter out = new StringWriter();
		BufferedWriter writer = new BufferedWriter(out);
		lex.save(writer, "ISO8859_1");
		writer.flush();
		return out.toString();
	}

	@Test
	public void textDictionariesNeedAHintAndSaveWhatTheyLoad() throws Exception {
		File dir = tmp.newFolder();
		URL text = file(dir, "user.txt", "# comment\ncolour\t!col\\u0151r\nteh\t?the\tten\n" +
			"foo\t%\ndoc\t@\nna\\u00efve\nback\\\\slash\nLondon\n").toURI().toURL();
		DictionaryManager dm = manager();
		try {
			// With no hint lexicon a text dictionary is refused.
			dm.load(text, null);
			fail();
		} catch (SpellException e) {
		}
		TLex hint = dm.load(image(WORDS, 0).toURI().toURL(), null);
		EditableTLex lex = (EditableTLex) dm.load(text, hint);

		assertEquals("col\u0151r", lex.lookup("colour", 0, 6).value);
		assertEquals(EditableTLex.E_REPLACE, lex.lookup("colour", 0, 6).type);
		assertEquals(EditableTLex.E_BANNED, lex.lookup("foo", 0, 3).type);
		assertEquals(EditableTLex.E_FILEEXT, lex.lookup("doc", 0, 3).type);
		assertNotNull(lex.lookup("back\\slash", 0, 10));
		assertNull(lex.lookup("nope", 0, 4));
		lex.addWord("teh", EditableTLex.E_SUGGESTIONS, "tea", false);
		// Adding suggestions to an existing entry appends them after its own, separated by tabs.
		assertEquals("the\tten\ttea", lex.lookup("teh", 0, 3).value);
		lex.addWord("naive", EditableTLex.E_PLAIN, null);
		assertTrue(lex.removeWord("foo"));
		assertFalse(lex.removeWord("fox"));
		// The seven words loaded, plus "naive" (which differs from the escaped "naïve"), minus
		// "foo" give 7.
		assertEquals(7, lex.getEditableWords().length);

		String saved = save(lex);
		// Saving orders the words without regard to case and ends a plain word with a tab. It
		// escapes the backslash and, in ISO8859_1, the char ő.
		assertTrue(saved.startsWith("back\\\\slash\t\ncolour\t!col\\u0151r\ndoc\t@\nLondon\t\n"));
		EditableTLex copy = new EditableTLex("copy", hint);
		copy.load(new BufferedReader(new StringReader(saved)), true);
		// Loading the saved text and saving again gives the same text.
		assertEquals(saved, save(copy));

		URL empty = file(dir, "empty.txt", "").toURI().toURL();
		assertEquals(0, ((EditableTLex) dm.load(empty, hint)).getEditableWords().length);
	}
}
