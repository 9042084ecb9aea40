package com.obdelio.spellcheck.engine;

import com.obdelio.spellcheck.util.CoreReader;
import com.obdelio.spellcheck.util.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * This class defines various methods to manage a set
 * of spell-checker dictionaries.<BR>
 * The methods are about:<UL>
 * <LI> "locating" or "defining" a dictionary: Locating a dictionary
 * means specifying a dictionary name, uniquely identifying a particular
 * dictionary. The location and the name of a dictionary may be different:
 * the location of a dictionary is its URL, while its
 * name is an arbitrary string associated with this location to denote this
 * dictionary. The dictionary is not accessed until it is required
 * (by loading).
 * <LI> loading a dictionary: This requires to access and to parse
 * the dictionary data.
 *  <LI> listing the located dictionaries.
 * </UL>
 * Compiled dictionaries are maintained in a cache, indexed by their URL.
 *
 * @see TLex
 * @see CompiledTLex
 * @see EditableTLex
 */
public class DictionaryManager {
	/**
	 * Set only by dictsDir(), to the whole class path, and reset by clear().
	 */
	private String dictPath; // underlying accessible dict path if avail
	private Hashtable dictBindings = new Hashtable();
	  // id string------locator objects hash table
	private Hashtable autoLocated = new Hashtable();
	  // auto-located resources hash table
	private Hashtable langInfo = new Hashtable();
	  // language codes------localized names hash table
	private Hashtable cdiCache = new Hashtable(); // compiled dictionaries cache
	  // references to entries, per dictionary file, of type Entry
	private Logger logger; // optional logger

	/**
	 * "en" becomes "en/default", and the same normalization is applied in defineDictionary and
	 * load.
	 */
	private static final String DEFAULT_DICT = "/default"; // append as suffix
	// when the name argument does not contain slash

	// -----------------------------------------------------------------------

	/**
	 * Default constructor. If there is a "dicts" directory in the Java
	 * class path it is used as access path, otherwise the built-in
	 * dictionaries are located.
	 */
	public DictionaryManager() throws java.io.IOException {
		this(null);
	}

	/**
	 * Creates a DictionaryManager initialized with the dictionaries found in
	 * the location given as argument. If dictPath is
	 * <CODE>null</CODE> or empty, a "dicts" directory is searched in the Java
	 * class path; if none is found the built-in dictionaries are located.
	 *
	 * @param dictPath a file system path for the base directory of a dictionary
	 * package
	 */
	public DictionaryManager(String dictPath) throws java.io.IOException {
		String dPath;

		// dPath is assigned inside the condition and is only trimmed when dictPath is non-null.
		if (dictPath == null || (dPath = dictPath.trim()).length() == 0) {
			// look for a 'dicts' directory in the Java class path
			dPath = dictsDir();
		}

		if (dPath != null) {
			setAccessPath(dPath);
		} else {
			defaultDictionaries();
		}
	}

	/**
	 * Defines a dictionary. The dictionary is now
	 * included in the list of loadable dictionaries.
	 *
	 * @param name character string used to identify the dictionary
	 * @param location url of the dictionary; if <CODE>null</CODE> the
	 * dictionary is looked up as a resource named after <TT>name</TT>
	 */
	public void defineDictionary(String name, URL location) throws java.io.IOException {
		log("defineDictionary " + name + " as " + location);
		if (name.indexOf('/') < 0) {
			name += DEFAULT_DICT;
		}

		// called with only name: look it up as a resource
		if (location == null) {
			// The leading '/' makes the resource lookup start at the class path root.
			location = getClass().getResource("/" + name);
			if (location == null) {
				throw new IOException("dictionary name '" + name + "' not locatable as a resource");
			}
		}

		// The language is the part before '/': "fr-CA/default" gives "fr-CA".
		String lang = getLanguage(name);
		DictionaryManagerItem item = new DictionaryManagerItem(lang);
		item.location = location;
		dictBindings.put(name, item);
		// Names already in langInfo, such as the built-in ones, take precedence over names
		// inferred from Locale.
		DictionaryManagerItem localized = (DictionaryManagerItem) langInfo.get(lang);
		if (localized == null) { // try to infer the language names
			localized = inferLangInfo(lang);
			if (localized != null) {
				langInfo.put(lang, localized);
			}
		}
		if (localized != null) {
			item.english = localized.english;
			item.local = localized.local;
			item.encoding = localized.encoding;
		}
	}

	/**
	 * Tries to infer the English name and local name for a given language
	 * code by using java.util.Locale. Returns null if the code is malformed
	 * or if no distinct localized name is available.
	 */
	private static final DictionaryManagerItem inferLangInfo(String name) {
		// Only "ll" or "ll-CC" is accepted, and a third token is ignored. Case is normalized, so
		// "EN-gb" gives Locale("en", "GB").
		Locale loc = null;
		String lang = null;
		String ctry = null;

		// decompose locale string into its 2 parts
		StringTokenizer st = new StringTokenizer(name, "-");
		if (st.hasMoreTokens()) {
			lang = st.nextToken(); // 2-letter code of the language
			if (lang.length() != 2) {
				return null; // must be exactly 2 letters for a language name
			}
			lang = lang.toLowerCase();
			if (st.hasMoreTokens()) { // ISO 3166 country code
				ctry = st.nextToken(); // (only 2-letter codes are supported)
				if (ctry.length() != 2) {
					return null;
				}
				ctry = ctry.toUpperCase();
			}
		} else {
			return null; // no language code
		}
		if (ctry == null) {
			loc = new Locale(lang);
		} else {
			loc = new Locale(lang, ctry);
		}

		// retrieve default english and local names or return immediately
		String english = loc.getDisplayName(Locale.ENGLISH);
		String local = loc.getDisplayName(loc);
		if (english == null || english.length() == 0 || local == null || local.length() == 0) {
			return null;
		}
		// English is exempt because its local and English names always coincide.
		if (local.equals(english) && !"en".equals(lang)) {
			return null; // local name must differ from the English name
		}

		return new DictionaryManagerItem(name, english, local);
	}

	/**
	 * Defines a dictionary access path. If the path is a directory, the
	 * compiled dictionary cache is cleared and each archive found in this
	 * directory is scanned for dictionaries. The default dictionaries are
	 * then bound again.
	 *
	 * @param path a file system path for the base directory of a dictionary
	 * package
	 */
	public synchronized void setAccessPath(String path) throws java.io.IOException {
		log("setAccessPath " + path);
		if (path == null) {
			throw new IllegalArgumentException("dictPath argument must not be null");
		}

		try {
			// clear all compiled dictionaries from the cache
			File d = new File(path);
			// The cache is cleared and archives are scanned only for a directory. Other paths
			// leave the cache as it is. Each listed file is handed to scanArchive, which ignores
			// files it cannot open as zip.
			if (d.isDirectory()) {
				unloadDictionaries();
				File[] dicts = d.listFiles();
				for (int k = 0; k < dicts.length; k++) {
					scanArchive(dicts[k]);
				}
			}
		} catch (Exception e) {
			// Any failure, including a security restriction on file access, is logged and
			// swallowed so the defaults below are still bound.
			log("setAccessPath: Security!");
		}
		// This runs after scanning so that defLocate can fall back to entries found in the
		// archives.
		defaultDictionaries(); // (re)bind default dictionaries anyway
	}

	/**
	 * Associates the default dictionaries with the known resources or
	 * auto-located archive entries. This is called by setAccessPath().
	 */
	public void defaultDictionaries() {
		// Each call overwrites the langInfo entry for its code. A binding is added only when a
		// resource or archive entry exists.
		defLocate("en", "English", "English", "ISO8859_1");
		defLocate("en-CA", "English (CA)", "English (CA)", "ISO8859_1");
		defLocate("en-GB", "English (GB)", "English (GB)", "ISO8859_1");
		defLocate("en-US", "English (US)", "English (US)", "ISO8859_1");
		defLocate("fr", "French", "Français", "ISO8859_1");
		defLocate("fr-BE", "French (BE)", "Français (BE)", "ISO8859_1");
		defLocate("fr-CA", "French (CA)", "Français (CA)", "ISO8859_1");
		defLocate("fr-CH", "French (CH)", "Français (CH)", "ISO8859_1");
		defLocate("de", "German", "Deutsch", "ISO8859_1");
		defLocate("es", "Spanish", "Español", "ISO8859_1");
		defLocate("it", "Italian", "Italiano", "ISO8859_1");
		defLocate("pt-PT", "Portuguese (PT)", "Português (PT)", "ISO8859_1");
		defLocate("pt-BR", "Portuguese (BR)", "Português (BR)", "ISO8859_1");
		defLocate("nl", "Dutch", "Nederlands", "ISO8859_1");
		defLocate("nl-NL", "Dutch", "Nederlands", "ISO8859_1");
		defLocate("nl-BE", "Dutch", "Vlaams", "ISO8859_1");
	}

	/**
	 * Returns the first found "dicts" directory from the Java class path.
	 * The Java class path is recorded as the access path.
	 */
	private String dictsDir() {
		try {
			dictPath = System.getProperty("java.class.path");
			File file, dir;
			int end;
			// The class path is split by hand and empty components are skipped. For a file
			// component such as a jar, its parent directory is searched. dictPath keeps the class
			// path even when nothing is found.
			for (int p = 0; p < dictPath.length(); p = end + 1) { // position after the separator
				end = dictPath.indexOf(File.pathSeparatorChar, p);
				if (end < 0) {
					end = dictPath.length();
				}
				if (end == p) {
					continue; // jump over empty component
				}
				file = new File(dictPath.substring(p, end)); // select component
				if (!file.isDirectory()) {
					file = file.getParentFile(); // go up one level for files
				}
				dir = new File(file, "dicts"); // explore for "dicts" entry
				if (dir.isDirectory()) {
					return dir.getCanonicalPath(); // found an entry, return it
				}
			}
		} catch (Exception ignore) {
		}
		return null; // nothing has been found, return null
	}

	/**
	 * Builds the (auto-localized) index of the entries of a jar file
	 *
	 * @param file the local jar file supposed to store a set of dictionaries
	 */
	protected void scanArchive(File file) {
		try {
			ZipFile zip = new ZipFile(file); // open a jar file
			Enumeration e = zip.entries(); // get its entries enumerator

			// entries are mapped relative to the root of the jar
			URL base = new URL("jar:file:" + file.getCanonicalPath() + "!/");

			// The "jar:file:...!/" base makes new URL(base, name) resolve entry names inside this
			// jar.
			while (e.hasMoreElements()) { // for each entry of the jar file
				String name = ((ZipEntry) e.nextElement()).getName(); // get entry name
				// Directories, "language" files, .cdi files and META* entries are skipped. The
				// keys are raw entry names, which defLocate looks up as "code/default".
				if (!name.endsWith("/language") && !name.endsWith("/") &&
						!name.endsWith(".cdi") && !name.startsWith("META")) {
					autoLocated.put(name, new URL(base, name)); // map as name/url line
				}
			}
			zip.close(); // close the jar file
		} catch (java.io.IOException ignore) {
		}
	}

	/**
	 * Binds a built-in language: isoCode, english, local, encoding
	 */
	private void defLocate(String code, String eng, String loc, String enc) {
		DictionaryManagerItem dmi = new DictionaryManagerItem(code);
		dmi.english = eng;
		dmi.local = loc;
		dmi.encoding = enc;
		langInfo.put(code, dmi); // map code to dmi object

		// A resource in the class library wins over an archive entry.
		String lang = code + DEFAULT_DICT; // language name with default suffix
		URL url = getClass().getResource("/" + lang);
		if (url == null) { // no resource was found
			dmi.location = autoLocated.get(lang);
			if (dmi.location == null) {
				log(lang + " not located! ");
				return; // not auto-located: can be skipped
			}
			log(lang + " auto: " + dmi.location);
		} else { // found a resource inside the class library
			dmi.location = url;
			log(lang + " as resource: " + url);
		}
		dictBindings.put(lang, dmi);
	}

	/**
	 * @deprecated Prefer setAccessPath(String path)
	 */
	public synchronized void addAccessPaths(String path) throws java.io.IOException {
		// Only a single path is accepted: a separator past the first two characters rejects the
		// call.
		if (path.indexOf(File.pathSeparatorChar) > 1) {
			throw new IllegalArgumentException("deprecated method");
		}
		setAccessPath(path);
	}

	/**
	 * Returns the access path recorded by this DictionaryManager: the Java
	 * class path when it was searched for a "dicts" directory, otherwise
	 * <CODE>null</CODE>.
	 *
	 * @return the access path
	 */
	public String getAccessPath() {
		return dictPath;
	}

	/**
	 * Gives all located dictionaries identifiers, locations,
	 * and localizations. A located dictionary is a dictionary for
	 * which the methods defineDictionary and/or setAccessPath were
	 * called successfully.
	 *
	 * @return the array of all the located dictionaries, sorted by
	 * local name
	 */
	public synchronized DictionaryManagerItem[] listLanguages() throws IOException {
		// The sort compares local names with case-sensitive String order.
		DictionaryManagerItem[] sorted = new DictionaryManagerItem[dictBindings.size()];
		Enumeration e = dictBindings.elements();
		for (int k = 0; e.hasMoreElements(); ++k) {
			sorted[k] = (DictionaryManagerItem) e.nextElement();
		}
		Arrays.sort(sorted, new Comparator() {
			public int compare(Object o1, Object o2) {
				DictionaryManagerItem d1 = (DictionaryManagerItem) o1;
				DictionaryManagerItem d2 = (DictionaryManagerItem) o2;
				return d1.local.compareTo(d2.local);
			}

		});
		return sorted;
	}

	/**
	 * Returns the standard language description matching the iso
	 * language code specified as argument
	 */
	public DictionaryManagerItem getLanguageInfo(String lang) {
		return (DictionaryManagerItem) langInfo.get(lang);
	}

	// -----------------------------------------------------------------------

	/**
	 * Empties the cache of compiled dictionaries.
	 */
	public synchronized void unloadDictionaries() {
		// The table is replaced, not emptied. Lexicons already loaded keep their buffers, but
		// release and reload then find no entry.
		cdiCache = new Hashtable();
	}

	/**
	 * Clears the cache and all the dictionary name to URL mappings
	 */
	public synchronized void clear() {
		unloadDictionaries();
		// langInfo and autoLocated survive a clear().
		dictBindings = new Hashtable();
		dictPath = null;
	}

	// -----------------------------------------------------------------------

	/**
	 * Loads a particular dictionary identified by its name. The method
	 * load(java.net.URL, TLex) is called with the registered dictionary
	 * location.
	 *
	 * @param dctName the dictionary Identifier as known by this DictionaryManager
	 *
	 * @param lc the lexicon used as hint for text dictionaries, or
	 * <CODE>null</CODE>
	 *
	 * @return the new TLex instance of type CompiledTLex,
	 * CompositeTLex or EditableTLex, depending upon the nature of
	 * the dictionary
	 */
	public synchronized TLex load(String dctName, TLex lc) throws IOException, SpellException {
		if (dctName.indexOf('/') < 0) {
			dctName += DEFAULT_DICT;
		}

		DictionaryManagerItem dmi = (DictionaryManagerItem) dictBindings.get(dctName);
		if (dmi == null) {
			throw new SpellException("undefined dictionary name: " + dctName);
		}
		return load((URL) dmi.location, lc);
	}

	/**
	 * Loads a particular dictionary. Compiled dictionaries are kept
	 * in the cache of this DictionaryManager.
	 *
	 * @param dctUrl the Dictionary URL
	 *
	 * @param lc the lexicon used as hint for text dictionaries, or
	 * <CODE>null</CODE>
	 *
	 * @return the new TLex instance of <TT>CompiledTLex</TT>,
	 * <TT>CompositeTLex</TT> or <TT>EditableTLex</TT> type, depending upon
	 * the nature of the dictionary
	 */
	public synchronized TLex load(URL dctUrl, TLex lc) throws IOException, SpellException {
		// A cache hit counts as one more loading reference.
		byte[] buffer = getDataFromCache(dctUrl); // cached?
		if (buffer != null) {
			CompiledTLex compiledLex = new CompiledTLex(dctUrl);
			compiledLex.setReader(new CoreReader(buffer));
			return compiledLex; // return dictionary from cached data
		}
		InputStream in = dctUrl.openStream(); // returns a new stream
		if (in == null) {
			throw new IOException("empty or unreachable dictionary: " + dctUrl);
		}
		try {
			buffer = readDataBlock(0, in); // read dictionary file as a buffer of bytes
		} finally {
			in.close();
		}

		// Only the first two magic bytes are checked here; setReader() verifies the full magic and
		// the version. The new cache entry starts with one reference and a strong hold on the
		// data.
		if (buffer.length > 2 && buffer[0] == CompiledTLex.MAGIC[0] &&
				buffer[1] == CompiledTLex.MAGIC[1]) { // only the start of the magic is checked

			CompiledTLex compiledLex = new CompiledTLex(dctUrl);
			compiledLex.setReader(new CoreReader(buffer));
			Entry e = new Entry();
			e.softref = new SoftReference(buffer);
			++e.refs;
			e.data = buffer;
			cdiCache.put(dctUrl, e); // cache this dictionary
			return compiledLex; // this is a cacheable binary dictionary
		} else if (buffer.length > 2 && buffer[0] == MULTILINK_MAGIC[0] &&
				buffer[1] == MULTILINK_MAGIC[1]) { // multiple file link, not a cacheable dictionary
			CompositeTLex compositeLex = new CompositeTLex(dctUrl);
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					new ByteArrayInputStream(buffer)));
			String line;
			boolean ignore;
			if (dctUrl == null) {
				throw new IllegalArgumentException("base URL needed for loading composite dictionaries");
			}
			reader.readLine(); // ignore first line
			// The first line carries the multilink magic and is skipped.
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() ==0 || line.charAt(0) == '#') { // we have a comment
					if (line.startsWith("##Copyright: ")) {
						compositeLex.setCopyright(line.substring(13));
					}
					continue;
				}
				if (ignore = (line.charAt(0) == '?')) { // the missing-file ignore mark
					line = line.substring(1);
				}
				// A '?' prefix makes the member optional: any load failure is swallowed and the
				// member is skipped.
				TLex member = null;
				if (!ignore) {
					// Members resolve relative to the composite's URL and may themselves be
					// composite or text dictionaries.
					member = load(new URL(dctUrl, line), lc);
				} else // try to load the member
				{
					try {
						member = load(new URL(dctUrl, line), lc);
					} catch (Exception e) {
					} // report nothing special
				}
				if (member != null) {
					compositeLex.addMember(member);
					// The first member loaded becomes the hint for later text members.
					if (lc == null) {
						lc = member;
					}
				}
			}
			return compositeLex;
		}
		// this is a text dictionary
		if (lc == null) {
			// A text dictionary can be parsed only against a hint lexicon, either passed in or
			// taken from an earlier member.
			throw new SpellException("cannot load text dictionary without hints");
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				new ByteArrayInputStream(buffer)));
		EditableTLex editLex = new EditableTLex(dctUrl == null ? "?" : dctUrl.toString(), lc);
		editLex.load(reader, true);
		return editLex;
	}

	/**
	 * Reloads the data of a compiled lexicon from the cache
	 */
	protected synchronized void reloadCompiledDictionary(CompiledTLex clex)
		throws IOException, SpellException {
		// This adds a loading reference, like load(URL, TLex).
		clex.setReader(new CoreReader(getDataFromCache((URL) clex.getLocation())));
	}

	// -----------------------------------------------------------------------

	// Cached compiled dictionary: the data is held strongly while it has
	// references and softly otherwise.
	private static class Entry {
		/**
		 * While refs is above 0 the data is held strongly. At 0 only the soft reference remains,
		 * so the data may be reclaimed and is read again on the next request.
		 */
		int refs; // loading references
		byte[] data; // reference to data
		SoftReference softref; // soft reference to data
	}

	/**
	 * Returns the cached data of a compiled dictionary and adds one
	 * reference to it. The data is read again if it was reclaimed.
	 * Returns <CODE>null</CODE> if the dictionary is not cached.
	 */
	byte[] getDataFromCache(URL dctUrl) throws java.io.IOException { // add one ref
		// Not synchronized itself; its callers in this class are.
		Entry ce = (Entry) cdiCache.get(dctUrl);
		if (ce == null) {
			return null;
		}
		++ce.refs; // add one reference
		byte[] buffer = ce.data; // buffer (if not null) = StrongRef to data
		// The strong reference is tried first, then the soft one.
		buffer = buffer == null ? (ce.softref == null ? null : (byte[]) ce.softref.get()) : buffer;
		if (buffer != null) { // Still there
			return buffer;
		}
		// The data was reclaimed, so the file is read again and both references are reset.
		InputStream in = dctUrl.openStream(); // returns a NEW stream
		try {
			buffer = readDataBlock(0, in); // read whole file
		} finally {
			in.close();
		}
		ce.softref = new SoftReference(buffer); // link the reference
		ce.data = buffer; // stick the buffer until we release
		return buffer;
	}

	/**
	 * Call this method ONLY when no longer using the dictionary!! Removes one
	 * reference to the cached compiled dictionary found at the given location.
	 */
	synchronized boolean releaseCompiledDictionary(Object location) {
		Entry ce = (Entry) cdiCache.get(location);
		// refs never drops below zero. false means the dictionary is unknown or already fully
		// released.
		if (ce == null || ce.refs == 0) {
			return false;
		}
		--ce.refs; // remove one loading reference
		if (ce.refs == 0) {
			ce.data = null;
		} // remove the strong reference
		return true;
	}

	/**
	 * Reads a stream to its end.
	 *
	 * @param headLength number of zero bytes reserved at the start of the
	 * returned buffer
	 *
	 * @param in the dictionary stream
	 *
	 * @return the buffer of bytes read
	 */
	byte[] readDataBlock(int headLength, InputStream in) throws java.io.IOException {
		// Reads in 64 KiB blocks, each filled completely unless the stream ends. 150000 bytes give
		// blocks of 65536, 65536 and 18928.
		Vector blocks = new Vector(); // blocks read so far
		if (headLength > 0) {
			blocks.add(new byte[headLength]);
		} // reserve length for header
		byte[] buffer;
		int p = 0, totalLength = headLength;
		for (int cc; ; ) { // and read positive chunks
			buffer = new byte[64 * 1024]; // allocate buffer space
			cc = 0;
			for (int ccread = in.read(buffer, cc, buffer.length); ccread > 0;
					 ccread = in.read(buffer, cc, buffer.length - cc)) {
				cc += ccread;
				if (cc >= buffer.length) {
					break;
				}
			}
			// A block that gets no bytes marks end of stream and is not kept.
			if (cc <= 0) {
				break;
			}
			totalLength += cc;
			blocks.add(buffer); // save buffer for conc.
		}
		buffer = new byte[totalLength];
		for (int k = 0; k < blocks.size(); ++k) {
			byte[] b = (byte[]) blocks.get(k);
			// totalLength shrinks by a full block each time, so min() copies only the bytes
			// actually read into the last block.
			System.arraycopy(b, 0, buffer, p, Math.min(totalLength, b.length));
			totalLength -= b.length;
			p += b.length;
		}
		return buffer;
	}

	// -----------------------------------------------------------------------

	static final byte[] MULTILINK_MAGIC = { 64, 109, 117, 108, 116, 105, 108, 105, 110, 107, 58 }; // "@multilink:"

	/**
	 * The buffer must be at least as long as magic.
	 */
	protected boolean checkMagic(byte[] magic, byte[] buffer) {
		for (int k = 0; k < magic.length; ++k) {
			if (buffer[k] != magic[k]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the language part (before the '/') of a given dictionary name
	 */
	static String getLanguage(String name) {
		int p = name.indexOf('/');
		return p < 0 ? name : name.substring(0, p);
	}

	// -----------------------------------------------------------------------

	private void log(String s) {
		if (logger != null) {
			logger.log(s);
		}
	}

	/**
	 * Sets the logger object to be used for logging debug messages
	 * or errors caught and recovered from while managing the
	 * dictionary collection
	 */
	public void setLogger(Logger l) {
		logger = l;
	}

}
