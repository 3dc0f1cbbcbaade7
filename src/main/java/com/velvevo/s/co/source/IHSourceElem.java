package com.velvevo.s.co.source;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.List;

/**
 * Elément d'une source : fichier (statut 1), dossier (statut 2) ou inexistant (statut -1).
 * <p>
 * Droits (hGetRights) : 1 lecture, 2 liste, 4 écriture, 8 suppression de fichier, 0x10 suppression de dossier,
 * 0x20 création de fichier, 0x40 création de dossier, 0x80 statut, taille et dates.
 * </p>
 */
public interface IHSourceElem {

  /** Elément inexistant. */
  public static final IHSourceElem NULL = new HSourceElemNull();

  /** @return -1 : inexistant, 1 : fichier, 2 : dossier */
  public int hGetStatus() throws Exception;

  /** @return noms des enfants de statut pStatusChilds (0 : tous) acceptés par pFilter (null : tous) */
  public List hGetNameChilds(int pStatusChilds, IHSourceFilterName pFilter) throws Exception;

  public long hGetLastModif() throws Exception;

  /**
   * HSource stores this as the usage date. -1 means no date, and hIsUpdated then answers 0.
   */
  public long hGetLastModifWithChilds() throws Exception;

  public int hGetSize() throws Exception;

  public String hGetContentType() throws Exception;

  /**
   * Bits combine with OR, e.g. read and list give 1 | 2 = 3. hIsAllowed(3) is true only when both
   * are granted.
   */
  public int hGetRights() throws Exception;

  /** @return vrai si tous les droits pRights sont accordés */
  public boolean hIsAllowed(int pRights) throws Exception;

  public InputStream hGetInputStream() throws Exception;

  public Reader hGetReader() throws Exception;

  public Reader hGetReader(String pEncoding) throws Exception;

  public IHStream hGetStream() throws Exception;

  public OutputStream hGetOutputStream() throws Exception;

  public OutputStream hGetOutputStreamAppend() throws Exception;

  public Writer hGetWriter() throws Exception;

  public Writer hGetWriter(String pEncoding) throws Exception;

  public Writer hGetWriterAppend() throws Exception;

  public Writer hGetWriterAppend(String pEncoding) throws Exception;

  public Object hReadObject() throws Exception;

  public void hWriteObject(Object pObject) throws Exception;

  /** @return le contenu transformé, null si la transformation n'est pas possible */
  public IHStream hTransform(HTransformParams pTransform) throws Exception;

  public String hGetUrlFileFormat() throws Exception;

  public String hGetUrlHttpFormat() throws Exception;

  /**
   * false on failure. hNewRandomFile then reads hGetStatus to tell an existing name (retry) from a
   * missing target (-1).
   */
  public boolean hNewFile() throws Exception;

  public boolean hNewFolder() throws Exception;

  /**
   * hCopyFrom throws when this returns false on an existing destination.
   */
  public boolean hRemove() throws Exception;
}
