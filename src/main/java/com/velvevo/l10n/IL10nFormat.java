package com.velvevo.l10n;

/**
 * Format de localisation d'un type de source : décrit quelles parties d'un contenu sont à traduire. Le localiseur
 * ({@link ILocalizer}) l'interprète.
 */
public interface IL10nFormat {

}
