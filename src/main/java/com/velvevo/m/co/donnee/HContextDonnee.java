package com.velvevo.m.co.donnee;

import com.velvevo.s.co.source.IHSource;
import com.velvevo.xsldom.xml.utils.PrefixResolver;

/**
 * Contexte de lecture des données : la source courante (modifiable par le lecteur) et son
 * résolveur de préfixes.
 */
public class HContextDonnee implements IHContextDonnee {

  /**
   * This field is public and not final so the reader can switch the current source while reading.
   * hGetDocSource returns whatever it holds now.
   */
  public IHSource fDocSource = null;

  protected PrefixResolver fPrefixResolver = null;

  /**
   * Neither argument is checked, so both may be null.
   */
  public HContextDonnee(IHSource pDocSource, PrefixResolver pPrefixResolver) {
    fDocSource = pDocSource;
    fPrefixResolver = pPrefixResolver;
  }

  public IHSource hGetDocSource() {
    return fDocSource;
  }

  public PrefixResolver hGetPrefixResolver() {
    return fPrefixResolver;
  }
}
