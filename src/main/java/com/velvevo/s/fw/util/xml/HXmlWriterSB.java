/*
 * Writes XML by appending markup pieces to a StringBuffer supplied by the caller. An element is
 * built as hWriteStartTag, any hWriteAttribut calls, then hWriteEndOpenTag or hWriteEndEmptyTag,
 * its content, and hWriteCloseTag. Nothing tracks nesting or checks names, so callers must keep
 * open and close calls balanced. Text and attribute values are escaped through hWriteText, while
 * tag names and fragments are appended as given.
 */
package com.velvevo.s.fw.util.xml;

public class HXmlWriterSB implements IHXmlWriter {

	/**
	 * Every method appends here, so a null buffer makes each write throw NullPointerException.
	 */
	StringBuffer fBuf = null;
	
	public HXmlWriterSB(StringBuffer pBuf){
		fBuf = pBuf;
	}
	
	/**
	 * A null encoding writes a utf-8 declaration; both forms end the declaration with a newline.
	 */
	public void hWriteHeaderXml(String pEncoding) throws Exception {
		if (pEncoding == null) {
			fBuf.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n");
		} else {
			fBuf.append("<?xml version=\"1.0\" encoding=\"");
			fBuf.append(pEncoding);
			fBuf.append("\" ?>\n");
		}
	}
	
	/**
	 * Writes nothing when the name or the value is null. The value goes through hWriteText, which
	 * turns '"' into &quot; so the quoted value stays closed.
	 */
	public void hWriteAttribut(String pNomAttribut, String pContenu) throws Exception {
		if (pNomAttribut != null && pContenu != null) {
			fBuf.append(' ');
			fBuf.append(pNomAttribut);
			fBuf.append("=\"");
			hWriteText(pContenu);
			fBuf.append('"');
		}
	}
		
	/**
	 * Leaves the tag unclosed so attributes can follow, and must be finished by hWriteEndOpenTag
	 * or hWriteEndEmptyTag.
	 */
	public void hWriteStartTag(String pNomTag) throws Exception {
		fBuf.append('<');
		fBuf.append(pNomTag);
	}

	public void hWriteEndOpenTag() throws Exception {
		fBuf.append('>');
	}
	
	public void hWriteEndEmptyTag() throws Exception {
		fBuf.append("/>");
	}

	/**
	 * Null content still writes an open and close pair, e.g. <a></a>, not <a/>.
	 */
	public void hWriteTag(String pNomTag, String pContenu) throws Exception {
		fBuf.append('<');
		fBuf.append(pNomTag);
		fBuf.append('>');
		if (pContenu != null) hWriteText(pContenu);
		fBuf.append("</");
		fBuf.append(pNomTag);
		fBuf.append('>');
	}

	public void hWriteEmptyTag(String pNomTag) throws Exception {
		fBuf.append('<');
		fBuf.append(pNomTag);
		fBuf.append("/>");
	}

	public void hWriteCloseTag(String pNomTag) throws Exception {
		fBuf.append("</");
		fBuf.append(pNomTag);
		fBuf.append('>');
	}

	public void hWriteOpenTag(String pNomTag) throws Exception {
		fBuf.append('<');
		fBuf.append(pNomTag);
		fBuf.append('>');
	}

	/**
	 * Only < > & and " are escaped, and every other character is appended as is. For example,
	 * a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
	 */
	public void hWriteText(String pTexte) throws Exception {
		if (pTexte == null) return;
		for (int i = 0; i < pTexte.length(); i++) {
			char vCar = pTexte.charAt(i);
			switch (vCar) {
			case '<':
				fBuf.append("&lt;");
				break;
			case '>':
				fBuf.append("&gt;");
				break;
			case '&':
				fBuf.append("&amp;");
				break;
			case '"':
				fBuf.append("&quot;");
				break;
			default:
				fBuf.append(vCar);
			}
		}
	}

	/**
	 * The fragment is not escaped, so it must already be well-formed markup.
	 */
	public void hWriteXmlFragment(String pFragment) throws Exception {
		fBuf.append(pFragment);
	}

	/**
	 * Nothing to flush or release, since the buffer belongs to the caller.
	 */
	public void hClose() throws Exception {
	}

	public void hWriteText(char[] pCh, int pStart, int pLength)
			throws Exception {
		// A null array, a length of zero or less, or a start at or past the end writes nothing.
		if (pCh == null || pLength <= 0 || pStart >= pCh.length) return;
		// Clamps the end to the array length; e.g. start 7 and length 10 on a 9-char array write
		// indices 7 and 8 only.
		int vEnd = Math.min(pCh.length, pStart+pLength);
		for (int i=pStart; i<vEnd; i++) {
			char vCar = pCh[i];
			// Same escaping as the String form of hWriteText.
			switch (vCar) {
			case '<':
				fBuf.append("&lt;");
				break;
			case '>':
				fBuf.append("&gt;");
				break;
			case '&':
				fBuf.append("&amp;");
				break;
			case '"':
				fBuf.append("&quot;");
				break;
			default:
				fBuf.append(vCar);
			}
		}
	}
}
