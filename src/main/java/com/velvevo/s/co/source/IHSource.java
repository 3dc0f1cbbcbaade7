package com.velvevo.s.co.source;

import java.io.Serializable;
import java.util.List;

import javax.xml.transform.URIResolver;

import org.xml.sax.EntityResolver;

/**
 * Source navigable : un élément avec une uri, qui retrouve les sources relatives à elle et résout les uri
 * (XSL) et entités (SAX) par rapport à elle.
 */
public interface IHSource extends IHSourceElem, IHSourceServer, URIResolver, EntityResolver, Serializable {

  /** Source inexistante. */
  public static final IHSource NULL = new HSourceNull();

  public String hGetUri();

  /**
   * In HSource this is "intern:/" followed by the uri, or null without an uri. It is the base form
   * resolve compares against.
   */
  public String hGetSystemId();

  public String hGetName();

  /**
   * Source relative à celle-ci : ".." le parent, "xxx" l'enfant, "/xxx" depuis la racine.
   */
  public IHSource hFindSource(String pPath) throws Exception;

  /** Comme hFindSource, les chemins relatifs partant du dossier de ce fichier. */
  public IHSource hFindSourceFromFile(String pPath) throws Exception;

  /** Comme hFindSource, la source trouvée devenant une racine. */
  public IHSource hFindRootSource(String pPath) throws Exception;

  public IHSourceElem hFindElemByPath(String pPath) throws Exception;

  public IHSourceElem hFindElemByPathFromFile(String pPath) throws Exception;

  /** @return nombre de sources enfants ajoutées à pListToAppend, -1 si pas de liste d'enfants */
  public int hListSourceChilds(List pListToAppend) throws Exception;

  /**
   * Adds only the children pFilter accepts. A null filter acts like the one-argument form.
   */
  public int hListSourceChilds(List pListToAppend, IHSourceFilter pFilter) throws Exception;

  /**
   * HSource returns a clone whose usage timestamp is reset to 0.
   */
  public IHSource hClone() throws Exception;

  public IHAliasResolver hGetAliasResolver();

  public void hSetAliasResolver(IHAliasResolver pAliasResolver);

  public IHStockSpace hGetStockSpace();

  /** @return l'identifiant du fichier créé (pPrefixUri + id + pSuffix) */
  public String hNewRandomFile(String pPrefixUri, String pSuffix) throws Exception;

  /** @return l'identifiant du dossier créé (pPrefixUri + id) */
  public String hNewRandomFolder(String pPrefixUri) throws Exception;

  /** Remplace le contenu de cette source par une copie de pFrom. */
  public void hCopyFrom(IHSource pFrom) throws Exception;

  /** Déplace pFrom vers cette source (qui ne doit pas exister). */
  public void hMoveFrom(IHSource pFrom) throws Exception;

  /** 0 : pas utilisée, -1 : à jour, 1 : modifiée depuis {@link #hSetUsed()}. */
  public int hIsUpdated() throws Exception;

  /** Mémorise la date de dernière modification comme celle de l'utilisation. */
  public void hSetUsed() throws Exception;
}
