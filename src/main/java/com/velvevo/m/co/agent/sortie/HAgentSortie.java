package com.velvevo.m.co.agent.sortie;

import com.velvevo.m.co.agent.HADialog;
import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.classecomp.IWClasseComposant;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.composant.sortie.WComposantSortie;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.instance.IHAgentSaxHandler;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.xsldom.xalan.stree.DocumentImpl;
import com.velvevo.xsldom.xalan.stree.Parent;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * Agent d'un composant de sortie dans une instance : un élément (stree) du document de l'instance, de
 * nom le code de son composant ; ses agents associés sont ses éléments fils, créés à la première
 * demande (hGetAgentAssoc). Son dialogue est de la classe de dialogue déclarée par la classe de
 * composant de l'univers.
 */
public class HAgentSortie extends Parent implements IWAgent {

  protected WComposantSortie fComposant = null;

  protected IWInstFormation fInstance = null;

  public HAgentSortie(WComposantSortie pComposant, IWInstFormation pInstance) {
    // An instance that is not a stree DocumentImpl passes null as the document.
    super(pInstance instanceof DocumentImpl ? (DocumentImpl) pInstance : null);
    fComposant = pComposant;
    fInstance = pInstance;
    // construit en mémoire : complet (sinon getFirstChild attend la fin d'une lecture de l'arbre Xalan)
    setComplete(true);
  }

  public String hGetCode() {
    return fComposant.hGetCode();
  }

  public IWComposant hGetComposant() {
    return fComposant;
  }

  public IWInstFormation hGetInstance() {
    return fInstance;
  }

  public IWAgent hGetAgentPere() {
    Node vParent = getParentNode();
    return vParent instanceof IWAgent ? (IWAgent) vParent : null;
  }

  /**
   * Chemin de l'agent : le code de l'agent principal puis ceux des agents associés, séparés par '/'.
   */
  public String hGetAgentPath() {
    IWAgent vPere = hGetAgentPere();
    // Example: associate "b" of main agent "a" has the path "a/b".
    return vPere == null ? hGetCode() : vPere.hGetAgentPath().concat("/").concat(hGetCode());
  }

  /**
   * Synchronized so two concurrent calls for the same code cannot both miss the lookup and append
   * two children with that code.
   */
  public synchronized IWAgent hGetAgentAssoc(String pCode) throws Exception {
    for (Node vCh = getFirstChild(); vCh != null; vCh = vCh.getNextSibling()) {
      if (vCh instanceof IWAgent && pCode.equals(((IWAgent) vCh).hGetCode())) return (IWAgent) vCh;
    }
    IWComposant vComp = fComposant.hGetCompAssoc(pCode);
    // An unknown code returns null and adds no child.
    if (vComp == null) return null;
    IWAgent vResult = vComp.hNewAgent(fInstance);
    // Initialised before being attached, so any child the loop above finds has already run wInit.
    vResult.wInit();
    appendChild(vResult);
    return vResult;
  }

  /**
   * Référence "a/b[0]/c" (les indices entre crochets sont ignorés) : chaque segment est un agent
   * associé du précédent ; le premier peut aussi être cet agent ou un agent principal de l'instance ;
   * un segment "@a" est l'agent principal a.
   */
  public IWAgent hGetAgentParRef(String pRef) throws Exception {
    IWAgent vAgent = this;
    // Example: "@a/b[2]/c" gives main agent a, then its associate b, then b's associate c; the
    // index is dropped.
    String[] vSegs = pRef.split("/");
    for (int i = 0; i < vSegs.length; i++) {
      String vName = vSegs[i];
      int vIdx = vName.indexOf('[');
      if (vIdx >= 0) vName = vName.substring(0, vIdx);
      // Empty segments from a leading, doubled or trailing '/' are skipped, so "" and "/" both
      // give this agent.
      if (vName.length() == 0) continue;
      // "@code" : l'agent principal de ce code dans l'instance (forme des urls d'agent "/@xxx").
      if (vName.charAt(0) == '@') {
        vAgent = fInstance.hGetAgentPrinc(vName.substring(1));
        if (vAgent == null) return null;
        continue;
      }
      IWAgent vNext = vAgent.hGetAgentAssoc(vName);
      // Applies only while still at this agent: a segment equal to this agent's code means this
      // agent, and any other name means a main agent of the instance.
      if (vNext == null && vAgent == this) vNext = vName.equals(hGetCode()) ? this : fInstance.hGetAgentPrinc(vName);
      if (vNext == null) return null;
      vAgent = vNext;
    }
    return vAgent;
  }

  public boolean hIsActif(IHDialog pDialog) throws Exception {
    // There is no authorization check: a sortie agent is active in every dialog.
    return true;
  }

  public IWADialog hNewDialog() throws Exception {
    IWClasseComposant vClasse = fComposant.hGetComposantType().hGetClasseComposant();
    Class vClass = vClasse != null ? vClasse.hGetDialogClasse() : null;
    if (vClass == null) throw HLogMgr.hNewException("Aucune classe de dialogue n'est déclarée pour l'agent " + this + ".");
    // The declared class needs an accessible no-argument constructor and must extend HADialog, as
    // the cast below requires.
    IWADialog vResult = (IWADialog) vClass.getDeclaredConstructor().newInstance();
    ((HADialog) vResult).wSetAgent(this);
    return vResult;
  }

  public IWADialog hNewDialog(IHDialog pDialogBase) throws Exception {
    IWADialog vResult = hNewDialog();
    if (pDialogBase != null) vResult.hInitFromDialogPrec(pDialogBase);
    return vResult;
  }

  /**
   * Rien à initialiser : la valeur de l'agent est la donnée source de son composant.
   */
  public void wInit() throws Exception {
  }

  public Element hGetElementRoot() {
    return this;
  }

  public IHAgentSaxHandler wPersonalizeAgentSaxHandler(Attributes pAttributes) {
    return null;
  }

  // Elément DOM : le nom est le code du composant ; un agent de sortie ne porte pas d'attribut.

  public short getNodeType() {
    return Node.ELEMENT_NODE;
  }

  public String getNodeName() {
    return hGetCode();
  }

  public String getLocalName() {
    return hGetCode();
  }

  public String getTagName() {
    return hGetCode();
  }

  public String getAttribute(String pName) {
    // The empty string is what DOM getAttribute returns for an absent attribute.
    return "";
  }

  public NamedNodeMap getAttributes() {
    // One empty map is shared by all agents: adding throws NO_MODIFICATION_ALLOWED_ERR and
    // removing throws NOT_FOUND_ERR.
    return NO_ATTRIBUTES;
  }

  // DOM niveau 3 (absent du noeud stree de Xalan 2.1.0) : non géré par les agents.

  public org.w3c.dom.TypeInfo getSchemaTypeInfo() {
    return null;
  }

  public void setIdAttribute(String pName, boolean pIsId) throws DOMException {
    throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "setIdAttribute");
  }

  public void setIdAttributeNS(String pNamespaceURI, String pLocalName, boolean pIsId) throws DOMException {
    throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "setIdAttributeNS");
  }

  public void setIdAttributeNode(org.w3c.dom.Attr pIdAttr, boolean pIsId) throws DOMException {
    throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "setIdAttributeNode");
  }

  public short compareDocumentPosition(Node pOther) throws DOMException {
    throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "compareDocumentPosition");
  }

  public String getBaseURI() {
    return null;
  }

  public String getTextContent() throws DOMException {
    return null;
  }

  public void setTextContent(String pTextContent) throws DOMException {
    throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "setTextContent");
  }

  public boolean isSameNode(Node pOther) {
    return this == pOther;
  }

  public String lookupPrefix(String pNamespaceURI) {
    return null;
  }

  public boolean isDefaultNamespace(String pNamespaceURI) {
    // Agents have no namespace, so only the null namespace counts as the default.
    return pNamespaceURI == null;
  }

  public String lookupNamespaceURI(String pPrefix) {
    return null;
  }

  public boolean isEqualNode(Node pArg) {
    // Equality is identity, so two distinct agents with the same code are never equal.
    return this == pArg;
  }

  public Object getFeature(String pFeature, String pVersion) {
    return null;
  }

  public Object setUserData(String pKey, Object pData, org.w3c.dom.UserDataHandler pHandler) {
    throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "setUserData");
  }

  public Object getUserData(String pKey) {
    return null;
  }

  public String toString() {
    // For code "x" this gives <agent code="x" class="..."/>. It also appears in the hNewDialog
    // error message.
    return "<agent code=\"" + hGetCode() + "\" class=\"" + getClass().getName() + "\"/>";
  }

  protected static final NamedNodeMap NO_ATTRIBUTES = new NamedNodeMap() {
    public Node getNamedItem(String pName) {
      return null;
    }

    public Node setNamedItem(Node pArg) throws DOMException {
      throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Un agent de sortie ne porte pas d'attribut.");
    }

    public Node removeNamedItem(String pName) throws DOMException {
      throw new DOMException(DOMException.NOT_FOUND_ERR, pName);
    }

    public Node item(int pIndex) {
      return null;
    }

    public int getLength() {
      return 0;
    }

    public Node getNamedItemNS(String pNamespaceURI, String pLocalName) {
      return null;
    }

    public Node setNamedItemNS(Node pArg) throws DOMException {
      throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Un agent de sortie ne porte pas d'attribut.");
    }

    public Node removeNamedItemNS(String pNamespaceURI, String pLocalName) throws DOMException {
      throw new DOMException(DOMException.NOT_FOUND_ERR, pLocalName);
    }
  };
}
