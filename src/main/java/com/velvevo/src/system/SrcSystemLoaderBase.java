package com.velvevo.src.system;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Base des loaders de systèmes de sources. La sous-classe crée le système (<code>fCurrentSystem</code>) sur
 * l'élément racine. Le texte d'un élément peut être capturé : {@link #saveCharacters()} au début de l'élément,
 * {@link #getCharacters()} à sa fin.
 */
public abstract class SrcSystemLoaderBase extends FragmentSaxHandlerBase implements ISrcSystemLoader {

  /**
   * Created by the subclass on the root element; null before that.
   */
  protected ISrcSystem fCurrentSystem = null;

  protected Object fOwner = null;

  protected ISrcNode fCurrentDocSource = null;

  protected StringBuilder fCharacters = null;

  @Override
  public void setSourceDefinition(ISrcNode pDocSource) {
    fCurrentDocSource = pDocSource;
  }

  @Override
  public void setOwner(Object pOwner) {
    fOwner = pOwner;
  }

  @Override
  public Object getOwner() {
    return fOwner;
  }

  /** Le système construit ; son propriétaire est celui du loader s'il n'en a pas. */
  @Override
  public ISrcSystem getSrcSystem() {
    // An owner already set on the system is kept; only a missing one is taken from the loader.
    if (fCurrentSystem != null && fCurrentSystem.getOwner() == null) fCurrentSystem.setOwner(fOwner);
    return fCurrentSystem;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // By default no element is handled here.
    return false;
  }

  /** Commence la capture du texte. */
  protected void saveCharacters() {
    if (fCharacters == null) fCharacters = new StringBuilder();
    // The buffer is reused and any text from an earlier capture is discarded.
    fCharacters.setLength(0);
  }

  /** Termine la capture et retourne le texte capturé (sans les blancs de début et de fin). */
  protected String getCharacters() {
    if (fCharacters == null) return null;
    String vResult = fCharacters.toString().trim();
    // Capture stops here. Later character events are ignored until saveCharacters is called again,
    // and a second call returns null.
    fCharacters = null;
    return vResult;
  }

  @Override
  public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
    // Text outside a capture is dropped. A capture also collects the text of nested elements.
    if (fCharacters != null) fCharacters.append(pCh, pStart, pLength);
  }
}
