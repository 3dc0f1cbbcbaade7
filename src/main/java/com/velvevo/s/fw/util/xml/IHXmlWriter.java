/*
 * Contract for writing XML piece by piece: a header, tags opened in steps with attributes, escaped
 * text, raw fragments and a closing call.
 */
package com.velvevo.s.fw.util.xml;

public interface IHXmlWriter {

	void hWriteHeaderXml(String pEncoding) throws Exception;

	void hWriteAttribut(String pNomAttribut, String pContenu) throws Exception;

	/**
	 * The tag stays open until hWriteEndOpenTag or hWriteEndEmptyTag is called.
	 */
	void hWriteStartTag(String pNomTag) throws Exception;

	void hWriteEndOpenTag() throws Exception;

	void hWriteEndEmptyTag() throws Exception;

	void hWriteTag(String pNomTag, String pContenu) throws Exception;

	void hWriteEmptyTag(String pNomTag) throws Exception;

	void hWriteCloseTag(String pNomTag) throws Exception;

	void hWriteOpenTag(String pNomTag) throws Exception;

	void hWriteText(String pTexte) throws Exception;

	void hWriteXmlFragment(String pFragment) throws Exception;

	void hClose() throws Exception;

	void hWriteText(char[] pCh, int pStart, int pLength) throws Exception;

}
