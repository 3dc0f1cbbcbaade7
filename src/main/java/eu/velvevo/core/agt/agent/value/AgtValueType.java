/*
 * Defines the value agent type: one source data item, an ordered list of compiled XSL stylesheets,
 * and AgtValue as its default agent class. The nested Loader fills the type while reading its
 * element in a behavior sheet. Its xStartElement handles the source and transformationxsl elements
 * once the root element has created the type, and passes everything else to the base loader. Each
 * transformationxsl calls addTransformation, which finds the stylesheet relative to the behavior
 * sheet, compiles it into Templates and appends it, so the list order follows document order.
 */
package eu.velvevo.core.agt.agent.value;

import com.velvevo.m.co.donnee.IAgtData;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.xsldom.xalan.processor.TransformerFactoryImpl;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.agt.agent.AgtTypeBase;
import eu.velvevo.core.agt.impl.AgtTypeLoaderBase;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Type des agents valeur (successeur de HComposantTypeSortie) : une donnée source, transformée par
 * une suite de feuilles XSL (cf. DataValue).
 */
public class AgtValueType extends AgtTypeBase {

  /**
   * Stays IAgtData.NULL until a source element is read; a second source element replaces the
   * first.
   */
  protected IAgtData fSource = IAgtData.NULL;

  /**
   * Reste null tant qu'aucune transformation n'est déclarée.
   */
  protected ArrayList<Templates> fTransforms = null;

  public IAgtData getSource() {
    return fSource;
  }

  public void setSource(IAgtData pSource) {
    fSource = pSource;
  }

  /**
   * @return les Templates des transformations, dans l'ordre de la déclaration (null si aucune).
   */
  public List getTransformsList() {
    return fTransforms;
  }

  /**
   * Compile la feuille XSL pTemplatePath (relative à la feuille de comportement, alias admis) et
   * l'ajoute à la suite des transformations.
   */
  public void addTransformation(String pTemplatePath) throws Exception {
    // Created lazily on the first call; until then getTransformsList returns null.
    if (fTransforms == null) fTransforms = new ArrayList<Templates>();
    XMLReader vReader = PoolXmlReader.singleton().popXmlReader(true, false);
    InputStream vStream = null;
    try {
      ISrcNode vBsNode = getBehaviorSheet().getBsSrcNode();
      String vPath = pTemplatePath;
      // Aliases are resolved only when the behavior sheet implements ISrcAliasResolver; otherwise
      // the href is looked up exactly as written.
      if (getBehaviorSheet() instanceof com.velvevo.src.feature.paths.ISrcAliasResolver) vPath = ((com.velvevo.src.feature.paths.ISrcAliasResolver) getBehaviorSheet()).resolveAlias(vPath);
      ISrcNode vXslNode = SrcFeaturePaths.findNodeByPath(vBsNode, vPath, true);
      // A stream is opened only when the content status is 1; any other status, or a null stream,
      // leads to the not-found exception below.
      vStream = vXslNode.getContentStatus() == 1 ? vXslNode.newInputStream(false) : null;
      if (vStream == null) throw LogMgr.newException("Le fichier template XSL '%s' est introuvable.", pTemplatePath);
      // Les références de la feuille XSL (xsl:include, document()...) sont résolues depuis sa source.
      SrcFeaturePaths.SrcNodeResolver vResolver = SrcFeaturePaths.newSrcNodeResolver(vXslNode, (com.velvevo.src.feature.paths.ISrcAliasResolver) (getBehaviorSheet() instanceof com.velvevo.src.feature.paths.ISrcAliasResolver ? getBehaviorSheet() : null));
      // A new factory for each call keeps this stylesheet's resolver apart from other
      // compilations.
      TransformerFactory vTransFact = new TransformerFactoryImpl();
      vTransFact.setURIResolver(vResolver);
      vReader.setEntityResolver(vResolver);
      InputSource vInputSource = new InputSource(vStream);
      vInputSource.setSystemId(SrcFeaturePaths.getXmlSystemId(vXslNode));
      fTransforms.add(vTransFact.newTemplates(new SAXSource(vReader, vInputSource)));
    } catch (Exception e) {
      throw LogMgr.addMessage(e, "Echec à la compilation d'un template XSL du type d'agent '%s' : %s", this, pTemplatePath);
    } finally {
      // Runs on success and failure alike: the pooled reader is always given back, and the stream
      // is closed if it was opened.
      PoolXmlReader.singleton().freeXmlReader(vReader);
      if (vStream != null) vStream.close();
    }
  }

  @Override
  protected Class getDefaultAgtClass() {
    return AgtValue.class;
  }

  /**
   * Lecteur d'un type d'agent valeur (successeur de HCompTypeLoaderSortie) :
   * 
   * <pre>
   * &lt;code [code=".."]&gt;
   *   &lt;source type=".." [href=".."] [mime=".."]&gt;valeur&lt;/source&gt;
   *   &lt;transformationxsl href="feuille.xsl"/&gt;*
   * &lt;/code&gt;
   * </pre>
   */
  public static class Loader extends AgtTypeLoaderBase {

    public static final String TAG_SOURCE = "source";

    public static final String TAG_TRANSFORMATIONXSL = "transformationxsl";

    public static final String TAG_TRANSFORMATIONXSL_ATT_HREF = "href";

    @Override
    public Class getDefaultAgtTypeClass() {
      return AgtValueType.class;
    }

    @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      if (fCurrentAgtType != null) {
        if (TAG_SOURCE.equals(pLocalName)) {
          ((AgtValueType) fCurrentAgtType).setSource(xNewData(pAttributes));
          return true;
        } else if (TAG_TRANSFORMATIONXSL.equals(pLocalName)) {
          String vRef = pAttributes.getValue(TAG_TRANSFORMATIONXSL_ATT_HREF);
          // A missing or empty href is reported through publishException rather than thrown, so
          // reading the type goes on; the element is still consumed.
          if (vRef == null || vRef.length() == 0) {
            LogMgr.publishException("L'attribut '" + TAG_TRANSFORMATIONXSL_ATT_HREF + "' est manquant dans le tag '" + TAG_TRANSFORMATIONXSL + "' du type d'agent " + fCurrentAgtType + ".");
          } else {
            ((AgtValueType) fCurrentAgtType).addTransformation(vRef);
          }
          return true;
        }
      }
      // Elements other than these two, and every element met before the root has created the type,
      // go to the base loader, which handles the root, title and child types.
      return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
  }
}
