/*
 * Keeps one instance as an in-memory Xalan stree document whose root "in" element holds an "etat"
 * element, whose attributes store states, and a "co" element, under which the main agents are
 * appended. The public constructor copies the ID, builds this tree, resolves the actors of each
 * role through the universe's user manager, and then marks the document complete. Main agents are
 * found by node name under "co" and are created on demand from the prescription's content manager.
 * Associated agents are reached by walking up the composant parents. Agent codes in braces are
 * evaluated as XPath using XPathContext objects pooled in a synchronized list, and SAX loading
 * goes through HInstanceSaxHandlerBase, which sets fParentAllAgents when it meets "co".
 */
package com.velvevo.m.co.instance;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.prescription.IWPrescription;
import com.velvevo.m.co.univers.IWInstanceDef;
import com.velvevo.m.co.user.IWUser;
import com.velvevo.m.co.user.IWUserMgr;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HDomSearch;
import com.velvevo.xsldom.xalan.stree.DocumentImpl;
import com.velvevo.xsldom.xalan.stree.Parent;
import com.velvevo.xsldom.xml.utils.PrefixResolverDefault;
import com.velvevo.xsldom.xpath.XPath;
import com.velvevo.xsldom.xpath.XPathContext;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;

/**
 * Voir {@link IWInstFormation}
 */
public class HInstanceInMem extends DocumentImpl implements IWInstFormation {

  /** L'ID. */
  protected String             fID               = null;

  /** La prescription. */
  protected IWPrescription     fPrescr          = null;

  /** Les codes des rôles déclarés par l'instance. */
  protected String[]           fCodesRoles       = null;
  
  /** Les acteurs de l'instance résolus. */
  protected IWUser[][]         fActeurs          = null;
  
  /** Le noeud parent de tous les agents principaux. */
  protected Element            fParentAllAgents  = null;

  /** L'agent root. */
  protected IWAgent            fAgentRoot        = null;

  /** Le noeud où mettre les données des états. */
  protected Element            fEtatRoot         = null;
  
  /** Une collection d'objet XPathContext. */
  protected ArrayList         fXPathContextStack  = new ArrayList(2);
  
  /**
   * Leaves the ID, the prescription, the roles and the tree unset, so hGetAgentRoot returns null
   * while fPrescr stays null.
   */
  protected HInstanceInMem(){
    super(8192); // Xalan 2.1.0 : seul le constructeur (taille du tampon de caractères) est public
    setComplete(true);
  }
  
  /**
   * Créer une nouvelle instance.
   *
   * @param pPresc
   *          La prescription.
   * @param pInstDef
   *          La définition de l'instance.
   */
  public HInstanceInMem(IWPrescription pPresc, IWInstanceDef pInstDef) throws Exception{
    super(8192);
    fPrescr = pPresc;
    // fID must be set before xCreateDom, which writes it as the root's id attribute, and before
    // wDefinitionUpdated, whose ID check then passes because both values come from the same
    // definition.
    fID = pInstDef.hGetID();
    
    // Initialise la définition
    xCreateDom();
    // Needs fPrescr already set; otherwise only the role codes are stored and fActeurs stays null.
    wDefinitionUpdated(pInstDef);
    
    setComplete(true);
  }

  /**
   * Remet un XPathContext dans la collection après l'avoir réinitialisé.
   */
  public void hFreeXPathContext(XPathContext pXPathContext) {
    // State is cleared before pooling so the next hPopXPathContext caller sees no variables,
    // source trees or URI resolver left from an earlier evaluation.
    pXPathContext.reset();
    pXPathContext.getVarStack().removeAllElements(); // RAZ pile de var
    pXPathContext.getSourceTreeManager().reset();
    pXPathContext.getSourceTreeManager().setURIResolver(null);
    // The pool may be used by several threads; it is locked the same way in hPopXPathContext.
    synchronized (fXPathContextStack) {
      fXPathContextStack.add(pXPathContext);
    }
  }

  public IWUser hGetActeurByRole(String pRole) throws Exception{
    // fCodesRoles and fActeurs are parallel arrays, where fActeurs[i] holds the users of role
    // fCodesRoles[i]. With roles {"a","b"} and actors {{},{u}}, "b" gives u and "a" gives null,
    // because a role with no actor is skipped.
    for(int i=0; i<fCodesRoles.length; i++){
      if (fCodesRoles[i].equals(pRole) && fActeurs[i].length>0){
        return fActeurs[i][0];
      }
    }
    return null; // Potentiellement le rôle n'est pas assuré
  }

  public IWUser[] hGetActeursByRole(String pRole) throws Exception{
    for(int i=0; i<fCodesRoles.length; i++){
      if (fCodesRoles[i].equals(pRole)){
        // Returns the stored array itself, which may be empty; callers share it with this
        // instance.
        return fActeurs[i];
      }
    }
    return null; // Potentiellement le rôle n'est pas assuré
  }
  
  public IWAgent hGetAgent(IWComposant pComposant) throws Exception{
    // Always fetches, or creates, the main agent of the composant's main composant first, then
    // descends to the associated agent only when the composant is not itself main.
    IWAgent vResult = hGetAgentPrinc(pComposant.hGetComposantPrincipal().hGetCode());
    if (vResult!=null && !pComposant.hIsComposantPrincipal()) vResult = xGetAgentAssoc(vResult, pComposant);
    return vResult;
  }

  public IWAgent hGetAgentParRef(String pRef) throws Exception {
    return hGetAgentRoot().hGetAgentParRef(pRef);
  }

  public IWAgent hGetAgentPrinc(String pCode) throws Exception{
    // A braced code is evaluated against the document element, because no context agent is given.
    pCode = wResolveCodeAgent(null, pCode);
    IWAgent vResult = xLookForAgentPrinc(pCode);
    // The lookup here is unlocked; xCreateAgentPrinc is synchronized and looks again, so two
    // threads cannot append two agents with the same code.
    if (vResult == null) vResult = xCreateAgentPrinc(pCode);
    return vResult;
  }

  public IWAgent hGetAgentRoot() throws Exception{
    // Cached after the first non-null result; if the start node matches no composant, the lookup
    // is retried on the next call.
    if (fAgentRoot == null && fPrescr != null){
      fAgentRoot = hGetAgentPrinc(fPrescr.hGetIdNoeudDepart());
    }
    return fAgentRoot;
  }
  
  public String hGetEtat(String pCodeEtat){
    String vResult = null;
    if (fEtatRoot == null){
      // Needed when the tree was filled by the SAX handler, which never sets fEtatRoot.
      fEtatRoot = HDomSearch.hFindFirstOrCreate(getDocumentElement(), "etat");
    }
    vResult = fEtatRoot.getAttribute(pCodeEtat);
    if (vResult != null && vResult.length() == 0){
      vResult = null; // Un attribut vide équivaut à un état absent
    }
    return vResult;
  }

  public String hGetID(){
    return fID;
  }

  public IWPrescription hGetPrescription(){
    return fPrescr;
  }

  public boolean hIsRole(IWUser pActeur, String pRole){
    for(int i=0; i<fCodesRoles.length; i++){
      if (fCodesRoles[i].equals(pRole)){
        for(int ii=0; ii<fActeurs[i].length; ii++){
          // Compares by identity, so a match depends on the user manager returning the same object
          // for a given ID.
          if (pActeur == fActeurs[i][ii]) return true;
        }
      }
    }
    return false;
  }

  /**
   * Retourne un XPathContext de la collection, ou un nouveau si elle est vide.
   */
  public XPathContext hPopXPathContext(){
    XPathContext vResult = null;
    synchronized(fXPathContextStack){
      if (fXPathContextStack.size() > 0){
        // Takes the last element, so the pool works as a stack and nothing is shifted.
        vResult = (XPathContext) fXPathContextStack.remove(fXPathContextStack.size()-1);
      }
    }
    // A new context made here joins the pool only once it is passed to hFreeXPathContext.
    return vResult == null ? new XPathContext() : vResult;
  }

  public void hSetEtat(String pCodeEtat, String pValeurEtat){
    if (fEtatRoot == null){
      fEtatRoot = HDomSearch.hFindFirstOrCreate(this.getDocumentElement(), "etat");
    }
    // The state code is used as an attribute name, so it must be a legal XML name.
    fEtatRoot.setAttribute(pCodeEtat, pValeurEtat);
  }

  /**
   * Crée le handler sax pour le chargement de l'instance.
   */
  public ContentHandler wGetSaxHandlerForLoadInstance(){
    return new HInstanceSaxHandlerBase(this);
  }

  public void wDefinitionUpdated(IWInstanceDef pInstDef) throws Exception{
    // The ID can only be changed while it is unset. With fID "x" and a definition ID of "y", the
    // exception is thrown before any field is modified.
    if (fID != null && !fID.equals(pInstDef.hGetID())){
      throw new Exception("Il est impossible de modifier l'id d'une prescription d'une instance déjà créée. Ancien ID : '"+fID+"' Nouvel ID : '"+pInstDef.hGetID()+"'.");
    }
    this.fCodesRoles = pInstDef.hGetRolesCodes();
    if (fPrescr != null){
      IWUserMgr vActMgr = fPrescr.hGetUnivers().hGetUserMgr();
      String[][] vActeursIds = pInstDef.hGetActeursId();
      fActeurs = new IWUser[vActeursIds.length][];
      for(int i=0; i<vActeursIds.length; i++){
        String[] vListIds = vActeursIds[i];
        // A null ID list becomes an empty actor array, so role lookups report "no actor" instead
        // of failing.
        if (vListIds == null){
          fActeurs[i] = new IWUser[0];
        } else {
          fActeurs[i] = new IWUser[vListIds.length];
          IWUser[] vListActeurs = fActeurs[i];
          for(int ii=0; ii<vListIds.length; ii++){
            vListActeurs[ii] = vActMgr.hGetUser(vListIds[ii]);
          }
        }
      }
    }
  }

  public void wDeleteInstance() throws Exception{
  }

  public void wProductionUpdated(IWAgent pAgent){
  }

  public void wSaveIfNecessary(IHDialog pContextDialog) throws Exception{
  }

  /**
   * Un code agent entre accolades est une expression XPath évaluée sur le contexte.
   */
  public String wResolveCodeAgent(IWAgent pContext, String pCodeAgent) throws Exception{
    // For "{@ref}" the braces are stripped, "@ref" is evaluated on the context node, and its
    // string value becomes the code; any other code is returned unchanged.
    if (pCodeAgent.startsWith("{") && pCodeAgent.endsWith("}")){
      XPathContext vXPathContext = hPopXPathContext();
      try {
        // Agents are DOM elements (they are appended to the tree), so the context agent is used
        // directly as the XPath context node, and prefixes resolve from its namespace
        // declarations.
        Element vCtxNode = pContext != null ? (Element)pContext : getDocumentElement(); PrefixResolverDefault vResolver = new PrefixResolverDefault(vCtxNode);
        XPath vXPath = new XPath(pCodeAgent.substring(1, pCodeAgent.length()-1),null, vResolver, 0);
        pCodeAgent = vXPath.execute(vXPathContext, vCtxNode, vResolver).str();
      } catch(Exception e){
        throw (Exception)HLogMgr.hAddMessage(e, "Echec à l'éxecution du code agent dynamique : "+pCodeAgent);
      } finally{
        // The context goes back to the pool even when evaluation fails.
        hFreeXPathContext(vXPathContext);
      }
    }
    return pCodeAgent;
  }
  
  public String toString(){
    return "<instance id=\""+fID+"\">"+fPrescr+"</instance>";
  }

  // Programmation interne
  protected IWAgent xGetAgentAssoc(IWAgent pAgentPrinc, IWComposant pComposantAssoc) throws Exception{
    IWAgent vResult = null;
    IWComposant vCompPere = pComposantAssoc.hGetComposantPere();
    // Recurses up the parents. For the chain main > A > B, resolving B first gets A from the main
    // agent, then gets B from A.
    if (vCompPere.hIsComposantPrincipal()){
      vResult = pAgentPrinc.hGetAgentAssoc(pComposantAssoc.hGetCode());
    } else {
      vResult = xGetAgentAssoc(pAgentPrinc, vCompPere).hGetAgentAssoc(pComposantAssoc.hGetCode());
    }
    return vResult;
  }
  
  protected synchronized IWAgent xCreateAgentPrinc(String pID) throws Exception{
    IWAgent vResult = xLookForAgentPrinc(pID);
    if (vResult == null){
      // An unknown code gives a null composant, so nothing is created or appended and null is
      // returned.
      IWComposant vComp = fPrescr.hGetUnivers().hGetContenuMgr().hGetComposantPrincParCode(fPrescr, pID);
      if (vComp != null){
        vResult = vComp.hNewAgent(this);
        // The agent is initialised before it is appended, so xLookForAgentPrinc never finds an
        // uninitialised agent.
        vResult.wInit();
        fParentAllAgents.appendChild((Node) vResult);
      }
    }
    return vResult;
  }
  
  protected void xCreateDom(){
    Element vRoot = createElement("in");
    vRoot.setAttribute("id", fID);
    
    fEtatRoot = createElement("etat");
    vRoot.appendChild(fEtatRoot);

    fParentAllAgents = createElement("co");

    vRoot.appendChild(fParentAllAgents);
    // Noeuds construits en mémoire (hors lecture SAX) : complets, sinon getFirstChild de l'arbre
    // Xalan 2.1.0 attend indéfiniment la fin d'une lecture qui n'a pas lieu.
    ((Parent) vRoot).setComplete(true);
    ((Parent) fEtatRoot).setComplete(true);
    ((Parent) fParentAllAgents).setComplete(true);
    
    this.appendChild(vRoot);
  }

  /**
   * Recherche l'agent principal dont le nom de noeud est le code donné.
   */
  protected IWAgent xLookForAgentPrinc(String pCode){
    // A linear scan of the direct children of "co" that returns the first node whose name matches;
    // fParentAllAgents must already be set by xCreateDom or by the SAX handler.
    for(Node vCh = fParentAllAgents.getFirstChild(); vCh != null; vCh=vCh.getNextSibling()){
      if (vCh.getNodeName().equals(pCode)) return (IWAgent)vCh;
    }
    return null;
  }
}
