package com.obdelio.spellcheck.engine;

/**
 * Representation of an element managed by a DictionaryManager instance.
 * Instances of this class have mutable language names and locations.<UL>
 * <LI><TT>name</TT>:  the ISO language/country code of a dictionary, e.g.
 *  "en" or "en-GB"
 * <LI><TT>english</TT>:  the English name of the language
 * <LI><TT>local</TT>:  the local name of the language
 * <LI><TT>location</TT>: an Object determining how the dictionary is
 *  accessed
 * </UL>
 *
 * @see DictionaryManager#listLanguages
 */
public class DictionaryManagerItem {
	/**
	 * The language/country code specified at this items creation time
	 */
	public String name;

	/**
	 * the english name of the language; default is "?"
	 */
	public String english = "?";

	/**
	 * the local language name
	 */
	public String local = "?";

	/**
	 * the default name of the encoding used to decode characters from
	 * byte sequences from the lexicon. Can be null.
	 */
	public String encoding;

	/**
	 * the dictionary location, typically the <TT>java.net.URL</TT> of the
	 * dictionary.
	 */
	public Object location;

	/**
	 * Constructs a new object to describe an accessible dictionary
	 */
	DictionaryManagerItem(String name) {
		// The code serves as both names until localized names are copied in, so local is never
		// null for listLanguages.
		this(name, name, name);
	}

	/**
	 * These arguments replace the "?" field defaults, because the field initializers run before
	 * this body.
	 */
	DictionaryManagerItem(String name, String english, String local) {
		this.name = name;
		this.english = english;
		this.local = local;
	}

}
