package eu.velvevo.wspodb.synch.client.engine;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.wspodb.synch.ISynchInput;
import eu.velvevo.wspodb.synch.ISynchObject;
import eu.velvevo.wspodb.synch.ISynchOutput;
import eu.velvevo.wspodb.synch.client.ICSynchDomain;
import eu.velvevo.wspodb.synch.client.ICSynchEngine;
import eu.velvevo.wspodb.synch.client.ICSynchEntity;
import eu.velvevo.wspodb.synch.client.ICSynchObject;
import eu.velvevo.wspodb.synch.client.ICSynchRoundTrip;
import eu.velvevo.wspodb.synch.client.ICSynchSessionUpdate;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

/**
 * Update session: one request/response exchange, plus nested exchanges for entities that turn out
 * to be needed while the response is applied.
 */
public class CSynchUpdateSession implements ICSynchSessionUpdate {

   /**
    * Once this many entities are pending, they are fetched in a nested update before the next
    * entry is applied.
    */
   public static int sNeededEntitiesThreshold = 100;

   protected ICSynchEngine fEngine;
   protected String fSessionToken;
   protected Map<String, ICSynchEntity> fUpdatingEntities;
   protected Map<String, ICSynchEntity> fNeededEntities;
   protected ICSynchEntity fCurrentEntity;

   public CSynchUpdateSession(ICSynchEngine pEngine) {
      fEngine = pEngine;
   }

   @Override
   public ICSynchEngine getEngine() {
      return fEngine;
   }

   @Override
   public void needEntity(ICSynchEntity pEntity) {
      if (fUpdatingEntities == null) {
         // Keyed by the id of the entity being updated that asked for it, which is what gets
         // retried. Insertion order sets the retry order.
         fUpdatingEntities = new LinkedHashMap<String, ICSynchEntity>(); // maintenir l'ordre sequentiel
      }
      fUpdatingEntities.put(fCurrentEntity.getObjectId(), fCurrentEntity);
      if (fNeededEntities == null) {
         fNeededEntities = new HashMap<String, ICSynchEntity>();
      }
      // Duplicate requests for one id collapse into a single fetch.
      fNeededEntities.put(pEntity.getObjectId(), pEntity);
   }

   /***
    * Envoie la demande de mise à jour des objets, puis applique chaque entrée de la réponse du serveur.
    */
   public void update(Collection<? extends ICSynchObject> pObjectsToUpage, ICSynchRoundTrip pRoundTrip) {
      try {
         ISynchOutput vOuput = pRoundTrip.getOutput();
         vOuput.writeStartDocument();
         vOuput.writeStartElement("updateReq"); //$NON-NLS-1$
         vOuput.writeAttribute("version", "1"); //$NON-NLS-1$ //$NON-NLS-2$
         if (fSessionToken != null) {
            vOuput.writeAttribute("sessionToken", fSessionToken); //$NON-NLS-1$
         }
         for (ICSynchObject vSynchObject : pObjectsToUpage) {
            vSynchObject.writeForUpdate(vOuput, this);
         }
         vOuput.writeEndElement(); // updateReq
         vOuput.writeEndDocument();
         ISynchInput vInput = pRoundTrip.getInput();
         try {
            // The parser may still sit before the root element; nextTag moves onto it.
            if (vInput.getEventType() == XMLStreamConstants.START_DOCUMENT) {
               vInput.nextTag();
            }
            if (vInput.getLocalName() != "updateResp") { //$NON-NLS-1$
               throw LogMgr.newException("Response tag root for updateReq unknown : " + vInput.getLocalName()); //$NON-NLS-1$
            }
            while (vInput.nextTag() == XMLStreamConstants.START_ELEMENT) {
               updateEntry(vInput);
            }
            flushNeededEntities();
         } finally {
            vInput.close();
         }
      } catch (Exception e) {
         throw TunneledException.wrap(e);
      }
   }

   protected void updateDomain(ICSynchDomain pDomain, ISynchInput pInput) throws Exception {
      // Reads the domain's children up to its end tag. Each child is an entry, except
      // endDomainUpdate.
      while (pInput.nextTag() != XMLStreamConstants.END_ELEMENT) {
         if (pInput.getLocalName() == "endDomainUpdate") { //$NON-NLS-1$
            // A missing stamp is passed on as Long.MIN_VALUE.
            long vNewServerStamp = pInput.getAttrLong("newServerStamp", Long.MIN_VALUE); //$NON-NLS-1$
            pDomain.setLastServerStamp(vNewServerStamp);
            // endDomainUpdate must be empty and the last child: its own end tag, then the domain
            // end tag, must follow.
            if (pInput.nextTag() != XMLStreamConstants.END_ELEMENT) {
               throw LogMgr.newException("End endDomainUpdate tag should be found here : " + pInput.getEventType()); //$NON-NLS-1$
            }
            if (pInput.nextTag() != XMLStreamConstants.END_ELEMENT) {
               throw LogMgr.newException("End domain tag should be found here : " + pInput.getEventType()); //$NON-NLS-1$
            }
            return;
         }
         updateEntry(pInput);
      }
   }

   protected void updateEntry(ISynchInput pInput) throws XMLStreamException, Exception {
      if (fNeededEntities != null && fNeededEntities.size() >= sNeededEntitiesThreshold) {
         flushNeededEntities();
      }
      ISynchObject vObject = fEngine.getObjectFactory().createObject(pInput);
      if (vObject.getObjectType() == ISynchObject.ObjectType.entity) {
         fCurrentEntity = (ICSynchEntity) vObject;
         fCurrentEntity.updateEntity(pInput, this);
      } else {
         ICSynchDomain vDomain = (ICSynchDomain) vObject;
         updateDomain(vDomain, pInput);
      }
   }

   /**
    * Fetches the pending entities on a new round trip run by this same session, then retries
    * each waiting entity. fCurrentEntity is set first so that needEntity calls made during a
    * retry record it. Entities whose retry succeeds leave the list; the others wait for the
    * next flush. Called by updateEntry once the threshold is reached, and at the end of a
    * response for the entities still pending.
    */
   protected void flushNeededEntities() {
      if (fNeededEntities != null && fNeededEntities.size() > 0) {
         Map<String, ICSynchEntity> vNeeded = fNeededEntities;
         fNeededEntities = new HashMap<String, ICSynchEntity>();
         update(vNeeded.values(), fEngine.getConnection().newRoundTrip());

         // Never null here: needEntity creates it together with fNeededEntities.
         Iterator<ICSynchEntity> vIt = fUpdatingEntities.values().iterator();
         while (vIt.hasNext()) {
            fCurrentEntity = vIt.next();
            if (fCurrentEntity.retryValidateUpdate(this)) {
               vIt.remove();
            }
         }
      }
   }
}
