package cn.galrirel.security.sm;

import java.io.IOException;

import org.bouncycastle.util.Arrays;

/**
 * 以一个公钥校验SM2签名
 */
public class Sm2
{
	private byte [] publicKey;

	/**
	 * @param key 公钥 X||Y, 64字节
	 */
	public void setKey(byte [] key)
	{
		this.publicKey = Arrays.prepend(key, (byte)4);
	}

	/**
	 * @param signData 签名 r||s, 64字节
	 */
	public boolean verify(byte [] idA, byte [] sourceData, byte [] signData) throws IOException
	{
		return Sm2Operation.verify(idA, publicKey, sourceData, signData);
	}
}
