package com.obdelio.spellcheck.version;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

/**
 * Representation of an evaluation key.
 */

final class EvaluationKey {

    // ------------------------------------------------------------------
    // Static
    // ------------------------------------------------------------------
    
    /**
     * Loads and verifies an evaluation key from the specified file.
     *
     * @param keyFile non-{@code null} file to load the evaluation key from. 
     *
     * @param expectedProductCode expected product code, or {@code null}
     * to accept any product.
     *
     * @exception IOException if an I/O error occurs while reading the
     * evaluation key file.
     *
     * @exception IllegalArgumentException if an invalid evaluation key is
     * found.
     */
    public static final EvaluationKey load(File keyFile, 
					   String expectedProductCode) 
	throws IOException, IllegalArgumentException
    {
	// Properties.load on a byte stream decodes it as ISO 8859-1, so other characters need unicode
	// escapes in the key file.
	Properties keyProps = new Properties();
	BufferedInputStream in =
	    new BufferedInputStream(new FileInputStream(keyFile));
	try {
	    keyProps.load(in);
	} finally {
	    in.close();
	}

	return load(keyProps, expectedProductCode);
    }

    /**
     * Loads and verifies an evaluation key from the specified URL.
     *
     * @param keyUrl non-{@code null} URL to load the evaluation key from. 
     *
     * @param expectedProductCode expected product code, or {@code null}
     * to accept any product.
     *
     * @exception IOException if an I/O error occurs while reading the
     * evaluation key file.
     *
     * @exception IllegalArgumentException if an invalid evaluation key is
     * found.
     */
    public static final EvaluationKey load(URL keyUrl, 
					   String expectedProductCode) 
	throws IOException, IllegalArgumentException
    {
	Properties keyProps = new Properties();
	BufferedInputStream in = 
	    new BufferedInputStream(keyUrl.openStream());
	try {
	    keyProps.load(in);
	} finally {
	    in.close();
	}

	return load(keyProps, expectedProductCode);
    }

    /**
     * Loads and verifies an evaluation key from the specified properties.
     *
     * @param keyProps non-{@code null} properties to parse the evaluation
     * key from. 
     *
     * @param expectedProductCode expected product code, or {@code null}
     * to accept any product.
     *
     * @exception IllegalArgumentException if an invalid evaluation key is
     * found.
     */
    public static final EvaluationKey load(Properties keyProps, 
					   String expectedProductCode)
	throws IllegalArgumentException
    {
	// The product code is checked first, so a key for another product is rejected before the other
	// fields are read. Every field goes through getField, so each one must be present and
	// non-empty.
	String productCode = getField(keyProps, "EvaluationKey.productCode");
	if (expectedProductCode != null &&
	    !expectedProductCode.equals(productCode)) {

	    throw new IllegalArgumentException("expected a key for product '" +
		expectedProductCode + "', found a key for product '" +
		productCode + "'");
	}

	String productName = getField(keyProps, "EvaluationKey.productName");
	String firstName   = getField(keyProps, "EvaluationKey.firstName");
	String lastName    = getField(keyProps, "EvaluationKey.lastName");
	String position    = getField(keyProps, "EvaluationKey.position");
	String company     = getField(keyProps, "EvaluationKey.company");
	String address     = getField(keyProps, "EvaluationKey.address");
	String country     = getField(keyProps, "EvaluationKey.country");
	String phone       = getField(keyProps, "EvaluationKey.phone");
	String email       = getField(keyProps, "EvaluationKey.email");
	Date issued        = getDateField(keyProps, "EvaluationKey.issued");
	Date expires       = getDateField(keyProps, "EvaluationKey.expires");
	byte[] signature   = getBinaryField(keyProps, "EvaluationKey.signature");
	
	// The key is built before verification because the signed text is its toString().
	EvaluationKey key = new EvaluationKey(
            productCode, productName,
	    firstName, lastName, position, company,
	    address, country, phone, email,
	    issued, expires);
	
	boolean verified;
	try {
	    // The signature covers the UTF-8 bytes of toString(), not the raw file. Dates are parsed
	    // and then re-formatted through dateFormat, so they must round-trip to the exact signed
	    // text.
	    verified = 
		Verify.verify(key.toString().getBytes("UTF-8"), signature);
	} catch (Exception e) {
	    // Crypto failures, including a malformed public key or signature, are reported with the
	    // same exception type as a bad field.
	    throw new IllegalArgumentException(
		"cannot verify evaluation key: " + e);
	}

	// Expiry is not checked here; callers use isExpired().
	if (!verified) {
	    throw new IllegalArgumentException("evaluation key has been altered");
	}

	return key;
    }

    private static String getField(Properties props, String name)
	throws IllegalArgumentException
    {
	String v = props.getProperty(name);
	// An empty value is rejected like a missing one.
	if (v == null || v.length() == 0) {
	    throw new IllegalArgumentException("missing or empty property '" +
		name + "'");
	}
	return v;
    }

    private static Date getDateField(Properties props, String name)
	throws IllegalArgumentException
    {
	String v = getField(props, name);
	try {
	    return dateFormat.parse(v);
	} catch (ParseException e) {
	    throw new IllegalArgumentException("'" + v + 
		"', invalid date value for property '" + name + "'");
	}
    }

    private static byte[] getBinaryField(Properties props, String name)
	throws IllegalArgumentException
    {
	String v = getField(props, name);
	try {
	    return decodeHexBinary(v);
	} catch (IllegalArgumentException e) {
	    throw new IllegalArgumentException("'" + v + 
		"', invalid binary value for property '" + name + "'");
	}
    }

    /**
     * Shared by parsing and by toString(), so the signed text uses this same pattern.
     * SimpleDateFormat holds parse state, so this shared instance must not be used from several
     * threads at once.
     */
    public static SimpleDateFormat dateFormat = 
	new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    static {
	// The Z in the pattern is a literal, not a zone. Fixing GMT makes the text read as UTC. Under
	// the default zone the signature would still match, but the expiry instant would shift by the
	// local offset.
	dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }
    
    // Indexed by (char - '0').
    private static final int[] fromHex = {
	// '0'-'9'
	0,  1,  2,  3,  4,  5,  6,  7,  8,  9,
	// ':'-'@'
	-1, -1, -1, -1, -1, -1, -1,
	// 'A'-'F'
	10, 11, 12, 13, 14, 15, 
	// 'G'-'`'
	-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
	-1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
	// 'a'-'f'
	10, 11, 12, 13, 14, 15
    };

    /**
     * Decodes hex digits in either case, two per byte, e.g. a5 gives 10 and 5, so 0xA5. An odd
     * length or any other character throws.
     */
    private static byte[] decodeHexBinary(String lexForm) 
	throws IllegalArgumentException
    {
	int len = lexForm.length();
	if (len % 2 != 0) {
	    throw new IllegalArgumentException();
	}

	byte[] out = new byte[len / 2];
	int outlen = 0;

	int loop = 0;
	while (loop < len) {
	    int c0 = lexForm.charAt(loop++);
	    int c1 = lexForm.charAt(loop++);

	    int unit0, unit1;
	    // The range test keeps c0 - '0' between 0 and 54, within the 55 entries of fromHex, before
	    // the lookup. Entries of -1 mark the characters between the digit ranges.
	    if (c0 >= '0' && c0 <= 'f' && (unit0 = fromHex[c0-'0'])>=0) {
		;
	    } else {
		throw new IllegalArgumentException();
	    }
	    if (c1 >= '0' && c1 <= 'f' && (unit1 = fromHex[c1-'0'])>=0) {
		;
	    } else {
		throw new IllegalArgumentException();
	    }

	    out[outlen++] = (byte) (((unit0 & 0xF) << 4) | (unit1 & 0xF));
	}
	
	return out;
    }
    
    // ------------------------------------------------------------------
    // Instance
    // ------------------------------------------------------------------
    
    /** Non-{@code null} non-empty product code. */
    public final String productCode;

    /** Non-{@code null} non-empty product name. */
    public final String productName;

    /** Non-{@code null} non-empty first name. */
    public final String firstName;

    /** Non-{@code null} non-empty last name. */
    public final String lastName;

    /** Non-{@code null} position held by user. */
    public final String position;

    /** Non-{@code null} company. */
    public final String company;

    /** Non-{@code null} address. */
    public final String address;

    /** Non-{@code null} country. */
    public final String country;

    /** Non-{@code null} phone number. */
    public final String phone;

    /** Non-{@code null} non-empty email address. */
    public final String email;

    /** Non-{@code null} key issue date. */
    public final Date issued;

    /** Non-{@code null} key expiration date. */
    public final Date expires;
    
   /**
    * @param productCode product code.
    *
    * @param productName product name.
    *
    * @param firstName first name.
    *
    * @param lastName last name.
    *
    * @param position position held by user.
    *
    * @param company company.
    *
    * @param address address.
    *
    * @param country country.
    *
    * @param phone phone number.
    *
    * @param email email address.
    *
    * @param issued key issue date.
    *
    * @param expires key expiration date.
    */
    public EvaluationKey(String productCode, String productName,
			 String firstName, String lastName, String position, 
			 String company, String address, String country, 
			 String phone, String email,
			 Date issued, Date expires) 
    {
	// Stores values unchecked; only load() enforces that every field is present and non-empty.
	this.productCode = productCode;
	this.productName = productName;
	this.firstName	 = firstName;
	this.lastName	 = lastName;
	this.position	 = position;
	this.company	 = company;
	this.address	 = address;
	this.country	 = country;
	this.phone	 = phone;
	this.email	 = email;
	this.issued	 = issued;
	this.expires	 = expires;
    }

    /**
     * @return {@code true} if the expiration date of this key has passed.
     */
    public boolean isExpired() {
	// Strictly later: at exactly the expiry millisecond the key is still valid. Both sides are UTC
	// milliseconds, so the local time zone does not matter.
	return System.currentTimeMillis() > expires.getTime();
    }
    
    /**
     * @return the text over which the signature of this key is computed.
     */
    public String toString() {
	// Each field is rendered as name=value plus a newline. Changing any label, separator or the
	// date pattern makes every previously issued signature fail.
	StringBuffer b = new StringBuffer();
	
	// Fixed order: the signature is computed over this text.
	b.append("productCode=");
	b.append(productCode);
	b.append('\n');
	
	b.append("productName=");
	b.append(productName);
	b.append('\n');
	
	b.append("firstName=");
	b.append(firstName);
	b.append('\n');
	
	b.append("lastName=");
	b.append(lastName);
	b.append('\n');
	
	b.append("position=");
	b.append(position);
	b.append('\n');
	
	b.append("company=");
	b.append(company);
	b.append('\n');
	
	b.append("address=");
	b.append(address);
	b.append('\n');
	
	b.append("country=");
	b.append(country);
	b.append('\n');
	
	b.append("phone=");
	b.append(phone);
	b.append('\n');
	
	b.append("email=");
	b.append(email);
	b.append('\n');
	
	b.append("issued=");
	b.append(dateFormat.format(issued));
	b.append('\n');
	
	b.append("expires=");
	b.append(dateFormat.format(expires));
	b.append('\n');

	return b.toString();
    }
}
