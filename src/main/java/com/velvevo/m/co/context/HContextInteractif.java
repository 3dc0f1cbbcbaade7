/*
 * Holds one interactive context: a user plus named buffers kept in a map. `hGet` answers only for
 * the key `user`. A buffer may be a `Collection`, `Map` or `StringBuffer`, and the entry methods
 * choose what to do by its runtime type; a buffer of any other type is ignored by them.
 */
package com.velvevo.m.co.context;

import com.velvevo.m.co.user.IWUser;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class HContextInteractif implements IHContextInteractif, IHContextBuffers {
	protected IWUser fUser = null;
	protected Map fBuffers = new HashMap();
	

	public IWUser hGetUser() {
		return fUser;
	}

	public void wSetUser(IWUser pUser) {
		fUser = pUser;
	}
 
	/**
	 * A null key or any key other than `user` gives null.
	 */
	public Object hGet(String pKey) {
		if (pKey != null) {
			if (pKey.equals("user"))
				return fUser;
		}
		return null;
	}
	
	public void putBuffer(String pKeyBuffer, Object pBuffer) {
		fBuffers.put(pKeyBuffer, pBuffer);
	}

	public Object removeBuffer(String pKeyBuffer) {
		return fBuffers.remove(pKeyBuffer);
	}
	
	
	public Object getBuffer(String pKeyBuffer) {
		return fBuffers.get(pKeyBuffer);
	}

	/**
	 * A missing key gives null and a null entry gives the whole buffer. Otherwise a `Collection`
	 * gives `Boolean` membership, a `Map` gives the value stored under the entry, and a
	 * `StringBuffer` gives all of its text whatever the entry.
	 */
	public Object getEntryBuffer(String pKeyBuffer, Object pEntry) {
		Object vBuf = fBuffers.get(pKeyBuffer);
		if (vBuf != null) {
			if (pEntry == null)
				return vBuf;
			if (vBuf instanceof Collection)
				return ((Collection) vBuf).contains(pEntry) ? Boolean.TRUE : Boolean.FALSE;
			if (vBuf instanceof Map)
				return ((Map) vBuf).get(pEntry);
			if (vBuf instanceof StringBuffer)
				return vBuf.toString();
		}
		return null;
	}

	/**
	 * `pEntryValue` is used only for a `Map`, which returns true when `put` returned null, for
	 * example a new key. A `Collection` returns the result of `add`. A `StringBuffer` appends the
	 * entry and returns true. A missing buffer or any other type returns false.
	 */
	public boolean setEntryBuffer(String pKeyBuffer, Object pEntry, Object pEntryValue) throws Exception {
		Object vBuf = fBuffers.get(pKeyBuffer);
		if (vBuf != null) {
			if (vBuf instanceof Collection)
				return ((Collection) vBuf).add(pEntry);
			if (vBuf instanceof Map)
				return ((Map) vBuf).put(pEntry, pEntryValue) == null;
			if (vBuf instanceof StringBuffer) {
				((StringBuffer) vBuf).append(pEntry);
				return true;
			}
		}
		return false;
	}

}
