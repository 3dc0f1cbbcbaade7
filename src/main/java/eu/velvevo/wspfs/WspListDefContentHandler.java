package eu.velvevo.wspfs;

import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.fs.basic.FsBasicSystem;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;

import org.xml.sax.Attributes;

/**
 * Lecture et écriture de la liste des ateliers d'un FsWspProvider (fichier "wspList.xml" de ses données
 * internes) :
 *
 * <pre>
 * &lt;wspList&gt;
 *   &lt;wsp code="..." [title="..."] [contentPath="..."] [genPath="..."]/&gt;
 * &lt;/wspList&gt;
 * </pre>
 *
 * contentPath / genPath ne figurent que pour un dossier propre à l'atelier ; sinon ce sont les dossiers
 * par défaut du provider. La lecture ajoute chaque atelier au provider.
 */
public class WspListDefContentHandler extends FragmentSaxHandlerBase {

  public static final String TAG_WSPLIST = "wspList";
  public static final String TAG_WSP = "wsp";
  public static final String ATT_CODE = "code";
  public static final String ATT_TITLE = "title";
  public static final String ATT_CONTENTPATH = "contentPath";
  public static final String ATT_GENPATH = "genPath";

  /**
   * Ecrit la liste des ateliers du provider (l'appelant détient le verrou du provider).
   */
  public static void writeWspList(IXmlWriter pWriter, FsWspProvider pWspProvider) throws Exception {
    pWriter.writeHeaderXml("UTF-8");
    pWriter.writeOpenTag(TAG_WSPLIST);
    // The live list is iterated, not the snapshot; the caller's lock keeps it from changing
    // meanwhile.
    for (FsWspDefinition vWspDef : pWspProvider.fListWspDef) {
      writeWspDef(pWriter, vWspDef);
    }
    pWriter.writeCloseTag(TAG_WSPLIST);
  }

  /**
   * Ecrit l'élément d'un atelier.
   */
  public static void writeWspDef(IXmlWriter pWriter, FsWspDefinition pWspDef) throws Exception {
    pWriter.writeStartTag(TAG_WSP);
    pWriter.writeAttribute(ATT_CODE, pWspDef.getWspCode());
    if (pWspDef.fWspTitle != null) pWriter.writeAttribute(ATT_TITLE, pWspDef.fWspTitle);
    // Paths are written only for custom folders; default ones are rebuilt from the code when the
    // list is read, so they follow the provider roots.
    if (pWspDef.fSrcSystemContent != null) {
      String vPath = SrcFeatureAlternateUrl.getFilePath(pWspDef.getSrcRootContent());
      if (vPath != null) pWriter.writeAttribute(ATT_CONTENTPATH, vPath);
    }
    if (pWspDef.fSrcSystemGen != null && pWspDef.getSrcRootGen() != null) {
      String vPath = SrcFeatureAlternateUrl.getFilePath(pWspDef.getSrcRootGen());
      if (vPath != null) pWriter.writeAttribute(ATT_GENPATH, vPath);
    }
    pWriter.writeEndEmptyTag();
  }

  protected FsWspProvider fWspProvider;

  public WspListDefContentHandler(FsWspProvider pWspProvider) {
    fWspProvider = pWspProvider;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Names are compared by reference, so this depends on the reader supplying interned local
    // names equal to these constants.
    if (pLocalName == TAG_WSPLIST) return true;
    if (pLocalName == TAG_WSP) {
      String vCode = pAttributes.getValue(ATT_CODE);
      if (vCode == null || vCode.length() == 0) {
        // An entry without code is logged and skipped, and reading goes on with the next one.
        LogMgr.publishException("Workspace without code in the wspList of the provider.");
        return true;
      }
      fWspProvider.appendWspDef(buildWspDef(vCode, pAttributes));
      return true;
    }
    return false;
  }

  /**
   * Construit la définition d'un atelier listé (dossiers comme FsWspProvider.hCreateWsp, sans rien écrire).
   */
  protected FsWspDefinition buildWspDef(String pCode, Attributes pAttributes) throws Exception {
    FsWspDefinition vWspDef = new FsWspDefinition(fWspProvider, pCode);
    // A missing title stays null, so getWspTitle falls back to the code.
    vWspDef.fWspTitle = pAttributes.getValue(ATT_TITLE);
    String vContentPath = pAttributes.getValue(ATT_CONTENTPATH);
    if (vContentPath != null) {
      FsBasicSystem vCustomFs = new FsBasicSystem(vWspDef);
      vCustomFs.initRoot(vContentPath);
      vWspDef.fSrcSystemContent = vCustomFs;
      vWspDef.setSrcRootContent(vCustomFs.getStartSrcNode());
    } else {
      // Without contentPath, the default content folder of the code, as in hCreateWsp.
      vWspDef.setSrcRootContent(fWspProvider.buildDefaultWspRootContent(pCode));
    }
    String vGenPath = pAttributes.getValue(ATT_GENPATH);
    if (vGenPath != null) {
      FsBasicSystem vCustomFs = new FsBasicSystem(vWspDef);
      vCustomFs.initRoot(vGenPath);
      vWspDef.fSrcSystemGen = vCustomFs;
      vWspDef.fSrcRootGen = vCustomFs.getStartSrcNode();
    } else {
      // Without genPath, the default generations folder of the code.
      vWspDef.fSrcRootGen = fWspProvider.buildDefaultWspRootGen(pCode);
    }
    return vWspDef;
  }
}
