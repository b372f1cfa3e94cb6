/*
 * Computes the 16-byte MD5 digest of input, or returns null when MD5 is unavailable.
 */
package util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {
	 public  static final byte[] md5(byte[] input){
         byte[] digest = null;
         MessageDigest md;
         
 		try {
 			md = MessageDigest.getInstance("MD5");
 		} catch (NoSuchAlgorithmException e) {  		
 			return digest;
 		}
 		md.update(input);
 		digest = md.digest();
 		
 		return digest;
	}
}
