package com.velvevo.src.feature.alternateurl;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.ISrcAspectable;
import com.velvevo.src.aspect.SrcAspectDef;
import com.velvevo.src.feature.fields.FieldsCollectorBuilder;

import eu.velvevo.commons.util.collector.IDatasCollector;

/**
 * Adresses alternatives d'un contenu, en particulier le chemin du fichier qui le porte dans le système de fichiers
 * (pour les outils externes qui ont besoin d'un fichier).
 */
public class SrcFeatureAlternateUrl {

  /** Aspect : chemin absolu (String) du fichier ou dossier portant le contenu. */
  public static final ISrcAspectDef<String> FILEPATH_ASPECT_TYPE = new SrcAspectDef<String>(String.class, SrcAspectDef.FLAG_READ_META);

  /** Donnée : chemin du fichier. */
  public static final String DATAKEY_FILEPATH = FieldsCollectorBuilder.declareDataKey("srcFilePath");

  /** Chemin du fichier portant le contenu, ou null s'il n'y en a pas. */
  public static String getFilePath(ISrcAspectable pSrc) {
    // A null source gives null instead of throwing.
    if (pSrc == null) return null;
    return pSrc.getAspect(FILEPATH_ASPECT_TYPE);
  }

  /** Renseigne la donnée {@link #DATAKEY_FILEPATH} si elle est demandée. */
  public static void fillFields(ISrcAspectable pSrc, IDatasCollector pFieldsToCollect) throws Exception {
    // Only an unfilled entry is set, so a value already collected is kept. A null path is passed
    // on unchanged.
    if (pFieldsToCollect.isDataUnfilled(DATAKEY_FILEPATH)) pFieldsToCollect.setData(DATAKEY_FILEPATH, getFilePath(pSrc));
  }
}
