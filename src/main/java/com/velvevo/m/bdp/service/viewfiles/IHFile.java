package com.velvevo.m.bdp.service.viewfiles;

import com.velvevo.m.bdp.item.IHItemDefVers;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.rename.IHRenamingPlan;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.dialog.webdav.WResultatCopyMoveDel;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.InputStream;
import java.util.Date;
import java.util.List;

/**
 * Un fichier de la vue "fichiers" d'un repository : la racine (HFileRoot), un workspace, un item (HFileItem) ou un
 * chemin en conflit (HFileConflict). Les opérations d'écriture répondent par un code de statut HTTP (204 fait,
 * 403 refusé, 409 conflit).
 */
public interface IHFile {

  /** -2 conflit, -1 absent, 1 fichier, 2 dossier. */
  public int hGetStatus() throws Exception;

  /**
   * The full path of this file in the files view, of which hGetName gives the last segment.
   */
  public String hGetPath() throws Exception;

  /** Le dernier segment du chemin. */
  public String hGetName() throws Exception;

  public Date hGetModifDate() throws Exception;

  public long hGetContentLength() throws Exception;

  public String hGetVersion() throws Exception;

  public int hGetLevelErrors() throws Exception;

  /** Le contenu, null pour un dossier ou un fichier sans contenu. */
  public IHStream hReadStream(IHDialog pDialog) throws Exception;

  /** Les fichiers enfants (IHFile), null si le fichier n'en a pas. */
  public List hFindChilds(IHDialog pDialog) throws Exception;

  /**
   * Writes the stream as this file's content and answers with a status code such as 204, 403 or
   * 409.
   */
  public int hWriteStream(InputStream pStream, IHDialog pDialog) throws Exception;

  public int hRemove(WResultatCopyMoveDel pChildErrors, IHDialog pDialog) throws Exception;

  /**
   * Copies pFile to this file's location. pRenamingPlan is passed with the copy and the result is
   * a status code.
   */
  public int hCopyFrom(IHFile pFile, WResultatCopyMoveDel pChildErrors, IHDialog pDialog, IHRenamingPlan pRenamingPlan) throws Exception;

  /**
   * Moves pFile to this file's location, with the same arguments and status codes as hCopyFrom.
   */
  public int hMoveFrom(IHFile pFile, WResultatCopyMoveDel pChildErrors, IHDialog pDialog, IHRenamingPlan pRenamingPlan) throws Exception;

  /** Change la casse du nom du fichier. */
  public int hChangeCasse(String pNewName, WResultatCopyMoveDel pChildErrors, IHDialog pDialog) throws Exception;

  /** L'item accessible par ce fichier, null s'il n'y en a pas. */
  public IHItemDefVers hGetItemDefVers();

  public IHItemType hGetItemType();

  /** L'uri de la ressource dans l'item, null pour l'item lui-même. */
  public String hGetUriRes();
}
