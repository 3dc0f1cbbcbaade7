/*
 * Carries a multi-request commit conversation with a client, on top of the update session's export
 * logic. Each commit request is handled under a waiting-to-working state switch, so one session
 * never serves two requests at once. Entries are imported in order. An import that depends on
 * entities the server lacks is parked in fPendingEntities, and once more than
 * sNeededEntitiesThreshold needed entities have built up, the session lists them in a needEntities
 * element and pauses, saving the input to resume later. Later requests with the same token retry
 * the parked imports and resume the saved inputs. Stamps committed in this session are remembered,
 * so that update entries in the same request export from those stamps.
 */
package eu.velvevo.wspodb.synch.server.engine;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.wspodb.synch.ISynchInput;
import eu.velvevo.wspodb.synch.ISynchObject;
import eu.velvevo.wspodb.synch.ISynchOutput;
import eu.velvevo.wspodb.synch.server.ISSynchEngine;
import eu.velvevo.wspodb.synch.server.ISSynchEntity;
import eu.velvevo.wspodb.synch.server.ISSynchSessionCommit;
import eu.velvevo.wspodb.synch.vocab.MsgInstruction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

public class SSynchSessionCommit extends SSynchSessionUpdate implements ISSynchSessionCommit {

   /**
    * Once the number of needed entities exceeds this value, for example at 101, the commit pauses
    * before the next element and asks the client for them.
    */
   public static int sNeededEntitiesThreshold = 100;

   protected String fSessionToken;

   public static enum SessionState {
      waiting, working, closed;
   }

   /**
    * One minute of inactivity while waiting, after which cleanup closes the session. This is
    * separate from the engine's sweep interval.
    */
   protected long fTimeOut = 1000 * 60;

   /**
    * Set at creation and each time a request leaves the session waiting. It is compared against
    * fTimeOut in isClosedOrOutOfDate.
    */
   protected volatile long fLastUsed;

   /**
    * waiting means the session is ready for the next request, working means a request is being
    * handled, and closed is final. All changes out of waiting go through compareAndSet, so a
    * request and a cleanup sweep cannot both claim the session.
    */
   protected final AtomicReference<SessionState> fState = new AtomicReference<>(SessionState.waiting);

   /**
    * Entities whose import is waiting for needed entities, kept in the order they were first
    * parked, so that a retry pass can stop after the older entries.
    */
   protected Map<String, ISSynchEntity> fPendingEntities;

   /**
    * Entities the client must still supply, keyed by id so that repeated requests for the same
    * entity count once. It is cleared each time the list is sent.
    */
   protected Map<String, ISSynchEntity> fNeededEntities;

   /**
    * Inputs that were paused mid-stream, used as a stack so that the most recently paused input is
    * resumed first.
    */
   protected List<ISynchInput> fPendingInputs;

   /**
    * The new server stamp of each object committed in this session, read back by
    * getLastServerStamp.
    */
   protected Map<String, Long> fCommitedEntities = new HashMap<>();

   /**
    * The object currently being imported or retried, which the publish callbacks and needEntity
    * report on.
    */
   protected ISynchObject fCurrentObject;

   /**
    * Highest error level published during the current pass. Any value above 0 stops the commit.
    */
   protected int fLevelStop;

   public SSynchSessionCommit(String pSessionToken, ISSynchEngine pEngine) {
      super(pEngine);
      fSessionToken = pSessionToken;
      fLastUsed = System.currentTimeMillis();
   }

   @Override
   public void needEntity(ISSynchEntity pEntity) {
      if (fPendingEntities == null) {
         fPendingEntities = new LinkedHashMap<>();
      }
      // Keyed by the id of the object currently importing, which is what gets retried.
      fPendingEntities.put(fCurrentObject.getObjectId(), (ISSynchEntity) fCurrentObject);
      if (fNeededEntities == null) {
         fNeededEntities = new HashMap<>();
      }
      fNeededEntities.put(pEntity.getObjectId(), pEntity);
   }

   @Override
   public String getSessionToken() {
      return fSessionToken;
   }

   @Override
   public void executeRequest(ISynchInput pRequest, ISynchOutput pResponse) {
      // A request that arrives while another is working, or after the session closed, is refused
      // and leaves the state unchanged.
      if (!fState.compareAndSet(SessionState.waiting, SessionState.working)) {
         throw LogMgr.newException("Server session in an invalid state : " + fState.get());
      } else {
         try {
            fOutput = pResponse;
            pResponse.writeStartDocument();
            pResponse.writeStartElement("commitResp");
            pResponse.writeAttribute("version", "1");
            pResponse.writeAttribute("sessionToken", getSessionToken());
            treatCommit(pRequest);
            pResponse.writeEndElement();
            pResponse.writeEndDocument();
            pResponse.close();
            // With nothing parked, the conversation is over. Otherwise the session waits for the
            // client's next request, and its idle clock restarts.
            if (fPendingEntities == null || fPendingEntities.size() == 0) {
               fState.set(SessionState.closed);
            } else {
               fState.set(SessionState.waiting);
               fLastUsed = System.currentTimeMillis();
            }
         } catch (Exception e) {
            // A failure closes the session and is logged, not rethrown, so the engine's finally
            // block removes the closed session from its map.
            fState.set(SessionState.closed);
            LogMgr.publishException(e);
         } finally {
            fOutput = null;
         }
      }
   }

   @Override
   public boolean isClosed() {
      return fState.get() == SessionState.closed;
   }

   @Override
   public boolean isClosedOrOutOfDate(long pCurrentTime) {
      if (fState.get() == SessionState.closed) {
         return true;
      } else {
         // This applies only to a waiting session that has been idle past the timeout. For
         // example, last used at 1,000, now 70,000: 1,000 < 10,000, so the session moves to
         // closed. A working session never matches, and the compareAndSet fails if a request
         // claims it first.
         return fLastUsed < (pCurrentTime - fTimeOut) && fState.compareAndSet(SessionState.waiting, SessionState.closed);
      }
   }

   protected void treatCommit(ISynchInput pRequest) throws Exception {
      // The number of entities parked by earlier requests. Only that many entries, the oldest
      // first, are retried after this request's own entries, so entities parked during this
      // request are not retried at once.
      int vOffsetNewPendingObjects = fPendingEntities != null ? fPendingEntities.size() : 0;
      fLevelStop = 0;
      while (pRequest.nextTag() == XMLStreamConstants.START_ELEMENT) {
         if (fNeededEntities != null && fNeededEntities.size() > sNeededEntitiesThreshold) {
            if (fPendingInputs == null) {
               fPendingInputs = new ArrayList<>();
            }
            // The element that was just reached has not been processed yet. The input is saved in
            // that position, and a resume treats that element first.
            fPendingInputs.add(pRequest);
            fOutput.writeStartElement("needEntities");
            for (ISSynchEntity vNeededEntity : fNeededEntities.values()) {
               vNeededEntity.writeForNeedEntity(fOutput);
            }
            fOutput.writeEndElement();
            fNeededEntities.clear();
            return;
         }
         treatCommitEntry(pRequest);
         // An error or a blocked entry stops the request here, and the response is closed with
         // whatever has been written so far.
         if (fLevelStop > 0) {
            return;
         }
      }
      if (fPendingEntities != null) {
         Iterator vIt = fPendingEntities.values().iterator();
         // Each retried entity becomes the current object, so that its callbacks and any new
         // needEntity calls are filed under its own id.
         while (vOffsetNewPendingObjects > 0 && vIt.hasNext()) {
            ISSynchEntity vObject = (ISSynchEntity) vIt.next();
            fCurrentObject = vObject;
            // A successful retry removes the entity from the pending set, through the iterator so
            // that the iteration stays valid.
            if (vObject.retryValidateImport(this)) {
               vIt.remove();
            } else if (fLevelStop > 0) {
               return;
            }
            --vOffsetNewPendingObjects;
         }
      }
      if (fPendingInputs != null) {
         while (fPendingInputs.size() > 0) {
            // The last paused input is taken first, and its pending element is processed before
            // the reading of siblings continues.
            ISynchInput vParentInput = fPendingInputs.remove(fPendingInputs.size() - 1);
            treatCommitEntry(vParentInput);
            if (fLevelStop > 0) {
               return;
            }
            while (vParentInput.nextTag() == XMLStreamConstants.START_ELEMENT) {
               // This is the same pause rule as in the main loop, applied while a resumed input is
               // being read.
               if (fNeededEntities != null && fNeededEntities.size() > 100) {
                  fPendingInputs.add(vParentInput);
                  fOutput.writeStartElement("needEntities");
                  for (ISSynchEntity vNeededEntity : fNeededEntities.values()) {
                     vNeededEntity.writeForNeedEntity(fOutput);
                  }
                  fOutput.writeEndElement();
                  fNeededEntities.clear();
                  return;
               }
               treatCommitEntry(vParentInput);
               if (fLevelStop > 0) {
                  return;
               }

            }

         }

      }

   }

   protected void treatCommitEntry(ISynchInput pRequest) throws XMLStreamException {
      // The factory reads the current element to build the object, so the stream must be
      // positioned on a start element.
      fCurrentObject = fEngine.getObjectFactory().createObject(pRequest);
      if (fCurrentObject.getObjectType() == ISynchObject.ObjectType.entity) {
         ISSynchEntity vEntity = (ISSynchEntity) fCurrentObject;
         vEntity.importEntity(pRequest, this);
      } else if (fPendingEntities != null && fPendingEntities.size() > 0) {
         // Domain updates are held back while entities are still pending, so that no data is
         // exported before dependent imports complete.
         fLevelStop = 1;
      } else {
         treatUpdateEntry(pRequest);
      }
   }

   @Override
   public void publishMessage(ISynchOutput pOutput, MsgInstruction pMsgNature, String pMsgText, Object... pMsgVariables) throws XMLStreamException {
      // Keeps the highest error level seen during the current request.
      fLevelStop = Math.max(fLevelStop, pMsgNature.getLevelError());
      super.publishMessage(pOutput, pMsgNature, pMsgText, pMsgVariables);
   }

   @Override
   public void publishNewServerStamp(Long pNewServerStamp) throws XMLStreamException {
      // The stamp is remembered so that an update entry later in the same session reports this
      // entity from the stamp just given to the client.
      fCommitedEntities.put(fCurrentObject.getObjectId(), pNewServerStamp);
      fOutput.writeEmptyElement(fCurrentObject.getTypeName());
      fOutput.writeAttribute("objId", fCurrentObject.getObjectId());
      fOutput.writeAttrLong("newServerStamp", pNewServerStamp);
   }

   @Override
   public void publishRejectedConflict() throws XMLStreamException {
      // A rejected conflict stores no stamp, so later exports fall back to the domain's last
      // stamp.
      fOutput.writeEmptyElement(fCurrentObject.getTypeName());
      fOutput.writeAttribute("objId", fCurrentObject.getObjectId());
      fOutput.writeAttribute("conflict", "rejected");
   }

   @Override
   public ISynchOutput publishMergedConflict(Long pNewServerStamp) throws XMLStreamException {
      fCommitedEntities.put(fCurrentObject.getObjectId(), pNewServerStamp);
      // The stamp is recorded and the caller gets the output stream to write the merged content
      // itself.
      return fOutput;
   }

   @Override
   protected long getLastServerStamp(ISSynchEntity pEntity, UpdateDomainDatas pDomainDatas) {
      // A stamp committed in this session takes priority over the one the client sent for the
      // domain.
      Long vCommitedServerStamp = fCommitedEntities.get(pEntity.getObjectId());
      return (vCommitedServerStamp != null) ? vCommitedServerStamp : pDomainDatas.fLastServerStamp;
   }

}
