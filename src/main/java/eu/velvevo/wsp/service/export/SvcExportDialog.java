package eu.velvevo.wsp.service.export;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.Node_Perms;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.streams.SrcFeatureStreams;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.stream.bytes.IBlob;
import eu.velvevo.commons.stream.bytes.IByteStream;
import eu.velvevo.commons.stream.bytes.OutputStreamBlob;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.IService;
import eu.velvevo.facet.export.ExportRenamingPlan;
import eu.velvevo.facet.export.IFacetExporter;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.repos.IWspHandler;
import eu.velvevo.wsp.service.SvcWspDialogBase;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Export de contenus de l'atelier param dans une archive zip (action Export, par défaut).
 * <ul>
 * <li>refUris : les noeuds exportés (liste vide ou "" : la racine de l'atelier) ;</li>
 * <li>scope : "tree" (défaut : les noeuds et leur descendance) ou "node" (les noeuds seuls) ;</li>
 * <li>format : "zip" (seul format) ;</li>
 * <li>mode : "fromParent" (défaut : chaque noeud exporté est placé à la racine de l'archive sous son nom) ou "fromRoot"
 * (les entrées gardent leur chemin dans l'atelier) ;</li>
 * <li>link : "keep" (défaut : contenus tels quels), "absolute" ou "relative" (les références des items sont réécrites en uris
 * absolues ou en chemins relatifs, par le module d'export {@link IFacetExporter} de leur type) ;</li>
 * <li>includeWspMeta : ajoute la définition de l'atelier dans l'entrée {@link #ENTRY_WSPMETA}.</li>
 * </ul>
 * Le résultat est l'archive (getExportResult) ; une erreur est conservée dans getError().
 */
public class SvcExportDialog extends SvcWspDialogBase {

  public static final String CDACTION_Export = "Export";

  public static String sParamsInit = "SvcExportReader";
  public static String sDialogResult = "SvcExportSender";

  /** Entrée de l'archive portant la définition (wspMeta) de l'atelier. */
  public static final String ENTRY_WSPMETA = "~wspMeta.xml";

  public static final String SCOPE_TREE = "tree";
  public static final String SCOPE_NODE = "node";
  public static final String FORMAT_ZIP = "zip";
  public static final String MODE_FROMPARENT = "fromParent";
  public static final String MODE_FROMROOT = "fromRoot";
  public static final String LINK_KEEP = "keep";
  public static final String LINK_ABSOLUTE = "absolute";
  public static final String LINK_RELATIVE = "relative";

  // Paramètres
  protected List<String> fParamRefUris = null;
  protected String fParamScope = SCOPE_TREE;
  protected String fParamFormat = FORMAT_ZIP;
  protected String fParamMode = MODE_FROMPARENT;
  protected String fParamLink = LINK_KEEP;
  protected boolean fParamIncludeWspMeta = false;

  // Retours
  protected IHWorkspace fWorkspace = null;
  protected OutputStreamBlob fExportResult = null;

  public SvcExportDialog(IService pService) {
    super(pService);
  }

  public void setParamRefUris(List<String> pRefUris) {
    fParamRefUris = pRefUris;
  }

  public void setParamScope(String pScope) {
    fParamScope = pScope;
  }

  public void setParamFormat(String pFormat) {
    fParamFormat = pFormat;
  }

  public void setParamMode(String pMode) {
    fParamMode = pMode;
  }

  public void setParamLink(String pLink) {
    fParamLink = pLink;
  }

  public void setParamIncludeWspMeta(boolean pIncludeWspMeta) {
    fParamIncludeWspMeta = pIncludeWspMeta;
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame) {
    return sParamsInit;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame) {
    return sDialogResult;
  }

  @Override
  protected String getDefaultCdAction() {
    return CDACTION_Export;
  }

  /** L'archive produite (application/zip), null en cas d'erreur. */
  public IBlob getExportResult() {
    return fExportResult;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    String vCdAction = getCdAction();
    // A null cdAction means Export, the default action.
    if (vCdAction != null && !CDACTION_Export.equals(vCdAction)) return super.xExecuteDialog();
    try {
      // All parameters are checked before the workspace is touched, so a bad value yields an error
      // and no archive.
      if (!SCOPE_TREE.equals(fParamScope) && !SCOPE_NODE.equals(fParamScope)) throw LogMgr.newException("Export scope '%s' unknown.", fParamScope);
      if (!FORMAT_ZIP.equals(fParamFormat)) throw LogMgr.newException("Export format '%s' unknown.", fParamFormat);
      if (!MODE_FROMPARENT.equals(fParamMode) && !MODE_FROMROOT.equals(fParamMode)) throw LogMgr.newException("Export mode '%s' unknown.", fParamMode);
      if (!LINK_KEEP.equals(fParamLink) && !LINK_ABSOLUTE.equals(fParamLink) && !LINK_RELATIVE.equals(fParamLink)) throw LogMgr.newException("Export link '%s' unknown.", fParamLink);
      fWorkspace = xFindWsp(getParam());
      if (fWorkspace == null) return this;
      ISrcNode vRootWsp = fWorkspace.findNodeByUri("");
      List<ISrcNode> vNodes = new ArrayList<ISrcNode>();
      if (fParamRefUris == null || fParamRefUris.isEmpty()) {
        vNodes.add(vRootWsp);
      } else {
        for (String vRefUri : fParamRefUris) {
          // An empty refUri stands for the workspace root.
          ISrcNode vNode = xExistingNode(vRefUri.length() == 0 ? vRootWsp : SrcFeatureIds.findNodeByRefUri(vRootWsp, vRefUri), vRefUri);
          // An unresolved refUri aborts before the archive is started.
          if (vNode == null) return this;
          vNodes.add(vNode);
        }
      }
      OutputStreamBlob vOut = new OutputStreamBlob();
      ZipOutputStream vZip = new ZipOutputStream(vOut);
      try {
        // Names already written. A node listed twice, or listed together with an ancestor in tree
        // scope, is written only once, and the first occurrence wins.
        Set<String> vEntries = new HashSet<String>();
        if (fParamIncludeWspMeta) {
          IWspHandler vHandler = xGetRepository().getWspHandler(getParam(), false);
          // Without a handler or a stored definition the meta entry is silently left out.
          IByteStream vMeta = vHandler != null ? vHandler.getWspDefinition().readRawWspMeta() : null;
          if (vMeta != null) {
            vZip.putNextEntry(new ZipEntry(ENTRY_WSPMETA));
            xCopy(vMeta.getInputStream(true), vZip);
            vZip.closeEntry();
            vEntries.add(ENTRY_WSPMETA);
          }
        }
        for (ISrcNode vNode : vNodes) {
          String vBase;
          // The root has an empty uri, so it has no parent prefix to strip.
          if (MODE_FROMROOT.equals(fParamMode) || vNode.getSrcUri().length() == 0) {
            vBase = "";
          } else {
            String vUri = vNode.getSrcUri();
            // Parent path, trailing '/' included. For "/a/b/c" the base is "/a/b/", so entries are
            // named "c", "c/…".
            vBase = vUri.substring(0, vUri.lastIndexOf('/') + 1);
          }
          xExportNode(vNode, vBase, vZip, vEntries, vRootWsp);
        }
      } finally {
        // Closing writes the zip directory. It also runs on failure, but then fExportResult is
        // never set.
        vZip.close();
      }
      fExportResult = vOut;
    } catch (Exception e) {
      fError = LogMgr.getMessage(e);
    }
    return this;
  }

  /**
   * Exporte pNode (et sa descendance pour le scope tree) ; le nom de son entrée est son uri privée du préfixe pBase.
   */
  protected void xExportNode(ISrcNode pNode, String pBase, ZipOutputStream pZip, Set<String> pEntries, ISrcNode pRootWsp) throws Exception {
    // Read permission is checked on every exported node, descendants included. A refusal aborts
    // the whole export.
    if (ScSecurity.isEnhancedSecurity()) fWorkspace.checkPermission(Node_Perms.read_node, pNode);
    String vUri = pNode.getSrcUri();
    // In fromRoot mode the base is "", so nothing is stripped. Leading slashes are removed because
    // zip entry names are relative: "/a/b" gives "a/b".
    String vName = vUri.startsWith(pBase) ? vUri.substring(pBase.length()) : vUri;
    while (vName.startsWith("/")) vName = vName.substring(1);
    // Status 1 is written as a file entry. Status 2 is written as a directory entry and may be
    // descended. Any other status produces nothing.
    int vStatus = pNode.getContentStatus();
    if (vStatus == 1) {
      // The root itself (empty name) gets no entry. An already written name is skipped.
      if (vName.length() > 0 && pEntries.add(vName)) {
        pZip.putNextEntry(new ZipEntry(vName));
        xWriteContent(pNode, pZip, pRootWsp);
        pZip.closeEntry();
      }
    } else if (vStatus == 2) {
      if (vName.length() > 0 && pEntries.add(vName + "/")) {
        pZip.putNextEntry(new ZipEntry(vName + "/"));
        pZip.closeEntry();
      }
      // The root is always descended, even in node scope. Node scope on the root thus exports its
      // direct children: files with content, folders as empty directory entries.
      if (SCOPE_TREE.equals(fParamScope) || vName.length() == 0) {
        List<ISrcNode> vChildren = pNode.listChildrenNodes(new ArrayList<ISrcNode>());
        for (ISrcNode vChild : vChildren) {
          xExportNode(vChild, pBase, pZip, pEntries, pRootWsp);
        }
      }
    }
  }

  /**
   * Contenu d'un fichier ; pour link absolute/relative, un item passe par le module d'export de son type s'il en a un.
   */
  protected void xWriteContent(ISrcNode pNode, ZipOutputStream pZip, ISrcNode pRootWsp) throws Exception {
    ISrcNode vSrc = pNode;
    // With keep, the source is written unchanged.
    if (!LINK_KEEP.equals(fParamLink)) {
      IWspSrc vWspSrc = pNode.getAspect(IWspSrc.WSPSRC_ASPECT_TYPE);
      IItem vItem = vWspSrc != null ? vWspSrc.getAspect(IWspSrc.ITEM_ASPECT_TYPE) : null;
      // Nodes that are not items, items without a type, and types without an exporter are written
      // unchanged.
      if (vItem != null && vItem.getItemType() != null) {
        Object vExporter = vItem.getItemType().getModuleByClass(IFacetExporter.class);
        if (vExporter != null) {
          // The ExportRenamingPlan flag is true only for relative links.
          vSrc = ((IFacetExporter) vExporter).exportItem(new ExportRenamingPlan(pRootWsp, LINK_RELATIVE.equals(fParamLink)), vWspSrc, null);
        }
      }
    }
    SrcFeatureStreams.writeTo(vSrc, pZip, false);
  }

  /**
   * Copies pIn into the current entry. pIn is always closed, even on failure. pOut stays open for
   * the caller's closeEntry.
   */
  protected static void xCopy(InputStream pIn, ZipOutputStream pOut) throws Exception {
    try {
      byte[] vBuf = new byte[8192];
      int vRead;
      while ((vRead = pIn.read(vBuf)) > 0) pOut.write(vBuf, 0, vRead);
    } finally {
      pIn.close();
    }
  }
}
