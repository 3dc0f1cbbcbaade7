package com.velvevo.src.feature.rights;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Aspect donnant les droits d'accès à un contenu, sous forme de masque : 1 lecture, 2 liste des enfants, 4 écriture,
 * 8 suppression, 0x20 création de fichier, 0x40 création de dossier (0x1FF : tous les droits).
 */
public interface IAccessRightsAspect {

  /**
   * Without this aspect, SrcFeatureRights.getAllowedRights returns ALL_RIGHTS (0x1FF).
   */
  public static final ISrcAspectDef<IAccessRightsAspect> TYPE = new SrcAspectDef<IAccessRightsAspect>(IAccessRightsAspect.class, SrcAspectDef.FLAG_BIJECTION | SrcAspectDef.FLAG_READ_META, 0);

  public int getRights();

}
