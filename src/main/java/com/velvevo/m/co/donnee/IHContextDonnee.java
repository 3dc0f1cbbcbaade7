package com.velvevo.m.co.donnee;

import com.velvevo.s.co.source.IHSource;
import com.velvevo.xsldom.xml.utils.PrefixResolver;

/**
 * Contexte de lecture des données d'une feuille de comportement : la source lue et les préfixes
 * d'espaces de noms en portée.
 */
public interface IHContextDonnee {

  public IHSource hGetDocSource();

  /**
   * May be null, because HContextDonnee stores it without checking.
   */
  public PrefixResolver hGetPrefixResolver();
}
