/*
 * Compiles the word list named by the first argument into a temporary image and binds that image
 * to the name "example" in a DictionaryManager. It then loads the image and prints, for every
 * further argument, either that the word is correct or up to five suggestions. The list is
 * compiled and its reader closed before the manager loads the image.
 */
package com.obdelio.spellcheck.example;

import com.obdelio.spellcheck.engine.DictionaryCompiler;
import com.obdelio.spellcheck.engine.DictionaryManager;
import com.obdelio.spellcheck.engine.TLex;
import com.obdelio.spellcheck.util.CLOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Arrays;

/**
 * The library's example: compiles a word list with the stand-in compiler of stubs/, loads it
 * through a DictionaryManager, and checks each word given, with suggestions where it is wrong.
 */
public class CheckWords {
	public static void main(String[] args) throws Exception {
		CLOptions options = new CLOptions(args, "CheckWords wordlist word...");
		String list = options.next();
		if (!options.more()) {
			options.usage();
		}

		File image = File.createTempFile("words", ".cdi");
		image.deleteOnExit();
		BufferedReader words = new BufferedReader(new FileReader(list));
		// The 3 becomes the image's compound minimum, which TLex.compoundSearch reads through
		// getCompoundMin, so run-together words split into parts of at least three letters are
		// accepted.
		DictionaryCompiler.compile(words, "ISO8859_1", 3, image.getPath());
		words.close();

		DictionaryManager manager = new DictionaryManager();
		manager.defineDictionary("example", image.toURI().toURL());
		// The null second argument passes no hint lexicon, which a compiled image loads without.
		TLex lexicon = manager.load("example", null);
		while (options.more()) {
			String word = options.next();
			if (lexicon.check(word)) {
				System.out.println(word + ": correct");
			} else {
				// suggest returns at most five candidates, the best first, and toArray gives their
				// spellings for printing.
				System.out.println(word + ": wrong, try " +
					Arrays.asList(lexicon.suggest(word, 5).toArray()));
			}
		}
	}
}
