/*
 * Keeps one process-wide registry of named template pools, reached through hGet(). Lookups read
 * the HashMap without locking, and creation goes through a synchronized method that checks again
 * before inserting. main loops forever, fetching and configuring a pool named "pooltest" and
 * logging any exception.
 */
package com.velvevo.s.fw.util.xsl;

import com.velvevo.s.fw.log.HLogMgr;

import java.util.HashMap;

public class HPoolTemplatesXslMgr {

	private static HPoolTemplatesXslMgr sSingleton = new HPoolTemplatesXslMgr();

	private HashMap sPoolList = new HashMap();

	public static void main(String[] pArgs) {
		HLogMgr.hSubscribeString(System.out);
		while (true) {
			try {
				HPoolTemplatesXsl vPool = HPoolTemplatesXslMgr.hGet().hGetPoolTemplatesXsl("pooltest");
				vPool.hSetCheckUpdates(true);
				vPool.hSetRootUrl("C:/temp/");
			} catch (Exception e) {
				HLogMgr.hPublishException(e);
			}
		}
	}

	public static HPoolTemplatesXslMgr hGet() {
		return sSingleton;
	}

	/**
	 * Returns null for a code never created and does not create it.
	 */
	public final HPoolTemplatesXsl hGetPoolTemplatesXsl(String pCode) {
		return (HPoolTemplatesXsl) sPoolList.get(pCode);
	}

	public final HPoolTemplatesXsl hGetOrCreatePoolTemplatesXsl(String pCode) {
		HPoolTemplatesXsl vResult = (HPoolTemplatesXsl) sPoolList.get(pCode);
		if(vResult == null){
			vResult = xCreerPoolTemplatesXsl(pCode);
		}
		return vResult;
	}

	/**
	 * Checking again under the lock makes concurrent misses for one code return the same pool.
	 */
	private final synchronized HPoolTemplatesXsl xCreerPoolTemplatesXsl(String pCode) {
		HPoolTemplatesXsl vResult = (HPoolTemplatesXsl) sPoolList.get(pCode);
		if(vResult == null){
			vResult = new HPoolTemplatesXsl(pCode);
			sPoolList.put(pCode, vResult);
		}
		return vResult;
	}
}
