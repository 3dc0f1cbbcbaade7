package com.velvevo.src;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.ISrcAspectable;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Serveur de contenus : donne accès aux contenus d'une source par leur uri.
 */
public interface ISrcServer extends ISrcAspectable {

  /**
   * Bijection only, so 0 rights are checked. A wrapper answers with itself, never with the
   * underlying server.
   */
  public static final ISrcAspectDef<ISrcServer> TYPE = new SrcAspectDef<ISrcServer>(ISrcServer.class, SrcAspectDef.FLAG_BIJECTION);

  /**
   * Recherche un contenu par son uri.
   * 
   * @return le contenu, jamais null : <code>ISrcContent.NULL</code> (ou un contenu de status -1) s'il n'existe pas.
   */
  public ISrcContent findContentByUri(String pUri);

}
