/*
 * Pairs two devices with a short-lived nine-digit code through an SRP-6 exchange over the RFC 5054
 * 2048-bit group with SHA-256. The serving side creates a Window holding a random code, salt and
 * verifier, then opens an Attempt per try, which exposes the salt and its public value B. The
 * other side builds a Client from the typed code, the server certificate fingerprint, the salt and
 * B, which yields A and a proof. Attempt.finish checks that proof, returns server evidence and
 * closes the window, and Client.verified checks that evidence; identity ties every exchange to the
 * fingerprint.
 */
package info.syvolix.companion;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;

import org.bouncycastle.crypto.agreement.srp.SRP6Client;
import org.bouncycastle.crypto.agreement.srp.SRP6Server;
import org.bouncycastle.crypto.agreement.srp.SRP6StandardGroups;
import org.bouncycastle.crypto.agreement.srp.SRP6VerifierGenerator;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.params.SRP6GroupParameters;

public final class PairCode {
	public static final int UDP_PORT = 9438;
	public static final String QUERY = "TZHC-DISCOVER/1 ", REPLY = "TZHC-PAIR/1 ";
	public static final long TTL_MS = 120_000;
	private static final SRP6GroupParameters GROUP = SRP6StandardGroups.rfc5054_2048;
	private static final SecureRandom RANDOM = new SecureRandom();
	private PairCode() {}

	public static final class Window {
		/**
		 * A window allows at most five begun attempts and stays closed once close or a successful
		 * finish has run.
		 */
		private final byte[] salt; private final BigInteger verifier; private final long until; private int remaining = 5; private boolean closed;
		public final String code;
		public Window(String serverFingerprint, long now) {
			// %09d keeps leading zeros, so a draw of 42 becomes 000000042, which password's
			// nine-digit check accepts.
			code = String.format(Locale.ROOT, "%09d", RANDOM.nextInt(1_000_000_000)); until = now + TTL_MS; salt = new byte[16]; RANDOM.nextBytes(salt);
			SRP6VerifierGenerator generator = new SRP6VerifierGenerator(); generator.init(GROUP, new SHA256Digest());
			verifier = generator.generateVerifier(salt, identity(serverFingerprint), password(code));
		}
		public synchronized void close() { closed = true; }
		public synchronized boolean available(long now) { return !closed && now < until && remaining > 0; }
		public synchronized Attempt begin(long now) {
			if (!available(now)) throw new IllegalStateException("Pairing code unavailable");
			// A try is spent when an attempt starts rather than when it fails, so abandoned
			// attempts also use up the five.
			remaining--; return new Attempt(this);
		}
		private synchronized void consume(long now) {
			// Expiry is checked again at finish time, so a proof that verifies after the TTL still
			// throws, and only the first successful finish on a window can close it.
			if (closed || now >= until) throw new IllegalStateException("Pairing code unavailable");
			closed = true;
		}
	}

	public static final class Attempt {
		public final String salt, b; private final Window window; private final SRP6Server server = new SRP6Server(); private boolean finished;
		private Attempt(Window window) {
			this.window = window; salt = Protocol.hex(window.salt);
			server.init(GROUP, window.verifier, new SHA256Digest(), RANDOM);
			b = server.generateServerCredentials().toString(16);
		}
		public synchronized String finish(String clientValueHex, String proofHex, long now) throws Exception {
			if (finished) throw new IllegalStateException("Pairing attempt finished");
			// Marked before any check, so each Attempt can be finished only once even when
			// verification throws.
			finished = true;
			server.calculateSecret(publicValue(clientValueHex));
			// The client proof may be at most 64 hex characters, the length of a SHA-256 value;
			// toString(16) drops leading zeros, so shorter values are allowed.
			if (!server.verifyClientEvidenceMessage(number(proofHex, 64))) throw new IllegalArgumentException("Pairing failed");
			String evidence = server.calculateServerEvidenceMessage().toString(16);
			window.consume(now);
			return evidence;
		}
	}

	public static final class Client {
		public final String a, proof; private final SRP6Client client = new SRP6Client();
		public Client(String code, String serverFingerprint, String saltHex, String serverValueHex) throws Exception {
			client.init(GROUP, new SHA256Digest(), RANDOM);
			a = client.generateClientCredentials(salt(saltHex), identity(serverFingerprint), password(code)).toString(16);
			client.calculateSecret(publicValue(serverValueHex)); proof = client.calculateClientEvidenceMessage().toString(16);
		}
		public boolean verified(String evidenceHex) throws Exception { return client.verifyServerEvidenceMessage(number(evidenceHex, 64)); }
	}

	private static byte[] identity(String serverFingerprint) {
		if (serverFingerprint == null || !serverFingerprint.matches("[0-9a-f]{64}")) throw new IllegalArgumentException("Invalid certificate fingerprint");
		return ("SYVOLIX-PAIR-1/" + serverFingerprint).getBytes(StandardCharsets.US_ASCII);
	}
	private static byte[] password(String code) {
		if (code == null || !code.matches("[0-9]{9}")) throw new IllegalArgumentException("Enter nine digits");
		return code.getBytes(StandardCharsets.US_ASCII);
	}
	private static BigInteger number(String value, int maxChars) {
		if (value == null || value.length() < 1 || value.length() > maxChars || !value.matches("[0-9a-f]+")) throw new IllegalArgumentException("Invalid handshake");
		return new BigInteger(value, 16);
	}
	private static BigInteger publicValue(String value) {
		BigInteger number = number(value, 512);
		// Rejects zero and anything at or above the group modulus N; the 512-character limit is
		// 2048 bits.
		if (number.signum() == 0 || number.compareTo(GROUP.getN()) >= 0) throw new IllegalArgumentException("Invalid group element");
		return number;
	}
	public static byte[] salt(String hex) {
		if (hex == null || !hex.matches("[0-9a-f]{32}")) throw new IllegalArgumentException("Invalid salt");
		byte[] result = new byte[16];
		// Each byte comes from two hex characters, and the cast wraps values above 127, so "ff"
		// becomes -1.
		for (int i = 0; i < result.length; i++) result[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		return result;
	}
}
