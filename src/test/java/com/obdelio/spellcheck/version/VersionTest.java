/*
 * Checks that EvaluationKey.load refuses keys. A complete key with dummy values fails
 * verification, and a product mismatch, an empty field and a non-hex signature each give their own
 * message. Version must still report that it is not expired.
 */
package com.obdelio.spellcheck.version;

import static org.junit.Assert.*;

import java.util.Properties;

import org.junit.Test;

public class VersionTest {
	Properties key() {
		// Every required field is filled, so each case below fails only on the one value it
		// changes.
		Properties p = new Properties();
		String[] fields = { "productCode", "productName", "firstName", "lastName", "position",
			"company", "address", "country", "phone", "email" };
		for (int i = 0; i < fields.length; ++i) {
			p.setProperty("EvaluationKey." + fields[i], "x");
		}
		p.setProperty("EvaluationKey.issued", "2026-01-01T00:00:00Z");
		p.setProperty("EvaluationKey.expires", "2099-01-01T00:00:00Z");
		p.setProperty("EvaluationKey.signature", "00ff");
		return p;
	}

	String refusal(Properties p, String product) {
		try {
			EvaluationKey.load(p, product);
		} catch (IllegalArgumentException e) {
			return e.getMessage();
		}
		return null;
	}

	@Test
	public void evaluationKeysAreRefused() {
		assertTrue(refusal(key(), "x").startsWith("cannot verify evaluation key"));
		assertEquals("expected a key for product 'spell', found a key for product 'x'",
			refusal(key(), "spell"));
		Properties p = key();
		p.setProperty("EvaluationKey.email", "");
		assertEquals("missing or empty property 'EvaluationKey.email'", refusal(p, null));
		p = key();
		// "0g" is not a valid hex byte, which gives the invalid binary value message.
		p.setProperty("EvaluationKey.signature", "0g");
		assertEquals("'0g', invalid binary value for property 'EvaluationKey.signature'",
			refusal(p, null));
		assertFalse(Version.isExpired());
	}
}
