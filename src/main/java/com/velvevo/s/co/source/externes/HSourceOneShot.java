package com.velvevo.s.co.source.externes;

import com.velvevo.s.co.source.HSourceNull;

import java.io.InputStream;

/**
 * Wrapper autour d'une InputStream.
 */
public class HSourceOneShot extends HSourceNull {

	/**
	 * Not serialized, so after deserialization hGetInputStream returns null.
	 */
	private transient InputStream fInputStream = null;
	private int fLen = 0;
	private long fLastUpdt = 0;
	private String fContentType = null;
	private static final long serialVersionUID = -1876254614728632638L;
	
	/**
	 * Sans longueur du flux ni date lastUpdt
	 * @param pInput
	 */
	public HSourceOneShot(InputStream pInput) {
		// With this constructor, size and last modification stay 0 and the content type stays
		// null.
		fInputStream = pInput;
	}
	
	
	/**
	 * 
	 * @param pInput
	 * @param pLength longueur
	 * @param pLastUpdt date lastUpdt
	 * @param pContentType type attendu
	 */
	public HSourceOneShot(InputStream pInput, int pLength, long pLastUpdt, String pContentType) {
		fInputStream = pInput;
		fLen = pLength;
		fLastUpdt = pLastUpdt;
		fContentType = pContentType;
	}
	
	
	@Override
	public final String toString() {
		return "<document type=\"One shot\"/>";
	}

	@Override
	public InputStream hGetInputStream() throws Exception {
		// Every call returns the same stream instance, so its content can be read only once across
		// all callers.
		return fInputStream;
	}

	@Override
	public int hGetStatus() throws Exception {
		return 1;
	}

	@Override
	public long hGetLastModifWithChilds() throws Exception {
		return fLastUpdt;
	}

	public int hGetSize() throws Exception {
		return fLen;
	}
	
	@Override
	public String hGetContentType() throws Exception {
		return fContentType;
	}
}
