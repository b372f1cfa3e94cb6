/*
 * Converts between bytes and Base64 text with '=' padding. encode packs each group of three bytes
 * into four characters from alphabet, and decode uses decodeTable, built once in the static block,
 * to turn characters back into 6-bit values.
 */
package util;

import lombok.SneakyThrows;

public class Base64 {

	/**
	 * Index 64, the last entry, is the padding character; encode uses it for positions that have
	 * no input byte.
	 */
	private static char[] alphabet = new char[] { 'A', 'B', 'C', 'D', 'E', 'F',
			'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S',
			'T', 'U', 'V', 'W', 'X', 'Y', 'Z', 'a', 'b', 'c', 'd', 'e', 'f',
			'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's',
			't', 'u', 'v', 'w', 'x', 'y', 'z', '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', '+', '/', '=' };

	private static byte[] decodeTable;
	static {
		// Every entry starts at -1, so decode skips padding and any character outside the
		// alphabet; the loops then give letters, digits and the two symbols their positions in
		// alphabet.
		decodeTable = new byte[256];

		for (int index = 0; index < 256; index++)
			decodeTable[index] = -1;

		for (int index = 65; index <= 90; index++)
			decodeTable[index] = (byte) (index - 65);

		for (int index = 97; index <= 122; index++)
			decodeTable[index] = (byte) (index + 26 - 97);

		for (int index = 48; index <= 57; index++)
			decodeTable[index] = (byte) (index + 52 - 48);

		decodeTable[43] = 62;
		decodeTable[47] = 63;
	}

	public static char[] encode(byte[] dec) {
		// Each started group of three bytes yields four chars; e.g. the single byte 0x4D gives val
		// 0x4D0000, written as "TQ==".
		char[] enc = new char[((dec.length + 2) / 3) * 4];
		for (int i = 0, j = 0; i < dec.length;) {
			boolean hasSecondByte = false;
			boolean hasThirdByte = false;
			int val = (dec[i++] & 0xFF) << 8;

			if (i < dec.length) {
				val |= (dec[i++] & 0xFF);
				hasSecondByte = true;
			}

			val <<= 8;

			if (i < dec.length) {
				val |= (dec[i++] & 0xFF);
				hasThirdByte = true;
			}

			enc[j + 3] = alphabet[hasThirdByte ? (val & 0x3F) : 64];
			val >>= 6;

			enc[j + 2] = alphabet[hasSecondByte ? (val & 0x3F) : 64];
			val >>= 6;

			enc[j + 1] = alphabet[val & 0x3F];
			val >>= 6;

			enc[j + 0] = alphabet[val & 0x3F];
			j += 4;
		}
		return enc;
	}

	@SneakyThrows
	public static byte[] decode(char[] enc) {
		int len = (enc.length + 3) / 4 * 3;
		// trailing padding shortens the decoded data
		if (enc.length > 0 && enc[enc.length - 1] == '=')
			len--;
		if (enc.length > 1 && enc[enc.length - 2] == '=')
			len--;

		byte[] dec = new byte[len];

		int j = 0;
		for (int i = 0, code = 0, bits = 0; i < enc.length; i++) {
			byte val = decodeTable[((int) enc[i]) & 0xFF];

			if (val >= 0) {
				bits += 6;

				code <<= 6;

				code |= val;

				if (bits >= 8) {
					bits -= 8;

					// Example "TQ==": T=19 and Q=16 give code 1232 and 12 bits, so the byte is
					// 1232>>4 = 77 (0x4D), with 4 bits left over.
					dec[j++] = (byte) ((code >> bits) & 0xFF);
				}
			}
		}

		// Skipped characters or '=' before the end make j differ from len; SneakyThrows lets this
		// checked Exception escape undeclared.
		if (j != dec.length) {
			throw new Exception("miscalculated data length!");
		}
		return dec;
	}
}
