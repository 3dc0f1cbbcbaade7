package com.velvevo.l10n.helpers;

import com.velvevo.l10n.IL10nFormat;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Choix du format de localisation d'une source selon son uri : la première expression régulière correspondant à
 * l'uri donne le format.
 */
public class FormatProvider {

  protected final Map<Pattern, IL10nFormat> fFormats;

  /**
   * @param pFormats formats indexés par l'expression régulière des uris auxquelles ils s'appliquent, dans l'ordre
   *          de priorité.
   */
  public FormatProvider(Map<Pattern, IL10nFormat> pFormats) {
    // A copy: later changes to pFormats are not seen. Its iteration order sets the priority, so
    // pass an ordered map.
    fFormats = new LinkedHashMap<Pattern, IL10nFormat>(pFormats);
  }

  /** Format de la source d'uri donnée, ou null si aucun ne s'applique. */
  public IL10nFormat getFormatForUriSource(String pUri) {
    if (pUri == null) return null;
    for (Map.Entry<Pattern, IL10nFormat> vEntry : fFormats.entrySet()) {
      // matches() requires the whole uri to match, not just a part of it.
      if (vEntry.getKey().matcher(pUri).matches()) return vEntry.getValue();
    }
    return null;
  }
}
