package com.velvevo.l10n;

import java.io.OutputStream;
import java.io.Writer;

/**
 * Localiseur : s'intercale dans l'écriture d'une source pour en traiter les parties traduisibles selon un format.
 */
public interface ILocalizer {

  /**
   * Prépare la localisation de la source écrite dans pWriter.
   * 
   * @param pUri uri de la source.
   * @param pFormat format de localisation de la source.
   * @param pOptions options du localiseur (peut être null).
   * @return le localiseur prêt pour cette source.
   */
  public ILocalizer initSource(String pUri, IL10nFormat pFormat, Object pOptions, Writer pWriter) throws Exception;

  /** Idem pour une source écrite en flux d'octets. */
  public ILocalizer initSource(String pUri, IL10nFormat pFormat, Object pOptions, OutputStream pStream) throws Exception;

  /** Écrivain à utiliser à la place de celui donné à initSource. */
  public Writer wrapLocalizerAsWriter() throws Exception;

  /** Flux à utiliser à la place de celui donné à initSource. */
  public OutputStream wrapLocalizerAsOutputStream() throws Exception;

}
