package eu.velvevo.core.agt.agent;

import com.velvevo.m.co.classecomp.IWClasseComposant;
import com.velvevo.m.co.donnee.IData;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.ISrcAliasResolver;
import com.velvevo.xsldom.xalan.stree.DocumentImpl;
import com.velvevo.xsldom.xalan.stree.Parent;
import com.velvevo.xsldom.xpath.XPathContext;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.agt.IAgtBag;
import eu.velvevo.core.agt.IAgtDialog;
import eu.velvevo.core.agt.IAgtType;
import eu.velvevo.core.agt.IBehaviorSheet;
import eu.velvevo.core.agt.impl.AgtPathFactory;
import eu.velvevo.core.dialog.IDialog;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Base des agents : un agent est un élément (stree) du sac d'agents (AgtBagBase), de nom le code de
 * son type ; ses agents fils sont ses éléments fils, ce qui permet de les parcourir en XPath. Il est
 * créé par son type (AgtTypeBase.createAgents) avec le constructeur sans argument puis initAgent() et
 * initDatas().
 */
public abstract class AgentBase extends Parent implements IAgent {

  protected AgtTypeBase fAgtType = null;

  protected IAgtBag fAgtBag = null;

  protected ISrcNode fSrcNode = null;

  /** Elément de la source sur lequel l'agent a été créé. */
  protected org.w3c.dom.Element fSrcElement = null;

  protected AgentBase fAgtParent = null;

  /** Référence (IAgtPrincRef) pour un agent principal, code du type pour un agent fils. */
  protected Object fAgtCode = null;

  protected IData fTitle = IData.NULL;

  public AgentBase() {
    // No document yet. initAgent() attaches the bag's document when the bag is a DocumentImpl.
    super(null);
  }

  /**
   * Rattache l'agent à son type, son sac, sa source et son agent père (dont il devient l'élément
   * fils).
   */
  protected void initAgent(AgtTypeBase pAgtType, IAgtBag pAgtBag, ISrcNode pSrcNode, org.w3c.dom.Element pSrcElement, AgentBase pParent, Object pAgtCode) throws Exception {
    fAgtType = pAgtType;
    fAgtBag = pAgtBag;
    fSrcNode = pSrcNode;
    fSrcElement = pSrcElement;
    fAgtParent = pParent;
    fAgtCode = pAgtCode;
    // The document is set before the agent is appended under its parent, so the agent already
    // belongs to the bag's tree when it is linked.
    if (pAgtBag instanceof DocumentImpl) setDoc((DocumentImpl) pAgtBag);
    // A main agent has no parent and is not appended anywhere here.
    if (pParent != null) pParent.appendChild(this);
  }

  /**
   * Initialise les données de l'agent à partir de celles de son type ; pXpathContext a pour noeud
   * courant l'élément source.
   */
  protected void initDatas(XPathContext pXpathContext) throws Exception {
    try {
      // The title is initialised for this agent from the type's title. The XPath context has the
      // source element as its current node.
      fTitle = fAgtType.getTitle().initDataForAgent(this, pXpathContext);
    } catch (Exception e) {
      throw LogMgr.addMessage(e, "Echec à l'initialisation du titre de l'agent.");
    }
  }

  /**
   * Classe java des dialogues de l'agent (constructeur sans argument), à défaut de dialogue déclaré
   * par la classe de composant de l'univers.
   */
  protected Class getClassDialog() {
    return AgtDialogBase.class;
  }

  @Override
  public Object getAgtCode() {
    return fAgtCode;
  }

  @Override
  public String getAgtCodeAsString() {
    return fAgtCode != null ? fAgtCode.toString() : null;
  }

  /**
   * Chemin absolu de l'agent (cf. AgtPathFactory) : référence de l'agent principal puis codes des
   * agents fils.
   */
  @Override
  public String getAgtUri() {
    // This is recursive up to the main agent. Example: reference "b1;n_r_Aa" with child codes "x"
    // then "y" gives "b1;n_r_Aa/x/y".
    if (fAgtParent == null) return getAgtCodeAsString();
    return fAgtParent.getAgtUri() + '/' + getAgtCodeAsString();
  }

  /**
   * Le titre défini par le type, à défaut le code de l'agent.
   */
  @Override
  public String getAgtTitle(IDialog pDialog) throws Exception {
    // fTitle starts as IData.NULL. A null title string falls back to the code.
    String vTitle = fTitle.getString(pDialog, this, null);
    return vTitle != null ? vTitle : getAgtCodeAsString();
  }

  @Override
  public IAgtType getAgtType() {
    return fAgtType;
  }

  @Override
  public ISrcNode getSrc() {
    return fSrcNode;
  }

  public org.w3c.dom.Element getSrcElement() {
    return fSrcElement;
  }

  @Override
  public IAgtBag getAgtBag() {
    return fAgtBag;
  }

  @Override
  public IAgent getAgtParent() {
    return fAgtParent;
  }

  @Override
  public IAgent getAgtPrinc() {
    // The parent chain comes from initAgent(), so the walk ends at the agent with no parent.
    AgentBase vAgent = this;
    while (vAgent.fAgtParent != null) vAgent = vAgent.fAgtParent;
    return vAgent;
  }

  @Override
  public IAgent getAgtChild(String pCode) {
    // Only direct child elements are searched, and the first match in document order is returned.
    // pCode must not be null.
    for (Node vNode = getFirstChild(); vNode != null; vNode = vNode.getNextSibling()) {
      if (vNode instanceof IAgent && pCode.equals(((IAgent) vNode).getAgtCodeAsString())) return (IAgent) vNode;
    }
    return null;
  }

  @Override
  public IAgent getAgtByAgtPath(String pAgtPath, IDialog pDialog) throws Exception {
    // The dialog's hierarchy is reused only when the dialog belongs to this very agent. Otherwise
    // the path is resolved without it.
    List<IAgent> vFromHier = (pDialog instanceof IAgtDialog && ((IAgtDialog) pDialog).getAgent() == this) ? ((IAgtDialog) pDialog).getHierarchy() : null;
    // A null dialog resolves with a null context. The hierarchy found is collected into a
    // throwaway list.
    return AgtPathFactory.getPath(pAgtPath).findAgtHier(pDialog != null ? pDialog.getContext() : null, this, vFromHier, new ArrayList<IAgent>());
  }

  @Override
  public boolean isAgtEnabled(IDialog pDialog) throws Exception {
    return true;
  }

  /**
   * Les alias de la feuille de comportement du type ("bs:", "bsco:"...).
   */
  @Override
  public String resolveAlias(String pUri) {
    IBehaviorSheet vBs = fAgtType != null ? fAgtType.getBehaviorSheet() : null;
    // The URI is returned unchanged when there is no sheet or the sheet does not resolve aliases.
    return vBs instanceof ISrcAliasResolver ? ((ISrcAliasResolver) vBs).resolveAlias(pUri) : pUri;
  }

  @Override
  public IAgtDialog newDialog() throws Exception {
    Class vClass = null;
    // A dialog class declared by the component class takes precedence over getClassDialog().
    IWClasseComposant vDef = fAgtType != null ? fAgtType.getAgtTypeDef() : null;
    if (vDef != null) vClass = vDef.hGetDialogClasse();
    if (vClass == null) vClass = getClassDialog();
    IAgtDialog vDialog;
    try {
      // The class needs a no-argument constructor.
      vDialog = (IAgtDialog) vClass.getDeclaredConstructor().newInstance();
    } catch (Exception e) {
      throw LogMgr.addMessage(e, "Dialog class %s of agent %s can not be instantiated.", vClass.getName(), getAgtUri());
    }
    ((AgtDialogBase) vDialog).setAgent(this);
    return vDialog;
  }

  /**
   * Le dialogue hérite du contexte du dialogue parent ; sa hiérarchie est celle du parent suivie de
   * l'agent du parent.
   */
  @Override
  public IAgtDialog newDialog(IAgtDialog pParentDialog) throws Exception {
    IAgtDialog vDialog = newDialog();
    if (pParentDialog != null) {
      vDialog.setContext(pParentDialog.getContext());
      // A copy is made so the parent's hierarchy stays untouched.
      List<IAgent> vHier = new ArrayList<IAgent>(pParentDialog.getHierarchy());
      // The parent's agent is not added when it is this agent, so a dialog opened on the same
      // agent does not list itself.
      if (pParentDialog.getAgent() != null && pParentDialog.getAgent() != this) vHier.add(pParentDialog.getAgent());
      vDialog.setHierarchy(vHier);
    }
    return vDialog;
  }

  // Elément DOM : le nom est le code du type.

  @Override
  public short getNodeType() {
    return Node.ELEMENT_NODE;
  }

  @Override
  public String getNodeName() {
    // The element name is the type code, or "agent" when there is no type, so XPath steps can
    // select agents by type code.
    return fAgtType != null ? fAgtType.getCode() : "agent";
  }

  @Override
  public String getLocalName() {
    return getNodeName();
  }

  @Override
  public String getTagName() {
    return getNodeName();
  }

  @Override
  public String toString() {
    return "<agent uri=\"" + getAgtUri() + "\" class=\"" + getClass().getName() + "\"/>";
  }
}
