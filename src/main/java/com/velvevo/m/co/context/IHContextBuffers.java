package com.velvevo.m.co.context;

/**
 * Contexte qui tient des buffers nommés (Collection, Map ou StringBuffer).
 */
public interface IHContextBuffers {

	public void putBuffer(String pKeyBuffer, Object pBuffer);

	public Object removeBuffer(String pKeyBuffer);

	public Object getBuffer(String pKeyBuffer);

	public Object getEntryBuffer(String pKeyBuffer, Object pEntry);

	/**
	 * Writes one entry of the named buffer. The boolean reports whether the entry was set.
	 */
	public boolean setEntryBuffer(String pKeyBuffer, Object pEntry, Object pEntryValue) throws Exception;
}
