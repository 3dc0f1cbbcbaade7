/*
 * HLogMessage is a log entry that records its creation time and thread and holds an optional type
 * and a text. Entries link through fFather into a chain. hGetString and hGetHtml walk from this
 * entry up through each father and render every one with hWriteString or hWriteHtml. hWriteXml
 * instead nests each father inside the element it writes. The Throwable constructor uses the
 * exception's printed stack trace as the text.
 */
package com.velvevo.s.fw.log;

import com.velvevo.s.fw.util.xml.IHXmlWriter;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.Date;

public class HLogMessage implements IHLogMessage {
	// line separator
	static String sLineSeparator = System.getProperty("line.separator"); // $NON-NLS-1$

	/**
	 * When fType is null, hWriteString and hWriteHtml omit the type prefix.
	 */
	protected String fType = null; 
	
	protected IHLogMessage fFather = null;
	
	protected String fText = null;

	protected String fThreadName = null;

	protected Date fTimeStamp = null;

	public HLogMessage(String pText) {
		xInit();
		fText = pText;
	}

	public HLogMessage(String pText, String pType) {
		xInit();
		fText = pText;		
		fType = pType;
	}

	public HLogMessage(Throwable pException) {
		xInit();
		fType = TYPE_EXCEPTION;
		fText = xReadStackTrace(pException);	
	}

	/**
	 * Recurses through fathers and returns the entry that has no father, which is this entry when
	 * fFather is null.
	 */
	public IHLogMessage hGetAncetre() {
		IHLogMessage vResultat = this;
		if (fFather != null)
			vResultat = fFather.hGetAncetre();
		return vResultat;
	}
	
	public final String hGetType() {
		return fType;
	}	
	
	public IHLogMessage hGetFather() {
		return fFather;
	}

	public String hGetHtml() {
		StringBuffer vResult = new StringBuffer(256);
		IHLogMessage vLogMessage = this;
		// The first pass counts the chain length so that each row's cell can span the remaining
		// columns. For a chain of 3, row 0 gets colspan 3, row 1 gets one spacer and colspan 2,
		// and row 2 gets two spacers and a plain cell, since 3 minus 2 is 1.
		int vHierarchie = 0;
		while (vLogMessage != null) {
			vHierarchie++;
			vLogMessage = vLogMessage.hGetFather();
		}
		int vNumeroMess = 0;
		vLogMessage = this;
		vResult.append("<table>"); //$NON-NLS-1$
		while (vLogMessage != null) {
			vResult.append("<tr>");	 //$NON-NLS-1$
			for (int i=0; i<vNumeroMess; i++) vResult.append("<td width=\"20\">&nbsp;</td>"); //$NON-NLS-1$			
			if (vHierarchie-vNumeroMess>1) {
				vResult.append("<td colspan=\""); //$NON-NLS-1$
				vResult.append(vHierarchie-vNumeroMess);
				vResult.append("\">"); //$NON-NLS-1$
			} else
				vResult.append("<td>"); //$NON-NLS-1$
			vLogMessage.hWriteHtml(vResult);
			vResult.append("</td></tr>"); //$NON-NLS-1$
			vNumeroMess++;
			vLogMessage = vLogMessage.hGetFather();
		}
		vResult.append("</table>"); //$NON-NLS-1$
		return vResult.toString();
	}
	
	public void hWriteXml(IHXmlWriter pWriter, boolean pWithFathers) throws Exception {
		pWriter.hWriteStartTag("message"); //$NON-NLS-1$
		pWriter.hWriteAttribut("type", fType); //$NON-NLS-1$
		pWriter.hWriteAttribut("thread", fThreadName); //$NON-NLS-1$
		// xInit sets fTimeStamp in every constructor, so it is non-null here; it is written as
		// epoch milliseconds.
		pWriter.hWriteAttribut("ts", Long.toString(fTimeStamp.getTime())); //$NON-NLS-1$
		pWriter.hWriteAttribut("text", fText);  //$NON-NLS-1$
		// With fathers, the tag is left open and the father is written recursively as a child, so
		// the chain becomes nested message elements; otherwise the tag closes empty.
		if (pWithFathers && fFather != null) {
			pWriter.hWriteEndOpenTag();
			fFather.hWriteXml(pWriter, true);
			pWriter.hWriteCloseTag("message"); //$NON-NLS-1$
		} else {
			pWriter.hWriteEndEmptyTag();			
		}
	} 
	
	public String hGetString() {
		StringBuffer vResult = new StringBuffer(256);
		int vHierarchie = 0;
		IHLogMessage vLogMessage = this;
		while (vLogMessage != null) {
			vHierarchie++;
			// Each entry is prefixed with its 1-based depth, directly followed by the "--- "
			// header from hWriteString.
			vResult.append(vHierarchie);
			vLogMessage.hWriteString(vResult);
			vResult.append(sLineSeparator);
			vLogMessage = vLogMessage.hGetFather();
		}
		return vResult.toString();
	}

	public String hGetText() {
		return fText;
	}

	public String hGetThreadName() {
		return fThreadName;
	}

	public Date hGetTimeStamp() {
		return fTimeStamp;
	}

	public void hSetFather(IHLogMessage pFather) {
		fFather = pFather;
	}

	public void hSetTexte(String pText) {
		fText = pText;
	}

	public void hWriteHtml(StringBuffer pBuf) {
		pBuf.append("<div>"); //$NON-NLS-1$
		if (fType!=null) {
			pBuf.append("<b>"); //$NON-NLS-1$
			xFormatHtml(fType, pBuf);
			pBuf.append("</b> : ");//$NON-NLS-1$
		}
		pBuf.append("<i>"); //$NON-NLS-1$
		pBuf.append(fTimeStamp.toString());
		pBuf.append(" ("); //$NON-NLS-1$
		pBuf.append(fThreadName);
		pBuf.append(")</i><br/>");//$NON-NLS-1$
		pBuf.append(sLineSeparator);
		xFormatHtml(fText, pBuf);
		pBuf.append("</div>"); //$NON-NLS-1$
	}

	public void hWriteString(StringBuffer pBuf){
		pBuf.append("--- "); //$NON-NLS-1$
		if (fType!=null) {
			pBuf.append(fType);
			pBuf.append(" : ");//$NON-NLS-1$
		}
		pBuf.append(fTimeStamp.toString());
		pBuf.append(" ("); //$NON-NLS-1$
		pBuf.append(fThreadName);
		pBuf.append(") ---"); //$NON-NLS-1$
		pBuf.append(sLineSeparator);
		pBuf.append(fText);
		pBuf.append(sLineSeparator);
	}
	
	/**
	 * Only '<' and '>' are escaped, and each '\n' becomes <br>.
	 */
	private void xFormatHtml(String pValue, StringBuffer pBuf) {
		char vChar = 0;
		for (int i = 0; i < pValue.length(); i++) {
			vChar = pValue.charAt(i);
			if (vChar == '\n')
			{
				pBuf.append("<br>"); //$NON-NLS-1$
			}
			else if (vChar == '<')
			{
				pBuf.append("&lt;"); //$NON-NLS-1$
			}
			else if (vChar == '>')
			{
				pBuf.append("&gt;"); //$NON-NLS-1$
			}
			else
			{
				pBuf.append(vChar);
			}
		}
	}

	/**
	 * Every constructor calls this first, so the time and thread reflect creation, not
	 * publication.
	 */
	private void xInit() {
		fTimeStamp = new Date();
		fThreadName = Thread.currentThread().getName();
	}

	private String xReadStackTrace(Throwable pThrowable) {
		ByteArrayOutputStream vByteArray = new ByteArrayOutputStream();
		try {
			// Closing flushes the writer into the byte array; without it the trace could stay
			// buffered and toString would return less.
			PrintWriter vPrintWriter = new PrintWriter(vByteArray);
			pThrowable.printStackTrace(vPrintWriter);
			vPrintWriter.close();
		} catch (Exception e) {
		}
		return vByteArray.toString();
	}
}
