/*
 * Exposes the client id of a context, where -1 means no client.
 */
package com.velvevo.m.bdp.context;

public interface IContextBdp {
   
   public static final int CLIENTID_NONE = -1;
   
   public int getClientId();
}
