/*
 * Fills a collector's requested data keys for a content. fillFields first lets the content's own
 * provider aspect fill what it knows, then walks the keys still unfilled and fills the standard
 * ones from rights, roles and content accessors. getField wraps that path for a single key by
 * building a one-key collector and reading it back.
 */
package com.velvevo.src.feature.fields;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectable;
import com.velvevo.src.feature.rights.SrcFeatureRights;
import com.velvevo.src.feature.roles.SrcFeatureRoles;

import eu.velvevo.commons.util.collector.IDatasCollector;

/**
 * Données ("fields") des contenus : clés standard et collecte.
 */
public class SrcFeatureFields {

  /**
   * Keys are matched by reference (==) in fillStandardField, so callers must pass these exact
   * constants, not equal strings built elsewhere.
   */
  public static final String DATAKEY_URI = FieldsCollectorBuilder.declareDataKey("srcUri");
  public static final String DATAKEY_CONTENTNAME = FieldsCollectorBuilder.declareDataKey("srcContentName");
  public static final String DATAKEY_CONTENTSTATUS = FieldsCollectorBuilder.declareDataKey("srcSt");
  public static final String DATAKEY_CONTENTSIZE = FieldsCollectorBuilder.declareDataKey("srcSize");
  public static final String DATAKEY_CONTENTTYPE = FieldsCollectorBuilder.declareDataKey("srcMimeType");
  public static final String DATAKEY_LASTMODIF = FieldsCollectorBuilder.declareDataKey("srcDt");
  public static final String DATAKEY_TREELASTMODIF = FieldsCollectorBuilder.declareDataKey("srcTreeDt");
  public static final String DATAKEY_MODIFICATIONUSER = FieldsCollectorBuilder.declareDataKey("srcUser");
  public static final String DATAKEY_RIGHTS = FieldsCollectorBuilder.declareDataKey("srcRi");
  public static final String DATAKEY_ROLES = FieldsCollectorBuilder.declareDataKey("srcRoles");
  public static final String DATAKEY_METACOMMENT = FieldsCollectorBuilder.declareDataKey("metaComment");
  public static final String DATAKEY_METAFLAG = FieldsCollectorBuilder.declareDataKey("metaFlag");

  /**
   * Renseigne les données demandées : d'abord par le contenu lui-même ({@link IFieldsProviderAspect}), puis les
   * données standard encore vides.
   */
  public static void fillFields(ISrcAspectable pSrc, IDatasCollector pFieldsToCollect) throws Exception {
    IFieldsProviderAspect vProvider = pSrc.getAspect(IFieldsProviderAspect.TYPE);
    if (vProvider != null) vProvider.fillFields(pFieldsToCollect);
    // Runs after the provider so that its values win; only keys it left empty reach
    // fillStandardField, and keys not handled there stay unfilled.
    pFieldsToCollect.startIterate();
    for (String vKey = pFieldsToCollect.nextUnfilledDataKey(); vKey != null; vKey = pFieldsToCollect.nextUnfilledDataKey()) {
      fillStandardField(pSrc, pFieldsToCollect, vKey);
    }
  }

  /** Renseigne une donnée standard (clés DATAKEY_* de cette classe), les autres clés sont laissées vides. */
  protected static void fillStandardField(ISrcAspectable pSrc, IDatasCollector pFieldsToCollect, String pKey) throws Exception {
    // Uses the object itself when it is a content, otherwise its content aspect; with neither,
    // only rights and roles can be filled.
    ISrcContent vContent = pSrc instanceof ISrcContent ? (ISrcContent) pSrc : pSrc.getAspect(ISrcContent.TYPE);
    if (pKey == DATAKEY_RIGHTS) {
      // Rights come back as an int and are boxed, so the collected value is an Integer.
      pFieldsToCollect.setData(pKey, Integer.valueOf(SrcFeatureRights.getAllowedRights(pSrc)));
    } else if (pKey == DATAKEY_ROLES) {
      pFieldsToCollect.setData(pKey, SrcFeatureRoles.getRoles(pSrc));
    } else if (vContent != null) {
      if (pKey == DATAKEY_URI) {
        // The URI is set only for nodes; a plain content leaves this key empty.
        if (vContent instanceof ISrcNode) pFieldsToCollect.setData(pKey, ((ISrcNode) vContent).getSrcUri());
      } else if (pKey == DATAKEY_CONTENTNAME) {
        pFieldsToCollect.setData(pKey, vContent.getContentName());
      } else if (pKey == DATAKEY_CONTENTSTATUS) {
        pFieldsToCollect.setData(pKey, Integer.valueOf(vContent.getContentStatus()));
      } else if (pKey == DATAKEY_CONTENTSIZE) {
        // Size is set only when getContentStatus() returns 1; any other status leaves the key
        // empty.
        if (vContent.getContentStatus() == 1) pFieldsToCollect.setData(pKey, Long.valueOf(vContent.getContentSize()));
      } else if (pKey == DATAKEY_CONTENTTYPE) {
        pFieldsToCollect.setData(pKey, vContent.getContentType());
      } else if (pKey == DATAKEY_LASTMODIF) {
        pFieldsToCollect.setData(pKey, Long.valueOf(vContent.getLastModif()));
      } else if (pKey == DATAKEY_TREELASTMODIF) {
        pFieldsToCollect.setData(pKey, Long.valueOf(vContent.getTreeLastModif()));
      }
    }
  }

  /** Valeur d'une seule donnée du contenu. */
  public static Object getField(ISrcAspectable pSrc, String pDataKey) throws Exception {
    // Goes through fillFields, so a provider aspect's value takes precedence over the standard one
    // for this key.
    IFieldsCollector vCollector = FieldsCollectorBuilder.newFieldsCollector(new String[] {pDataKey});
    fillFields(pSrc, vCollector);
    return vCollector.getData(pDataKey);
  }
}
