/*
 * HTTP connection for the synchronisation engine. It builds the server URL and a Basic
 * authorization header from the engine's server properties, probes the server to keep a connection
 * status, and hands out round trips. A round trip opens a connection with output enabled when its
 * output is first asked for. On the first request for input, it checks the response code, copies
 * the whole response body into a blob and parses it. Fast Infoset serializers and parsers are
 * pooled and go back to their pool when closed. Status and credential changes are made under the
 * lock on this object.
 */
package eu.velvevo.wspodb.synch.client.engine;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.bytes.IBlobWritable;
import eu.velvevo.commons.stream.bytes.OutputStreamBlob;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.core.execframe.httpservlet.auth.Base64Coder;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.lib.map.ValueDictionary;
import eu.velvevo.wspodb.synch.ISynchInput;
import eu.velvevo.wspodb.synch.ISynchOutput;
import eu.velvevo.wspodb.synch.client.ICSynchConnection;
import eu.velvevo.wspodb.synch.client.ICSynchEngine;
import eu.velvevo.wspodb.synch.client.ICSynchRoundTrip;
import eu.velvevo.wspodb.synch.util.SynchInput;
import eu.velvevo.wspodb.synch.util.SynchOutput;
import org.jvnet.fastinfoset.ExternalVocabulary;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

public class ScenariConnection implements ICSynchConnection {

   /**
    * Milliseconds a status stays valid before getConnStatus probes the server again.
    */
   public static int sCheckStatusTimeout = 5000;
   public static int sHttpConnectTimeout = 10000;

   protected ICSynchEngine fEngine;
   protected URL fUrl;
   protected String fAuthHttpProp;
   /**
    * Stays notAvailable until a probe or a response check sets it. Round trips on other threads
    * also write it, under the lock on this object.
    */
   protected SynchConnStatus fConnStatus = SynchConnStatus.notAvailable;
   /**
    * Time of the last probe, in milliseconds. It is zero until the first probe, so the first
    * getConnStatus always probes.
    */
   protected long fLastConnCheck;
   protected ExternalVocabulary fVocab;
   protected Map<String, ExternalVocabulary> fMapVocab;
   /**
    * Pools of idle parsers and serializers, each locked on the list itself. They work as stacks:
    * the last one freed is reused first.
    */
   protected List<CSynchInput> fPoolParsers = new ArrayList<CSynchInput>();
   protected List<CSynchOutput> fPoolSerializers = new ArrayList<CSynchOutput>();

   /**
    * One request and its response. getOutput must be called before getInput, because getInput
    * reads from the connection that getOutput opens.
    */
   public class RoundTrip implements ICSynchRoundTrip {

      protected HttpURLConnection fConnection;
      protected SynchOutput fOutput;
      protected CSynchInput fInput;

      @Override
      public ISynchOutput getOutput() {
         if (fOutput == null) {
            try {
               // The connection is opened with its Authorization header before anything is
               // written; the request body is then streamed into it.
               fConnection = openConnection(true);
               fOutput = popRequestOutput();
               fOutput.setOutputStream(fConnection.getOutputStream());
            } catch (Exception e) {
               throw TunneledException.wrap(e);
            }
         }
         return fOutput;
      }

      @Override
      public ISynchInput getInput() {
         if (fInput == null) {
            try {
               // The status check writes fConnStatus, so it takes the same lock as getConnStatus
               // and authenticate.
               synchronized (ScenariConnection.this) {
                  // If the server answers 401 or 407, the status becomes needAuth and the round
                  // trip fails with an exception.
                  if (!checkResponseStatus(fConnection)) {
                     throw LogMgr.newException("Server connection failed."); //$NON-NLS-1$
                  }
               }
               // The whole response body is copied into a blob first, so parsing starts only after
               // the HTTP stream has been read.
               IBlobWritable vBlob = new OutputStreamBlob();
               vBlob.writeFrom(fConnection.getInputStream(), false, true);
               fInput = popResponseInput();
               fInput.setInputStream(vBlob.getInputStream(true));
            } catch (Exception e) {
               throw TunneledException.wrap(e);
            }
         }
         return fInput;
      }

   }

   /**
    * Returns itself to the serializer pool when closed; CSynchInput does the same for parsers.
    */
   protected class CSynchOutput extends SynchOutput {
      @Override
      public void close() throws XMLStreamException {
         super.close();
         freeRequestOutput(this);
      }
   }

   protected class CSynchInput extends SynchInput {
      @Override
      public void close() throws XMLStreamException {
         super.close();
         freeResponseInput(this);
      }
   }

   /**
    * Can be called again. If the connection properties are null, a header built earlier is kept
    * unless the URL has changed.
    */
   @Override
   public synchronized void initConnection(ICSynchEngine pEngineOwner, ExternalVocabulary pVocab) {
      fEngine = pEngineOwner;
      fVocab = pVocab;
      if (fVocab != null) {
         fMapVocab = Collections.singletonMap(fVocab.URI, fVocab);
      }
      URL vNewUrl = createUrl(pEngineOwner.getSynchServerProperties().getUrl());
      // The auth header is kept only if the URL still points at the same resource. With no
      // previous URL or with a malformed one, fUrl is left null and the status notAvailable.
      if (fUrl != null && vNewUrl != null) {
         if (!vNewUrl.sameFile(fUrl)) {
            fUrl = vNewUrl;
            fAuthHttpProp = null;
         }
      } else {
         fUrl = vNewUrl;
      }
      ValueDictionary<IValue<?>> vProps = pEngineOwner.getSynchServerProperties().getConnectionProps();
      if (vProps != null) {
         tryBuildAuthHttp(vProps);
      }
   }

   /**
    * An account or password passed in pOptions wins over the stored property, each key on its own.
    * A header is built only when both are found; otherwise any earlier header is dropped.
    */
   @SuppressWarnings("unchecked")
   protected void tryBuildAuthHttp(ValueDictionary<IValue<?>> pConnProps, Object... pOptions) {
      String vAccount = (String) Options.get(pOptions, "account"); //$NON-NLS-1$
      if (vAccount == null) {
         vAccount = (String) pConnProps.getPojo("account");//$NON-NLS-1$
      }
      String vPassword = (String) Options.get(pOptions, "password"); //$NON-NLS-1$
      if (vPassword == null) {
         vPassword = (String) pConnProps.getPojo("password");//$NON-NLS-1$
      }
      if (vAccount != null && vPassword != null) {
         fAuthHttpProp = createAuthHttp(vAccount, vPassword);
      } else {
         fAuthHttpProp = null;
      }
   }

   protected URL createUrl(String pUrl) {
      try {
         return new URL(pUrl);
      } catch (Exception e) {
         LogMgr.publishException(e, "Fail to initialise Url serverSynch connection : " + pUrl); //$NON-NLS-1$
         return null;
      }
   }

   /**
    * Joins account and password with a colon, encodes them in UTF-8, then in Base64 after "Basic
    * ". On failure it returns null, which later gives the status needAuth.
    */
   protected String createAuthHttp(String pLogin, String pPassword) {
      try {
         String vBytes = pLogin + ':' + pPassword;
         return new StringBuilder(vBytes.length() * 2) //
               .append("Basic ") //$NON-NLS-1$
               .append(Base64Coder.encode(vBytes.getBytes("UTF-8"))) //$NON-NLS-1$
               .toString();
      } catch (Exception e) {
         LogMgr.publishException(e);
         return null;
      }
   }

   /**
    * Probes only when forced or when the last probe is too old. With 5000 ms, a call made 3 s
    * after a probe returns the cached status.
    */
   @Override
   public synchronized SynchConnStatus getConnStatus(boolean pForceCheckNow) {
      if (pForceCheckNow || fLastConnCheck < System.currentTimeMillis() - getCheckStatusTimeout()) {
         updateStatusConnection();
      }
      return fConnStatus;
   }

   /**
    * Probes right after rebuilding the header, so the status reflects the new credentials.
    */
   @Override
   public synchronized void authenticate(Object... pOptions) {
      tryBuildAuthHttp(fEngine.getSynchServerProperties().getConnectionProps(), pOptions);
      updateStatusConnection();
   }

   /**
    * Only drops the header; the status stays as it is until the next probe.
    */
   @Override
   public synchronized void disconnect(Object... pOptions) {
      fAuthHttpProp = null;
   }

   @Override
   public ICSynchRoundTrip newRoundTrip() {
      return new RoundTrip();
   }

   @Override
   public synchronized ICSynchRoundTrip nextRoundTrip(ICSynchRoundTrip pPreviousRoundTrip) {
      return null; // Pas encore supporté...
   }

   protected URL getURL() {
      return fUrl;
   }

   protected int getHttpConnectTimeout() {
      return sHttpConnectTimeout;
   }

   protected int getCheckStatusTimeout() {
      return sCheckStatusTimeout;
   }

   /**
    * Checks run in this order: with no URL the status is notAvailable, with no header it is
    * needAuth without contacting the server, and only then does an HTTP probe set it from the
    * response code. The time is recorded first, even on an early return.
    */
   protected void updateStatusConnection() {
      fLastConnCheck = System.currentTimeMillis();
      if (fUrl == null) {
         fConnStatus = SynchConnStatus.notAvailable;
         return;
      } else if (fAuthHttpProp == null) {
         fConnStatus = SynchConnStatus.needAuth;
         return;
      }
      HttpURLConnection vCon;
      try {
         vCon = openConnection(false);
         vCon.connect();
      } catch (Exception e) {
         LogMgr.publishException(e);
         fConnStatus = SynchConnStatus.notAvailable;
         return;
      }
      // The returned flag is ignored here; only the status it sets matters.
      checkResponseStatus(vCon);
   }

   /**
    * Each connection gets the connect timeout, no caching and no user interaction. With
    * pWithOutput, the request carries an application/fastinfoset body. Authorization is added
    * whenever a header exists.
    */
   protected HttpURLConnection openConnection(boolean pWithOutput) throws IOException {
      HttpURLConnection vCon = (HttpURLConnection) fUrl.openConnection();
      vCon.setConnectTimeout(getHttpConnectTimeout());
      vCon.setUseCaches(false);
      vCon.setAllowUserInteraction(false);
      if (pWithOutput) {
         vCon.setDoOutput(pWithOutput);
         vCon.addRequestProperty("Content-Type", "application/fastinfoset"); //$NON-NLS-1$//$NON-NLS-2$
      }
      if (fAuthHttpProp != null) {
         vCon.addRequestProperty("Authorization", fAuthHttpProp); //$NON-NLS-1$
      }
      vCon.connect();
      return vCon;
   }

   protected boolean checkResponseStatus(HttpURLConnection pCon) {
      try {
         int vReturnCode = pCon.getResponseCode();
         // 401 and 407 mean credentials are needed; any other code from 400 up means unavailable.
         // Codes below 400 mean connected.
         if (vReturnCode == 401 || vReturnCode == 407) {
            fConnStatus = SynchConnStatus.needAuth;
            return false;
         } else if (vReturnCode < 400) {
            fConnStatus = SynchConnStatus.connected;
            return true;
         }
         fConnStatus = SynchConnStatus.notAvailable;
         return false;
      } catch (Exception e) {
         fConnStatus = SynchConnStatus.notAvailable;
         LogMgr.publishException(e);
         return false;
      }
   }

   /**
    * Reuses the last freed parser when there is one. Only new parsers are given the vocabulary map
    * here, and they are created outside the pool lock.
    */
   protected CSynchInput popResponseInput() {
      synchronized (fPoolParsers) {
         if (fPoolParsers.size() > 0) {
            return fPoolParsers.remove(fPoolParsers.size() - 1);
         }
      }
      CSynchInput vResult = new CSynchInput();
      if (fMapVocab != null) {
         vResult.setExternalVocabularies(fMapVocab);
      }
      return vResult;
   }

   /**
    * Detaches the stream and resets the parser before pooling it, so the next round trip does not
    * start from leftover state.
    */
   protected void freeResponseInput(CSynchInput pRequestInput) {
      pRequestInput.setInputStream(null);
      pRequestInput.reset();
      synchronized (fPoolParsers) {
         fPoolParsers.add(pRequestInput);
      }
   }

   protected CSynchOutput popRequestOutput() {
      synchronized (fPoolSerializers) {
         if (fPoolSerializers.size() > 0) {
            return fPoolSerializers.remove(fPoolSerializers.size() - 1);
         }
      }
      CSynchOutput vResult = new CSynchOutput();
      if (fVocab != null) {
         vResult.setExternalVocabulary(fVocab);
      }
      return vResult;
   }

   protected void freeRequestOutput(CSynchOutput pResponseOutput) {
      pResponseOutput.reset();
      synchronized (fPoolSerializers) {
         fPoolSerializers.add(pResponseOutput);
      }
   }
}
