package com.obdelio.spellcheck.version;

/**
 * Gives access to product version information.
 */
public final class Version {

    /**
     * The major version of this product.
     */
    public static final int MAJOR = 1;

    /**
     * The minor version of this product. 
     */
    public static final int MINOR = 3;

    /**
     * The micro version of this product.
     */
    public static final int MICRO = 1;

    /**
     * {@code true} when this is an evaluation version.
     */
    public static final boolean IS_EVALUATION = false;

    // ------------------------------------------------------------------

    private static EvaluationKey evalKey = null;

    // ------------------------------------------------------------------
    
    /**
     * @return {@code true} if this is an evaluation version whose key has
     * expired.
     */
    public static final boolean isExpired() throws RuntimeException {
	// Non-evaluation builds never expire. An evaluation build with no key loaded is also reported
	// as not expired.
	if (IS_EVALUATION && evalKey != null) {
	    return evalKey.isExpired();
	} else {
	    return false;
	}
    }
}
