package com.velvevo.src.feature.ids;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Aspect d'un contenu identifié par un id stable (srcId de la forme "id:" + valeur, voir {@link SrcFeatureIds}).
 */
public interface IIdAspect {

  /**
   * SrcFeatureIds.getSrcId passes false, so reading an id never creates one; only getOrCreateSrcId
   * passes true.
   */
  public static final ISrcAspectDef<IIdAspect> TYPE = new SrcAspectDef<IIdAspect>(IIdAspect.class, SrcAspectDef.FLAG_READ_META);

  /**
   * @param pCreateIfNone crée l'id s'il n'existe pas encore.
   * @return le srcId ("id:..."), ou null s'il n'existe pas et n'a pas été créé.
   */
  public String getSrcId(boolean pCreateIfNone);

  /**
   * Ajoute au buffer une forme de l'id utilisable comme chemin dans un système de fichiers.
   * 
   * @param pSplitInSubFolders répartit l'id dans des sous-dossiers.
   */
  public Appendable appendSrcIdAsSafeFsPath(Appendable pBufToAppend, String pSrcId, boolean pSplitInSubFolders);

}
