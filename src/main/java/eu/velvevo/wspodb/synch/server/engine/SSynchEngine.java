/*
 * Routes each incoming synchronisation request by its root element. A commit request goes to a
 * commit session, which is created or looked up by token and kept in a shared map for as long as
 * it needs more requests. An update request goes to a fresh update session that is not kept.
 * Access to the session map is synchronized on the map itself. After each routed request, expired
 * or closed sessions are purged, at most once per timeout period. initEngine must run before any
 * request, because routing and sessions use the repository and the object factory.
 */
package eu.velvevo.wspodb.synch.server.engine;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wspodb.synch.ISynchInput;
import eu.velvevo.wspodb.synch.ISynchObjectFactory;
import eu.velvevo.wspodb.synch.ISynchOutput;
import eu.velvevo.wspodb.synch.server.ISSynchEngine;
import eu.velvevo.wspodb.synch.server.ISSynchSessionCommit;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.stream.XMLStreamConstants;

public class SSynchEngine implements ISSynchEngine {

   /**
    * Twenty minutes, in milliseconds (1000 * 60 * 20 = 1,200,000). It is used here only as the
    * minimum gap between two cleanup sweeps; each session's own expiry is checked by the session.
    */
   public static long sSessionTimeout = 1000 * 60 * 20;

   protected IRepository fRepos;

   protected ISynchObjectFactory fObjectFactory;

   /**
    * Commit sessions still open, keyed by their token. Every read or write takes the map's own
    * lock.
    */
   protected Map<String, ISSynchSessionCommit> fSessions = new HashMap<>();

   private static final SecureRandom sTokenRandom = new SecureRandom();

   protected AtomicLong fTokenCounter = new AtomicLong(sTokenRandom.nextLong());

   protected volatile long fLastSessionsCleanup;

   public void initEngine(IRepository pRepos, ISynchObjectFactory pObjectFactory) {
      fRepos = pRepos;
      fObjectFactory = pObjectFactory;
      // The factory receives a back-reference to this engine, so the repository and factory must
      // already be assigned at this point.
      fObjectFactory.initFactory(this);
   }

   @Override
   public IRepository getRepository() {
      return fRepos;
   }

   @Override
   public ISynchObjectFactory getObjectFactory() {
      return fObjectFactory;
   }

   @Override
   public void executeRequest(ISynchInput pRequest, ISynchOutput pResponse) {
      try {
         // A fresh stream is still positioned before the root element, so it is moved onto that
         // element before its name is read.
         if (pRequest.getEventType() == XMLStreamConstants.START_DOCUMENT) {
            pRequest.nextTag();
         }
         String vLocalName = pRequest.getLocalName();
         if (vLocalName == "commitReq") {
            String vSessionToken = pRequest.getAttributeValue("", "sessionToken");
            // A request with no sessionToken attribute opens a new session. A request with a token
            // resumes the session that an earlier commit left waiting.
            ISSynchSessionCommit vSession = getOrCreateCommitSession(vSessionToken);
            try {
               vSession.executeRequest(pRequest, pResponse);
            } finally {
               // This runs in a finally block, so a session that finished, or that closed because
               // of an error, is dropped from the map right away instead of waiting for the next
               // sweep.
               if (vSession.isClosed()) {
                  synchronized (fSessions) {
                     fSessions.remove(vSession.getSessionToken());
                  }
               }
            }
         } else if (vLocalName == "updateReq") {
            // Update requests keep no state between calls, so each one gets its own session
            // object, which is never registered.
            new SSynchSessionUpdate(this).executeRequest(pRequest, pResponse);
         } else if (vLocalName == "serverInfoReq") {
            // nothing to answer
         } else {
            throw LogMgr.newException("Unknown root tag : " + vLocalName);
         }
         // This is reached only when routing succeeded. A request that threw skips the sweep.
         cleanupCommitSessions();
      } catch (Exception e) {
         // Checked XML and lookup exceptions go to the caller wrapped by TunneledException.
         throw TunneledException.wrap(e);
      }
   }

   protected ISSynchSessionCommit getOrCreateCommitSession(String pSessionToken) {
      if (pSessionToken == null) {
         ISSynchSessionCommit vSession;
         synchronized (fSessions) {
            String vNewToken;
            do {
               vNewToken = newSessionToken();
            } while (fSessions.containsKey(vNewToken));
            vSession = new SSynchSessionCommit(vNewToken, this);
            fSessions.put(vNewToken, vSession);
         }
         return vSession;
      } else {
         ISSynchSessionCommit vSession;
         synchronized (fSessions) {
            vSession = fSessions.get(pSessionToken);
         }
         if (vSession == null) {
            // An unknown or already purged token fails the whole request instead of silently
            // starting a new session.
            throw LogMgr.newException("Session token not found : %s", pSessionToken);
         }
         return vSession;
      }
   }

   private static String newSessionToken() {
      // Each random long is written unsigned in base 36, which gives at most 13 characters, so a
      // token has at most 26 characters.
      return Long.toUnsignedString(sTokenRandom.nextLong(), 36) + Long.toUnsignedString(sTokenRandom.nextLong(), 36);
   }

   protected void cleanupCommitSessions() {
      long vCurrentTime = System.currentTimeMillis();
      // fLastSessionsCleanup starts at 0, so the first call always sweeps. After that, a sweep at
      // time T blocks further sweeps until T + 1,200,000 ms has passed.
      if (fLastSessionsCleanup < vCurrentTime - sSessionTimeout) {
         fLastSessionsCleanup = vCurrentTime;
         synchronized (fSessions) {
            Iterator<ISSynchSessionCommit> vIt = fSessions.values().iterator();
            while (vIt.hasNext()) {
               ISSynchSessionCommit vSession = vIt.next();
               // The session decides here whether it has expired, and it may switch itself to
               // closed while answering.
               if (vSession.isClosedOrOutOfDate(vCurrentTime)) {
                  vIt.remove();
               }
            }
         }
      }
   }

}
