/*
 * Checks certificate verification against DER resources on the classpath. A self-signed
 * certificate passes only with the fixed ID, and fails once a byte of its content is changed or
 * when the certificate is expired.
 */
package cn.galrirel.security.sm;

import static org.junit.Assert.*;

import org.bouncycastle.util.Strings;
import org.bouncycastle.util.io.Streams;
import org.junit.Test;

public class CertificateTest
{
	private static final byte [] ID = "1234567812345678".getBytes();

	private byte [] read(String name) throws Exception
	{
		return Streams.readAll(getClass().getResourceAsStream("/" + name));
	}

	@Test
	public void selfSignedCertificateVerifiesWithItsId() throws Exception
	{
		byte [] cert = read("self-signed.der");
		assertTrue(Sm2Operation.verifyCertificate(ID, cert));
		assertFalse(Sm2Operation.verifyCertificate("another id".getBytes(), cert));
	}

	@Test
	public void changedOrExpiredCertificateIsRefused() throws Exception
	{
		byte [] cert = read("self-signed.der");
		// Finds the last "Test" in the bytes read as text; overwriting its first byte changes the
		// signed content, so the signature no longer matches.
		int subject = Strings.fromByteArray(cert).lastIndexOf("Test");
		cert[subject] = 'B';
		assertFalse(Sm2Operation.verifyCertificate(ID, cert));
		assertFalse(Sm2Operation.verifyCertificate(ID, read("expired.der")));
	}
}
