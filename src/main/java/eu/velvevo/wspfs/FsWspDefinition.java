package eu.velvevo.wspfs;

import com.velvevo.m.co.user.UserPermission;
import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.streams.SrcFeatureStreams;
import com.velvevo.src.system.ISrcSystem;
import org.apache.xerces.dom.DocumentImpl;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.bytes.IByteStream;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Définition d'un atelier stocké en fichiers (FsWspProvider) : un dossier de contenu (avec le fichier
 * des méta-données du wsp, ".wspmeta" par défaut) et un dossier de générations. Les dossiers sont ceux par
 * défaut du provider, ou des systèmes de fichiers propres à l'atelier (fSrcSystemContent, fSrcSystemGen).
 * La liste des ateliers est enregistrée par le provider (WspListDefContentHandler).
 */
public class FsWspDefinition implements IWspDefinition {

  protected FsWspProvider fWspProvider;

  protected String fWspCode;

  /** Titre donné à la création ou par updateWsp ; null : le code. */
  protected String fWspTitle;

  protected ISrcNode fSrcRootContent;

  protected ISrcNode fSrcRootGen;

  /** Système de fichiers propre au contenu, null pour le dossier par défaut du provider. */
  protected ISrcSystem fSrcSystemContent;

  /** Système de fichiers propre aux générations, null pour le dossier par défaut du provider. */
  protected ISrcSystem fSrcSystemGen;

  public FsWspDefinition(FsWspProvider pWspProvider, String pWspCode) {
    fWspProvider = pWspProvider;
    fWspCode = pWspCode;
  }

  @Override
  public String getWspCode() {
    return fWspCode;
  }

  @Override
  public String getWspTitle() {
    return fWspTitle != null ? fWspTitle : fWspCode;
  }

  /**
   * @return les propriétés du wsp : backEnd="fs" et, hors mode serveur, les chemins des dossiers de
   *         contenu et de générations.
   */
  @Override
  public Element getWspProperties(Object... pOptions) {
    DocumentImpl vDoc = new DocumentImpl();
    Element vResult = (Element) vDoc.appendChild(vDoc.createElement("wspProperties"));
    vResult.setAttribute("backEnd", "fs");
    // In server mode no file paths are exposed, only backEnd.
    if (!fWspProvider.fIsServerMode) {
      try {
        vResult.setAttribute("contentPath", SrcFeatureAlternateUrl.getFilePath(fSrcRootContent));
        // The generations root is optional; a failed path lookup is only logged, so the element is
        // still returned.
        if (fSrcRootGen != null) vResult.setAttribute("genPath", SrcFeatureAlternateUrl.getFilePath(fSrcRootGen));
      } catch (Exception e) {
        LogMgr.publishException(e);
      }
    }
    return vResult;
  }

  /**
   * Lit le fichier des méta-données du wsp avec pHandler ; rien s'il n'existe pas.
   */
  @Override
  public void readWspMeta(IFragmentSaxHandler pHandler) throws Exception {
    ISrcNode vWspMeta = fWspProvider.buildWspMetaSrc(this);
    if (vWspMeta.getContentStatus() != 1) return;
    // The pooled reader is freed in finally even when parsing fails; try-with-resources closes the
    // stream before that.
    XMLReader vReader = PoolXmlReader.singleton().popXmlReader(true, false);
    try (InputStream vIn = vWspMeta.newInputStream(false)) {
      // The handler must be installed on the reader before parse is called.
      pHandler.initSaxHandlerForRoot(vReader);
      vReader.parse(new InputSource(vIn));
    } finally {
      PoolXmlReader.singleton().freeXmlReader(vReader);
    }
  }

  /**
   * @return le contenu du fichier des méta-données, null s'il n'existe pas.
   */
  @Override
  public IByteStream readRawWspMeta() throws Exception {
    ISrcContent vWspMeta = fWspProvider.buildWspMetaSrc(this);
    if (vWspMeta.getContentStatus() != 1) return null;
    return SrcFeatureStreams.wrapSrcAsBlob(vWspMeta);
  }

  /**
   * Ecrit le fichier des méta-données ; un flux null garde le fichier existant (enregistrement d'un
   * atelier déjà présent sur disque). pParams n'est pas utilisé par ce provider.
   */
  @Override
  public void writeWspMeta(InputStream pInput, Map<String, Object> pParams) throws Exception {
    if (pInput == null) return;
    // pInput is closed here together with the meta file output, whether or not the copy succeeds.
    try (InputStream vIn = pInput; OutputStream vOut = fWspProvider.buildWspMetaSrc(this).newOutputStream(true)) {
      vIn.transferTo(vOut);
    }
  }

  /**
   * Seul le titre ("title") est modifiable ; la liste des ateliers est alors réenregistrée.
   */
  @Override
  public void updateWsp(Map<String, Object> pParams) throws Exception {
    String vTitle = pParams != null ? (String) pParams.get("title") : null;
    if (vTitle != null) {
      // Locking the provider keeps the title change and the list save together; saveWspList
      // requires the caller to hold this lock.
      synchronized (fWspProvider) {
        fWspTitle = vTitle;
        fWspProvider.saveWspList();
      }
    }
  }

  /**
   * Retire l'atelier de la liste ; "deleteContent" / "deleteGen" ("true") suppriment aussi les dossiers.
   */
  @Override
  public void deleteWsp(Map<String, Object> pParams) throws Exception {
    boolean vDropContent = false;
    boolean vDropGen = false;
    if (pParams != null) {
      // String.valueOf turns a missing value into "null", which parses as false; only "true", in
      // any case, enables deletion.
      vDropContent = Boolean.parseBoolean(String.valueOf(pParams.get("deleteContent")));
      vDropGen = Boolean.parseBoolean(String.valueOf(pParams.get("deleteGen")));
    }
    // The provider unlists the workspace and saves the list before touching any folder.
    fWspProvider.deleteWsp(fWspCode, vDropContent, vDropGen);
  }

  @Override
  public ISrcNode getSrcRootContent() {
    return fSrcRootContent;
  }

  public void setSrcRootContent(ISrcNode pSrcRootContent) {
    fSrcRootContent = pSrcRootContent;
  }

  @Override
  public ISrcNode getSrcRootGen() {
    return fSrcRootGen;
  }

  /**
   * Pas de dossier privé fourni par la définition : le wsp (HWorkspaceFs) utilise alors le sien.
   */
  @Override
  public ISrcServer getPrivateDataFolder(String pKeyPart) throws Exception {
    return null;
  }

  @Override
  public FsWspProvider getWspProvider() {
    return fWspProvider;
  }

  /** Les sources en fichiers n'ont pas d'identifiant. */
  @Override
  public boolean isIdAware() {
    return false;
  }

  /**
   * Ecrit la déclaration de l'atelier telle que la liste des ateliers l'enregistre.
   */
  @Override
  public void exportConfig(IXmlWriter pWriter, Map<String, Object> pParams) {
    try {
      WspListDefContentHandler.writeWspDef(pWriter, this);
    } catch (Exception e) {
      // exportConfig declares no checked exception, so a failure is rethrown unchecked.
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public List<Object> listDependencies() {
    return null;
  }

  /**
   * L'accès à un atelier suit la règle de son provider.
   */
  @Override
  public boolean controlAccess(IUser pUser, UserPermission pPerm) {
    return fWspProvider.controlAccess(pUser, pPerm);
  }

  @Override
  public String toString() {
    return "FsWspDefinition " + fWspCode;
  }
}
