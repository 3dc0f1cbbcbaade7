package com.velvevo.src.search.helpers.base;

import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.func.ConstantFunc;

import org.xml.sax.Attributes;

/**
 * Base des expressions portant sur une propriété nommée. Le nom est donné par l'attribut <code>propName</code> ou
 * par un élément fils <code>propName</code> portant une fonction.
 */
public abstract class ExpPropNameBase extends ExpBase {

  /**
   * Stays ConstantFunc.NULL until a name is given.
   */
  protected ISearchFunction fPropName = ConstantFunc.NULL;

  public ISearchFunction getPropName() {
    return fPropName;
  }

  public ExpPropNameBase setPropName(ISearchFunction pPropName) {
    fPropName = pPropName;
    return this;
  }

  public ExpPropNameBase setPropName(String pPropName) {
    fPropName = new ConstantFunc(pPropName);
    return this;
  }

  /**
   * Lit l'attribut <code>propName</code>.
   * 
   * @return vrai si le nom a été donné par attribut.
   */
  public boolean initPropName(Attributes pAtts) throws Exception {
    String vPropName = pAtts.getValue("propName");
    if (vPropName != null) {
      // An attribute can only give a constant name; a computed name needs the propName child
      // element.
      fPropName = new ConstantFunc(vPropName);
      return true;
    }
    // False means the name must come from a child element read by PropNameSaxHandler.
    return false;
  }

  /**
   * Lit le nom de la propriété dans un élément fils <code>propName</code>.
   */
  public class PropNameSaxHandler extends SaxHandlerExpBase {
    @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      if (pLocalName == "propName") {
        // A later propName element replaces an earlier one.
        fPropName = newFunc(pAttributes);
        return true;
      }
      return false;
    }
  }
}
