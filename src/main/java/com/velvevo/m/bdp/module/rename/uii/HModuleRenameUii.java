package com.velvevo.m.bdp.module.rename.uii;

import com.velvevo.m.bdp.module.HModule;
import com.velvevo.m.bdp.module.identif.HTreatIdentif;
import com.velvevo.m.bdp.module.rename.IHModuleRename;
import com.velvevo.m.bdp.module.rename.IHRenamingPlan;
import com.velvevo.m.bdp.module.save.HStreamHandler;
import com.velvevo.m.bdp.transaction.IHTransaction;
import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.bytes.IByteStream;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.objecttype.IItemType;
import eu.velvevo.wsp.objecttype.IObjectType;

import java.io.InputStream;

/**
 * Renommage d'un item ou d'un stream de ressource stockée en XML : les attributs refUri,
 * identifiés par le namespace fAttRefUiiNs et le local name fAttRefUiiLocalName,
 * sont actualisés selon le plan de renommage.
 */
public class HModuleRenameUii extends HModule implements IHModuleRename {

  /**
   * Le namespace des attributs refUri.
   */
  protected String fAttRefUiiNs = "http://www.utc.fr/ics/scenari/v3/core";

  /**
   * Le localName des attributs refUri.
   */
  public String fAttRefUiiLocalName = "refUri";

  public HModuleRenameUii(IObjectType.IObjectTypeInternal pType, String pCdModule) {
    super(pType, pCdModule);
  }
  
  /**
   * Every source is accepted. The refUri rewrite is attempted whatever the content, and
   * hRenameItem falls back to a plain copy if it fails.
   */
  @Override
  public boolean isStreamRenamable(ISrcNode pSrcFrom) {
    return true;
  }

  /**
   * <p>
   * Retourne un stream qui est une copie de celui de pSrcFrom, avec cependant les refUri actualisées.
   * <p>
   * Le stream est transformé en blob si la source et la cible sont identiques ou si le contenu source est de petite taille.
   */
  @Override
  public IByteStream renameStream(IHRenamingPlan pRenamingPlan, ISrcNode pSrcFrom, ISrcNode pSrcTarget) throws Exception {
    // The plan has to know the source and target before the stream is built, because the filter
    // asks it for new refUris while parsing.
    pRenamingPlan.setCurrentContext(pSrcFrom, pSrcTarget);
    IByteStream vStream = new RenamedRefUriStream(pSrcFrom.newInputStream(false), pRenamingPlan, pSrcFrom, pSrcTarget, fAttRefUiiNs, fAttRefUiiLocalName);
    // Identical source and target get a blob, so the rewritten content is held in full before the
    // node is written back. Sources under 500 * 1024 = 512000 bytes are turned into a blob too.
    if (pSrcFrom == pSrcTarget || pSrcFrom.getContentSize() < 500 * 1024) {
      vStream = vStream.transformAsBlob();
    }
    return vStream;
  }

  /**
   * <p>
   * Renomme un item, et ses ressources.
   */
  @Override
  public IItem hRenameItem(IHRenamingPlan pRenamingPlan, IItemDef pItemSrc, IItemDef pItemDst, IUser pUser, int pClientId, IHTransaction pTransaction) throws Exception {
    HStreamHandler vStream = null;
    InputStream vStreamSrc = null;
    try {
      try {
        // Chargement du stream de pItemSrc en patchant les refUri.
        IByteStream vRenamedStream = renameStream(pRenamingPlan, pItemSrc.getSrcNode(), pItemDst.getSrcNode());
        vStream = new HStreamHandler(vRenamedStream.getInputStream(true));
      } catch (Exception e) {
        // Any failure to rewrite, such as content that is not XML, only logs a warning and copies
        // the source bytes unchanged, so the rename itself goes on.
        LogMgr.publishException(e, "Renaming stream failed : " + pItemSrc.getSrcNode().getSrcUri() + ". Stream is simply copied.", ILogMsg.LogType.Warning);
        vStream = new HStreamHandler(pItemSrc.getSrcNode().newInputStream(true));
      }
      IItemType vItemType;
      // A rename in place keeps the current item type. A new location is identified again from its
      // URI and the rewritten stream.
      if (pItemSrc == pItemDst) {
        vItemType = pItemSrc.getItemType();
      } else {
        vItemType = HTreatIdentif.findItemType(pItemDst.getWorkspace(), pItemDst.getSrcUri(), null, vStream);
      }
      // pUriRes is null here, which marks the save as a rename.
      IItem vNewItem = vItemType.getModuleSave().hSaveItem(pItemDst, null, vStream, pClientId, pTransaction);
      return vNewItem;
    } catch (Exception e) {
      // The handler's cache is purged on any failure before the exception leaves.
      if (vStream != null) vStream.hCloseAndPurgeCache();
      if (e.getMessage() == "conflictUri") { throw e; }
      throw LogMgr.addMessage(e, "Echec au renommage de l'item " + pItemSrc);
    } finally {
      if (vStreamSrc != null) {
        try {
          vStreamSrc.close();
        } catch (Exception ee) {}
      }
    }
  }

}
