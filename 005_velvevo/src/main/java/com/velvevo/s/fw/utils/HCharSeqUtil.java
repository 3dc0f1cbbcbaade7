/*
 * Turns ints into strings, reusing cached text for values from -200 to 200, and strips accents
 * from a character sequence by mapping selected Latin-1 letters to plain ASCII ones. The two
 * methods share no state; only the int conversion uses the static caches.
 */
package com.velvevo.s.fw.utils;

public class HCharSeqUtil {

	/**
	 * Slot n holds the text of n for 0..200 and is filled on the first request for that value.
	 */
	protected static final String[] sCacheIntStringPos = new String[201];
	/**
	 * Slot n holds the text of -n for -200..-1; slot 0 stays unused because zero goes to the
	 * positive table.
	 */
	protected static final String[] sCacheIntStringNeg = new String[201];
	
	/**
	 * Values in -200..200 return cached text, others a fresh string each call; e.g. 42 fills
	 * sCacheIntStringPos[42], -7 fills sCacheIntStringNeg[7], and 500 is never cached.
	 */
	public static final String hGetIntToString(int pInt){
		if(pInt>=0){
			if(pInt<sCacheIntStringPos.length){
				String vRes = sCacheIntStringPos[pInt];
				if (vRes == null) {
					vRes = sCacheIntStringPos[pInt] = Integer.toString(pInt);
				}
				return vRes;
			}
		}
		else if(pInt>-sCacheIntStringNeg.length){
			String vRes = sCacheIntStringNeg[-pInt];
			if (vRes == null) {
				vRes = sCacheIntStringNeg[-pInt] = Integer.toString(pInt);
			}
			return vRes;
		}
		return Integer.toString(pInt);
	}

	public static final CharSequence stringWithoutAccent(CharSequence pCharSeq) throws Exception {
		int vLen = pCharSeq.length();
		int i = 0;
		// Scans the leading ASCII run; when the whole sequence is ASCII or empty, the input itself
		// is returned with no copy.
		for (; i < vLen && pCharSeq.charAt(i) < 128; i++){}
		if (i < vLen) {
			StringBuffer vBuf = new StringBuffer(pCharSeq.length());
			// Copies the ASCII prefix already checked by the scan.
			for (int j = 0; j < i; j++) {
				vBuf.append(pCharSeq.charAt(j));
			}
			for (int j = i; j < vLen; j++) {
				char vCh = pCharSeq.charAt(j);
				if (vCh < 128) {
					vBuf.append(vCh);
				} else
					switch (vCh) {
					case 200: // È
					case 201: // É
					case 202: // Ê
					case 203: // Ë
						vBuf.append('E');
						break;
					case 192: // À
					case 193: // Á
					case 194: // Â
					case 195: // Ã
					case 196: // Ä
					case 197: // Å
						vBuf.append('A');
						break;
					case 231: // ç
						vBuf.append('c');
						break;
					case 199: // Ç
						vBuf.append('C');
						break;
					case 204: // Ì
					case 205: // Í
					case 206: // Î
					case 207: // Ï
						vBuf.append('I');
						break;
					case 217: // Ù
					case 218: // Ú
					case 219: // Û
					case 220: // Ü
						vBuf.append('U');
						break;
					case 232: // è
					case 233: // é
					case 234: // ê
					case 235: // ë
						vBuf.append('e');
						break;
					case 236: // ì
					case 237: // í
					case 238: // î
					case 239: // ï
						vBuf.append('i');
						break;
					case 210: // Ò
					case 211: // Ó
					case 212: // Ô
					case 213: // Õ
					case 214: // Ö
						vBuf.append('O');
						break;
					case 249: // ù
					case 250: // ú
					case 251: // û
					case 252: // ü
						vBuf.append('u');
						break;
					case 242: // ò
					case 243: // ó
					case 244: // ô
					case 245: // õ
					case 246: // ö
						vBuf.append('o');
						break;
					case 224: // à
					case 225: // á
					case 226: // â
					case 227: // ã
					case 228: // ä
					case 229: // å
						vBuf.append('a');
						break;
					case 128: // EURO
						vBuf.append('e');
						break;
					case 209: // Ñ
						vBuf.append('N');
						break;
					case 241: // ñ
						vBuf.append('n');
						break;
					}
			}
			// When every char was dropped, the result is "x" rather than empty; an empty input
			// never gets here because the scan returns it unchanged.
			if (vBuf.length() == 0) vBuf.append('x');
			return vBuf.toString();
		}
		return pCharSeq;
	}

}
