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

/**
 * Construction d'un arbre de ressource SRC vers base de donnée SRC. Les lien sont vers les enfants, et les ascendants sont créé au fur et à mesure.
 * Par exemple si dans une base je référence "test/test1/test2/fichier" et "test/test1/test3/fichier", je crée "test", "test/test1", "test/test1/test2"
 * et "test/test1/test3".
 * Les aspects non fournis par l'arbre sont demandés à la base sous jacente (si elle existe).
 *
 */
public class TreeSrcNodeLnkProvider {
  
  /**
   * A folder that exists only because a deeper path was referenced. It has no stream, size or
   * date, and it can never be created, written or removed.
   */
  public class AncestorFolder extends SrcNodeLnkBase{
    /**
     * Stays -1 until a leaf is added somewhere beneath this folder, then becomes 2.
     */
    protected int fStatus = -1;
    protected Map<String,ISrcNodeLnk> fChildren = new HashMap<String,ISrcNodeLnk>();
    
    public AncestorFolder () {}
    
    @Override
    public <T> T getAspect (ISrcAspectDef<T> pDefinition){
      T vResult = super.getAspect(pDefinition);
      // Aspects this node does not provide fall back to the provider's base, when one is set.
      if(vResult == null && TreeSrcNodeLnkProvider.this.fBase != null)
        vResult = TreeSrcNodeLnkProvider.this.fBase.getAspect(pDefinition);
      return vResult;
    }

    @Override
    protected ISrcNodeLnk findChild (String pChildName){
      // A missing name is created as an empty folder and stored. Any lookup therefore builds the
      // path, and repeated lookups return the same instance.
      ISrcNodeLnk vChild = fChildren.get(pChildName);
      if(vChild == null){
        vChild = new AncestorFolder().overideContentName(pChildName).setNodeLnkParent(this);
        fChildren.put(pChildName, vChild);
      }
      return vChild;
    }
    
    @Override
    protected String getOriginalContentName () {
      return fName;
    }

    /** Un ancestor n'est jamais créable comme fichier. */
    @Override
    public boolean createAsFile (Object... pOptions) throws Exception {
      return false;
    }

    /** Un ancestor n'est jamais créable comme dossier. */
    @Override
    public boolean createAsFolder (Object... pOptions) throws Exception {
      return false;
    }

    /** Pas de taille */
    @Override
    public long getContentSize (){
      return 0L;
    }

    /** 2 si une feuille a été ajoutée sous ce dossier, -1 sinon. */
    @Override
    public int getContentStatus (){
      return fStatus;
    }

    /** Pas de date */
    @Override
    public long getTreeLastModif (){
      return 0L;
    }

    /** On liste les enfants. */
    @SuppressWarnings("unchecked")
    @Override
    public List<String> listChildrenNames (List<String> pListToAppend, int pStatusChildren){
      // Status 0 lists every child with a positive status. This hides folders that were only
      // looked up and never received a leaf. Any other value must match exactly.
      if(pStatusChildren == 0){
        if(pListToAppend == null)
          pListToAppend = new ArrayList<String>(fChildren.size());
        for(Map.Entry<String, ISrcNodeLnk> vChild : fChildren.entrySet())
          if(vChild.getValue().getContentStatus() > 0)
            pListToAppend.add(vChild.getKey());
      }else{
        if(pListToAppend == null)
          pListToAppend = new ArrayList<String>(fChildren.size());
        for(Map.Entry<String, ISrcNodeLnk> vChild : fChildren.entrySet())
          if(vChild.getValue().getContentStatus() == pStatusChildren)
            pListToAppend.add(vChild.getKey());
      }
      return pListToAppend;
    }

    /** Un dossier ancêtre n'a pas de flux. */
    @Override
    public InputStream newInputStream (boolean pEnsureBuffered) throws Exception {
      return null;
    }

    /** Jamais d'ecriture. */
    @Override
    public OutputStream newOutputStream (boolean pEnsureBuffered) throws Exception {
      return null;
    }

    /** Jamais de supression. */
    @Override
    public boolean removeSrc () throws Exception {
      return false;
    }
    
    protected void setStatusExist (){
      // Marks this folder and every ancestor as holding a leaf, up to the root. The walk stops
      // early at a node with status 1. The cast holds because parents in this tree are always set
      // by AncestorFolder.
      if(fStatus == 1)
        return;
      fStatus = 2;
      if(fParent != null)
        ((AncestorFolder)fParent).setStatusExist();
    }
    
    protected void addLeaf (String pChildName, ISrcNode pChild){
      // The leaf keeps its own URI in the back end but is shown under pChildName. A child already
      // stored under that name is replaced.
      ISrcNodeLnk vChild = new SrcNodeLnkFrontEnd(pChild, pChild.getSrcUri()).overideContentName(pChildName).setNodeLnkParent(this);
      fChildren.put(pChildName, vChild);
      setStatusExist();
    }
  }
  
  protected AncestorFolder fRoot = new AncestorFolder();
  protected ISrcAspectable fBase = null;
  /*****************************************************************/
  public Object getAspect (ISrcAspectDef pDefinition) throws Exception{
    // The provider answers as the server itself when it implements it. Every other aspect comes
    // from the base, or is null without one.
    if(pDefinition == ISrcServer.TYPE && this instanceof ISrcServer)
      return this;
    else if(fBase != null)
      return fBase.getAspect(pDefinition);
    return null;
  }
  
  public ISrcAspectable getBase (){
    return fBase;
  }

  public void setBase (ISrcAspectable pBase){
    fBase = pBase;
  }
  
  public boolean isUriOccupied (String pUriLeave){
    // The lookup creates any missing folders along the path. A folder counts as occupied only with
    // status 2. Any other result, including null, counts as occupied.
    ISrcNodeLnk vNode = (ISrcNodeLnk)fRoot.findNodeByUri(pUriLeave);
    if(vNode instanceof AncestorFolder){
      return vNode.getContentStatus() == 2;
    }
    return true;
  }

  public boolean addLeaf (String pUriLeaf, ISrcNode pSrcLeaf){
    // As in the class comment, "test/test1/test2/fichier" resolves (and creates)
    // "test/test1/test2" and adds "fichier" under it. The call returns false when the parent
    // resolves to something other than a folder, such as a leaf.
    String vParentUri = SrcFeatureUris.extractParentFromUri(pUriLeaf);
    ISrcNodeLnk vNode = (ISrcNodeLnk)fRoot.findNodeByUri(vParentUri);
    if(vNode instanceof AncestorFolder){
      ((AncestorFolder)vNode).addLeaf(SrcFeatureUris.extractLeafNameFromUri(pUriLeaf), pSrcLeaf);
      return true;
    }
    return false;
  }
  
  public ISrcNodeLnk getTreeRoot (){
    return fRoot;
  }
}
