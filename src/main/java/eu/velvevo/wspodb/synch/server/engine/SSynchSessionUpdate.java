/*
 * Answers update requests by streaming back everything that changed since the client's last server
 * stamps. A root-level entry is either a single entity, which is exported directly, or a domain. A
 * domain's nested subdomains are first parsed into a tree of client stamps, then exported
 * depth-first: each domain gives its changed entities and a new stamp, and each child's stamp is
 * merged upward. The reported stamp is capped by the highest completed database transaction, which
 * is read before the export. The output stream is held in fOutput only while a request is running,
 * and the publish callbacks used by entities write to it.
 */
package eu.velvevo.wspodb.synch.server.engine;

import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.manager.transacnumber.ITransacNumberStMgr;
import eu.velvevo.wspodb.synch.ISynchInput;
import eu.velvevo.wspodb.synch.ISynchObject;
import eu.velvevo.wspodb.synch.ISynchOutput;
import eu.velvevo.wspodb.synch.server.ISSynchDomain;
import eu.velvevo.wspodb.synch.server.ISSynchEngine;
import eu.velvevo.wspodb.synch.server.ISSynchEntity;
import eu.velvevo.wspodb.synch.server.ISSynchSessionUpdate;
import eu.velvevo.wspodb.synch.vocab.MsgInstruction;
import eu.velvevo.wspodb.wsp.OdbWspProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

public class SSynchSessionUpdate implements ISSynchSessionUpdate {

   protected ISSynchEngine fEngine;

   /**
    * The response stream, valid only between the start and end of executeRequest. It is reset to
    * null afterwards.
    */
   protected ISynchOutput fOutput;

   /**
    * Highest completed transaction number, which every stamp reported in endDomainUpdate is capped
    * to. It must be refreshed before each domain export.
    */
   protected long fMaxServerStamp;

   /**
    * One node of the client's domain tree: its last stamp plus subdomains in two parallel lists,
    * where index i of fChildren matches index i of fChildrenDatas. Both lists stay null for a
    * leaf.
    */
   protected static class UpdateDomainDatas {
      protected List<ISSynchDomain> fChildren;
      protected List<UpdateDomainDatas> fChildrenDatas;
      protected long fLastServerStamp;

      public void addChild(ISSynchDomain pSubDomain, UpdateDomainDatas pSubDomainDatas) {
         if (fChildren == null) {
            fChildren = new ArrayList<>();
            fChildrenDatas = new ArrayList<>();
         }
         fChildren.add(pSubDomain);
         fChildrenDatas.add(pSubDomainDatas);
      }
   }

   public SSynchSessionUpdate(ISSynchEngine pEngine) {
      fEngine = pEngine;
   }

   @Override
   public ISSynchEngine getEngine() {
      return fEngine;
   }

   protected IDbDriver getDbDriver() {
      return fEngine.getRepository().getWspProvider().getAdapted(OdbWspProvider.class).getDbDriver();
   }

   public void executeRequest(ISynchInput pRequest, ISynchOutput pResponse) {
      try {
         fOutput = pResponse;
         pResponse.writeStartDocument();
         pResponse.writeStartElement("updateResp");
         pResponse.writeAttribute("version", "1");
         // Every child element of the root is one entry, and each entry must consume its own
         // subtree so that the next call lands on the following sibling.
         while (pRequest.nextTag() == XMLStreamConstants.START_ELEMENT) {
            treatUpdateEntry(pRequest);
         }
         pResponse.writeEndElement();
         pResponse.writeEndDocument();
         pResponse.close();
      } catch (Exception e) {
         // Checked exceptions go to the caller wrapped by TunneledException, and the finally block
         // still clears fOutput.
         throw TunneledException.wrap(e);
      } finally {
         fOutput = null;
      }
   }

   @Override
   public void publishObjectDone(ISynchObject pObject) throws XMLStreamException {
      // An empty element named after the object type, carrying only its id, marks success.
      fOutput.writeEmptyElement(pObject.getTypeName());
      fOutput.writeAttribute("objId", pObject.getObjectId());
   }

   @Override
   public void publishMessage(ISynchOutput pOutput, MsgInstruction pInstruction, String pMsgText, Object... pMsgVariables) throws XMLStreamException {
      // The message text and instruction go in attributes, and each variable becomes an ordered
      // var child.
      fOutput.writeStartElement("message");
      fOutput.writeAttribute("msgText", pMsgText);
      fOutput.writeAttribute("instruction", pInstruction.toString());
      if (pMsgVariables != null) {
         for (Object vObject : pMsgVariables) {
            fOutput.writeStartElement("var");
            // A null variable still produces an empty var element, so that positions in the list
            // are kept.
            if (vObject != null) {
               fOutput.writeCharacters(vObject.toString());
            }
            fOutput.writeEndElement();
         }
      }
      fOutput.writeEndElement();
   }

   @Override
   public void publishObjectInError(ISynchObject pObject, MsgInstruction pInstruction, String pMsgText, Object... pMsgVariables) throws XMLStreamException {
      // Unlike publishObjectDone, the element has content and carries the object's id together
      // with the message.
      fOutput.writeStartElement(pObject.getTypeName());
      fOutput.writeAttribute("objId", pObject.getObjectId());
      fOutput.writeAttribute("msgText", pMsgText);
      fOutput.writeAttribute("instruction", pInstruction.toString());
      if (pMsgVariables != null) {
         for (Object vObject : pMsgVariables) {
            fOutput.writeStartElement("var");
            if (vObject != null) {
               fOutput.writeCharacters(vObject.toString());
            }
            fOutput.writeEndElement();
         }
      }
      fOutput.writeEndElement();
   }

   protected void treatUpdateEntry(ISynchInput pRequest) throws XMLStreamException {
      ISynchObject vObject = fEngine.getObjectFactory().createObject(pRequest);
      if (vObject.getObjectType() == ISynchObject.ObjectType.entity) {
         ISSynchEntity vEntity = (ISSynchEntity) vObject;
         // A missing lastServerStamp attribute gives Long.MIN_VALUE, so the entity is treated as
         // never synchronised.
         long vLastSynchStamp = pRequest.getAttrLong("lastServerStamp", Long.MIN_VALUE);
         vEntity.exportEntity(pRequest, fOutput, this, vLastSynchStamp);
      } else {
         ISSynchDomain vDomain = (ISSynchDomain) vObject;
         // The whole subdomain tree is read before anything is written, because each domain's
         // export takes its children's list.
         UpdateDomainDatas vDomainDatas = parseDomainTree(pRequest, vDomain);
         // The transaction ceiling is sampled once per domain entry, after parsing and before
         // export.
         searchMaxServerStamp();
         exportDomain(vDomain, vDomainDatas);
      }
   }

   protected void searchMaxServerStamp() {
      // The "touchStampFactory" manager of the database driver is cast to the transaction-number
      // manager that supplies the ceiling.
      ITransacNumberStMgr vTransacMgr = (ITransacNumberStMgr) getDbDriver().getManager("touchStampFactory");
      fMaxServerStamp = vTransacMgr.getHighestCompletedTransacNumber();
   }

   protected UpdateDomainDatas parseDomainTree(ISynchInput pRequest, ISSynchDomain pDomain) throws XMLStreamException {
      UpdateDomainDatas vResult = new UpdateDomainDatas();
      // A domain without the attribute gets Long.MIN_VALUE, so it is treated as never
      // synchronised.
      vResult.fLastServerStamp = pRequest.getAttrLong("lastServerStamp", Long.MIN_VALUE);
      while (pRequest.nextTag() == XMLStreamConstants.START_ELEMENT) {
         // Every nested element is taken as a subdomain. The recursive call consumes that
         // subdomain's own children before the loop reads the next sibling.
         ISSynchDomain vSubDomain = (ISSynchDomain) fEngine.getObjectFactory().createObject(pRequest);
         UpdateDomainDatas vSubDatas = parseDomainTree(pRequest, vSubDomain);
         vResult.addChild(vSubDomain, vSubDatas);

      }
      return vResult;
   }

   protected long exportDomain(ISSynchDomain pDomain, UpdateDomainDatas pDomainDatas) throws XMLStreamException {
      fOutput.writeStartElement(pDomain.getTypeName());
      fOutput.writeAttribute("objId", pDomain.getObjectId());
      // The children list is null for a leaf domain.
      ISSynchDomain.IUpdatesToClient vUpdates = pDomain.getNewUpdatesToClient(pDomainDatas.fLastServerStamp, pDomainDatas.fChildren);
      Iterator vIt = vUpdates.getEntitiesToUpdate();
      while (vIt.hasNext()) {
         ISSynchEntity vEntity = (ISSynchEntity) vIt.next();
         // Each entity is exported from the stamp that getLastServerStamp chooses, which lets
         // subclasses override the domain's stamp for specific entities.
         vEntity.exportEntity(null, fOutput, this, getLastServerStamp(vEntity, pDomainDatas));
      }
      long vNewServerStamp = vUpdates.getNewServerStamp();
      if (pDomainDatas.fChildren != null) {
         for (int i = 0; i < pDomainDatas.fChildren.size(); i++) {
            long vSubDomainServerStamp = exportDomain(pDomainDatas.fChildren.get(i), pDomainDatas.fChildrenDatas.get(i));
            // A parent's stamp is the highest of its own and all of its descendants'. For example,
            // own 50 and a child returning 80 gives 80.
            vNewServerStamp = Math.max(vNewServerStamp, vSubDomainServerStamp);
         }
      }
      // The end marker is written only when the stamp moved. Continuing the example with a ceiling
      // of 70 and a client stamp of 40, the marker reports min(80, 70) = 70.
      if (vNewServerStamp != pDomainDatas.fLastServerStamp) {
         fOutput.writeEmptyElement("endDomainUpdate");
         fOutput.writeAttrLong("newServerStamp", Math.min(vNewServerStamp, fMaxServerStamp));
      }
      fOutput.writeEndElement();
      // The uncapped value is returned, so that the parent's maximum still sees the descendant's
      // full stamp.
      return vNewServerStamp;
   }

   /**
    * By default every entity uses its domain's last stamp. Commit sessions replace it with the
    * stamps committed earlier in the session.
    */
   protected long getLastServerStamp(ISSynchEntity pEntity, UpdateDomainDatas pDomainDatas) {
      return pDomainDatas.fLastServerStamp;
   }

}
