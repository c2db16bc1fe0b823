/*
 * Creates a PKCS12 keystore file holding one freshly generated key pair with a self-signed
 * certificate, and loads such a file back. generateKeystoreIfMissing does nothing when the file
 * already exists, so it can run on every start; load then reads the same path with the same
 * password from KeystoreConfig. The key type comes from KeyAlgorithmType, which pairs a JCA key
 * algorithm and its parameters with the matching signature algorithm.
 */
package z9.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;

import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import z9.config.KeystoreConfig;
import z9.obfuscation.Obfuscate;

@Obfuscate
public final class KeystoreUtil {
	private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(KeystoreUtil.class, "z9.util", "KeystoreUtil");

	/** The alias of the key that {@link #generateKeystoreIfMissing} makes. */
	public static final String KEY_ALIAS = "mykey";

	public enum KeyAlgorithmType {
		/**
		 * The only type: an EC key on the secp256r1 curve, signed with SHA256withECDSA.
		 */
		EC("EC", new ECGenParameterSpec("secp256r1"), "SHA256withECDSA");

		private final String algorithm;
		private final ECGenParameterSpec parameterSpec;
		private final String signatureAlgorithm;

		KeyAlgorithmType(String algorithm, ECGenParameterSpec parameterSpec, String signatureAlgorithm) {
			this.algorithm = algorithm;
			this.parameterSpec = parameterSpec;
			this.signatureAlgorithm = signatureAlgorithm;
		}
	}

	private KeystoreUtil() {
	}

	/**
	 * Unless the keystore file exists, creates it holding a new key pair of the given type under {@link #KEY_ALIAS},
	 * with a self-signed certificate of its public key.
	 */
	public static void generateKeystoreIfMissing(KeystoreConfig keystoreConfig, KeyAlgorithmType keyAlgorithmType) throws Exception {
		File file = new File(keystoreConfig.getPath());
		// Only existence is checked; a file that is already there is left as it is, whatever its
		// contents or password.
		if (file.exists())
			return;
		KeyPairGenerator generator = KeyPairGenerator.getInstance(keyAlgorithmType.algorithm);
		generator.initialize(keyAlgorithmType.parameterSpec);
		KeyPair keyPair = generator.generateKeyPair();
		// Subject and issuer are the same name and the private key signs its own public key, which
		// makes the certificate self-signed.
		X500Name subject = new X500Name("CN=z9 identity");
		Instant now = Instant.now();
		// The serial number is the current epoch milliseconds, and validity runs from now for 3650
		// days.
		Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject,
				BigInteger.valueOf(now.toEpochMilli()), Date.from(now), Date.from(now.plus(Duration.ofDays(3650))), subject, keyPair.getPublic())
				.build(new JcaContentSignerBuilder(keyAlgorithmType.signatureAlgorithm).build(keyPair.getPrivate())));
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		// Loading with a null stream sets up an empty keystore; without it setKeyEntry throws
		// KeyStoreException.
		keyStore.load(null, null);
		// One config password protects both the key entry and the file, which lets load open it
		// with that single password.
		char[] password = keystoreConfig.getPassword().toCharArray();
		keyStore.setKeyEntry(KEY_ALIAS, keyPair.getPrivate(), password, new Certificate[] { certificate });
		// getAbsoluteFile gives a bare file name a parent directory; mkdirs' result is not
		// checked, so a directory that could not be made shows up as an exception from
		// FileOutputStream.
		File dir = file.getAbsoluteFile().getParentFile();
		if (dir != null)
			dir.mkdirs();
		// try-with-resources closes the stream even if store throws.
		try (OutputStream out = new FileOutputStream(file)) {
			keyStore.store(out, password);
		}
		logger.info("Created keystore " + file + " with a new " + keyAlgorithmType + " key '" + KEY_ALIAS + "'");
	}

	/**
	 * Reads the file with the config password; a missing file or a wrong password throws rather
	 * than returning null.
	 */
	public static KeyStore load(KeystoreConfig keystoreConfig) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystoreConfig.getPath())) {
			keyStore.load(in, keystoreConfig.getPassword().toCharArray());
		}
		return keyStore;
	}
}
