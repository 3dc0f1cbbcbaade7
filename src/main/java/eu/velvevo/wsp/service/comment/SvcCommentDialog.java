/*
 * Runs a comment dialog on the source documents of one workspace, where each comment thread is
 * stored as a parsable XML comment node inside the document. xExecuteDialog resolves the workspace
 * and the source nodes, then dispatches on the action code to list, create, update, respond to,
 * close/open or delete. Each write action locks the document's CommentActionList, edits the DOM,
 * records a CommentAction in the shared CommentActionsStack and writes the document back. It then
 * returns only the threads changed since the client's timestamp, or every comment when no history
 * is available. Parameter setters must run before execution, and the caller reads fComments,
 * fPerms, fError and the two flags afterwards.
 */
package eu.velvevo.wsp.service.comment;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.cachedobjects.SrcFeatureCachedObjects;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import org.apache.xml.serialize.DOMSerializer;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import com.velvevo.xsldom.xml.utils.PrefixResolver;
import com.velvevo.xsldom.xml.utils.PrefixResolverStatic;
import com.velvevo.xsldom.xpath.XPath;
import com.velvevo.xsldom.xpath.XPathContext;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.wsp.service.SvcWspBase;
import eu.velvevo.wsp.service.comment.CommentActionsStack.CommentActionList;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Holds the inputs and outputs of one dialog call: parameters are set through the setters, results
 * are read back through the getters once xExecuteDialog has run.
 */
public class SvcCommentDialog extends SvcDialogBase{

  /**
   * Action codes compared in xExecuteDialog; List is also the default code through
   * getDefaultCdAction, and any other code goes to the base class.
   */
  public static final String CDACTION_LIST="List";
  public static final String CDACTION_CREATE="Create";
  public static final String CDACTION_UPDATE="Update";
  public static final String CDACTION_RESPOND="Respond";
  public static final String CDACTION_CLOSE="Close";
  public static final String CDACTION_DELETE="Delete";

  /**
   * Returned as is by getParamsInitializer and getDialogResult; these fields are static but not
   * final, so a change affects every instance.
   */
  public static String sParamsInit="SvcCommentReader";
  public static String sDialogResult="SvcCommentSender";

  /**
   * Order matters: once findSrcs has run, index i here matches index i of fSrcNodes and, when
   * listing with timestamps, index i of fParamTimeStamps.
   */
  protected List<String> fParamRefUris=null;
  /**
   * One timestamp per refUri when listing; the write actions read only element 0, so at least one
   * timestamp must be set for them.
   */
  protected List<Long> fParamTimeStamps=null;
  /**
   * Compiled match patterns; a thread is flagged as excluded when a pattern matches a comment node
   * or wrapper node, and no comment is removed from the result.
   */
  protected List<XPath> fParamExcludeXPath=null;
  protected String fParamText=null;
  /**
   * The raw path string is kept here, and initOripath parses it into fOripath at the start of each
   * execution.
   */
  protected String fParamOriPath=null;
  protected OriPath fOripath=null;

  /**
   * Stays null when the lookup by workspace name fails; findSrcs then records its own error and
   * leaves fSrcNodes null.
   */
  protected IHWorkspace fWorkspace=null;

  // params de retour
  protected List<ISrcNode> fSrcNodes=null;
  /**
   * Shared across dialogs and keyed by workspace parameter and refUri; every read or change of one
   * document's action list happens inside a synchronized block on that list.
   */
  protected CommentActionsStack fLastActionsTable=null;
  /**
   * Output keyed by refUri; each value holds the threads to send, with the time the list was
   * built.
   */
  protected Map<String,CommentThreadList>fComments=null;
  /**
   * Output keyed by refUri, mapping each permission name from recordPerms to whether the current
   * user holds it on that node.
   */
  protected Map<String, Map<String, Boolean>> fPerms;
  /**
   * Each failure overwrites this field, so only the last error of the call is kept.
   */
  protected ILogMsg fError=null;
  /**
   * Set to true by listNewComments (changes since a timestamp) and to false by listComments
   * (complete listing); the last listing call decides the final value.
   */
  protected boolean fSynchronizedReponse = true;
  /**
   * Starts true, takes the result of the action's own permission check, and is then ANDed with the
   * List permission of each listed node.
   */
  protected boolean fHasPerm= true;

  // xpath de contexte et resolver de NS associé
  protected PrefixResolver fPrefixResolver;


  public SvcCommentDialog(IService pService, CommentActionsStack pCommentActionsStack){
    super(pService);
    fLastActionsTable = pCommentActionsStack;
  }

  /**
   * Le paramètre est le nom d'un workspace.
   */
  @Override
  protected IDialog xExecuteDialog() throws Exception{

    // The dialog returns itself for every known action; only an unknown code takes the base class
    // result.
    IDialog vResult=this;
    //récupère le workspace
    try{
      // A failure here is logged but does not stop execution: fWorkspace stays null and findSrcs
      // turns that into an error message.
      fWorkspace = ((SvcWspBase)fService).getRepository(this).getWsp(getParam(), true);
    } catch(Exception e){
      LogMgr.addMessage(e, "Fail to get workspace : "+getParam());
      fError=LogMgr.getMessage(e);
    }


    String vCdAction=getCdAction();

    // The origin path's refUri is appended after any refUris that are already set. The write
    // actions act on fSrcNodes.get(0), so that node is the origin path's document only when no
    // other refUri comes first.
    if(initOripath()){
      addParamRefUri(fOripath.getRefUri());
    }

    // récupère les noeuds source examinés
    findSrcs();

    // mets à jour les nodes existants
    fLastActionsTable.addWorkspace(fParam, fWorkspace);
    fLastActionsTable.regularCleanUp(fParam, fSrcNodes);

    // recherche tous les commentaires de tous les documents
    if(CDACTION_LIST.equals(vCdAction)){
      try{
      // fSrcNodes is null when the workspace is missing, no refUri was given, or the refUri lookup
      // failed.
      if(null == fSrcNodes) throw new Exception("This refURI doesn't point an existing SCENARI node.");
      // Without timestamps, initTables is called for each document's action list before a full
      // listing of its comments.
      if(fParamTimeStamps == null){
        // pas d'horodatage : réponse non synchronisée avec la liste complète
        fSynchronizedReponse = false;
        for(ISrcNode vSrcNode : fSrcNodes){
          String vRefUri = SrcFeatureIds.getRefUri(vSrcNode);
          CommentActionList vCAL = fLastActionsTable.initTables(fParam, vRefUri);
          synchronized(vCAL){
            listComments(vSrcNode);
          }
        }
      }
      else{
        // With timestamps, node i is paired with fParamTimeStamps.get(i), so the timestamp list
        // must be at least as long as fSrcNodes.
        for(int i = 0 ; i < fSrcNodes.size ()  ; i++){
          ISrcNode vSrcNode = fSrcNodes.get(i);
          String vRefUri = SrcFeatureIds.getRefUri(vSrcNode);
          CommentActionList vCAL = fLastActionsTable.getCommentActionList(fParam, vRefUri);
          synchronized(vCAL){
            // This wrapper is used by listNewComments only as the node against which the exclusion
            // patterns are matched.
            OriPathWrapper vOripathWrapper=new OriPathWrapper(new OriPath(vRefUri+"@0"), fWorkspace);
            // Keeps only the actions recorded in the document's list after the client's timestamp
            // for node i.
            CommentActionList vLastCAL = fLastActionsTable.getCommentActionSinceTimeStamp(vCAL, fParamTimeStamps.get(i) );
            listNewComments(vSrcNode, vOripathWrapper, vLastCAL);
            vOripathWrapper = null;
          }
        }
      }
      }
      catch(Exception e){
        LogMgr.addMessage(e, "Fail to open comments");
        fError=LogMgr.getMessage(e);
      }
    }

    // crée un nouveau commentaire à la position indiquée dans originpath
    else if(CDACTION_CREATE.equals(vCdAction)){
      try{
        // Every write action works on the first resolved node only.
        ISrcNode vSrcNode = fSrcNodes.get(0);
        String vRefUri = SrcFeatureIds.getRefUri(vSrcNode);
        CommentActionList vCAL = fLastActionsTable.getCommentActionList(fParam, vRefUri);
        synchronized(vCAL){
          vCAL.setToBeUpdated(true);
          OriPathWrapper vOripathWrapper = new OriPathWrapper(fOripath, fWorkspace);
          // A null result means the action history cannot bring the client's view up to date; the
          // else branch then sends a full listing instead of applying the action.
          CommentActionList vLastCAL = fLastActionsTable.trackOripathEvolutions(vCAL, fParamTimeStamps.get(0), fOripath);
          if(vLastCAL != null){
            // The assignment stores the permission result in fHasPerm. When it is denied, the
            // document is left unchanged but the changed threads are still listed below.
            if(fHasPerm = fWorkspace.hasPermission(SvcComment_Perms.Create, vSrcNode)){
              CommentThread vCommentThread=new CommentThread();
              // A new thread holds one comment built from the current account, the current time in
              // milliseconds as a string, null and the text.
              vCommentThread.add(new ScComment(getContextUser().getAccount(),String.valueOf(System.currentTimeMillis()),null,fParamText));
              vOripathWrapper.insertComment(vCommentThread.toXml());
              // The relative path is set after the XML is inserted, so the recorded action and the
              // listed thread both carry the position of the new comment.
              vCommentThread.setOriPath(fOripath.getRelativePathAsString());
              // Code 1 is mapped by listNewComments to ADD when the origin path has no comment
              // order, and to UPDATE otherwise.
              CommentAction vCA = new CommentAction(1, fOripath, vCommentThread);
              // The action goes both into the shared history, for other clients, and into the
              // since-timestamp list, so this response includes it.
              fLastActionsTable.addCommentAction(vCAL, vCA);
              vLastCAL.add(vCA);
              writeDom(vOripathWrapper.getDocument(), vSrcNode);
            }
            listNewComments(vSrcNode, vOripathWrapper, vLastCAL);
          }
          // historique indisponible : liste tous les commentaires
          else{
            listComments(vSrcNode);
          }
          vOripathWrapper = null;
        }
      }
      catch(Exception e){
        LogMgr.addMessage(e, "Fail to create comment "+fParamText+" at path "+fOripath);
        fError=LogMgr.getMessage(e);
      }
    }

    // met à jour le commentaire à la position indiquée dans originpath
    else if(CDACTION_UPDATE.equals(vCdAction)){
      try{
        ISrcNode vSrcNode = fSrcNodes.get(0);
        String vRefUri = SrcFeatureIds.getRefUri(vSrcNode);
        CommentActionList vCAL = fLastActionsTable.getCommentActionList(fParam, vRefUri);
        synchronized(vCAL){
          vCAL.setToBeUpdated(true);
          OriPathWrapper vOripathWrapper = new OriPathWrapper(fOripath, fWorkspace);
          CommentActionList vLastCAL = fLastActionsTable.trackOripathEvolutions(vCAL, fParamTimeStamps.get(0), fOripath);
          if(vLastCAL != null){
            // vérification de la conformité de l'originpath
            if(fOripath.getRelativeCommentOrder() == OriPath.sNO_RELATIVE_COMMENT_ORDER) throw new Exception("This originpath doesn't point a SCENARI comment but a SCENARI thread. Unable to update");
            else{
              // The search starts on the single comment node that the origin path designates, and
              // comment nodes have no children, so the list holds 0 threads (plain XML comment) or
              // 1 thread (parsed Scenari thread).
              List<CommentThread> vThreads = recursiveCommentsSearch(vOripathWrapper.getComment(),new ArrayList<CommentThread>(),fOripath.getRelativePathAsString());
              if(vThreads.size() != 1) throw new Exception("This originpath doesn't point a SCENARI comment but a standard XML comment. Unable to update");
              else{
                CommentThread vThread = vThreads.get(0);
                // Ownership compares the current account with the author of the comment at the
                // origin path's comment order.
                boolean vSameOwner =  (getContextUser().getAccount().equals(vThread.get(fOripath.getRelativeCommentOrder()).getUser()));
                // Granted either to the author holding Update_AsCurrentUser or to anyone holding
                // Update.
                if(fHasPerm = ((vSameOwner && fWorkspace.hasPermission(SvcComment_Perms.Update_AsCurrentUser, vSrcNode)) || fWorkspace.hasPermission(SvcComment_Perms.Update, vSrcNode))){
                  if(!(vThread.size() > fOripath.getRelativeCommentOrder())) throw new Exception("This originpath points a comment outside a SCENARI thread.");
                  else{
                    ScComment vCommentToUpdate = vThread.get(fOripath.getRelativeCommentOrder());
                    vCommentToUpdate.updateComment(fParamText,String.valueOf(System.currentTimeMillis()), getContextUser().getAccount());
                    vCommentToUpdate.setUpdateTime(String.valueOf(System.currentTimeMillis()));
                    vCommentToUpdate.initContent(fParamText);
                    // The whole serialised thread replaces the comment node, so the other comments
                    // of the thread are written back unchanged.
                    vOripathWrapper.updateComment(vThread.toXml());
                    // Code 3 is always listed with UPDATE status.
                    CommentAction vCA = new CommentAction(3, fOripath, vThread);
                    fLastActionsTable.addCommentAction(vCAL, vCA);
                    vLastCAL.add(vCA);
                    writeDom(vOripathWrapper.getDocument(), vSrcNode);
                  }
                }
                // Listing runs whether or not the update was allowed, so the client still receives
                // the changes made by others.
                listNewComments(vSrcNode, vOripathWrapper, vLastCAL);
              }
            }
          }
          // historique indisponible : liste tous les commentaires
          else{
            listComments(vSrcNode);
          }
          vOripathWrapper = null;
        }
      }
      catch(Exception e){
        LogMgr.addMessage(e, "Fail to update comment");
        fError=LogMgr.getMessage(e);
      }
    }
    // répond au thread indiqué par originpath (vérifier qu'il s'agit d'un thread)
    else if(CDACTION_RESPOND.equals(vCdAction)){
      try{
        ISrcNode vSrcNode = fSrcNodes.get(0);
        String vRefUri = SrcFeatureIds.getRefUri(vSrcNode);
        CommentActionList vCAL = fLastActionsTable.getCommentActionList(fParam, vRefUri);
        synchronized(vCAL){
          vCAL.setToBeUpdated(true);
          OriPathWrapper vOripathWrapper = new OriPathWrapper(fOripath, fWorkspace);
          CommentActionList vLastCAL = fLastActionsTable.trackOripathEvolutions(vCAL, fParamTimeStamps.get(0), fOripath);
          if(vLastCAL != null){
            if(fHasPerm = fWorkspace.hasPermission(SvcComment_Perms.Respond, vSrcNode)){
              List<CommentThread> vThreads = recursiveCommentsSearch(vOripathWrapper.getComment(),new ArrayList<CommentThread>(),fOripath.getRelativePathAsString());
              if(vThreads.size() != 1) throw new Exception("This originpath doesn't point a SCENARI comment but a standard XML comment. Unable to respond");
              else{
                CommentThread vThread = vThreads.get(0);
                // A response is appended after the thread's last comment, with the same author and
                // time fields as a new comment.
                vThread.add(new ScComment(getContextUser().getAccount(),String.valueOf(System.currentTimeMillis()),null,fParamText));
                vOripathWrapper.updateComment(vThread.toXml());
                // Recorded with code 1, so its status depends on whether the origin path carries a
                // comment order (UPDATE) or not (ADD).
                CommentAction vCA = new CommentAction(1, fOripath, vThread);
                vLastCAL.add(vCA);
                fLastActionsTable.addCommentAction(vCAL, vCA);
                writeDom(vOripathWrapper.getDocument(), vSrcNode);
              }
            }
            listNewComments(vSrcNode, vOripathWrapper, vLastCAL);
          }
          // historique indisponible : liste tous les commentaires
          else{
            listComments(vSrcNode);
          }
          vOripathWrapper = null;
        }
      }
      catch(Exception e){
        LogMgr.addMessage(e, "Fail to respond to the comment");
        fError=LogMgr.getMessage(e);
      }
    }

    // fermer/ouvrir le thread indiqué par originpath (vérifier qu'il s'agit d'un thread)
    else if(CDACTION_CLOSE.equals(vCdAction)){
      ISrcNode vSrcNode = fSrcNodes.get(0);
      try{
        String vRefUri = SrcFeatureIds.getRefUri(vSrcNode);
        CommentActionList vCAL = fLastActionsTable.getCommentActionList(fParam, vRefUri);
        synchronized(vCAL){
          vCAL.setToBeUpdated(true);
          OriPathWrapper vOripathWrapper = new OriPathWrapper(fOripath, fWorkspace);
          CommentActionList vLastCAL = fLastActionsTable.trackOripathEvolutions(vCAL, fParamTimeStamps.get(0), fOripath);
          if(vLastCAL != null){
            if(fHasPerm = fWorkspace.hasPermission(SvcComment_Perms.Close, vSrcNode)){
              List<CommentThread> vThreads = recursiveCommentsSearch(vOripathWrapper.getComment(),new ArrayList<CommentThread>(),fOripath.getRelativePathAsString());
              if(vThreads.size() != 1) throw new Exception("Unable to find a thread to close or open");
              else{
                CommentThread vThread = vThreads.get(0);
                // The text parameter is passed to checkThread before the thread is serialised back
                // into its comment node.
                vThread.checkThread(fParamText);
                vOripathWrapper.updateComment(vThread.toXml());
                CommentAction vCA = new CommentAction(3, fOripath, vThread);
                vLastCAL.add(vCA);
                fLastActionsTable.addCommentAction(vCAL, vCA);
                writeDom(vOripathWrapper.getDocument(), vSrcNode);
                // Listing sits inside the permission and thread-found branch here, so a denied
                // close adds no threads to the response.
                listNewComments(vSrcNode, vOripathWrapper, vLastCAL);
              }
            }
          }
          // historique indisponible : liste tous les commentaires
          else{
            listComments(vSrcNode);
          }
          vOripathWrapper = null;
        }
      }
      catch(Exception e){
        LogMgr.addMessage(e, "Fail to close/open thread");
        fError=LogMgr.getMessage(e);
      }
    }
    // supprime le commentaire indiqué par originpath
    else if(CDACTION_DELETE.equals(vCdAction)){
      try{
        ISrcNode vSrcNode = fSrcNodes.get(0);
        String vRefUri = SrcFeatureIds.getRefUri(vSrcNode);
        CommentActionList vCAL = fLastActionsTable.getCommentActionList(fParam, vRefUri);
        synchronized(vCAL){
          vCAL.setToBeUpdated(true);
          OriPathWrapper vOripathWrapper = new OriPathWrapper(fOripath, fWorkspace);
          CommentActionList vLastCAL = fLastActionsTable.trackOripathEvolutions(vCAL, fParamTimeStamps.get(0), fOripath);
          if(vLastCAL != null){
            // The result has 0 threads for a plain XML comment and 1 thread for a parsed one.
            List<CommentThread> vThreads = recursiveCommentsSearch(vOripathWrapper.getComment(),new ArrayList<CommentThread>(),fOripath.getRelativePathAsString());
            // A plain XML comment gives no thread: an empty one stands for it, so it is deleted below.
            CommentThread vThread = vThreads.isEmpty() ? new CommentThread(fOripath.getRelativePathAsString()) : vThreads.get(0);
            // With no comment order, the origin path targets the whole thread node.
            if(fOripath.getRelativeCommentOrder() == OriPath.sNO_RELATIVE_COMMENT_ORDER){
              boolean vSameOwner = true;
              for(ScComment vScComment : vThread){
                vSameOwner = (getContextUser().getAccount().equals(vScComment.getUser()));
                if(!vSameOwner) break;
              }
              if(fHasPerm = ((vSameOwner && fWorkspace.hasPermission(SvcComment_Perms.Delete_AsCurrentUser, vSrcNode)) || fWorkspace.hasPermission(SvcComment_Perms.Delete, vSrcNode))){
                // The whole comment node is removed from the DOM before the action is recorded and
                // the document is written.
                vOripathWrapper.removeNode();
                CommentAction vCA = new CommentAction(2, fOripath, vThread);
                fLastActionsTable.addCommentAction(vCAL, vCA);
                vLastCAL.add(vCA);
                writeDom(vOripathWrapper.getDocument(), vSrcNode);
              }
            }
            else{
              // Example: a thread of 3 comments with order 1 passes this test and order 3 fails
              // it; a plain XML comment fails it because no thread was parsed.
              if( vThreads.size() == 1 && vThread.size() > fOripath.getRelativeCommentOrder()){
                //vérifier si la personne peut supprimer
                boolean vSameOwner =  (getContextUser().getAccount().equals(vThread.get(fOripath.getRelativeCommentOrder()).getUser()));
                if(fHasPerm = ((vSameOwner && fWorkspace.hasPermission(SvcComment_Perms.Delete_AsCurrentUser, vSrcNode)) || fWorkspace.hasPermission(SvcComment_Perms.Delete, vSrcNode))){
                  // Example: deleting order 0 of a one-comment thread removes the whole node. The
                  // order is reset first, so the action is listed as REMOVE instead of UPDATE.
                  if(vThread.size() == 1){
                    fOripath.setRelativeCommentOrder(OriPath.sNO_RELATIVE_COMMENT_ORDER);
                    vOripathWrapper.removeNode();
                    CommentAction vCA = new CommentAction(2, fOripath, vThread);
                    fLastActionsTable.addCommentAction(vCAL, vCA);
                    vLastCAL.add(vCA);
                    writeDom(vOripathWrapper.getDocument(), vSrcNode);
                  }
                  else{
                    // Example: in a thread of 3, deleting order 1 leaves 2 comments; the node is
                    // rewritten and the action is listed as UPDATE because the order is still set.
                    vThread.remove(fOripath.getRelativeCommentOrder());
                    vOripathWrapper.updateComment(vThread.toXml());
                    CommentAction vCA = new CommentAction(2, fOripath, vThread);
                    fLastActionsTable.addCommentAction(vCAL, vCA);
                    vLastCAL.add(vCA);
                    writeDom(vOripathWrapper.getDocument(), vSrcNode);
                  }
                }
              }
              else if(vThread.size()==0){
                if(fHasPerm = (fWorkspace.hasPermission(SvcComment_Perms.Delete_AsCurrentUser, vSrcNode) || fWorkspace.hasPermission(SvcComment_Perms.Delete, vSrcNode))){
                  vOripathWrapper.removeNode();
                  // The order is reset after removal so the recorded action is listed as REMOVE.
                  fOripath.setRelativeCommentOrder(OriPath.sNO_RELATIVE_COMMENT_ORDER);
                  CommentAction vCA = new CommentAction(2, fOripath, vThread);
                  fLastActionsTable.addCommentAction(vCAL, vCA);
                  vLastCAL.add(vCA);
                  writeDom(vOripathWrapper.getDocument(), vSrcNode);
                }
              }
              else throw new Exception("Unable to find a comment to delete. Check comment formating or number of comments in the thread");
            }
            listNewComments(vSrcNode, vOripathWrapper, vLastCAL);
          }
          // historique indisponible : liste tous les commentaires
          else{
            listComments(vSrcNode);
          }
          vOripathWrapper = null;
        }
      }
      catch(Exception e){
        LogMgr.addMessage(e, "Fail to delete comment");
        fError=LogMgr.getMessage(e);
      }
    }

    // action inconnue : traitement par défaut
    else{
      vResult=super.xExecuteDialog();
    }
    return vResult;
  }

  // liste les fils de commentaires touchés par les actions de pCAL
  protected void listNewComments(ISrcNode pSrcNode, OriPathWrapper pWrapper, CommentActionList pCAL){
    // Result maps are created lazily, because several listing calls in one execution add to the
    // same maps.
    if(fComments == null) fComments = new HashMap<String,CommentThreadList>();
    if(fPerms == null) fPerms = new HashMap<String, Map<String, Boolean>>();
    fSynchronizedReponse = true;
    // Without List permission on the node nothing is added for it, and fHasPerm becomes false at
    // the end.
    boolean vListPerm = fWorkspace.hasPermission(SvcComment_Perms.List, pSrcNode);
    if(vListPerm){
      try{
        String vRefUri = SrcFeatureIds.getRefUri(pSrcNode);
        fPerms.put(vRefUri, recordPerms(pSrcNode));
        for(CommentAction vCommentAction : pCAL){
          // The exclusion patterns are matched against the wrapper's node, and a match flags the
          // thread of every action in the list.
          for(int i = 0 ; i < fParamExcludeXPath.size() ; i++){
            if(fParamExcludeXPath.get(i).getMatchScore(new XPathContext(), pWrapper.getNode()) != Double.NEGATIVE_INFINITY) vCommentAction.getCommentThread().setExcludedThread(true);
          }
          // Action codes map to statuses: 1 gives ADD or UPDATE, 2 gives REMOVE or UPDATE, 3 gives
          // UPDATE, and any other code gives LIST. REMOVE and ADD apply only when the origin path
          // has no comment order.
          switch(vCommentAction.fAction){
            case 1 :
              if(vCommentAction.getOripath().getRelativeCommentOrder() != OriPath.sNO_RELATIVE_COMMENT_ORDER) vCommentAction.getCommentThread().setStatut(CommentThread.sSTATUT_UPDATE);
              else vCommentAction.getCommentThread().setStatut(CommentThread.sSTATUT_ADD);
              break;
            case 2 :
              if(vCommentAction.getOripath().getRelativeCommentOrder() != OriPath.sNO_RELATIVE_COMMENT_ORDER) vCommentAction.getCommentThread().setStatut(CommentThread.sSTATUT_UPDATE);
              else vCommentAction.getCommentThread().setStatut(CommentThread.sSTATUT_REMOVE);
              break;
            case 3 :
              vCommentAction.getCommentThread().setStatut(CommentThread.sSTATUT_UPDATE);
              break;
            default :
              vCommentAction.getCommentThread().setStatut(CommentThread.sSTATUT_LIST);
              break;
          }
          // The thread list for a refUri is created on the first action only, stamped with the
          // current time; an empty pCAL adds no entry for the document.
          CommentThreadList vCTL = fComments.get(vRefUri);
          if(vCTL == null){
            vCTL = new CommentThreadList();
            vCTL.fTimeStamp = System.currentTimeMillis();
            fComments.put(vRefUri,vCTL);
          }
          vCTL.add(vCommentAction.getCommentThread());
        }
      }
      catch(Exception e){
        LogMgr.addMessage(e, "Fail to find refUri : "+pSrcNode.getSrcUri());
        fError=LogMgr.getMessage(e);
      }
    }
    // ANDed so that one denied List permission in a multi-document listing marks the whole
    // response.
    fHasPerm&=vListPerm;
  }

  // liste les commentaires présents dans le document source
  protected void listComments(ISrcNode pSrcNode){
    if(fComments == null) fComments = new HashMap<String,CommentThreadList>();
    if(fPerms == null) fPerms = new HashMap<String, Map<String, Boolean>>();
    // Marks the response as a complete listing, not a list of changes.
    fSynchronizedReponse = false;
    boolean vListPerm = fWorkspace.hasPermission(SvcComment_Perms.List, pSrcNode);
    if(vListPerm){
      try{
        String vRefUri = SrcFeatureIds.getRefUri(pSrcNode);
        fPerms.put(vRefUri, recordPerms(pSrcNode));
        // Parses the node's current content through SrcFeatureCachedObjects.
        Document vDoc = SrcFeatureCachedObjects.parseDom(pSrcNode);
        CommentThreadList vDocCommentThreads = new CommentThreadList();
        vDocCommentThreads.fTimeStamp = System.currentTimeMillis();
        // A document with no children gets no entry in fComments; a document with children gets an
        // entry even when it has no comments.
        if(vDoc.hasChildNodes()){
          // Each child of the document, a doctype or processing instruction before the root
          // included, starts the path with its own index, as OriPathWrapper reads it; each level
          // appends "/" plus the child index. Text nodes count too, so the second child of the
          // root's first child is "0/0/1" when the root is the document's first child.
          NodeList vDocChildren = vDoc.getChildNodes();
          for(int i = 0; i < vDocChildren.getLength(); i++){
            recursiveCommentsSearch(vDocChildren.item(i), vDocCommentThreads, String.valueOf(i));
          }
          fComments.put(vRefUri,vDocCommentThreads);
        }
      }
      catch(Exception e){
        LogMgr.addMessage(e, "Fail to find refUri : "+pSrcNode.getSrcUri());
        fError=LogMgr.getMessage(e);
      }
    }
    fHasPerm&=vListPerm;
  }

  protected void findSrcs() throws Exception{
    // The error is recorded and fSrcNodes stays null, which the List action reports as a missing
    // node.
    if(fWorkspace == null){
      fError = new LogMsg("Workspace '"+getParam()+"' unknown.");
      return;
    }
    // With no refUri given, fSrcNodes stays null.
    if(fParamRefUris!=null){
      try{
        ISrcNode vRootWsp=fWorkspace.findNodeByUri("");
        // The list is created before the lookups, so after a failure it keeps the nodes that were
        // found before it.
        fSrcNodes=new ArrayList<ISrcNode>(fParamRefUris.size());
        for(String vRefUri:fParamRefUris){
          // Each refUri is looked up from the workspace root, and nodes are added in the same
          // order as the refUris.
          fSrcNodes.add(SrcFeatureIds.findNodeByRefUri(vRootWsp, vRefUri));
        }
      }
      catch(Exception e){
        LogMgr.addMessage(e, "Fail to get srcNode for refUris : "+Arrays.toString(fParamRefUris.toArray()));
        fError=LogMgr.getMessage(e);
        return;
      }
    }
  }

  // cherche tous les commentaires contenus dans les balises du pNode actuel (DFS)
  protected List<CommentThread> recursiveCommentsSearch(Node pCurrentNode, List<CommentThread> pCurrentCommentList, String pOriPath){
    // Each comment node's text is parsed as XML by CommentSaxHandler. Text that does not parse is
    // logged and skipped, so plain comments give no thread.
    if(pCurrentNode.getNodeType() == Node.COMMENT_NODE){
      try{
        CommentSaxHandler vHandler = new CommentSaxHandler();
        InputSource vInput = new InputSource(new StringReader(pCurrentNode.getNodeValue()));
        XMLReader vXmlReader = PoolXmlReader.singleton().popXmlReaderAutoPooling(true, false);
        vXmlReader.setContentHandler(vHandler);
        vXmlReader.parse(vInput);
        CommentThread vThread = vHandler.getCommentThread();
        // A null thread means the comment parsed but does not describe a thread.
        if(vThread != null){
          vThread.setOriPath(pOriPath);
          pCurrentCommentList.add(vThread);
          // Matched against the comment node itself; a match flags the thread as excluded but
          // keeps it in the list.
          for(int i = 0 ; i < fParamExcludeXPath.size() ; i++) if(fParamExcludeXPath.get(i).getMatchScore(new XPathContext(), pCurrentNode) != Double.NEGATIVE_INFINITY) vThread.setExcludedThread(true);
        }
      }
      catch(Exception e){
        LogMgr.publishException(e,"Fail to parse comment node");
      }
    }
    // Depth-first walk over every child. Example: child 1 of the node at "0/2" gets the path
    // "0/2/1".
    NodeList vCurrentNodeChildren = pCurrentNode.getChildNodes();
    for(int i=0 ; i< vCurrentNodeChildren.getLength() ; i++){
      // The same list object is passed down and returned, so every thread found is appended to the
      // caller's list.
      pCurrentCommentList = recursiveCommentsSearch(vCurrentNodeChildren.item(i),pCurrentCommentList, pOriPath+"/"+i);
    }
    return pCurrentCommentList;
  }

  // écrit le document DOM dans le noeud
  protected void writeDom(Document pDom, ISrcContent pSrcContent) throws Exception{
    // Serialises as XML in UTF-8 without indentation, and setPreserveSpace keeps whitespace as it
    // is in the DOM.
    OutputFormat vOutputFormat=new OutputFormat("xml", "UTF-8", false);
    vOutputFormat.setPreserveSpace(true);
    OutputStream vOutput=pSrcContent.newOutputStream(false);
    try{
      XMLSerializer vXMLSerializer=new XMLSerializer(vOutput, vOutputFormat);
      DOMSerializer vDomSerializer=vXMLSerializer.asDOMSerializer();
      // Namespace handling is turned on before serialize, so namespace declarations are written
      // with the document.
      vXMLSerializer.setNamespaces(true);
      vDomSerializer.serialize(pDom);
    }
    finally{
      // The stream is closed even when serialisation throws, and the exception still propagates to
      // the action's catch block.
      vOutput.close();
    }
  }

  /**
   * Returns true only when an origin path string was set; the OriPath constructor may throw on a
   * malformed string.
   */
  protected boolean initOripath() throws Exception{
    boolean vResult=false;
    if(fParamOriPath!=null){
      fOripath = new OriPath(fParamOriPath);
      vResult=true;
    }
    return vResult;
  }

  @Override
  protected String getDefaultCdAction(){
    return CDACTION_LIST;
  }

  public List<String> getParamRefUris(){
    return fParamRefUris;
  }

  public void setParamRefUris(List<String> pRefUris){
    this.fParamRefUris=pRefUris;
  }

  /**
   * Creates the list on first use and appends, so refUris already set stay ahead of the appended
   * one.
   */
  public void addParamRefUri(String pRefUri){
    if(fParamRefUris==null){
      fParamRefUris=new ArrayList<String>();
    }
    fParamRefUris.add(pRefUri);
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame){
    return sParamsInit;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame){
    return sDialogResult;
  }

  public Map<String,CommentThreadList>getComments(){
    return fComments;
  }

  /**
   * A null text leaves the previous value in place. Example: "a\r\nb" becomes "a\n\nb", since each
   * CR becomes its own LF.
   */
  public void setParamText(String pParamText){
    if(pParamText !=null)
      // remplace les CR (Carriage Return) par LF (Line Feed)
      this.fParamText = pParamText.replace('\r', '\n');
  }

  public void setParamOriPath(String pString){
    fParamOriPath = pString;
  }

  public List<ISrcNode> getSrcNodes(){
    return fSrcNodes;
  }

  public ILogMsg getError(){
    return fError;
  }

  public void setError(ILogMsg pError){
    this.fError = pError;
  }

  public boolean getSynchronizedReponse(){
    return fSynchronizedReponse;
  }

  public boolean getHasPerm(){
    return fHasPerm;
  }

  public Map<String, Map<String, Boolean>> getPermissions(){
    return fPerms;
  }

  // compile les XPath d'exclusion avec le resolver de préfixes
  public void setParamExcludeXPath(List<String> pParamExcludeXPath){
    // The list is replaced on every call, so earlier patterns are dropped.
    fParamExcludeXPath = new ArrayList<XPath>(pParamExcludeXPath.size());
    if(fPrefixResolver == null) fPrefixResolver= new PrefixResolverStatic();
    try{
      for(int i = 0 ; i < pParamExcludeXPath.size() ; i++ ) fParamExcludeXPath.add(new XPath(pParamExcludeXPath.get(i), null, fPrefixResolver, XPath.MATCH));
    }
    catch(Exception e){
      LogMgr.publishException(e);
    }
  }

  // initialise le préfixResolver à partir de paires préfixe / NS
  public void setParamExcludeXPathNS(List<String> pParamExcludeXPathNS){
    // Elements are read as prefix/namespace pairs. Example: with 5 elements, i takes 0 and 2, so
    // pairs (0,1) and (2,3) are added and element 4 is ignored.
    fPrefixResolver = new PrefixResolverStatic();
    for(int i = 0 ; i < pParamExcludeXPathNS.size()-1 ; i+=2) ((PrefixResolverStatic)fPrefixResolver).addPrefix(pParamExcludeXPathNS.get(i), pParamExcludeXPathNS.get(i+1));
  }

  /**
   * Records seven write permissions by name for the client; List is not among them, since it is
   * checked separately by the listing methods.
   */
  protected Map<String, Boolean>recordPerms(ISrcNode pSrcNode){
    Map<String, Boolean> vResult = new HashMap<String, Boolean>();
    vResult.put(SvcComment_Perms.Create.getName(),fWorkspace.hasPermission(SvcComment_Perms.Create, pSrcNode));
    vResult.put(SvcComment_Perms.Close.getName(),fWorkspace.hasPermission(SvcComment_Perms.Close, pSrcNode));
    vResult.put(SvcComment_Perms.Delete.getName(),fWorkspace.hasPermission(SvcComment_Perms.Delete, pSrcNode));
    vResult.put(SvcComment_Perms.Delete_AsCurrentUser.getName(),fWorkspace.hasPermission(SvcComment_Perms.Delete_AsCurrentUser, pSrcNode));
    vResult.put(SvcComment_Perms.Respond.getName(),fWorkspace.hasPermission(SvcComment_Perms.Respond, pSrcNode));
    vResult.put(SvcComment_Perms.Update.getName(),fWorkspace.hasPermission(SvcComment_Perms.Update, pSrcNode));
    vResult.put(SvcComment_Perms.Update_AsCurrentUser.getName(),fWorkspace.hasPermission(SvcComment_Perms.Update_AsCurrentUser, pSrcNode));
    return vResult;
  }

  /**
   * The list is stored as given; its indexes must line up with the refUris for listing with
   * timestamps.
   */
  public void setParamTimeStamp(List<Long> pLongList){
    fParamTimeStamps = pLongList;
  }

}
