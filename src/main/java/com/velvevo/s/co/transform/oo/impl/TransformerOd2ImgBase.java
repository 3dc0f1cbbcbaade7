package com.velvevo.s.co.transform.oo.impl;

/**
 * Base des transformers OpenDocument vers image de ce paquetage : les règles de
 * com.velvevo.s.oo.transform.TransformerOd2ImgBase (règles de taille, types de sortie, marges, fond),
 * les sources (OoSrc) et résultats (OoRes) étant ceux de ce paquetage.
 */
public abstract class TransformerOd2ImgBase extends com.velvevo.s.oo.transform.TransformerOd2ImgBase {
}
