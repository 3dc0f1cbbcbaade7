package com.velvevo.src.helpers.base;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.aspect.ISrcAspectDef;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * SrcContentWrapper permet de créer un objet utilisateur jouant le rôle de sous représentation d'un autre 
 * <code>ISrcContent</code>. Un <code>SrcContentWrapper</code> est donc un filtre ou une décoration d'un autre
 * <code>ISrcContent</code>. Il délègue :
 * <ul>
 * <li>l'obtention des aspects atteignables via la méthode <code>getAspect</code>.</li>
 * <li>les métadonnées du contenu (date, taille, type, ...)</li>
 * <li>la liste des noms de ses enfants.</li>
 * </ul>
 * </p>
 */
public abstract class SrcContentWrapper implements ISrcContent {
  
  /**
   * Never null-checked, and every delegating method dereferences it, so the wrapped content must
   * be non-null.
   */
  protected ISrcContent fSubSrcContent;

  /**
   * Le constructeur d'un <code>SrcContentWrapper</code> doit être fourni de l'objet à « wrapper ».
   * @param pSource
   */
  public SrcContentWrapper(ISrcContent pSource) {
    fSubSrcContent = pSource;
    
  }
  
  /**
   * Order matters: aspects this wrapper provides win over the wrapped content's, so a request for
   * the content type yields the wrapper, not the wrapped object.
   */
  @SuppressWarnings("unchecked")
  public <T> T getAspect(ISrcAspectDef<T> pDefinition) {
    // Si l'aspect est celui du content lui-même la recherche est de suite conclue.
    Object vResult = getAspectForThis(pDefinition);
    // A non-null aspect from this wrapper ends the search without consulting the sub-source.
    if (vResult != null)
      return (T) vResult;
    // Sinon, on interroge la sous-source si cela est permis pour cette définition.
    if (isAspectFromSubSourceAllowed(pDefinition))
      return fSubSrcContent.getAspect(pDefinition);
    return null;
  }
  
  /**
   * Retourne l'aspect fourni directement par ce <code>SrcContentWrapper</code> pour la <code>pDefinition</code>
   * demandée. Répondre <code>null</code> ne signifie pas forcément que la source ne possède pas l'aspect.
   * Le <code>SrcContentWrapper</code> ne retourne <code>this</code> que pour les définitions utilisables
   * comme <code>ISrcContent.TYPE</code> par défaut.
   * 
   * @param pDefinition
   *          l'<code>ISrcAspectDef</code> à vérifier.
   * @return l'aspect, ou <code>null</code> si ce wrapper ne le fournit pas lui-même.
   * @throws Exception
   */
  protected Object getAspectForThis(ISrcAspectDef pDefinition) {
    // Uses isUsableAs, so any definition that TYPE can serve returns the wrapper itself.
    if (ISrcContent.TYPE.isUsableAs(pDefinition))
      return this;
    return null;
  }
  
  /**
   * Indique si l'aspect peut être demandé à la source sous-jacente : uniquement si la définition n'est pas une
   * bijection et qu'elle ne peut instancier ni un <code>ISrcContent</code> ni un <code>ISrcNode</code>.
   * 
   * @param pDefinition
   *          l'<code>ISrcAspectDef</code> à vérifier.
   * @return vrai si l'aspect peut être récupéré sur la source filtrée.
   * @throws Exception
   */
  protected boolean isAspectFromSubSourceAllowed(ISrcAspectDef pDefinition) {
    // Bijections and definitions able to produce a content or node are never forwarded, so the
    // wrapped object is not handed out in place of this wrapper.
    if (pDefinition.isBijection())
      return false;
    if (pDefinition.canInstantiateSrcContent() || pDefinition.canInstantiateSrcNode())
      return false;
    return true;
  }
  
  /**
   * Cette méthode récupère directement le contenu « wrappé ».
   * 
   * @return le <code>ISrcContent</code> que ce filtre représente. 
   */
  public ISrcContent getSubSrcNode() {
    // Returns the wrapped object itself, bypassing whatever this wrapper adds.
    return fSubSrcContent;
  }
  
  /**
   * Propage le nom du contenu associé.
   */
  public String getContentName() {
    return fSubSrcContent.getContentName();
  }

  /**
   * Propage l'information sur le type MIME du contenu associé.
   */
  public String getContentType() {
    return fSubSrcContent.getContentType();
  }

  /**
   * Propage l'ouverture du flux du document source.
   */
  public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
    return fSubSrcContent.newInputStream(pEnsureBuffered);
  }

  /**
   * Propage l'information sur la date de dernière modification du document.
   */
  public long getLastModif() {
    return fSubSrcContent.getLastModif();
  }

  /**
   * Propage l'information sur la date de dernière modification du document et de ses enfants.
   */
  public long getTreeLastModif() {
    return fSubSrcContent.getTreeLastModif();
  }

  /**
   * Propage la liste des noms d'enfants.
   */
  public List<String> listChildrenNames(List<String> pListToAppend, int pStatusChilds) {
    // The caller's list is passed through, so the wrapped content appends its children names
    // unfiltered.
    return fSubSrcContent.listChildrenNames(pListToAppend, pStatusChilds);
  }

  /**
   * Propage l'ouverture d'un flux de sortie sur la ressource.
   */
  public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
    return fSubSrcContent.newOutputStream(pEnsureBuffered);
  }

  /**
   * Propage le calcul de la taille du document.
   */
  public long getContentSize() {
    return fSubSrcContent.getContentSize();
  }

  /**
   * Retourne le status de la source sous-jacente.
   */
  public int getContentStatus() {
    return fSubSrcContent.getContentStatus();
  }

  /**
   * Creation and removal act on the wrapped content directly.
   */
  public boolean createAsFile(Object... pOptions) throws Exception {
    return fSubSrcContent.createAsFile(pOptions);
  }
  
  public boolean createAsFolder(Object... pOptions) throws Exception {
    return fSubSrcContent.createAsFolder(pOptions);
  }
  
  public boolean removeSrc() throws Exception {
    return fSubSrcContent.removeSrc();
  }  
  
}
