/*
 * Runs the example on example/words.txt with one correct and one misspelled word, capturing
 * System.out and restoring it in finally. Line separators are normalized so the expected text
 * matches on any platform.
 */
package com.obdelio.spellcheck.example;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class CheckWordsTest {
	@Test
	public void checksWordsOfTheReadmeList() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			CheckWords.main(new String[] { "example/words.txt", "Hello", "wrold" });
		} finally {
			System.setOut(out);
		}
		assertEquals("Hello: correct\nwrold: wrong, try [world, word]\n",
			printed.toString().replace(System.getProperty("line.separator"), "\n"));
	}
}
