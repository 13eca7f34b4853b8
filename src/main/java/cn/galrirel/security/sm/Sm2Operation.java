/*
 * Provides SM2 encryption, decryption, signing and signature checking, plus a check of a DER
 * certificate, as static methods with no shared state. Each call builds its own Sm2Params to get
 * the curve, base point G and order n. Encryption picks a random k, derives a keystream with KDF
 * from [k]P, XORs it with the data and appends an SM3 hash. Decryption rebuilds the same point
 * from the private key and C1, undoes the XOR and accepts the result only when that hash matches.
 * Signing and verifying both hash computeZA's identity digest ahead of the message, so both sides
 * must pass the same idA.
 */
package cn.galrirel.security.sm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.math.ec.ECPoint;

public class Sm2Operation {

	/**
	 * SM2加密算法
	 * @param publicKey    公钥. length must be 65 byte.
	 * @param sourceData   源数据. must not be null or empty
	 * @return   密文. if hasn't error, length must be 65 + sourceData.length + 32
	 * @throws IOException
	 */
	public static byte [] encrypt(byte [] publicKey,byte [] sourceData)throws IOException
	{
		// Null or empty input returns null rather than throwing, so callers must check the result
		// for null.
		if(publicKey == null || publicKey.length == 0)
		{
			return null;
		}
		
		if(sourceData == null || sourceData.length == 0)
		{
			return null;
		}
		
		/* 解析公钥 */
		Sm2Params sm2params = new Sm2Params();
		// decodePoint accepts the curve's point encodings, such as the 65-byte 0x04 || x || y form
		// that genarateKeyPair produces.
		ECPoint p_publicKey = sm2params.ecc_curve.decodePoint(publicKey);
				
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		boolean allZero = true;
		ECPoint c1 = null;
		ECPoint p2 = null;
		byte [] t = null;
		
		// Retries with a fresh k until KDF yields a keystream with at least one nonzero byte,
		// because an all-zero t would leave C2 equal to the plain data.
		while(true)  //判断t全零
		{
			// k has as many random bits as n; C1 = [k]G goes into the output and [k]P is the
			// shared point that only the private key holder can rebuild.
			BigInteger k = new BigInteger(sm2params.ecc_n.bitLength(),new SecureRandom());
			c1 = sm2params.ecc_G.multiply(k);
			p2 = p_publicKey.multiply(k);
			
			/* 4.2 计算椭圆曲线点 [k]PB = (x2,y2)；将坐标 x2 和 y2 的数据类型转换为比特串 */
			baos.reset();
			// x2 then y2 form the KDF input, and decrypt must join them in this same order to get
			// the same keystream.
			baos.write(Util.bigInteger2Bytes(p2.normalize().getXCoord().toBigInteger()));
			baos.write(Util.bigInteger2Bytes(p2.normalize().getYCoord().toBigInteger()));
					
			/* 5 计算t = KDF(x2 || y2, klen),若t全0，返回 4.1,否则 */
			t = KDF(baos.toByteArray(), sourceData.length*8);  //klen 以比特为单位
			for(int i=0;i<t.length;i++)
			{
				if(t[i] != 0)
				{
					allZero = false;
					break;
				}
			}
			
			if(!allZero)
			{
				break;
			}
			
		}
		
		/* 6 计算C2 = M异或t */
		byte [] c2 = new byte[sourceData.length];
		for(int i=0;i<c2.length;i++)
		{
			c2[i] = (byte)(sourceData[i] ^ t[i]);
		}		
				
		/* 7 C3 = Hash(x2 || M || y2)*/
		baos.reset();
		// C3 ties the plain data to the shared point, and decrypt recomputes it to catch a wrong
		// key or altered ciphertext.
		baos.write(Util.bigInteger2Bytes(p2.normalize().getXCoord().toBigInteger()));
		baos.write(sourceData);
		baos.write(Util.bigInteger2Bytes(p2.normalize().getYCoord().toBigInteger()));
		byte [] c3 = Sm3.hash(baos.toByteArray());
		baos.reset();
		
		// Output layout is C1 || C2 || C3: the 0x04 marker with C1's x and y, then the XORed data,
		// then the hash, which decrypt reads as the last 32 bytes.
		baos.write(4);   //uncompress
		baos.write(Util.bigInteger2Bytes(c1.normalize().getXCoord().toBigInteger()));
		baos.write(Util.bigInteger2Bytes(c1.normalize().getYCoord().toBigInteger()));
		baos.write(c2);
		baos.write(c3);
		
		return baos.toByteArray();
	}
	
	/**
	 * SM2解密算法.
	 * 注意:本库c1默认使用uncompressed方式.
	 * 
	 * @param privateKey     私钥
	 * @param encryptedData  密文.长度必须大于 32 + 65 bytes.
    *                       c1默认使用uncompressed方式
	 * @return 解密后的数据
	 * @throws IOException
	 */
	public static byte [] decrypt(byte [] privateKey,byte [] encryptedData)throws IOException
	{
		if(privateKey == null || privateKey.length == 0)
		{
			return null;
		}
		
		if(encryptedData == null || encryptedData.length == 0)
		{
			return null;
		}
		
		// Splits by fixed offsets that match encrypt's layout, so input needs at least 97 bytes;
		// for example, a 105-byte ciphertext gives an 8-byte C2 at offsets 65 to 72.
		byte [] c1 = new byte[65];
		byte [] c2 = new byte[encryptedData.length - (32 + 65)];
		byte [] c3 = new byte[32];
		System.arraycopy(encryptedData, 0, c1, 0, 65);
		System.arraycopy(encryptedData, 65, c2, 0, encryptedData.length - (32 + 65));
		System.arraycopy(encryptedData, encryptedData.length - 32, c3, 0, 32);
		
		/* 解析 C1 */
		Sm2Params sm2params = new Sm2Params();
		ECPoint p1 = sm2params.ecc_curve.decodePoint(c1);
		
		/* 计算[dB]C1 */
		BigInteger dB = new BigInteger(1, privateKey);
		// Because P = [dB]G, [dB]C1 equals the [k]P used in encryption, so the same x2, y2 and
		// keystream come out.
		ECPoint p2 = p1.multiply(dB);
		
		/* 计算t */
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(Util.bigInteger2Bytes(p2.normalize().getXCoord().toBigInteger()));
		baos.write(Util.bigInteger2Bytes(p2.normalize().getYCoord().toBigInteger()));
		byte [] t = KDF(baos.toByteArray(), c2.length*8);
		// Returns null only when every byte of t is zero, matching encrypt's retry rule; the scan
		// stops at the first nonzero byte.
		for(int i=0;i<t.length;i++)
		{
			if(t[i] == 0)
			{
				if(i == t.length - 1)
				{
					return null;
				}
				continue;
			}
			break;
		}		
		
		/* 计算M = C2 异或 t*/
		byte [] sourceData = new byte[c2.length];
		for(int i=0;i<c2.length;i++)
		{
			sourceData[i] = (byte)(c2[i] ^ t[i]);
		}
		
		/* 计算 Hash(x2 || M || y2)判断是否等 C3*/
		baos.reset();
		baos.write(Util.bigInteger2Bytes(p2.normalize().getXCoord().toBigInteger()));
		baos.write(sourceData);
		baos.write(Util.bigInteger2Bytes(p2.normalize().getYCoord().toBigInteger()));
		byte [] u = Sm3.hash(baos.toByteArray());
        // A mismatch means the key, C1 and C2 don't belong together, so null is returned instead
        // of the wrong plain data.
        if(!Arrays.equals(u, c3))
        {
        	return null;
        }
        
        return sourceData;
	}
	
	/**
	 * SM2签名计算
	 * @param idA   用户标身份类型
	 * @param privateKey     私钥
	 * @param sourceData     源数据
	 * @return               签名结果
	 * @throws IOException 
	 */
    public final static byte [] sign(byte [] idA,byte [] privateKey,byte [] sourceData) throws IOException
    {
    	if(privateKey == null || privateKey.length == 0)
		{
			return null;
		}
		
		if(sourceData == null ||sourceData.length == 0)
		{
			return null;
		}
    	/* 公钥私钥 */
    	BigInteger dA = new BigInteger(1,privateKey);
    	
    	/* 确定椭圆曲线DP M */
    	Sm2Params sm2params = new Sm2Params();
    	
    	// The public key is derived as [dA]G, so callers pass only the private key, and ZA uses
    	// the same point that verify decodes from the public key bytes.
    	ECPoint publicKey = sm2params.ecc_G.multiply(dA); //计算公钥
    	byte [] zA = computeZA(idA,sm2params,publicKey);
    	
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	baos.write(zA);
    	baos.write(sourceData);
    	
    	Sm3 sm3 = new Sm3();
    	sm3.update(baos.toByteArray());
    	
        // e is the SM3 digest of ZA || message, read as a non-negative integer.
        BigInteger e = new BigInteger(1,sm3.digest());
        BigInteger k = null;
        ECPoint kp = null;
        BigInteger x1 = null;
        BigInteger r = null;
        BigInteger s = null;
        
        do
        {
            /* 产生随机数k */
            k = new BigInteger(sm2params.ecc_n.bitLength(),new SecureRandom());
            
            /* 计算椭圆曲线点 */
            kp = sm2params.ecc_G.multiply(k);
            
            /* 计算 r */
            x1 = kp.normalize().getXCoord().toBigInteger();
            // r = (e + x1) mod n; the loop draws a new k and repeats whenever the while condition
            // rejects this r.
            r = e.add(x1).mod(sm2params.ecc_n);
        }while(r.equals(BigInteger.ZERO) || r.add(k).equals(BigInteger.ONE));
        
        /* 计算s */
        BigInteger s_1 = dA.add(BigInteger.ONE).modInverse(sm2params.ecc_n); //求逆元
        BigInteger s_2 = k.subtract(r.multiply(dA));
        s = s_1.multiply(s_2).mod(sm2params.ecc_n);
        
        // Fixed 64-byte layout with r in bytes 0 to 31 and s in bytes 32 to 63, the same offsets
        // that verify and verifyCertificate use.
        byte [] signData = new byte[64];
        System.arraycopy(Util.bigInteger2Bytes(r),0, signData, 0,32);
        System.arraycopy(Util.bigInteger2Bytes(s),0,signData,0+32,32);
    	
    	return signData;
    }

	/**
	 * SM2签名校验
	 * @param idA   用户标身份类型
	 * @param publicKey      公钥
	 * @param sourceData     源数据
	 * @param signData       用户签名数据
	 * @return               校验结果
	 * @throws IOException 
	 */
    public static boolean verify(byte [] idA,byte [] publicKey,byte [] sourceData,byte [] signData) throws IOException
    {
    	if(publicKey == null || publicKey.length == 0)
    	{
    		return false;
    	}
    	
    	if(sourceData ==  null || sourceData.length == 0)
    	{
    		return false;
    	}
    	
    	/* r,s分别为signData的前32个字节,和后32个字节 */
    	BigInteger  r = new BigInteger(1,Arrays.copyOfRange(signData, 0, 32));
    	BigInteger  s = new BigInteger(1,Arrays.copyOfRange(signData,32, 64));
    	
    	Sm2Params sm2params = new Sm2Params();
    	
    	/* 1 校验 r,s是否在[1,n-1]*/
    	if((r.compareTo(BigInteger.ZERO) != 1)||(r.compareTo(sm2params.ecc_n) != -1)||
    	   (s.compareTo(BigInteger.ZERO) != 1)||(s.compareTo(sm2params.ecc_n) != -1))
    	{
    		return false;
    	}
    	
    	ECPoint p_publicKey = sm2params.ecc_curve.decodePoint(publicKey); //把公钥还原为椭圆曲线点
    	
    	byte [] zA = computeZA(idA, sm2params, p_publicKey);
    	
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	baos.write(zA);
    	baos.write(sourceData);
    	BigInteger e = new BigInteger(1,Sm3.hash(baos.toByteArray()));
    	// With t = 0 the check point below would not depend on the public key at all, so the
    	// signature is rejected.
    	BigInteger t = r.add(s).mod(sm2params.ecc_n);
    	if(t.equals(BigInteger.ZERO))
    	{
    		return false;
    	}
    	
    	/* 计算椭圆曲线点（x，y） */
    	ECPoint p1 = sm2params.ecc_G.multiply(s).add(p_publicKey.multiply(t));
    	BigInteger x1 = p1.normalize().getXCoord().toBigInteger();
    	BigInteger R = e.add(x1).mod(sm2params.ecc_n);
    	
    	/*如果 R = r 验证通过 */
    	if(R.equals(r))
    	{
    		return true;
    	}
    	else
    	{
    		return false;
    	}
    }
    
    /**
     * SM2计算Z(A)
     * @param idA    用户标身份类型
     * @param sm2params  SM2曲线参数
     * @param publicKey  公钥
     * @return   Z(A)
     * @throws IOException 
     */
    private static byte [] computeZA(byte [] idA,Sm2Params sm2params,ECPoint publicKey) throws IOException
    {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// ZA hashes the identity's bit length, the identity, a, b, G's coordinates and the public
		// key's coordinates in that order; a null idA throws NullPointerException here.
		baos.write(Util.int2ByteArray(idA.length*8));
		baos.write(idA);
		baos.write(Util.bigInteger2Bytes(sm2params.ecc_a));
		baos.write(Util.bigInteger2Bytes(sm2params.ecc_b));
		baos.write(Util.bigInteger2Bytes(sm2params.ecc_G.normalize().getXCoord().toBigInteger()));
		baos.write(Util.bigInteger2Bytes(sm2params.ecc_G.normalize().getYCoord().toBigInteger()));
		baos.write(Util.bigInteger2Bytes(publicKey.normalize().getXCoord().toBigInteger()));
		baos.write(Util.bigInteger2Bytes(publicKey.normalize().getYCoord().toBigInteger()));
    	
		return Sm3.hash(baos.toByteArray());
    }
    
    /**
     * 密钥派生函数
     */
    private static byte [] KDF(byte [] z,int klen) throws IOException 
    {
    	ByteArrayOutputStream k = new ByteArrayOutputStream();
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	int ct = 1;
    	byte [] H = null;
    	// Runs ceil(klen/256) rounds, each hashing z with a 4-byte big-endian counter that starts
    	// at 1; each digest is appended one round late so that the last one can be trimmed.
    	for(int i=1;i<=(int)Math.ceil(klen/(256.0));i++)
    	{  //ceil上界取整
    		if(i != 1)
    		{
    			k.write(H);
    		}
    		
    		baos.write(z);
    		baos.write((ct >> 24)&0xff);
    		baos.write((ct >> 16)&0xff);
    		baos.write((ct >> 8)&0xff);
    		baos.write(ct & 0xff);
    		Sm3 sm3 = new Sm3();
    		sm3.update(baos.toByteArray());
    		H = sm3.digest();
    		ct++;
    		
    		baos.reset();
    	}
    	
    	// When klen is a multiple of 256 the last digest is kept whole, otherwise only its first
    	// (klen mod 256)/8 bytes; for example, 40 bytes of data give klen 320, so two rounds
    	// produce the first digest whole plus 8 bytes of the second, 40 bytes in all.
    	if(Math.ceil(klen/(256.0))==Math.floor(klen/(256.0)))
    	{  //floor下界取整
    	  k.write(H);
    	}
    	else
    	{
    		k.write(H,0,(klen - ((int)(256.0*Math.floor(klen/(256.0)))))/8);
    	}
    	return k.toByteArray();
    }
    
    /**
     * 对数字证书的验证
     */
    protected static boolean verifyCertificate(byte[] idA, byte[] csCert) {
    	ASN1Sequence seq = null;
    	try {
    		//解析证书
    		ASN1InputStream aIn = new ASN1InputStream(new ByteArrayInputStream(csCert));
    		seq = (ASN1Sequence)aIn.readObject();
    		Certificate cert = Certificate.getInstance(seq);
    		//判断时间的有效性
    		if (cert.getEndDate().getDate().before(new Date()) ||cert.getStartDate().getDate().after(new Date())) {
    			return false;
    		}
    		//提取公钥
    		byte[] keyBitString = cert.getSubjectPublicKeyInfo().getPublicKeyData().getEncoded();
    		// The encoded bit string starts with its tag, length and unused-bits bytes; for a
    		// 65-byte uncompressed point that is 03 42 00 04, so skipping four bytes leaves pk
    		// with the 64 bytes of x and y.
    		byte[] pk = new byte[keyBitString.length - 4];
    		System.arraycopy(keyBitString, 4, pk, 0, pk.length);
    		//提取签名 （仅支持于sm2-sm3）
    		ASN1Sequence rs = ASN1Sequence.getInstance(cert.getSignature().getOctets());
    		byte[] signature = new byte[64];
    		System.arraycopy(Util.bigInteger2Bytes(ASN1Integer.getInstance(rs.getObjectAt(0)).getValue()), 0, signature, 0, 32);
    		System.arraycopy(Util.bigInteger2Bytes(ASN1Integer.getInstance(rs.getObjectAt(1)).getValue()), 0, signature, 32, 32);
    		
    		//判断是否有效
    		Sm2 sm2 = new Sm2();
    		sm2.setKey(pk);
            //获取待签名数据包
    		boolean exist = false;
    		int length = 0;
    		int index = 0;
    		// Treats the second 0x30 byte as the start of the signed certificate body and reads a
    		// two-byte length from offsets i+2 and i+3; for example, with 30 82 02 F0 30 82 02 95
    		// the body starts at index 4 with length 0x0295 = 661, so 665 bytes are copied.
    		for (int i = 0; i < csCert.length; i++) {
				if (csCert[i] != 0x30) {
					continue;
				}
				if (exist) {
					length =((csCert[i + 2] & 0xFF) << 8) | (csCert[i + 3] & 0xFF);
					index = i;
					break;
				}
				else{
					exist = true;
				}
			}
    		byte[] sourceData = new byte[length + 4];
    		System.arraycopy(csCert, index, sourceData, 0, length + 4);
			return sm2.verify(idA, sourceData, signature);
		} catch (Exception e) {
			// Any parse, cast or index exception is printed and the method reports false.
			e.printStackTrace();
		}
		return false;    	
	}
}
