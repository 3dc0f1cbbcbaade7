package eu.velvevo.wsp.repos.wsptype;

import com.velvevo.serializer.simple.IXmlWriter;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;

import org.xml.sax.Attributes;

/**
 * Lit un type d'atelier (wspMeta) et écrit la référence de sa définition dans pWriter, telle que la tache batch createWsp la
 * relit : un élément wspTypeDef pour le type racine puis un élément wspOptionDef par option (attributs key, lang, version).
 */
public class WspType2WspTypeDef extends FragmentSaxHandlerBase {

  protected IXmlWriter fWriter;

  public WspType2WspTypeDef(IXmlWriter pWriter) {
    fWriter = pWriter;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // The root becomes wspTypeDef whatever its tag name. Elements that are neither the root nor a
    // wspOption produce nothing.
    if (isRootElt()) {
      xWriteDef("wspTypeDef", pAttributes);
    } else if (pLocalName == WspOption.TAG_WSPOPTION) {
      xWriteDef("wspOptionDef", pAttributes);
    } else {
      return false;
    }
    return true;
  }

  protected void xWriteDef(String pTag, Attributes pAttributes) throws Exception {
    fWriter.writeStartTag(pTag);
    xWriteAtt("key", pAttributes);
    xWriteAtt("lang", pAttributes);
    xWriteAtt(WspType.ATT_VERSION, pAttributes);
    fWriter.writeEndEmptyTag();
  }

  protected void xWriteAtt(String pName, Attributes pAttributes) throws Exception {
    String vValue = pAttributes.getValue(pName);
    // An absent attribute is left out rather than written empty.
    if (vValue != null) fWriter.writeAttribute(pName, vValue);
  }
}
