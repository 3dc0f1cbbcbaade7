package com.velvevo.src.search.helpers.base;

import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.func.ConstantFunc;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import org.xml.sax.Attributes;

/**
 * Base des expressions partant d'un chemin de départ (Path, RootFolder, liens...). Le chemin est donné par
 * l'attribut <code>path</code> ou par un élément fils <code>path</code> portant une fonction. Un chemin vide
 * désigne le noeud de départ de la recherche.
 */
public abstract class ExpStartPathBase extends ExpBase {

  protected ISearchFunction fPath = ConstantFunc.EMPTYSTRING;

  public ISearchFunction getPath() {
    return fPath;
  }

  public ExpStartPathBase setPath(ISearchFunction pPath) {
    fPath = pPath;
    return this;
  }

  public ExpStartPathBase setPath(String pPath) {
    fPath = new ConstantFunc(pPath);
    return this;
  }

  /**
   * Lit l'attribut <code>path</code>.
   * 
   * @return vrai si le chemin a été donné par attribut (aucun élément fils n'est alors nécessaire).
   */
  public boolean initPath(Attributes pAtts) throws Exception {
    String vPath = pAtts.getValue("path");
    if (vPath != null) {
      // An attribute gives a constant path; a computed path needs the path child element.
      fPath = new ConstantFunc(vPath);
      return true;
    }
    return false;
  }

  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
    // When the attribute is present, no handler is returned, so a path child element is not read.
    return initPath(pAtts) ? null : new PathSaxHandler();
  }

  /**
   * Lit le chemin de départ dans un élément fils <code>path</code>.
   */
  public class PathSaxHandler extends SaxHandlerExpBase {
    @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      if (pLocalName == "path") {
        // A later path element replaces an earlier one.
        fPath = newFunc(pAttributes);
        return true;
      }
      return false;
    }
  }
}
