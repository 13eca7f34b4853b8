/*
 * Wraps BouncyCastle's SM3Digest: update feeds bytes, digest finishes and returns the 32-byte
 * hash, and hash does both for one array.
 */
package cn.galrirel.security.sm;

import org.bouncycastle.crypto.digests.SM3Digest;

/**
 * SM3杂凑算法, 由BouncyCastle的SM3Digest计算
 */
public class Sm3
{
	/**
	 * doFinal resets the digest, so an instance can hash again after digest().
	 */
	private final SM3Digest digest = new SM3Digest();

	public static byte [] hash(byte [] data)
	{
		Sm3 sm3 = new Sm3();
		sm3.update(data);
		return sm3.digest();
	}

	public void update(byte [] data)
	{
		digest.update(data, 0, data.length);
	}

	/**
	 * @return 32字节的杂凑值
	 */
	public byte [] digest()
	{
		byte [] out = new byte[digest.getDigestSize()];
		digest.doFinal(out, 0);
		return out;
	}
}
