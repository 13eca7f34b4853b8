/*
 * Holds one set of curve parameters parsed from a hex table into BigIntegers, and builds from them
 * the curve, base point G, domain parameters and a Bouncy Castle key pair generator. Sm2Operation
 * creates a new instance on each call to reach the curve, G and n. publicKey and privateKey stay
 * null until genarateKeyPair fills them.
 */
package cn.galrirel.security.sm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;

public class Sm2Params
{
	/**
	 * The fields below read these six hex strings in order as prime p, coefficients a and b, base
	 * point x and y, and order n.
	 */
	public static String ecc_param[] = {
		"FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF",
		"FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC",
		"28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93",
		"32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7",
		"BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0",
		"FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123",		
	};
	public final BigInteger ecc_p = new java.math.BigInteger(ecc_param[0],16);
	public final BigInteger ecc_a = new java.math.BigInteger(ecc_param[1],16);
	public final BigInteger ecc_b = new java.math.BigInteger(ecc_param[2],16);	                  
	public final BigInteger ecc_x = new java.math.BigInteger(ecc_param[3],16);
	public final BigInteger ecc_y = new java.math.BigInteger(ecc_param[4],16);
	public final BigInteger ecc_n = new java.math.BigInteger(ecc_param[5],16);
	
	/**
	 * Field initializers run in declaration order, so the curve, G and ecc_bc_spec depend on the
	 * BigIntegers above being set first.
	 */
	public final ECCurve ecc_curve = new ECCurve.Fp(ecc_p,ecc_a,ecc_b);
	public final ECPoint ecc_G = ecc_curve.createPoint(ecc_x,ecc_y);
	public byte [] publicKey;
	public byte [] privateKey;

	public ECDomainParameters ecc_bc_spec
	   = new ECDomainParameters(ecc_curve, ecc_G, ecc_n);
	public ECKeyPairGenerator ecc_key_pair_generator;
	
	public Sm2Params()
	{
		ECKeyGenerationParameters ecc_ecgenparam;
		// Each instance gets its own generator, seeded with a new SecureRandom.
		ecc_ecgenparam = new ECKeyGenerationParameters(ecc_bc_spec,new SecureRandom());
		ecc_key_pair_generator = new ECKeyPairGenerator();
		ecc_key_pair_generator.init(ecc_ecgenparam);		
	}
	
	public void genarateKeyPair()throws IOException
	{
		AsymmetricCipherKeyPair key = ecc_key_pair_generator.generateKeyPair();  
		ECPublicKeyParameters ecpub = (ECPublicKeyParameters)key.getPublic();
		ECPrivateKeyParameters ecpriv = (ECPrivateKeyParameters)key.getPrivate();
		
		ECPoint p  = ecpub.getQ();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The public key is written as 0x04 || x || y, the same layout encrypt writes for C1 and
		// passes to decodePoint.
		baos.write(4);   //uncompressed
		baos.write(Util.bigInteger2Bytes(p.normalize().getXCoord().toBigInteger()));
		baos.write(Util.bigInteger2Bytes(p.normalize().getYCoord().toBigInteger()));
		this.publicKey = baos.toByteArray();
		// privateKey holds d as bytes; sign and decrypt read it back as a non-negative BigInteger.
		this.privateKey = Util.bigInteger2Bytes(ecpriv.getD());
	}
	
	public static void main(String[] args) throws IOException
	{
		// Generates one key pair and discards it without printing anything.
		Sm2Params sm2params = new Sm2Params();
		sm2params.genarateKeyPair();
	}
}
