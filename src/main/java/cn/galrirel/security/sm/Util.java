/*
 * Fixed-width big-endian encoders: 32 bytes for big integers, 2 bytes for ints.
 */
package cn.galrirel.security.sm;

import java.math.BigInteger;

import org.bouncycastle.util.BigIntegers;

public class Util
{
	/**
	 * 大整数转为32字节的大端字节串, 高位补零, 去掉符号字节
	 */
	public static byte [] bigInteger2Bytes(BigInteger n)
	{
		return BigIntegers.asUnsignedByteArray(32, n);
	}

	/**
	 * 整数转为2字节的大端字节串 (ENTL_A, 用户ID的比特长度)
	 */
	public static byte [] int2ByteArray(int i)
	{
		// Keeps only the low 16 bits; 128 gives {0x00, 0x80}.
		return new byte[] {(byte)(i >> 8), (byte)i};
	}
}
