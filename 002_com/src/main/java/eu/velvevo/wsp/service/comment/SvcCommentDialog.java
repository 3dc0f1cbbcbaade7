package eu.velvevo.wsp.service.comment;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.cachedobjects.SrcFeatureCachedObjects;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.xerces.serialize.DOMSerializer;
import com.velvevo.xerces.serialize.OutputFormat;
import com.velvevo.xerces.serialize.impl.XMLSerializer;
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
 * Service that allows to get comments from workspace source files and add them to the comment table.
 */
public class SvcCommentDialog extends SvcDialogBase {

  public static final String CDACTION_LIST = "List";
  public static final String CDACTION_SYNC = "Sync";
  public static final String CDACTION_CREATE = "Create";
  public static final String CDACTION_UPDATE = "Update";
  public static final String CDACTION_RESPOND = "Respond";
  public static final String CDACTION_CHECK = "Check";
  public static final String CDACTION_DELETE = "Delete";

  /** Studio session init parameters */
  public static String sParamsInit = "SvcCommentReader";

  /** Studio session dialog parameters */
  public static String sDialogResult = "SvcCommentSender";

  // Paramètres d'entrée du service

  /** The service input refUris */
  protected List<String> fParamRefUris = null;

  /** The service input list of XPath<br> */
  protected List<XPath> fParamExcludeXPath = null;

  /** The service input text of the comment */
  protected String fParamText = null;

  /** The service input current user */
  protected String fParamUser = null;

  /** The service input OriPath */
  protected String fParamOriPath = null;

  /** The service input time stamp of the Actions Table */
  protected long fParamTimeStamp;

  /** Current table's time stamp when the dialog ended */
  protected long fEndDialogTimeStamp;

  // Attributs d'instance

  /** OriPath of the source file */
  protected OriPath fOripath = null;

  /** OriPathWrapper from the OriPath */
  protected OriPathWrapper fOripathWrapper = null;

  /** Current workspace */
  protected IHWorkspace fWorkspace = null;

  /**
   * The source nodes of the files
   * <p>
   * 1 for create, update, respond and delete
   * <p>
   * n for list and sync
   */
  protected List<ISrcNode> fSrcNodes = null;

  /** Instance reference to the table stored in the session, to check timeStamps and event types */
  protected CommentActionsStack fLastActionsTable = null;

  /**
   * Map that stores comments when the service is requested.<br>
   * Key : refUri<br>
   * Value : List of comments
   * <p>
   * Filled by listComments() and listNewComments()
   */
  protected Map<String, List<CommentThread>> fComments = null;

  /** The error to send to the studio if it exists */
  protected ILogMsg fError = null;

  /**
   * Is the request successful ?
   */
  protected boolean fSuccessfullRequest;

  /**
   * Instance PrefixResolver to collect namespace prefixes and their URIs used in XPath expressions.<br>
   * Filled in setParamExcludeXPathNS
   */
  protected PrefixResolver fPrefixResolver;

  /**
   * Constructor
   * @param pService : service to work with
   * @param pCommentsTable : current session's Actions Table
   */
  public SvcCommentDialog(IService pService, CommentActionsStack pCommentsTable) {
    // The table is the session's own. This dialog locks it during each action.
    super(pService);
    fLastActionsTable = pCommentsTable;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    // Only the stale time stamp branches set this to false. A caught exception leaves it true and
    // is reported through fError.
    fSuccessfullRequest = true;
    try {
      // A failure leaves fWorkspace null. findSrcs then reports the unknown workspace and leaves
      // fSrcNodes unset.
      fWorkspace = ((SvcWspBase) fService).getRepository(this).getWsp(getParam(), true);
    } catch (Exception e) {
      LogMgr.addMessage(e, "Fail to get workspace : " + getParam());
      fError = LogMgr.getMessage(e);
    }
    
    // Only for workspaces that are not id aware is the workspace code given to the table.
    // listNewComments passes the same code when building local refUris.
    if (fWorkspace != null && !fWorkspace.getWspDefinition().isIdAware()) {
      fLastActionsTable.setCdWsp(fWorkspace.getWspDefinition().getWspCode());
    }

    IDialog vResult = this;
    String vCdAction = getCdAction();

    // Comment actions : 1 = add, 2 = delete, 3 = update
    synchronized (fLastActionsTable) {
      // Every branch runs while holding the session's actions table. Refreshing the table,
      // rewriting the file and recording the action therefore happen as one step for all dialogs
      // sharing that table.
      if (CDACTION_LIST.equals(vCdAction)) {

        findSrcs();

        if (fSrcNodes != null) {
          // Lists the new comments
          listComments(fSrcNodes);
          fLastActionsTable.updateTableFromSrc(fSrcNodes);
        }

      } else if (CDACTION_CREATE.equals(vCdAction)) {
        // CD ACTION : CREATE
        try {
          initOripathWrapper();

          addParamRefUri(fOripath.getRefUri());

          // Get src node
          findSrcs();

          // Update the table
          fLastActionsTable.updateTableFromSrc(fSrcNodes);

          // This is false when the table records changes at this OriPath after the client's time
          // stamp. The client then gets the full current list, the file is not written and the
          // request is flagged unsuccessful.
          if (fLastActionsTable.trackOripathEvolutions(fParamTimeStamp, fOripath)) {

            CommentThread vCommentThread = new CommentThread();

            vCommentThread.add(new ScComment(this.getContextUser().getAccount(), String.valueOf(System.currentTimeMillis()), fParamText));

            fOripathWrapper.insertComment(vCommentThread.toXml());
            vCommentThread.setOriPath(fOripath.getRelativePathAsString());

            writeDom(fOripathWrapper.getDocument(), fSrcNodes.get(0));// saving dom

            // Add the correct action to the table
            fLastActionsTable.addCommentAction(fSrcNodes.get(0), new CommentAction(1, fOripath, getLocalLastModif(fSrcNodes.get(0)), vCommentThread));
            // Only actions since the client's time stamp are returned, including the one just
            // recorded.
            listNewComments(fSrcNodes);
          } else {
            listComments(fSrcNodes);
            fSuccessfullRequest = false;
          }

        } catch (Exception e) {
          LogMgr.addMessage(e, "Fail to create comment " + fParamText + " at path " + fOripath);
          fError = LogMgr.getMessage(e);
        }
      } else if (CDACTION_UPDATE.equals(vCdAction)) {
        // CD ACTION : UPDATE
        try {
          // Here the user check is inside the try, so a mismatch ends up in fError and nothing is
          // written.
          checkUser();
          initOripathWrapper();

          addParamRefUri(fOripath.getRefUri());
          
          // Get src node
          findSrcs();

          // Update the table
          fLastActionsTable.updateTableFromSrc(fSrcNodes);

          if (fLastActionsTable.trackOripathEvolutions(fParamTimeStamp, fOripath)) {
            CommentThread vThread;
            // With no comment order, the whole node is rewritten as a thread holding only the new
            // text.
            if (fOripath.getRelativeCommentOrder() == OriPath.sNO_RELATIVE_COMMENT_ORDER) {
              // Update a non scenari comment
              ScComment vComment = new ScComment(this.getContextUser().getAccount(), String.valueOf(System.currentTimeMillis()), fParamText);

              vThread = new CommentThread(fOripath.toString());
              vThread.add(vComment);

              fOripathWrapper.updateComment(vThread.toXml());
            } else {
              // Update a scenari comment
              List<CommentThread> vThreads = new ArrayList<CommentThread>();
              vThreads = this.recursiveCommentsSearch(fOripathWrapper.getComment(), vThreads, fOripath.getRelativePathAsString());
              // The search starts at the pointed node with the OriPath as prefix. Exactly one
              // thread means the node itself is a SCENARI comment.
              if (vThreads.size() != 1) { // When the OriPath points a non scenari comment or nothing
                throw new Exception("This originpath doesn't point a SCENARI comment but a standard XML comment. Unable to update");
              }

              vThread = vThreads.get(0);

              // Case when the CommentOrder points to an existing comment of the thread
              if (vThread.size() > fOripath.getRelativeCommentOrder()) {
                vThread.set(fOripath.getRelativeCommentOrder(), new ScComment(this.getContextUser().getAccount(), String.valueOf(System
                    .currentTimeMillis()), fParamText));
                fOripathWrapper.updateComment(vThread.toXml());
              } else { // Case when the CommentOrder is beyond the end of the thread
                vThread.add(new ScComment(this.getContextUser().getAccount(), String.valueOf(System.currentTimeMillis()), fParamText));
                fOripathWrapper.updateComment(vThread.toXml());
              }
            }

            writeDom(fOripathWrapper.getDocument(), fSrcNodes.get(0));// saving dom

            // Add the correct actions to the table
            fLastActionsTable.addCommentAction(fSrcNodes.get(0), new CommentAction(3, fOripath, getLocalLastModif(fSrcNodes
                .get(0)), vThread));
            listNewComments(fSrcNodes);
          } else {
            listComments(fSrcNodes);
            fSuccessfullRequest = false;
          }

        } catch (Exception e) {
          LogMgr.addMessage(e, "Fail to update comment");
          fError = LogMgr.getMessage(e);
        }
      } else if (CDACTION_RESPOND.equals(vCdAction)) {

        // CD ACTION : RESPOND
        try {
          initOripathWrapper();

          addParamRefUri(fOripath.getRefUri());

          // Get src node
          findSrcs();

          // Update the table
          fLastActionsTable.updateTableFromSrc(fSrcNodes);

          if (fLastActionsTable.trackOripathEvolutions(fParamTimeStamp, fOripath)) {
            // Class list to get the list of all comments
            List<CommentThread> vThreads = new ArrayList<CommentThread>();
            vThreads = this.recursiveCommentsSearch(fOripathWrapper.getComment(), vThreads, fOripath.getRelativePathAsString());
            if (vThreads.size() != 1) { // When the OriPath points a non scenari comment or nothing
              throw new Exception("This originpath doesn't point a SCENARI comment but a standard XML comment. Unable to respond");
            }

            CommentThread vThread = vThreads.get(0);

            vThread.add(new ScComment(this.getContextUser().getAccount(), String.valueOf(System.currentTimeMillis()), fParamText));

            // dom updated
            fOripathWrapper.updateComment(vThread.toXml());

            writeDom(fOripathWrapper.getDocument(), fSrcNodes.get(0));// saving dom

            // Add the correct actions to the table
            fLastActionsTable.addCommentAction(fSrcNodes.get(0), new CommentAction(1, fOripath, getLocalLastModif(fSrcNodes.get(0)),
                vThread));
            listNewComments(fSrcNodes);
          } else {
            listComments(fSrcNodes);
            fSuccessfullRequest = false;
          }
        } catch (Exception e) {
          LogMgr.addMessage(e, "Fail to respond to the comment");
          fError = LogMgr.getMessage(e);
        }

      } else if (CDACTION_CHECK.equals(vCdAction)) {
        // CD ACTION : CHECK
        try {
          // Check does not compare time stamps, so it is applied whatever the client's view of the
          // table.
          initOripathWrapper();

          addParamRefUri(fOripath.getRefUri());
          
          findSrcs();

          fLastActionsTable.updateTableFromSrc(fSrcNodes);

          List<CommentThread> vThreads = new ArrayList<CommentThread>();
          vThreads = this.recursiveCommentsSearch(fOripathWrapper.getComment(), vThreads, fOripath.getRelativePathAsString());
          // The OriPath must point the entire thread, otherwise the service will fail
          if (vThreads.size() != 1) { // When the OriPath points a non scenari comment or nothing
            throw new Exception("Unable to find a thread to check");
          }

          CommentThread vThread = vThreads.get(0);

          vThread.checkThread();

          fOripathWrapper.updateComment(vThread.toXml());

          writeDom(fOripathWrapper.getDocument(), fSrcNodes.get(0));// saving dom

          fLastActionsTable.addCommentAction(fSrcNodes.get(0), new CommentAction(3, fOripath, getLocalLastModif(fSrcNodes.get(0)),
              vThread));
          listNewComments(fSrcNodes);
        } catch (Exception e) {
          LogMgr.addMessage(e, "Fail to check comment");
          fError = LogMgr.getMessage(e);
        }
      } else if (CDACTION_DELETE.equals(vCdAction)) {

        // CD ACTION : DELETE
        checkUser();
        // checkUser runs before this try, so a user mismatch leaves xExecuteDialog as an exception
        // instead of being stored in fError.
        try {
          initOripathWrapper();

          addParamRefUri(fOripath.getRefUri());
          
          // Get the srcNode
          findSrcs();

          // Update the table
          fLastActionsTable.updateTableFromSrc(fSrcNodes);

          if (fLastActionsTable.trackOripathEvolutions(fParamTimeStamp, fOripath)) {

            List<CommentThread> vThreads = new ArrayList<CommentThread>();
            CommentThread vThread;
            vThreads = this.recursiveCommentsSearch(fOripathWrapper.getComment(), vThreads, fOripath.getRelativePathAsString());
            // With no SCENARI thread at the path, an empty thread stands in. Its size of 0 selects
            // the plain XML comment branch below.
            vThread = vThreads.isEmpty() ? new CommentThread(fOripath.getRelativePathAsString()) : vThreads.get(0);

            if (fOripath.getRelativeCommentOrder() == OriPath.sNO_RELATIVE_COMMENT_ORDER) {

              fOripathWrapper.removeNode();

              writeDom(fOripathWrapper.getDocument(), fSrcNodes.get(0)); // save dom

              fLastActionsTable.addCommentAction(fSrcNodes.get(0), new CommentAction(2, fOripath, getLocalLastModif(fSrcNodes.get(0)),
                  vThread));
              listNewComments(fSrcNodes);

            } // if one thread is found and the CommentOrder points to an existing comment of it
            else if ((vThreads.size() == 1) && (vThreads.get(0).size() > fOripath.getRelativeCommentOrder())) {
              if (vThreads.get(0).size() == 1) {

                // Removing the last comment removes the whole node, so the order is cleared before
                // the action is recorded. listNewComments then reports it as REMOVE rather than
                // UPDATE.
                fOripath.setRelativeCommentOrder(OriPath.sNO_RELATIVE_COMMENT_ORDER);

                fOripathWrapper.removeNode();

                writeDom(fOripathWrapper.getDocument(), fSrcNodes.get(0)); // save dom

                fLastActionsTable.addCommentAction(fSrcNodes.get(0), new CommentAction(2, fOripath, getLocalLastModif(fSrcNodes
                    .get(0)), vThread));
                listNewComments(fSrcNodes);

              } // if more comments stay in the thread OK
              else {

                // vThread is this same thread object, so the recorded action carries the shortened
                // thread.
                vThreads.get(0).remove(fOripath.getRelativeCommentOrder());

                fOripathWrapper.updateComment(vThreads.get(0).toXml());

                writeDom(fOripathWrapper.getDocument(), fSrcNodes.get(0)); // save dom

                fLastActionsTable.addCommentAction(fSrcNodes.get(0), new CommentAction(2, fOripath, getLocalLastModif(fSrcNodes
                    .get(0)), vThread));
                listNewComments(fSrcNodes);

              }
              // When a thread has no comment in it the OriPath points to a non scenari comment directly and the OriPath doesn't need a CommentOrder
            } else if (vThread.size() == 0) { // Delete the node
              fOripathWrapper.removeNode();
              fOripath.setRelativeCommentOrder(OriPath.sNO_RELATIVE_COMMENT_ORDER);

              writeDom(fOripathWrapper.getDocument(), fSrcNodes.get(0));// save dom

              fLastActionsTable.addCommentAction(fSrcNodes.get(0), new CommentAction(2, fOripath, getLocalLastModif(fSrcNodes.get(0)),
                  vThread));
              listNewComments(fSrcNodes);
            } else {// other cases
              throw new Exception("Unable to find a comment to delete. Check comment formating "
                  + "or number of comments in the thread");
            }
          } else {
            fSuccessfullRequest = false;
            listComments(fSrcNodes);
          }
        } catch (Exception e) {
          LogMgr.addMessage(e, "Fail to delete comment");
          fError = LogMgr.getMessage(e);
        }
      } else if (CDACTION_SYNC.equals(vCdAction)) {
        // CD ACTION : SYNC
        findSrcs();

        boolean vSucess = true;

        // Update the table
        fLastActionsTable.updateTableFromSrc(fSrcNodes);

        // If one time stamp is not up to date the request fail
        for (ISrcNode vSrcNode : fSrcNodes) {
          String vRefUri = SrcFeatureIds.getRefUri(vSrcNode);
          // Any refUri changed after the client's time stamp fails the whole sync, which then
          // falls back to a full list.
          vSucess = fLastActionsTable.checkTimeStamp(fParamTimeStamp, vRefUri);
          if (!vSucess) {
            break;
          }
        }

        if ((fSrcNodes != null) && vSucess) {
          // Lists the new comments 
          listNewComments(fSrcNodes);
        } else {
          fSuccessfullRequest = false;
          listComments(fSrcNodes);
        }

      } else {
        // Other actions are handled by the base dialog, still under the lock.
        vResult = super.xExecuteDialog();
      }
    }
    // Clean attributes
    fOripathWrapper = null;
    // This is taken after the lock is released, whether or not the action failed.
    fEndDialogTimeStamp = System.currentTimeMillis();
    return vResult;
  }

  protected void listNewComments(List<ISrcNode> pSrcNodes) {

    fComments = new HashMap<String, List<CommentThread>>();
    for (ISrcNode vSrcNode : pSrcNodes) {
      try {

        String vCdWsp = null;
        // Get the cdWsp if the worspace is not id aware
        if (!fWorkspace.getWspDefinition().isIdAware()) {
          vCdWsp = fWorkspace.getWspDefinition().getWspCode();
        }

        // The actions table is read by local refUri, while results are stored under the plain
        // refUri.
        String vLocalRefUri = CommentActionsStack.getLocalRefUri(vSrcNode, vCdWsp);
        List<CommentAction> vCommentActions = fLastActionsTable.getCommentActionSinceTimeStamp(vLocalRefUri, fParamTimeStamp);

        String vRefUri = SrcFeatureIds.getRefUri(vSrcNode);

        for (CommentAction vCommentAction : vCommentActions) {
          OriPathWrapper ow = new OriPathWrapper(vCommentAction.getOripath(), fWorkspace);

          // Mark the entire thread if one comment matches an excludeXPath
          for (int i = 0; i < fParamExcludeXPath.size(); i++) {
            // getMatchScore returns negative infinity when the pattern does not match, and any
            // other score marks the thread. The exclude list must have been set, as it is read
            // without a null check.
            if (fParamExcludeXPath.get(i).getMatchScore(new XPathContext(), ow.getNode()) != Double.NEGATIVE_INFINITY) {
              vCommentAction.getCommentThread().setExcludedThread(true);
            }
          }

          // Set the statut of the comment
          switch (vCommentAction.fAction) {
          case 1: // add
            // A new comment with a comment order is a response inside an existing thread, so the
            // client sees that thread as updated. Without an order it is a new thread.
            if (vCommentAction.getOripath().getRelativeCommentOrder() != OriPath.sNO_RELATIVE_COMMENT_ORDER) {
              vCommentAction.getCommentThread().setStatut(CommentThread.sSTATUT_UPDATE);
            } else {
              vCommentAction.getCommentThread().setStatut(CommentThread.sSTATUT_ADD);
            }
            break;
          case 2: // delete
            // Removing one comment of a thread leaves the thread, which is reported as updated. No
            // order means the whole node was removed.
            if (vCommentAction.getOripath().getRelativeCommentOrder() != OriPath.sNO_RELATIVE_COMMENT_ORDER) {
              vCommentAction.getCommentThread().setStatut(CommentThread.sSTATUT_UPDATE);
            } else {
              vCommentAction.getCommentThread().setStatut(CommentThread.sSTATUT_REMOVE);
            }
            break;
          case 3: // update
            vCommentAction.getCommentThread().setStatut(CommentThread.sSTATUT_UPDATE);
            break;
          default:
            vCommentAction.getCommentThread().setStatut(CommentThread.sSTATUT_LIST);
            break;
          }

          // Stock the comment in the map
          if (!fComments.containsKey(vRefUri)) {
            fComments.put(vRefUri, new ArrayList<CommentThread>());
          }
          fComments.get(vRefUri).add(vCommentAction.getCommentThread());
        }
      } catch (Exception e) {
        LogMgr.addMessage(e, "Fail to find refUri : " + vSrcNode.getSrcUri());
        fError = LogMgr.getMessage(e);
      }
    }

  }

  /**
   * List all the comments of the source nodes<br>
   * Use the list of Source Nodes as paramater
   */
  protected void listComments(List<ISrcNode> pSrcNodes) {

    fComments = new HashMap<String, List<CommentThread>>();
    for (ISrcNode vSrcNode : pSrcNodes) {
      try {

        String vRefUri = SrcFeatureIds.getRefUri(vSrcNode);

        Document vDoc = SrcFeatureCachedObjects.getDom(vSrcNode, true);

        List<CommentThread> vDocCommentThreads = new ArrayList<CommentThread>();

        // A document without children gets no entry in the map.
        if (vDoc.hasChildNodes()) {
          // Each child of the document (a doctype or processing instruction before the root
          // included) starts the path with its own index, as OriPathWrapper reads it.
          NodeList vDocChildren = vDoc.getChildNodes();
          for (int i = 0; i < vDocChildren.getLength(); i++) {
            this.recursiveCommentsSearch(vDocChildren.item(i), vDocCommentThreads, String.valueOf(i));
          }

          fComments.put(vRefUri, vDocCommentThreads);
        }
      } catch (Exception e) {
        LogMgr.addMessage(e, "Fail to find refUri : " + vSrcNode.getSrcUri());
        fError = LogMgr.getMessage(e);
      }
    }
  }

  /**
   * @see #fSrcNodes
   * @throws Exception
   */
  protected void findSrcs() throws Exception {
    if (fWorkspace == null) {
      fError = new LogMsg("Workspace '" + getParam() + "' unknown.");
      return;
    }

    // Nodes are looked up from the workspace root in refUri order. A lookup failure stops the loop
    // and keeps the nodes found so far.
    if (fParamRefUris != null) {
      try {
        ISrcNode vRootWsp = fWorkspace.findNodeByUri("");
        fSrcNodes = new ArrayList<ISrcNode>(fParamRefUris.size());
        for (String vRefUri : fParamRefUris) {
          fSrcNodes.add(SrcFeatureIds.findNodeByRefUri(vRootWsp, vRefUri));
        }
      } catch (Exception e) {
        LogMgr.addMessage(e, "Fail to get srcNode for refUris : " + Arrays.toString(fParamRefUris.toArray()));
        fError = LogMgr.getMessage(e);
      }
    }
  }

  /**
   * Method that search for scenari comments and & classes them in a list
   * @param pCurrentNode : Node currently being checked
   * @param pCurrentCommentList : List containing all the comments found in the current node
   * @return List containing all the comments found in the current node
   * @param pOriPath : OriPath to the current Node
   */
  protected List<CommentThread> recursiveCommentsSearch(Node pCurrentNode, List<CommentThread> pCurrentCommentList, String pOriPath) {

    // Only comments whose text parses as a SCENARI thread are kept. Other comments give a null
    // thread, parse errors are logged, and in both cases the descent into children continues.
    if (pCurrentNode.getNodeType() == Node.COMMENT_NODE) {
      // If the comment is a SCENARI format comment
      // Use the XML parser's SAX handler to read the comment format
      try {

        CommentSaxHandler vHandler = new CommentSaxHandler();

        // Reads the current node as a InputSource
        InputSource vInput = new InputSource(new StringReader(pCurrentNode.getNodeValue()));
        // Creates a XmlReader, starts the parsing of the current node and save it as a CommentThread
        XMLReader vXmlReader = PoolXmlReader.singleton().popXmlReaderAutoPooling(true, false);
        vXmlReader.setContentHandler(vHandler);
        vXmlReader.parse(vInput);
        CommentThread vThread = vHandler.getCommentThread();
        if (vThread != null) {
          vThread.setOriPath(pOriPath);
          pCurrentCommentList.add(vThread);
          // Mark the current thread if the current node matches an excludeXpath
          for (int i = 0; i < fParamExcludeXPath.size(); i++) {
            if (fParamExcludeXPath.get(i).getMatchScore(new XPathContext(), pCurrentNode) != Double.NEGATIVE_INFINITY) {
              vThread.setExcludedThread(true);
            }
          }
        }
      } catch (Exception e) {
        LogMgr.publishException(e, "Fail to parse comment node");
      }
    }

    NodeList vCurrentNodeChildren = pCurrentNode.getChildNodes();

    // Recursive call
    for (int i = 0; i < vCurrentNodeChildren.getLength(); i++) {
      // Child paths append the child index: under "0/3" the third child is "0/3/2". The list is
      // filled in place and returned, so callers may keep either reference.
      pCurrentCommentList = this.recursiveCommentsSearch(vCurrentNodeChildren.item(i), pCurrentCommentList, pOriPath + "/" + i);
    }

    return pCurrentCommentList;
  }

  /**
   * Method that write information from a Document to an ISrcContent
   * @param pDom : Document containing informations
   * @param pSrcContent : ISrcContent that will be filled
   */
  protected void writeDom(Document pDom, ISrcContent pSrcContent) throws Exception {
    // Creates a new XMLSerializer to get the text format
    OutputFormat vOutputFormat = new OutputFormat("xml", "UTF-8", false);
    // Indenting is off and spaces are preserved, so the rewrite neither adds nor strips whitespace
    // text around the changed comment.
    vOutputFormat.setPreserveSpace(true);

    // Get the file's Outputstream
    OutputStream vOutput = pSrcContent.newOutputStream(false);
    try {
      // Serialize the Document in the file
      XMLSerializer vXMLSerializer = new XMLSerializer(vOutput, vOutputFormat);
      DOMSerializer vDomSerializer = vXMLSerializer.asDOMSerializer();
      vXMLSerializer.setNamespaces(true);
      vDomSerializer.serialize(pDom);
    } finally {
      // The stream is closed even when serialization throws, and the exception still reaches the
      // action's catch.
      vOutput.close();
    }
  }

  /**
   * Method that return true if the OriPath parameter is set
   * <p>
   * Fill fOriPath and fOriPathWrapper
   * @return true if everything works
   * @throws Exception
   */
  protected boolean initOripathWrapper() throws Exception {
    // This returns false without an OriPath parameter, leaving fOripath and fOripathWrapper as
    // they were.
    if (fParamOriPath != null) {

      fOripath = new OriPath(fParamOriPath);

      fOripathWrapper = new OriPathWrapper(fOripath, fWorkspace);
      return true;
    }

    return false;
  }

  @Override
  protected String getDefaultCdAction() {
    return CDACTION_LIST;
  }

  /**
   * @return the refUris
   */
  public List<String> getParamRefUris() {
    return fParamRefUris;
  }

  /**
   * @param pRefUris the refUris to set
   */
  public void setParamRefUris(List<String> pRefUris) {
    this.fParamRefUris = pRefUris;
  }

  /**
   * Add a refUri to the refUris
   * @param pRefUri
   */
  public void addParamRefUri(String pRefUri) {
    if (fParamRefUris == null) {
      fParamRefUris = new ArrayList<String>();
    }
    fParamRefUris.add(pRefUri);
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame) {
    return sParamsInit;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame) {
    return sDialogResult;
  }

  /**
   * @return the comments fetched by the last request
   */
  public Map<String, List<CommentThread>> getComments() {
    return this.fComments;
  }

  /**
   * Set the param text
   * @param pParamText : text parameter for the service
   */
  public void setParamText(String pParamText) {
    if (pParamText != null) {
      // A lone CR becomes LF and CRLF becomes two LFs, so "a\r\nb" is stored as "a\n\nb".
      fParamText = pParamText.replace('\r', '\n');
    }
  }

  /**
   * Set the param oripath for the service
   * @param pString : Oripath parameter for the service
   */
  public void setParamOriPath(String pString) {
    fParamOriPath = pString;
  }

  /**
   * Returns the instance of the {@link ISrcNode}.
   */
  public List<ISrcNode> getSrcNodes() {
    return fSrcNodes;
  }

  /**
   * @return the error
   */
  public ILogMsg getError() {
    return fError;
  }

  /**
   * Set the fError ILogMsg
   * @param pError : the fError to be set
   */
  public void setError(ILogMsg pError) {
    this.fError = pError;
  }

  /**
   * @return time stamp
   */
  public long getParamTimeStamp() {
    return fParamTimeStamp;
  }

  /**
   * Set parameter timestamp
   * @param pParamTimeStamp : time stamp to set
   */
  public void setParamTimeStamp(long pParamTimeStamp) {
    this.fParamTimeStamp = pParamTimeStamp;
  }

  /**
   * @return true if the last execution was successfull : mean the request succeed
   */
  public boolean getSucessfullRequest() {
    return fSuccessfullRequest;
  }

  /**
   * @return Instance's time stamp when the dialog ended
   */
  public long getEndDialogTimeStamp() {
    return fEndDialogTimeStamp;
  }

  /**
   * Local treatment of the lastModif timeStamp<br>
   * <li>If the workspace is id aware return the node's time stamp</li> <li>Else return the current time stamp</li>
   * @param pNode : node that needs to be checked
   * @return a coherent timestamp for the CommentActionsTable
   * @throws Exception
   */
  protected long getLocalLastModif(ISrcNode pNode) throws Exception {
    // Non id-aware workspaces record the current time instead of the node's last modification.
    if (fWorkspace.getWspDefinition().isIdAware()) {
      return pNode.getLastModif();
    } else {
      return System.currentTimeMillis();
    }
  }

  /**
   * Store an XPathExpression list<br>
   * Compile the listed Xpath into XPath objects
   * Uses a static PrefixResolver that may contain namespace prefixes<br>
   * Prefixes are used in XPath expressions to "activate" the nodes with the corresponding namespace
   * @param pParamExcludeXPath
   */
  public void setParamExcludeXPath(List<String> pParamExcludeXPath) {

    // A null list throws here. If one expression fails to compile, the ones before it are kept and
    // the rest are dropped.
    this.fParamExcludeXPath = new ArrayList<XPath>(pParamExcludeXPath.size());

    if (fPrefixResolver == null) {
      fPrefixResolver = new PrefixResolverStatic();
    }

    try {
      for (int i = 0; i < pParamExcludeXPath.size(); i++) {
        // Compiled as match patterns, tested with getMatchScore
        this.fParamExcludeXPath.add(XPath.createXPath(pParamExcludeXPath.get(i), null, fPrefixResolver, 1));
      }
    } catch (Exception e) {
      LogMgr.publishException(e);
    }
  }

  /**
   * Store XPath expressions namespace prefixes and their namespace URIs<br>
   * Fill the internal PrefixResolver with the given prefixes
   * @param pParamExcludeXPathNS : Array containing prefixes and their namespace URIs
   */
  public void setParamExcludeXPathNS(List<String> pParamExcludeXPathNS) {

    fPrefixResolver = new PrefixResolverStatic();

    // Entries are read as prefix, URI pairs: ["p","urn:a","q"] binds only p, and a trailing odd
    // entry is ignored. This replaces the resolver, so call it before setParamExcludeXPath, which
    // compiles with the resolver it finds.
    for (int i = 0; i < pParamExcludeXPathNS.size() - 1; i = i + 2) {
      ((PrefixResolverStatic) fPrefixResolver).addPrefix(pParamExcludeXPathNS.get(i), pParamExcludeXPathNS.get(i + 1));
    }
  }

  /**
   * Store the current user as a service parameter
   * @param pUser : current user account
   */
  public void setParamUser(String pUser) {
    this.fParamUser = pUser;
  }

  /**
   * Check for a user mismatch between Studio's user account and service's user account
   * @throws Exception : mismatch means the client can have altered its user account
   */
  protected void checkUser() throws Exception {
    // fParamUser must be set before an update or delete. It is compared with the account of the
    // context user.
    if (!fParamUser.equals(getContextUser().getAccount())) {
      throw new Exception("User error : Current logged user (" + getContextUser().getAccount() + ") mismatch service user (" + fParamUser + ")");
    }
  }
}
