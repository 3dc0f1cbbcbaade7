/*
 * Interactive context that also carries a client id and an opaque client object, both set only by
 * the two-argument constructor.
 */
package com.velvevo.m.bdp.context;

import com.velvevo.m.co.context.HContextInteractif;

public class ContextBdp extends HContextInteractif implements IContextBdp {
   
   /**
    * Starts at -1, the value of IContextBdp.CLIENTID_NONE, so the no-argument constructor yields a
    * context with no client.
    */
   protected int fClientId = -1;
   protected Object fClient;
   
	public ContextBdp() {
	}
	
	public ContextBdp(int pClientId, Object pClient) {
	     fClientId = pClientId;
	     fClient = pClient;
	}
	
	@Override
	public int getClientId() {
	   return fClientId;
	}
	
	public Object getClient() {
	   return fClient;
	}
}
