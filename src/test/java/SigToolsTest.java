/*
 * These tests drive the command-line tool by calling MainClass.main with argument arrays, then
 * check what it prints, the files it writes in the working directory and, for the text formats,
 * the system clipboard. Before each test, files named OUT* or DAMAGED* are deleted and System.out
 * is redirected into an in-memory buffer. run empties that buffer before each call, so its result
 * holds only that call's output. Expected results come from the prepared inputs, compared as raw
 * bytes, hex or Base64.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives SigTools through MainClass.main, as a user does, in the working directory that the pom
 * sets (target/test-classes). The inputs in src/test/resources were made once with the JDK's
 * keytool and jarsigner and Debian's apksigner:
 *   keytool -genkeypair -keystore ks.p12 -storepass sigtools -alias one -keyalg RSA -keysize 1024 -dname CN=One -ext bc:c
 *   keytool -genkeypair -keystore ks.p12 -storepass sigtools -alias two -keyalg RSA -keysize 1024 -dname CN=Two
 *   (the certificate of two issued by one with -certreq and -gencert, and the chain imported back with -importcert)
 *   keytool -exportcert -keystore ks.p12 -storepass sigtools -alias one -file CERT1.DER   (likewise two, CERT2.DER)
 *   UNSIGNED.APK: a zip of AndroidManifest.xml and classes.dex made with jar --no-manifest
 *   V1.APK: UNSIGNED.APK signed with: jarsigner -keystore ks.p12 -storepass sigtools V1.APK two
 *   V2.APK: UNSIGNED.APK signed with: apksigner sign --ks ks.p12 --ks-pass pass:sigtools --ks-key-alias two
 *     --v1-signing-enabled false --v2-signing-enabled true --v3-signing-enabled false --min-sdk-version 24
 */
public class SigToolsTest {
	/**
	 * Shared by every run call in a test and emptied at the start of each one.
	 */
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private PrintStream standardOut;

	@Before
	public void captureOutputAndRemoveOldFiles() {
		// Leftovers from earlier tests would make the "file does not exist" checks and the
		// numbered OUT_1 names pass or fail for the wrong reason.
		for (File f : new File(".").listFiles())
			if (f.getName().startsWith("OUT") || f.getName().startsWith("DAMAGED"))
				f.delete();
		standardOut = System.out;
		// Autoflush is on, so printed text is already in the buffer when run reads it.
		System.setOut(new PrintStream(printed, true));
	}

	@After
	public void restoreOutput() {
		// Puts the real stream back so later tests and JUnit's own output reach the console.
		System.setOut(standardOut);
	}

	private String run(String... args) {
		printed.reset();
		MainClass.main(args);
		return printed.toString();
	}

	private static byte[] read(String name) throws Exception {
		return Files.readAllBytes(Paths.get(name));
	}

	private static String text(String name) throws Exception {
		return new String(read(name), StandardCharsets.UTF_8);
	}

	private static String clipboard() throws Exception {
		// Reading the clipboard needs a real system clipboard; a headless toolkit throws instead.
		return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
	}

	/**
	 * Masking gives a value from 0 to 255, so each byte becomes exactly two uppercase digits, e.g.
	 * byte -1 becomes 255 and then "FF".
	 */
	private static String hex(byte[] bytes) {
		StringBuilder s = new StringBuilder();
		for (byte b : bytes)
			s.append(String.format("%02X", b & 0xFF));
		return s.toString();
	}

	@Test
	public void usageErrorsPrintTheUsage() {
		// Paired by index with errors below; every case must print its error, a blank line, then
		// the usage text starting at NAME.
		String[][] cases = {
			{},
			{"-IN", "CERT1.DER"},
			{"CONVERT"},
			{"GETCERT", "-INFORM", "DER", "-IN"},
			{"GETCERT", "-INFORM", "DER", "-IN", "CERT1.DER"},
			{"GETCERT", "-INFORM", "PEM", "-OUTFORM", "DER", "-OUTFILE", "OUT.DER", "-IN", "CERT1.DER"},
		};
		String[] errors = {
			"ERROR - No arguments found",
			"ERROR - No command found",
			"ERROR - Invalid command found",
			"ERROR - Required argument missing",
			"ERROR - Required argument missing",
			"ERROR - Invalid INFORM argument found",
		};
		for (int i = 0; i < cases.length; i++) {
			String out = run(cases[i]);
			assertTrue(out, out.startsWith(errors[i] + "\n\nNAME\n"));
			assertTrue(out, out.contains("SYNOPSIS"));
		}
		// The last case names an OUTFILE, but a usage error must leave it unwritten.
		assertFalse(new File("OUT.DER").exists());
	}

	@Test
	public void versionInAnyCase() {
		// The command is written in lower case and must still be matched, printing exactly this
		// one line.
		assertEquals("SigTools : version 1.3\n", run("version"));
	}

	@Test
	public void hexWriterWritesEachCertificateAndCopiesTheFirst() throws Exception {
		// With two inputs, the first goes to OUT.HEX and the second to OUT_1.HEX. Only the first
		// reaches the clipboard, and the log counts certificates from #0.
		String out = run("GETCERT", "-INFORM", "DER", "-OUTFORM", "HEX", "-OUTFILE", "OUT.HEX", "-IN", "CERT1.DER", "CERT2.DER", "-LOG", "TRUE");
		String first = hex(read("CERT1.DER"));
		assertEquals(first, text("OUT.HEX"));
		assertEquals(hex(read("CERT2.DER")), text("OUT_1.HEX"));
		assertEquals(first, clipboard());
		assertTrue(out, out.contains("Hex of Certificate #0: " + first + "\n"));
	}

	@Test
	public void base64WriterWritesEachCertificateAndCopiesTheFirst() throws Exception {
		String out = run("GETCERT", "-INFORM", "DER", "-OUTFORM", "BASE64", "-OUTFILE", "OUT.B64", "-IN", "CERT1.DER", "CERT2.DER", "-LOG", "TRUE");
		assertArrayEquals(read("CERT1.DER"), Base64.getDecoder().decode(text("OUT.B64")));
		assertArrayEquals(read("CERT2.DER"), Base64.getDecoder().decode(text("OUT_1.B64")));
		assertEquals(text("OUT.B64"), clipboard());
		// The log line for the second certificate, #1, must carry the same Base64 text as its
		// file.
		assertTrue(out, out.contains("Base64 of Certificate #1: " + text("OUT_1.B64") + "\n"));
	}

	@Test
	public void derWriterWritesTheCertificatesFromDerFiles() throws Exception {
		run("GETCERT", "-INFORM", "DER", "-OUTFORM", "DER", "-OUTFILE", "OUT.DER", "-IN", "CERT1.DER", "CERT2.DER", "-LOG", "TRUE");
		assertArrayEquals(read("CERT1.DER"), read("OUT.DER"));
		assertArrayEquals(read("CERT2.DER"), read("OUT_1.DER"));
	}

	@Test
	public void javaWriterWritesTheClassToFileAndClipboard() throws Exception {
		String out = run("GETCERT", "-INFORM", "DER", "-OUTFORM", "JAVA", "-OUTFILE", "OUT.JAVA", "-IN", "CERT1.DER", "CERT2.DER", "-LOG", "TRUE");
		String java = text("OUT.JAVA");
		assertEquals(java, clipboard());
		assertTrue(out, out.contains(java));
		assertTrue(java, java.contains("public class AllowedSigningCertificates {"));
		// Exactly two parts means the marker for the second certificate appears once. The first
		// part must end by closing one array and opening the next.
		String[] parts = java.split("// Certificate #1\n");
		assertEquals(2, parts.length);
		assertTrue(parts[0], parts[0].endsWith(" },\n        {\n            "));
		// Counts "(byte) " in the first row after the #0 marker, so each row must hold ten bytes.
		String[] firstRows = parts[0].split("// Certificate #0\n")[1].split("\n");
		assertEquals(firstRows[0], 10, firstRows[0].split("\\(byte\\) ").length - 1);
		// bytesIn joins the byte literals in order, so each part must spell out the whole file in
		// hex.
		assertEquals(hex(read("CERT1.DER")), bytesIn(parts[0]));
		assertEquals(hex(read("CERT2.DER")), bytesIn(parts[1]));
	}

	private static String bytesIn(String javaText) {
		StringBuilder s = new StringBuilder();
		// Only uppercase hex digits match; lowercase literals would be skipped and the comparison
		// would fail.
		Matcher m = Pattern.compile("\\(byte\\) 0x([0-9A-F]{2})").matcher(javaText);
		while (m.find())
			s.append(m.group(1));
		return s.toString();
	}

	@Test
	public void apkSignedWithV1GivesEachCertificateOfItsChain() throws Exception {
		// V1.APK was signed with two, whose certificate one issued; the issuer must come out
		// first, then the signer in OUT_1.DER.
		run("GETCERT", "-INFORM", "APK", "-OUTFORM", "DER", "-OUTFILE", "OUT.DER", "-IN", "V1.APK");
		assertArrayEquals(read("CERT1.DER"), read("OUT.DER"));
		assertArrayEquals(read("CERT2.DER"), read("OUT_1.DER"));
	}

	@Test
	public void apkSignedWithV2GivesTheSignerCertificateAndUnsignedGivesNothing() throws Exception {
		run("GETCERT", "-INFORM", "APK", "-OUTFORM", "DER", "-OUTFILE", "OUT.DER", "-IN", "V2.APK");
		// A v2 signature yields only the signer's certificate, CERT2.
		assertArrayEquals(read("CERT2.DER"), read("OUT.DER"));
		// Deleted so the check below proves the unsigned run wrote nothing.
		new File("OUT.DER").delete();
		String out = run("GETCERT", "-INFORM", "APK", "-OUTFORM", "DER", "-OUTFILE", "OUT.DER", "-IN", "UNSIGNED.APK", "-LOG", "TRUE");
		assertFalse(new File("OUT.DER").exists());
		assertTrue(out, out.contains("No APK Signing Block ID found"));
	}

	@Test
	public void damagedV2BlockGivesNothing() throws Exception {
		byte[] apk = read("V2.APK");
		// ISO-8859-1 maps each byte to one char, so the string index equals the byte offset. The 8
		// bytes before the magic are the block's trailing size field.
		int magic = new String(apk, StandardCharsets.ISO_8859_1).indexOf("APK Sig Block 42");
		int[] damagedOffsets = {magic, magic - 8};
		String[] messages = {"Magic is missing", "does not equal the length at the end"};
		for (int i = 0; i < damagedOffsets.length; i++) {
			byte[] copy = apk.clone();
			// Changes one byte of a fresh copy, so each case damages only one field: the magic, or
			// the lowest byte of the little-endian trailing size.
			copy[damagedOffsets[i]]++;
			Files.write(Paths.get("DAMAGED.APK"), copy);
			String out = run("GETCERT", "-INFORM", "APK", "-OUTFORM", "DER", "-OUTFILE", "OUT.DER", "-IN", "DAMAGED.APK", "-LOG", "TRUE");
			assertTrue(out, out.contains(messages[i]));
			assertFalse(new File("OUT.DER").exists());
		}
	}

	@Test
	public void parserMatchesOptionsInAnyCaseAndUpperCasesAndJoinsValues() throws Exception {
		// The files on disk have uppercase names, so this passes only if the option values are
		// upper-cased.
		run("getcert", "-inform", "der", "-outform", "der", "-outfile", "out.der", "-in", "cert1.der", "cert2.der");
		assertArrayEquals(read("CERT1.DER"), read("OUT.DER"));
		assertArrayEquals(read("CERT2.DER"), read("OUT_1.DER"));
	}

	@Test
	public void outputNamesAreNumberedBeforeTheLastDotOrAtTheEnd() throws Exception {
		// "OUT" has no dot, so the suffix is appended. For "OUT.CERT.DER" it goes before the last
		// dot, giving "OUT.CERT_1.DER".
		run("GETCERT", "-INFORM", "DER", "-OUTFORM", "DER", "-OUTFILE", "OUT", "-IN", "CERT1.DER", "CERT2.DER");
		assertArrayEquals(read("CERT2.DER"), read("OUT_1"));
		run("GETCERT", "-INFORM", "DER", "-OUTFORM", "DER", "-OUTFILE", "OUT.CERT.DER", "-IN", "CERT1.DER", "CERT2.DER");
		assertArrayEquals(read("CERT1.DER"), read("OUT.CERT.DER"));
		assertArrayEquals(read("CERT2.DER"), read("OUT.CERT_1.DER"));
	}

	@Test
	public void writersNeedOutfileAKnownOutformAndLogTrue() {
		// A missing OUTFILE prints this message. PEM output prints and writes nothing. A -LOG with
		// no value suppresses the log but still writes the file.
		assertEquals("No Output File Specified\n", run("GETCERT", "-INFORM", "DER", "-OUTFORM", "HEX", "-IN", "CERT1.DER", "-LOG", "TRUE"));
		assertEquals("", run("GETCERT", "-INFORM", "DER", "-OUTFORM", "PEM", "-OUTFILE", "OUT.PEM", "-IN", "CERT1.DER", "-LOG", "TRUE"));
		assertEquals("", run("GETCERT", "-INFORM", "DER", "-OUTFORM", "HEX", "-OUTFILE", "OUT.HEX", "-IN", "CERT1.DER", "-LOG"));
		assertFalse(new File("OUT.PEM").exists());
		assertTrue(new File("OUT.HEX").exists());
	}
}
