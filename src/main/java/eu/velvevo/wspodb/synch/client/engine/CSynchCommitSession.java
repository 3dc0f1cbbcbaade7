/*
 * Sends a commit request in one round trip and applies the server's answer, using the update
 * handling it inherits. Entities are written first and kept in a map by object id; domains are set
 * aside and written after them as update requests. In the response, an element whose objId matches
 * a committed entity gives that entity its new server stamp, and any other element is handled as
 * an ordinary update entry. Entities still pending are flushed before the input is closed.
 */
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
import eu.velvevo.wspodb.synch.client.ICSynchSessionCommit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;

public class CSynchCommitSession extends CSynchUpdateSession implements ICSynchSessionCommit {

   /**
    * Domains found in the commit list. It is filled while writing and set back to null once
    * written, so it does not carry over to a later call.
    */
   protected List<ICSynchDomain> fDomainsToUpdateAfterCommit;
   /**
    * Entities sent in this commit, by object id. A matching response element removes its entry, so
    * a second element with the same id is handled as an update entry instead.
    */
   protected Map<String, ICSynchEntity> fCommitingEntities;

   public CSynchCommitSession(ICSynchEngine pEngine) {
      super(pEngine);
   }

   /***
    * Envoie les entités à commiter (les domaines sont ajoutés ensuite en demande de mise à jour),
    * puis lit la réponse : nouveaux stamps serveur des entités commitées et autres entrées à mettre à jour.
    */
   public void commit(List<ICSynchObject> pObjectsToCommit, ICSynchRoundTrip pRoundTrip) {
      try {
         ISynchOutput vOuput = pRoundTrip.getOutput();
         vOuput.writeStartDocument();
         vOuput.writeStartElement("commitReq"); //$NON-NLS-1$
         vOuput.writeAttribute("version", "1"); //$NON-NLS-1$ //$NON-NLS-2$
         if (fSessionToken != null) {
            vOuput.writeAttribute("sessionToken", fSessionToken); //$NON-NLS-1$
         }
         fCommitingEntities = new HashMap<String, ICSynchEntity>();
         for (ICSynchObject vSynchObject : pObjectsToCommit) {
            if (vSynchObject.getObjectType() == ISynchObject.ObjectType.entity) {
               ICSynchEntity vEntity = (ICSynchEntity) vSynchObject;
               fCommitingEntities.put(vEntity.getObjectId(), vEntity);
               vEntity.commitEntity(vOuput, this);
            } else {
               // Created only when needed, so a commit made only of entities writes no domain
               // request.
               if (fDomainsToUpdateAfterCommit == null) {
                  fDomainsToUpdateAfterCommit = new ArrayList<ICSynchDomain>();
               }
               fDomainsToUpdateAfterCommit.add((ICSynchDomain) vSynchObject);
            }
         }
         if (fDomainsToUpdateAfterCommit != null) {
            for (ICSynchDomain vDomain : fDomainsToUpdateAfterCommit) {
               vDomain.writeForUpdate(vOuput, this);
            }
            fDomainsToUpdateAfterCommit = null;
         }
         vOuput.writeEndElement(); // commitReq
         vOuput.writeEndDocument();
         ISynchInput vInput = pRoundTrip.getInput();
         try {
            if (vInput.getEventType() == XMLStreamConstants.START_DOCUMENT) {
               vInput.nextTag();
            }
            if (vInput.getLocalName() != "commitResp") { //$NON-NLS-1$
               throw LogMgr.newException("Response tag root for commitReq unknown : " + vInput.getLocalName()); //$NON-NLS-1$
            }
            // Walks the children of commitResp until its closing tag; each child is either a
            // commit acknowledgement or a server-side change.
            while (vInput.nextTag() == XMLStreamConstants.START_ELEMENT) {
               String vObjectId = vInput.getAttributeValue("", "objId"); //$NON-NLS-1$ //$NON-NLS-2$
               ICSynchEntity vEntity = fCommitingEntities.remove(vObjectId);
               if (vEntity != null) {
                  // Long.MIN_VALUE stands for a missing newServerStamp attribute; the entity is
                  // then left unchanged, but it has already left the map.
                  long vNewServerStamp = vInput.getAttrLong("newServerStamp", Long.MIN_VALUE); //$NON-NLS-1$
                  if (vNewServerStamp != Long.MIN_VALUE) {
                     vEntity.setNewServerStampAfterCommit(vNewServerStamp, vInput, this);
                  }
               } else {
                  updateEntry(vInput);
               }
            }
            // Entities asked for through needEntity while reading are fetched here, on new round
            // trips, before this input is closed.
            flushNeededEntities();
         } finally {
            vInput.close();
         }
      } catch (Exception e) {
         // Every exception, checked or not, is passed to TunneledException.wrap, and the result is
         // thrown.
         throw TunneledException.wrap(e);
      }
   }
}
