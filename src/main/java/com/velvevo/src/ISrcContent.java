package com.velvevo.src;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.ISrcAspectable;
import com.velvevo.src.aspect.SrcAspectDef;
import com.velvevo.src.helpers.util.SrcContentNull;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Contenu d'une source : un fichier (status 1), un dossier (status 2) ou rien (status -1).
 * Les autres rôles du contenu sont obtenus via <code>getAspect</code>.
 */
public interface ISrcContent extends ISrcAspectable {

  /**
   * Bijection is the only flag, so the default rights to check are 0: requesting this aspect
   * checks no right by itself. A wrapper must answer it with itself and never borrow it from the
   * underlying source's content.
   */
  public static final ISrcAspectDef<ISrcContent> TYPE = new SrcAspectDef<ISrcContent>(ISrcContent.class, SrcAspectDef.FLAG_BIJECTION);

  /** Contenu inexistant (status -1). */
  public static final ISrcContent NULL = new SrcContentNull();

  /** Nom du contenu. */
  public String getContentName();

  /** Type MIME du contenu, ou null s'il n'est pas connu. */
  public String getContentType();

  /** 1 : fichier, 2 : dossier, -1 : inexistant. */
  public int getContentStatus();

  /** Taille du contenu en octets. */
  public long getContentSize();

  /** Date de dernière modification de ce contenu (ms), -1 si inconnue. */
  public long getLastModif();

  /** Date de dernière modification de ce contenu et de ses descendants (ms), -1 si inconnue. */
  public long getTreeLastModif();

  /**
   * Liste les noms des enfants.
   * 
   * @param pListToAppend liste à compléter ou null.
   * @param pStatusChildren 0 : tous les enfants, 1 : seulement les fichiers, 2 : seulement les dossiers.
   * @return la liste ou null si ce contenu ne peut avoir d'enfant.
   */
  public List<String> listChildrenNames(List<String> pListToAppend, int pStatusChildren);

  /** Ouvre un flux de lecture du contenu (null si ce n'est pas un fichier lisible). */
  public InputStream newInputStream(boolean pEnsureBuffered) throws Exception;

  /** Ouvre un flux d'écriture du contenu (le fichier est créé si besoin). */
  public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception;

  /** Crée ce contenu comme un fichier vide. */
  public boolean createAsFile(Object... pOptions) throws Exception;

  /** Crée ce contenu comme un dossier. */
  public boolean createAsFolder(Object... pOptions) throws Exception;

  /** Supprime ce contenu (et ses descendants). */
  public boolean removeSrc() throws Exception;

}
