package com.velvevo.m.bdp.transaction;

import com.velvevo.s.fw.log.HLogMgr;

import java.util.ArrayList;

/**
 * A daemon thread, so it does not keep the JVM alive.
 */
public class XStreamControler extends Thread {
  /**
   *  La durée d'attente en millisecondes avant d'envisager de fermer un InputStream JDBC qui serait resté ouvert (pas de fonction read() entre ces x ms)
   */
  public static long sCheckInterval = 1000*60*3;

  /**
   * All access to this list goes through its own lock.
   */
  protected ArrayList fStreams = new ArrayList();

  public XStreamControler() {
    super("StreamControler");
    setDaemon(true);
  }

  public void run() {
  	while (true) {
  		try {
  			try {
		      ArrayList vToClose = new ArrayList();
		      synchronized (fStreams)
		      {
		        int vSize = fStreams.size();
		        // Streams to close are collected here and closed once the list lock is released,
		        // since close() removes the stream from this list.
		        for (int i = vSize - 1; i >= 0; i--) {
		          XAutoReleaseConInputStream vStream = (XAutoReleaseConInputStream)fStreams.get(i);
		          // A stream untouched since the previous pass is closed. With a 3-minute
		          // interval, an idle stream closes 3 to 6 minutes after its last access.
		          if (!vStream.fAcceded) {
		            vToClose.add(vStream);
		          } else {
		          	vStream.fAcceded = false;
		          }
		        }
		      }
		      for (int i = 0; i < vToClose.size(); i++) {
		        XAutoReleaseConInputStream vStream = (XAutoReleaseConInputStream)vToClose.get(i);
		        vStream.close();
		        HLogMgr.hPublishException("Time out for open JDBC stream ("+sCheckInterval+" ms). The stream '"+vStream+"' has been closed and the connection released." );
		      }
		    } catch (Throwable e) {
		      HLogMgr.hPublishException(e, "StreamControler failure." );
		    }
  		} finally {
        // Sleeping in finally keeps a failing pass from spinning. Interrupts are ignored, so the
        // loop never ends.
        try { Thread.sleep(sCheckInterval); } catch (Throwable e){}
      }
  	}
  }

  public void hAddStream(XAutoReleaseConInputStream pStream) {
    synchronized (fStreams) {
      fStreams.add(pStream);
    }
  }

  public void hRemoveStream(XAutoReleaseConInputStream pStream) {
    synchronized (fStreams) {
      fStreams.remove(pStream);
    }
  }

}
