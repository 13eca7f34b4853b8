/*
 * Command-line demo that generates an SM2 key pair and prints both keys in hex. It encrypts and
 * decrypts args[0], then signs and verifies it under a fixed 16-byte ID. If args[1] is given, it
 * also verifies the DER certificate file at that path with the same ID.
 */
package cn.galrirel.security.sm;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.bouncycastle.util.encoders.Hex;

/**
 * 示例: Example MESSAGE [CERT.der]
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		byte [] id = "1234567812345678".getBytes();
		// args[0] is required; without it this throws ArrayIndexOutOfBoundsException before any
		// key is made.
		byte [] message = args[0].getBytes("UTF-8");
		Sm2Params keys = new Sm2Params();
		keys.genarateKeyPair();
		System.out.println("public key:  " + Hex.toHexString(keys.publicKey));
		System.out.println("private key: " + Hex.toHexString(keys.privateKey));

		byte [] encrypted = Sm2Operation.encrypt(keys.publicKey, message);
		System.out.println("ciphertext:  " + Hex.toHexString(encrypted));
		System.out.println("decrypted:   " + new String(Sm2Operation.decrypt(keys.privateKey, encrypted), "UTF-8"));

		byte [] signature = Sm2Operation.sign(id, keys.privateKey, message);
		System.out.println("signature:   " + Hex.toHexString(signature));
		System.out.println("verified:    " + Sm2Operation.verify(id, keys.publicKey, message, signature));

		if(args.length > 1)
		{
			System.out.println("certificate " + args[1] + " verified: "
				+ Sm2Operation.verifyCertificate(id, Files.readAllBytes(Paths.get(args[1]))));
		}
	}
}
