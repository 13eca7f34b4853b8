/*
 * JUnit tests for Sm2Operation, each with a freshly generated key pair. They check that the public
 * key equals d·G and that encryption and signing round-trip. They test interoperability with
 * BouncyCastle's SM2Engine in C1C2C3 layout and SM2Signer with plain r||s encoding. They also
 * check null or false results on missing input and the refusal of an out-of-range r.
 */
package cn.galrirel.security.sm;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.junit.Before;
import org.junit.Test;

public class Sm2OperationTest
{
	private static final byte [] ID = "1234567812345678".getBytes();
	/**
	 * Its 39 bytes exceed 32, the SM3 output size.
	 */
	private static final byte [] MESSAGE = "a message of more than thirty-two bytes".getBytes();

	private Sm2Params keys;

	@Before
	public void generateKeys() throws Exception
	{
		keys = new Sm2Params();
		keys.genarateKeyPair();
	}

	@Test
	public void keyPairIsPrivateKeyTimesG()
	{
		// 65 bytes is the uncompressed point form: a 0x04 prefix, then 32-byte X and Y.
		assertEquals(65, keys.publicKey.length);
		// The private key is read as an unsigned big-endian integer d; multiplying the generator
		// by d must give the stored public key byte for byte.
		assertArrayEquals(keys.ecc_G.multiply(new BigInteger(1, keys.privateKey)).getEncoded(false), keys.publicKey);
	}

	@Test
	public void decryptGivesMessageBackAndRefusesChangedCiphertext() throws Exception
	{
		byte [] c = Sm2Operation.encrypt(keys.publicKey, MESSAGE);
		// C1 is a 65-byte point, C2 has the message length and C3 is a 32-byte hash: for the
		// 39-byte MESSAGE that is 136 bytes.
		assertEquals(65 + MESSAGE.length + 32, c.length);
		assertArrayEquals(MESSAGE, Sm2Operation.decrypt(keys.privateKey, c));
		// Byte 70 lies inside C2, just after C1; flipping one bit must make the check fail, so
		// decrypt returns null rather than wrong plaintext.
		c[70] ^= 1;
		assertNull(Sm2Operation.decrypt(keys.privateKey, c));
		// 一字节的消息: 约每256次有一次t全零, encrypt重新取k
		for(int i = 0; i < 2000; i++)
		{
			// (byte)i wraps above 127, so the loop covers all 256 byte values several times.
			byte [] m = {(byte)i};
			assertArrayEquals(m, Sm2Operation.decrypt(keys.privateKey, Sm2Operation.encrypt(keys.publicKey, m)));
		}
	}

	@Test
	public void ciphertextAgreesWithBouncyCastleSm2Engine() throws Exception
	{
		// decodePoint turns the 65-byte encoding back into a curve point for BouncyCastle's key
		// parameters.
		ECPublicKeyParameters pub = new ECPublicKeyParameters(keys.ecc_curve.decodePoint(keys.publicKey), keys.ecc_bc_spec);
		// The check runs both ways: BouncyCastle decrypts our ciphertext, and ours decrypts
		// BouncyCastle's.
		SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C2C3);
		engine.init(false, new ECPrivateKeyParameters(new BigInteger(1, keys.privateKey), keys.ecc_bc_spec));
		byte [] c = Sm2Operation.encrypt(keys.publicKey, MESSAGE);
		assertArrayEquals(MESSAGE, engine.processBlock(c, 0, c.length));
		engine.init(true, new ParametersWithRandom(pub, new SecureRandom()));
		c = engine.processBlock(MESSAGE, 0, MESSAGE.length);
		assertArrayEquals(MESSAGE, Sm2Operation.decrypt(keys.privateKey, c));
	}

	@Test
	public void signatureVerifiesForItsMessageOnly() throws Exception
	{
		byte [] sig = Sm2Operation.sign(ID, keys.privateKey, MESSAGE);
		assertTrue(Sm2Operation.verify(ID, keys.publicKey, MESSAGE, sig));
		assertFalse(Sm2Operation.verify(ID, keys.publicKey, "another".getBytes(), sig));
	}

	@Test
	public void signatureVerifiesWithBouncyCastleSm2Signer() throws Exception
	{
		byte [] sig = Sm2Operation.sign(ID, keys.privateKey, MESSAGE);
		// PlainDSAEncoding reads r||s as two fixed-width integers rather than DER, the layout sign
		// returns.
		SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
		// The same ID must be given, since the ID enters the hash that is signed.
		signer.init(false, new ParametersWithID(new ECPublicKeyParameters(keys.ecc_curve.decodePoint(keys.publicKey), keys.ecc_bc_spec), ID));
		signer.update(MESSAGE, 0, MESSAGE.length);
		assertTrue(signer.verifySignature(sig));
	}

	@Test
	public void missingInputGivesNullOrFalse() throws Exception
	{
		byte [] sig = Sm2Operation.sign(ID, keys.privateKey, MESSAGE);
		// Null or empty keys, messages and ciphertexts give null from encrypt, decrypt and sign,
		// and false from verify, not an exception.
		assertNull(Sm2Operation.encrypt(null, MESSAGE));
		assertNull(Sm2Operation.encrypt(keys.publicKey, new byte[0]));
		assertNull(Sm2Operation.decrypt(new byte[0], MESSAGE));
		assertNull(Sm2Operation.decrypt(keys.privateKey, null));
		assertNull(Sm2Operation.sign(ID, null, MESSAGE));
		assertNull(Sm2Operation.sign(ID, keys.privateKey, new byte[0]));
		assertFalse(Sm2Operation.verify(ID, new byte[0], MESSAGE, sig));
		assertFalse(Sm2Operation.verify(ID, keys.publicKey, null, sig));
	}

	@Test
	public void signatureWithROutOfRangeIsRefused() throws Exception
	{
		byte [] sig = Sm2Operation.sign(ID, keys.privateKey, MESSAGE);
		// Sets r to zero, below the allowed range 1 ≤ r ≤ n−1.
		System.arraycopy(new byte[32], 0, sig, 0, 32);
		assertFalse(Sm2Operation.verify(ID, keys.publicKey, MESSAGE, sig));
		// Then sets r to the group order n itself, the first value above that range.
		System.arraycopy(Util.bigInteger2Bytes(keys.ecc_n), 0, sig, 0, 32);
		assertFalse(Sm2Operation.verify(ID, keys.publicKey, MESSAGE, sig));
	}
}
