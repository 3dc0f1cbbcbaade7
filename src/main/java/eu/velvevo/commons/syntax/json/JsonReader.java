/*
 * Parses JSON text by recursive descent and reports each value to an IJsonHandler as events,
 * building no tree itself. parseValue stores the input and a cursor in fields, then readValue
 * dispatches on the first character to the reader for that kind, and objects and arrays call
 * readValue again for each member. Every reader starts just after the character that selected it
 * and leaves fPos after the text it consumed. A handler must be set before parsing, since every
 * value goes through it.
 */
package eu.velvevo.commons.syntax.json;

import eu.velvevo.commons.util.coder.HexaUtils;
import eu.velvevo.commons.util.lang.ScException;

public class JsonReader {
	/**
	 * Index of the next unread character in fSrc, shared by all readers.
	 */
	protected int fPos;
	protected int fLength;
	protected CharSequence fSrc;
	protected IJsonHandler fHandler;
	/**
	 * Reused scratch buffer for keys, strings and number text; handlers receive it directly and
	 * the next string or number overwrites it, so a handler that keeps the text must copy it.
	 */
	protected StringBuilder fBuf = new StringBuilder(64);

	/**
	 * Parse one JSON value and report it to the current handler.
	 * 
	 * @param pJson
	 *          JSON string.
	 * @return Position after the value and its trailing whitespace.
	 * @throws ScException
	 *           If the input string is {@code null} or contains a syntax error.
	 */
	public int parseValue(CharSequence pJson) {
		return parseValue(pJson, 0);
	}

	/**
	 * Only one value is read and the rest of the input is not checked, so concatenated values can
	 * be read by passing the returned position back in: for "1 2" the first call returns 2.
	 */
	public int parseValue(CharSequence pJson, int pStart) {
		if (pJson == null)
			throw new ScException("Input string may not be null");
		fPos = pStart;
		fLength = pJson.length();
		fSrc = pJson;
		readValue();
		consumeWhitespace();
		return fPos;
	}

	public void setJsonHandler(IJsonHandler pHandler) {
		fHandler = pHandler;
	}

	public IJsonHandler getJsonHandler() {
		return fHandler;
	};

	/**
	 * Skips leading whitespace, consumes the first character and dispatches on it; at end of
	 * input, whether the text is empty or a member value is missing as in {"a": , it fails with
	 * "Empty JSON string".
	 */
	@SuppressWarnings("fallthrough")
	protected void readValue() {
		consumeWhitespace();
		if (fPos < fLength) {
			char vC = fSrc.charAt(fPos++);
			switch (vC) {
			case 't':
				readTrue();
				break;
			case 'f':
				readFalse();
				break;
			case 'n':
				readNull();
				break;
			case '"':
				readString();
				break;
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
			case '-':
				// The sign or first digit is already consumed, so it is handed over to start the
				// number text.
				readNumber(vC);
				break;
			case '{':
				readObject();
				break;
			case '[':
				readArray();
				break;
			default:
				throw new ScException("Unexpected token: " + vC);
			}
		} else
			throw new ScException("Empty JSON string");
	}

	/**
	 * The opening brace is already consumed. vNeedsComma is true right after a member, so a comma
	 * is only accepted then and a key only when it is false; a comma just before the closing brace
	 * leaves it false and is accepted, as in {"a":1,}.
	 */
	protected void readObject() {
		fHandler.startObject();
		boolean vNeedsComma = false;
		consumeWhitespace();
		while (fPos < fLength) {
			char vCar = fSrc.charAt(fPos++);
			switch (vCar) {
			case '}':
				fHandler.endObject();
				return;
			case ',':
				if (vNeedsComma)
					vNeedsComma = false;
				else
					throw new ScException("Unexpected comma in object literal");
				break;
			case '"':
				if (!vNeedsComma) {
					fillStringBuffer();
					fHandler.setKey(fBuf);
					// consume skips whitespace before the colon, and readValue skips the
					// whitespace after it.
					consume(':');
					readValue();
					vNeedsComma = true;
				} else
					throw new ScException("Missing comma in object literal");
				break;
			default:
				throw new ScException("Unexpected token in object literal");
			}
			consumeWhitespace();
		}
		throw new ScException("Unterminated object literal");
	}

	/**
	 * Unlike readObject this peeks without advancing, because the default branch hands the value's
	 * first character to readValue, which consumes it itself; ']' and ',' are stepped over
	 * explicitly. As in objects, [1,] is accepted while [,1] is not.
	 */
	protected void readArray() {
		fHandler.startArray();
		boolean vNeedsComma = false;
		consumeWhitespace();
		while (fPos < fLength) {
			char vCar = fSrc.charAt(fPos);
			switch (vCar) {
			case ']':
				++fPos;
				fHandler.endArray();
				return;
			case ',':
				if (vNeedsComma)
					vNeedsComma = false;
				else
					throw new ScException("Unexpected comma in array literal");
				++fPos;
				break;
			default:
				if (!vNeedsComma) {
					readValue();
					vNeedsComma = true;
				} else
					throw new ScException("Missing comma in array literal");
				break;
			}
			consumeWhitespace();
		}
		throw new ScException("Unterminated array literal");
	}

	protected void readString() {
		fillStringBuffer();
		fHandler.setString(fBuf);
	}

	/**
	 * Greedily collects every character that may occur in a number and leaves the final syntax
	 * check to Double.parseDouble, so text such as "1-2" is collected whole and rejected there.
	 * Every number reaches the handler as a double.
	 */
	protected void readNumber(char first) {
		fBuf.setLength(0);
		fBuf.append(first);
		while (fPos < fLength) {
			char car = fSrc.charAt(fPos);
			if (Character.isDigit(car) || car == '-' || car == '+' || car == '.' || car == 'e' || car == 'E') {
				fPos++;
				fBuf.append(car);
			} else {
				break;
			}
		}
		String num = fBuf.toString();
		try {
			int numLength = num.length();
			// Finds the first digit and rejects a zero followed by another digit: "-012" fails at
			// the '0', while "0.5" and "0" pass. This ScException is not caught by the
			// NumberFormatException handler below.
			for (int i = 0; i < numLength; i++) {
				char c = num.charAt(i);
				if (Character.isDigit(c)) {
					if (c == '0' && numLength > i + 1 && Character.isDigit(num.charAt(i + 1))) {
						throw new ScException("Unsupported number format: " + num);
					}
					break;
				}
			}
			double vDval = Double.parseDouble(num);
			fHandler.setNumber(vDval);
		}
		catch (NumberFormatException nfx) {
			throw new ScException("Unsupported number format: " + num);
		}
	}

	protected void readTrue() {
		// The length guard comes first so the charAt calls never run past the end; the character
		// after the literal is not checked, so "truex" reports true and leaves the cursor on 'x'
		// for the caller.
		if ((fLength - fPos) < 3 || fSrc.charAt(fPos) != 'r' || fSrc.charAt(fPos + 1) != 'u' || fSrc.charAt(fPos + 2) != 'e')
			throw new ScException("Unexpected token: t");
		fPos += 3;
		fHandler.setBoolean(true);
	}

	protected void readFalse() {
		if ((fLength - fPos) < 4 || fSrc.charAt(fPos) != 'a' || fSrc.charAt(fPos + 1) != 'l' || fSrc.charAt(fPos + 2) != 's' || fSrc.charAt(fPos + 3) != 'e')
			throw new ScException("Unexpected token: f");
		fPos += 4;
		fHandler.setBoolean(false);
	}

	protected void readNull() {
		if ((fLength - fPos) < 3 || fSrc.charAt(fPos) != 'u' || fSrc.charAt(fPos + 1) != 'l' || fSrc.charAt(fPos + 2) != 'l')
			throw new ScException("Unexpected token: n");
		fPos += 3;
		fHandler.setNull();
	}

	/**
	 * Skips only the four JSON whitespace characters: space, line feed, carriage return and tab.
	 */
	protected void consumeWhitespace() {
		while (fPos < fLength) {
			char vCar = fSrc.charAt(fPos);
			switch (vCar) {
			case 0x20:
			case 0x0A:
			case 0x0D:
			case 0x09:
				++fPos;
				continue;
			}
			break;
		}
	}

	protected void consume(char pToken) {
		consumeWhitespace();
		if (fPos >= fLength)
			throw new ScException("Expected " + pToken + " but reached end of stream");
		char vCar = fSrc.charAt(fPos++);
		if (vCar == pToken)
			return;
		throw new ScException("Expected " + pToken + " found " + vCar);
	}

	/**
	 * Reads string contents after the opening quote into fBuf, decoding escapes, and leaves fPos
	 * after the closing quote. Raw characters up to 0x1F are rejected, and besides the JSON
	 * escapes \' is also accepted.
	 */
	@SuppressWarnings("fallthrough")
	protected void fillStringBuffer() {
		fBuf.setLength(0);
		while (fPos < fLength) {
			char vC = fSrc.charAt(fPos++);
			if (vC <= 0x1F)
				throw new ScException("String contains control character");
			switch (vC) {
			case '\\':
				if (fPos >= fLength)
					throw new ScException("Unterminated string");
				vC = fSrc.charAt(fPos++);
				switch (vC) {
				case '"':
					fBuf.append('"');
					break;
				case '\'':
					fBuf.append('\'');
					break;
				case '\\':
					fBuf.append('\\');
					break;
				case '/':
					fBuf.append('/');
					break;
				case 'b':
					fBuf.append('\b');
					break;
				case 'f':
					fBuf.append('\f');
					break;
				case 'n':
					fBuf.append('\n');
					break;
				case 'r':
					fBuf.append('\r');
					break;
				case 't':
					fBuf.append('\t');
					break;
				case 'u':
					if (fLength - fPos < 5)
						throw new ScException("Invalid character code: \\u" + fSrc.subSequence(fPos, fLength));
					try {
						fBuf.append((char) HexaUtils.decodeHexa(fSrc.charAt(fPos++), fSrc.charAt(fPos++), fSrc.charAt(fPos++), fSrc.charAt(fPos++)));
					}
					catch (NumberFormatException nfx) {
						// All four arguments were evaluated, moving fPos by four, before the
						// decode ran, so fPos - 4 is where the hex digits start.
						throw new ScException("Invalid character code: " + fSrc.subSequence(fPos - 4, fPos));
					}
					break;
				default:
					throw new ScException("Unexpected character in string: '\\" + vC + "'");
				}
				break;
			case '"':
				return;
			default:
				fBuf.append(vC);
			}
		}
		throw new ScException("Unterminated string literal");
	}

}
