package com.velvevo.m.co.instance;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.HLinkedList;
import com.velvevo.xsldom.xalan.stree.Child;
import com.velvevo.xsldom.xml.utils.DOMBuilder;

import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Voir {@link HInstanceInMem#wGetSaxHandlerForLoadInstance()}
 */
public class HInstanceSaxHandlerBase extends DOMBuilder {

  // L'element root de contenu
  private Element             fContenu                      = null;

  /**
   * Kept so that loading can replace the instance's fParentAllAgents with the loaded "co" element.
   */
  private HInstanceInMem      fInst                         = null;

  // Le handler courant pour la délégation (null si non actif)
  private IHAgentSaxHandler   fCurrentSaxHandlerDelegue     = null;

  // Pile des handlers délégués
  private HLinkedList         fStackSaxHandlerDelegue       = new HLinkedList();

  // Profondeur des noeuds transmis au handler délégué courant
  private int                 fHierNodesDelegues            = 0;


  public HInstanceSaxHandlerBase(HInstanceInMem pDoc) {
    super(pDoc);
    fInst = pDoc;
  }
  
  public void characters(char[] pChars, int pStart, int pLength) throws SAXException {
    if (fCurrentSaxHandlerDelegue != null) {
      fCurrentSaxHandlerDelegue.characters(pChars, pStart, pLength);
    } else {
      super.characters(pChars, pStart, pLength);
    }
  }

  public void endElement(String pNs, String pLocalName, String pQName) throws SAXException {
    // A depth of zero means this end tag belongs to an element built here, not to the delegate.
    // When that element is an agent, the delegate's document ends, and the previous delegate is
    // restored from the stack.
    if (fHierNodesDelegues == 0) { // Appel initial ou délégation terminée ?
      if (m_currentNode instanceof IWAgent) {
        if (fCurrentSaxHandlerDelegue != null) fCurrentSaxHandlerDelegue.endDocument();
        if (fStackSaxHandlerDelegue.size() > 0) { // Revenir à la délégation précédente
          fCurrentSaxHandlerDelegue = (IHAgentSaxHandler) fStackSaxHandlerDelegue.removeLast();
        } else {
          fCurrentSaxHandlerDelegue = null;
        }
      }
      // Closing "co" ends content-domain handling for the following elements.
      if (m_currentNode == fContenu) {
        fContenu = null;
      }
      super.endElement(pNs, pLocalName, pQName);
      ((Child) m_currentNode).setComplete(true);
    } else {
      if (fCurrentSaxHandlerDelegue != null) {
        fCurrentSaxHandlerDelegue.endElement(pNs, pLocalName, pQName);
        // The depth drops only for elements that were forwarded, matching the increments in
        // xStartElementDomaineContenu.
        fHierNodesDelegues--;
      } else {
        super.endElement(pNs, pLocalName, pQName);
      }
    }
  }

  public void startElement(String pNs, String pLocalName, String pName, Attributes pAtts) throws SAXException {
    Element vElem = null;
    // Depth 0 is the root and depth 1 its children; only a "co" child opens the content domain.
    int vDepthTree = this.m_elemStack.size();

    if (vDepthTree == 0) {
      vElem = this.m_doc.createElement(pName);
    } else if (vDepthTree == 1) { // réception des fils de la racine
      if (pName.equals("co")){
        vElem = this.m_doc.createElement(pName);
        fContenu = vElem; // L'element root de contenu
        // Lookups of principal agents must search the loaded "co" element, not the one built by
        // xCreateDom.
        fInst.fParentAllAgents = fContenu;
      } else {
        vElem = this.m_doc.createElement(pName);
      }
    } else if (fContenu != null) {  // domaine des contenus
      vElem = xStartElementDomaineContenu(pNs, pLocalName, pName, pAtts);
    } else {
      vElem = this.m_doc.createElement(pName);
    }
    
    // Null means the element went to the delegate; it is neither appended nor pushed, so
    // m_elemStack holds only elements built here.
    if (vElem != null) {
      append(vElem);

      int vAttsLength = pAtts.getLength();
      for (int i = 0; i < vAttsLength; ++i) {
        vElem.setAttribute(pAtts.getQName(i), pAtts.getValue(i));
      }
      this.m_elemStack.push(vElem);
      this.m_currentNode = vElem;
    }
  }

  /**
   * Traite un element du domaine des contenus, voir {@link #startElement(String, String, String, Attributes)}
   * @param pQName QName de l'element xml
   * @param pAtts Liste des attributs de l'element xml
   * @return l'element créé, ou null s'il a été transmis au handler délégué
   */
  public Element xStartElementDomaineContenu(String pNs, String pLocalName, String pQName, Attributes pAtts) throws SAXException {
    Element vElem = null;
    // Direct children of "co" are principal agents whose tag name is the component code.
    if (this.m_currentNode == fContenu) { // Le premier element dans la root de contenu
      IWComposant vComp = null;
      try{
        vComp = fInst.fPrescr.hGetUnivers().hGetContenuMgr().hGetComposantPrincParCode(fInst.hGetPrescription(), pQName);
      }catch(Exception e){
        throw (SAXException)HLogMgr.hAddMessage(new SAXException("Anomalie au chargement du composant "+pQName+" de la prescription " +fInst.hGetPrescription().toString()), HLogMgr.hGetMessage(e));
      }
      if (vComp != null){
        try{
          vElem = (Element)vComp.hNewAgent(fInst);
          fCurrentSaxHandlerDelegue = ((IWAgent)vElem).wPersonalizeAgentSaxHandler(pAtts);
          if (fCurrentSaxHandlerDelegue != null){ // Déléguer à l'agent
            // A new delegation starts at depth zero, so its own end tag is recognised.
            fHierNodesDelegues = 0;
            fCurrentSaxHandlerDelegue.startDocument();
          }
        }catch(Exception e){
          throw (SAXException)HLogMgr.hAddMessage(new SAXException(
              "Anomalie à l'initialisation d'un agent du composant "+vComp.toString()+" dans l'instance "+fInst.toString()), HLogMgr
              .hGetMessage(e));
        }
      }
      // An unknown component is kept as a plain element, and a trace is published.
      if (vElem == null){ // Composant inconnu : simple element
        vElem = this.m_doc.createElement(pQName);
        HLogMgr.hPublishTrace("Un élément d'id "+pQName+" à la racine des contenus d'une instance de génération n'a pu être identifié dans l'instance "+fInst.toString());
      }
    } else if (this.m_currentNode instanceof IWAgent) {
      // An element under an agent is looked up as that agent's associated component by tag name.
      IWComposant vComp = ((IWAgent)this.m_currentNode).hGetComposant().hGetCompAssoc(pQName);
      if (vComp != null) {
        try{
          vElem = (Element)vComp.hNewAgent(fInst);
          // The current delegate, possibly null, is saved so endElement can restore it when this
          // agent closes.
          fStackSaxHandlerDelegue.addLast(fCurrentSaxHandlerDelegue);
          fCurrentSaxHandlerDelegue = ((IWAgent)vElem).wPersonalizeAgentSaxHandler(pAtts);
          if (fCurrentSaxHandlerDelegue != null){ // Déléguer à l'agent
            fHierNodesDelegues = 0;
            fCurrentSaxHandlerDelegue.startDocument();
          }
        }catch(Exception e){
          throw (SAXException)HLogMgr.hAddMessage(new SAXException(
              "Anomalie à l'initialisation d'un agent du composant associé "+vComp.toString()+" dans l'instance "+fInst.toString()), HLogMgr
              .hGetMessage(e));
        }
      } 
      if (vElem == null) {
        if (fCurrentSaxHandlerDelegue == null) {
          vElem = this.m_doc.createElement(pQName);
        } else {
          // Counted before forwarding so the matching endElement is forwarded too.
          fHierNodesDelegues++;
          fCurrentSaxHandlerDelegue.startElement(pNs, pLocalName, pQName, pAtts);
        }
      }
    } else {
      if (fCurrentSaxHandlerDelegue == null) {
        vElem = this.m_doc.createElement(pQName);
      } else {
        fHierNodesDelegues++;
        fCurrentSaxHandlerDelegue.startElement(pNs, pLocalName, pQName, pAtts);
      }
    }
    return vElem;
  }

}
