package com.velvevo.s.co.transform.img;

import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Propriétés complémentaires d'une image, lues dans le fichier XML {@link #sPropsImgFileName} placé dans le
 * dossier de l'image : &lt;imgProps standardCharSize="px" limitCharSize="px" rotateForbidden="true|false"/&gt;
 * (attributs de l'élément racine, chacun facultatif).
 */
public class ExtraImgProps {

  /** Nom du fichier de propriétés dans le dossier d'une image. */
  public static final String sPropsImgFileName = "imgProps.xml";

  /**
   * Stays at IImgSrc.UNKNOWN_VALUE when the attribute is absent or empty.
   */
  protected float fStandardCharSize = IImgSrc.UNKNOWN_VALUE;

  protected float fLimitCharSize = IImgSrc.UNKNOWN_VALUE;

  protected boolean fRotateForbidden = false;

  /**
   * Tells an absent rotateForbidden apart from an explicit "false", since fRotateForbidden is
   * false in both cases.
   */
  protected boolean fRotateForbiddenDefined = false;

  /**
   * Lit les propriétés dans pIn (qui n'est pas fermé).
   */
  public void readXmlImgProps(InputStream pIn) throws Exception {
    XMLReader vReader = PoolXmlReader.singleton().popXmlReader(true, false);
    try {
      vReader.setContentHandler(new DefaultHandler() {
        protected boolean fRoot = true;

        @Override
        public void startElement(String pUri, String pLocalName, String pQName, Attributes pAtts) {
          // Only the root element's attributes are read, and any nested element is ignored.
          if (!fRoot) return;
          fRoot = false;
          String vVal = pAtts.getValue("standardCharSize");
          // A non-numeric value makes parseFloat throw out of parse, and values already read
          // before it stay set.
          if (vVal != null && vVal.length() > 0) fStandardCharSize = Float.parseFloat(vVal);
          vVal = pAtts.getValue("limitCharSize");
          if (vVal != null && vVal.length() > 0) fLimitCharSize = Float.parseFloat(vVal);
          vVal = pAtts.getValue("rotateForbidden");
          if (vVal != null && vVal.length() > 0) {
            fRotateForbiddenDefined = true;
            // Any text other than "true", in any case, gives false, yet the attribute still counts
            // as defined.
            fRotateForbidden = Boolean.parseBoolean(vVal.trim());
          }
        }
      });
      vReader.parse(new InputSource(pIn));
    } finally {
      // The reader goes back to the pool even when parsing throws.
      PoolXmlReader.singleton().freeXmlReader(vReader);
    }
  }

  public float getStandardCharSize() {
    return fStandardCharSize;
  }

  public float getLimitCharSize() {
    return fLimitCharSize;
  }

  public boolean isRotateForbidden() {
    return fRotateForbidden;
  }

  public boolean isRotateForbiddenDefined() {
    return fRotateForbiddenDefined;
  }
}
