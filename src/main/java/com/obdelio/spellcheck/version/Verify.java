package com.obdelio.spellcheck.version;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

final class Verify {

    // DER-encoded X.509 SubjectPublicKeyInfo of the RSA verification key.
    private static final byte[] publicKeyBytes = {
	0 /* PUBLIC_KEY_BYTES */
    };

    // ------------------------------------------------------------------
    // Public API
    // ------------------------------------------------------------------
    
    /**
     * Verifies the signature of a given evaluation key.
     *
     * @param dataBytes non-{@code null} bytes of the signed data.
     *
     * @param signBytes non-{@code null} bytes of the associated signature.
     *
     * @return {@code true} for a valid signature, {@code false} for an
     * invalid signature (probably altered). 
     */
    public static boolean verify(byte[] dataBytes, byte[] signBytes) 
	throws NoSuchAlgorithmException, InvalidKeySpecException, 
	       InvalidKeyException, SignatureException
    {
	// The key is parsed on every call; nothing is cached between verifications.
	X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);

	KeyFactory keyFactory = KeyFactory.getInstance("RSA");
	PublicKey publicKey = keyFactory.generatePublic(keySpec);

	// Must match the algorithm the keys were signed with; changing it invalidates every issued
	// signature.
	Signature verifier = Signature.getInstance("SHA1withRSA");
	verifier.initVerify(publicKey);
	verifier.update(dataBytes);

	// A wrong signature returns false; a malformed one may instead throw SignatureException.
	return verifier.verify(signBytes);
    }
    
    public static void main(String[] args) throws Exception {
	// Exit status: 1 for wrong usage, 2 when the signature does not match, 0 when it does.
	if (args.length != 2) {
	    System.err.println("java com.obdelio.evalkey.Verify " +
			       "in_data_file in_signature_file");
	    System.exit(1);
	}

	if (!verify(loadBytes(args[0]), loadBytes(args[1]))) {
	    System.out.println("'" + args[0] + "' HAS BEEN ALTERED!");
	    System.exit(2);
	} else {
	    System.out.println("'" + args[0] + "' OK.");
	    System.exit(0);
	}
    }

    private static final byte[] loadBytes(String fileName) throws IOException {
	File file = new File(fileName);
	FileInputStream in = new FileInputStream(file);

	// The array is sized from the file length taken before reading, so the file must not change
	// while it is read.
	byte[] data = new byte[(int) file.length()];
	int k = 0;
	byte[] buffer = new byte[8192];
	try {
	    int n;
	    while ((n = in.read(buffer)) >= 0) {
		System.arraycopy(buffer, 0, data, k, n);
		k += n;
	    }
	} finally {
	    in.close();
	}

	return data;
    }

    private static final void writeBytes(byte[] data, 
					 String fileName) throws IOException {
	FileOutputStream out = new FileOutputStream(fileName);
	try {
	    out.write(data);
	    out.flush();
	} finally {
	    out.close();
	}
    }
}
