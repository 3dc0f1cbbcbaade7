package com.velvevo.src.helpers.lnk;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.ISrcAspectable;
import com.velvevo.src.feature.uris.SrcFeatureUris;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Arbre de dossiers virtuels (AncestorFolder) dont les feuilles, ajoutées par addLeaf(), sont des
 * SrcNodeLnkFrontEnd relayant les actions vers des nodes réels. <br>
 * Les aspects non fournis par l'arbre sont demandés à une base optionnelle.
 */
public class TreeSrcNodeLnkProvider {

  /** Dossier uniquement virtuel, sans lien avec une source : ses enfants sont indexés par leur nom
   * et créés à la demande.
   */
  public class AncestorFolder extends SrcNodeLnkBase{
    
    /**
     * -1 until a leaf is added below, then 2. Value 1 is never set here but blocks setStatusExist.
     */
    protected int fStatus = -1; 
    
    protected Map<String, ISrcNodeLnk> fChildren = new HashMap<String, ISrcNodeLnk>();

    @Override
    public <T> T getAspect(ISrcAspectDef<T> pDefinition) {
      T vResult = super.getAspect(pDefinition);
      // Aspects not provided by the node are asked of the shared base of the provider, if there is
      // one.
      if(vResult == null && TreeSrcNodeLnkProvider.this.fBase != null) vResult = TreeSrcNodeLnkProvider.this.fBase.getAspect(pDefinition);
      return vResult;
    }
    
    @Override
    protected ISrcNodeLnk findChild(String pChildName) {
      ISrcNodeLnk vChild = fChildren.get(pChildName);
      if(vChild == null) {
        // Looking up any name creates and keeps an empty virtual folder, so lookups grow the tree,
        // and isUriOccupied and addLeaf create the folders they visit.
        vChild = (new AncestorFolder()).overideContentName(pChildName).setNodeLnkParent(this);
        fChildren.put(pChildName, vChild);
      }
      return vChild;
    }

    @Override
    protected String getOriginalContentName() {
      // The original name is the overridden name itself, so it is null until overideContentName is
      // called.
      return fName;
    }

    @Override
    public boolean createAsFile(Object... pOptions) {
      return false;
    }

    @Override
    public boolean createAsFolder(Object... pOptions) {
      return false;
    }

    @Override
    public long getContentSize() {
      return 0;
    }

    @Override
    public int getContentStatus() {
      return fStatus;
    }

    @Override
    public long getTreeLastModif() {
      return 0;
    }

    @Override
    public List<String> listChildrenNames(List<String> pListToAppend, int pStatusChildren) {
      // Status 0 lists every child with a positive status, and any other value keeps only children
      // with exactly that status.
      if(pStatusChildren == 0) {
        if(pListToAppend == null) pListToAppend = new ArrayList<String>(fChildren.size());
        for (Map.Entry<String, ISrcNodeLnk> vChild : fChildren.entrySet()) {
          if(vChild.getValue().getContentStatus() > 0) {
            pListToAppend.add(vChild.getKey());
          }
        }
      }else {
        if(pListToAppend == null) pListToAppend = new ArrayList<String>(fChildren.size());
        for (Map.Entry<String, ISrcNodeLnk> vChild : fChildren.entrySet()) {
          if(vChild.getValue().getContentStatus() == pStatusChildren) {
            pListToAppend.add(vChild.getKey());
          }
        }
      }
      return pListToAppend;
    }

    @Override
    public InputStream newInputStream(boolean pEnsureBuffered) {
      return null;
    }

    @Override
    public OutputStream newOutputStream(boolean pEnsureBuffered) {
      return null;
    }

    @Override
    public boolean removeSrc() {
      return false;
    }
    
    protected void setStatusExist() {
      if(fStatus == 1) return;
      fStatus = 2;
      // Propagates up, and assumes every parent is an AncestorFolder. The root ends the walk.
      if(fParent != null) ((AncestorFolder)fParent).setStatusExist();
    }
    
    protected void addLeaf(String pChildName, ISrcNode pChild) {
      // The leaf node acts as its own back end, using its own uri.
      ISrcNodeLnk vChild = new SrcNodeLnkFrontEnd(pChild, pChild.getSrcUri())
        .overideContentName(pChildName)
        .setNodeLnkParent(this);
      // Replaces any existing child of that name, including a virtual folder along with its
      // subtree.
      fChildren.put(pChildName, vChild);
      setStatusExist();
    }
  }
  
  /**
   * Base à laquelle sont délégués les aspects non fournis par l'arbre.
   */
  protected ISrcAspectable fBase = null;

  /**
   * Root of the virtual tree, with the uri "".
   */
  protected AncestorFolder fRoot = new AncestorFolder();

  /**
   * Retourne this pour ISrcServer.TYPE s'il l'implémente, sinon délègue la demande à la base si elle est définie.
   */
  @SuppressWarnings("unchecked")
  public Object getAspect(ISrcAspectDef pDefinition) throws Exception {
    if(pDefinition == ISrcServer.TYPE && this instanceof ISrcServer) return this;
    else if(fBase != null) return fBase.getAspect(pDefinition);
    else return null;
  }

  
  // *************************************************************************************
  // Getters and setters
  // *************************************************************************************

  public ISrcAspectable getBase() {
    return fBase;
  }
  
  public void setBase(ISrcAspectable pBase) {
    fBase = pBase;
  }
  
  /**
   * Indique si cette uri est occupée : par un node qui n'est pas un dossier virtuel,
   * ou par un dossier virtuel contenant des feuilles.
   * 
   * @param pUriLeave l'uri testée
   * @return true si l'uri est occupée
   */
  public boolean isUriOccupied(String pUriLeave) {
    // The lookup never returns null: a missing name becomes a new AncestorFolder, which has status
    // -1 and so counts as free.
    ISrcNodeLnk vNode = (ISrcNodeLnk)fRoot.findNodeByUri(pUriLeave);
    if(vNode instanceof AncestorFolder) {
      // Status 2 means at least one leaf was added below this folder.
      return vNode.getContentStatus() == 2;
    }else {
      return true;
    }
  }

  /**
   * Ajoute la feuille dans l'arborescence.
   * 
   * 
   * @param pUriLeaf uri donnée à la feuille dans l'arbo
   * @param pSrcLeaf feuille construite par ailleurs
   * @return false si échec d'ajout (le parent de l'uri n'est pas un dossier virtuel)
   */
  public boolean addLeaf(String pUriLeaf, ISrcNode pSrcLeaf) {
    String vParentUri = SrcFeatureUris.extractParentFromUri(pUriLeaf);
    // Missing parent folders are created by the lookup. The call fails only if a leaf sits on the
    // parent path.
    ISrcNodeLnk vNode = (ISrcNodeLnk)fRoot.findNodeByUri(vParentUri);
    if(vNode instanceof AncestorFolder) {
      ((AncestorFolder)vNode).addLeaf(SrcFeatureUris.extractLeafNameFromUri(pUriLeaf), pSrcLeaf);
      return true;
    }else
      return false;
  }
  
  public ISrcNodeLnk getTreeRoot() {
    return fRoot;
  }
  
}
