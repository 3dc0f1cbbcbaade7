package eu.velvevo.wsp.repos.wsptype;

import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.serializer.simple.XmlWriterAppendable;
import com.velvevo.src.system.ISrcSystem;

import eu.velvevo.commons.initapp.ScVersion;
import eu.velvevo.commons.stream.bytes.IBlob;
import eu.velvevo.commons.stream.bytes.OutputStreamBlob;
import eu.velvevo.wsp.res.IRes;
import eu.velvevo.wsp.wspsvc.IWspService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Type d'atelier (wspMeta) : identification (key, uri, lang, version), ressource de mise à jour, overlays des types d'items, espaces
 * système, racine du contenu, services d'atelier et options ({@link WspOption}, qui sont elles-mêmes des types).
 * <p>
 * L'élément XML d'origine est conservé (attributs et contenu autre que les options) pour être réécrit par {@link #writeXml(IXmlWriter)}
 * avec l'état courant (version, options).
 * </p>
 */
public class WspType {

  public static final String TAG_WSPTYPE = "wspType";
  public static final String ATT_VERSION = "version";

  /**
   * Espace système d'un atelier : un espace alimenté par une ressource (fRes) ou par un système de sources (fSourceSystem).
   */
  public static class SystemSpace {
    public String fSpace;
    public IRes fRes;
    public ISrcSystem fSourceSystem;
    public boolean fOptional = false;
    public boolean fOverwrite = false;
    /**
     * The reader changes fReadOnly only when a readOnly attribute is present, so this default
     * holds otherwise.
     */
    public boolean fReadOnly = false;
  }

  /**
   * Surcharge d'un type d'item déclarée par le type d'atelier : le XML fContent est lu après la définition du type d'uri fUriSs.
   */
  public static class OverlaySs {
    public String fUriSs;
    public String fContent;
  }

  protected String fKey;
  protected String fUri;
  protected String fLang;
  protected String fTitle;
  protected String fLocalAutoUpdate;
  /**
   * Defaults to UNDEFINED_VERSION, not null. writeXml omits the version attribute while it stays
   * undefined.
   */
  protected ScVersion fWspVersion = ScVersion.UNDEFINED_VERSION;
  protected IRes fWspUpdateRes;

  /** Liste de {@link WspOption}. */
  @SuppressWarnings("rawtypes")
  protected List fOptions = new ArrayList();

  /** Surcharges des types d'items ({@link OverlaySs}). */
  @SuppressWarnings("rawtypes")
  protected List fOverlaysSs = new ArrayList();

  /** Liste de {@link SystemSpace}. */
  @SuppressWarnings("rawtypes")
  protected List fSystemSpaces = new ArrayList();

  protected ISrcSystem fContentRootSrcSystem;

  protected List<IWspService.IWspServiceInternal> fWspServices = new ArrayList<IWspService.IWspServiceInternal>();

  /** Propriétés de la définition d'atelier déclarées par ce type (ex : publicWsp, extIt, airIt). */
  protected Map<String, Object> fWspDefProps = new HashMap<String, Object>();

  /** Type dont ce type est une option, null pour la racine. */
  protected WspType fParent;

  /** Nom et attributs de l'élément d'origine. */
  protected String fTagName = TAG_WSPTYPE;
  /**
   * A LinkedHashMap keeps the attributes in the order they were read, so writeXml rewrites them in
   * that order.
   */
  protected Map<String, String> fAttributes = new LinkedHashMap<String, String>();

  /** Contenu XML de l'élément d'origine, options exclues. */
  protected String fXmlContent = "";

  public String getKey() {
    return fKey;
  }

  public String getUri() {
    return fUri;
  }

  public String getLang() {
    return fLang;
  }

  public String getTitle() {
    return fTitle;
  }

  /** minor, medium, major, always ou null. */
  public String getLocalAutoUpdate() {
    return fLocalAutoUpdate;
  }

  public ScVersion getWspVersion() {
    return fWspVersion;
  }

  public void setWspVersion(ScVersion pVersion) {
    fWspVersion = pVersion;
  }

  /** Ressource de mise à jour de ce type, null si aucune. */
  public IRes getWspUpdateRes() {
    return fWspUpdateRes;
  }

  @SuppressWarnings("rawtypes")
  public List getOptions() {
    return fOptions;
  }

  @SuppressWarnings("rawtypes")
  public void setOptions(List pOptions) {
    // The list is stored as given and may be null. Every element must be a WspType. Each option is
    // linked back to this type so getWspTypeRoot can climb to it.
    fOptions = pOptions;
    if (pOptions != null) for (Object vOpt : pOptions) {
      ((WspType) vOpt).fParent = this;
    }
  }

  @SuppressWarnings("rawtypes")
  public List getOverlaysSs() {
    return fOverlaysSs;
  }

  @SuppressWarnings("rawtypes")
  public List getSystemSpaces() {
    return fSystemSpaces;
  }

  public ISrcSystem getContentRootSrcSystem() {
    return fContentRootSrcSystem;
  }

  public List<IWspService.IWspServiceInternal> getWspServices() {
    return fWspServices;
  }

  /**
   * True si pOther a la même identité (key, uri, lang, version) et les mêmes options que ce type : les ateliers de ces deux types
   * peuvent partager le même atelier maître.
   */
  public boolean isSameMaster(WspType pOther) {
    if (pOther == null) return false;
    if (pOther == this) return true;
    // Identity is compared with equals and a null matches only a null. Title, services and system
    // spaces play no part.
    if (!xEquals(fKey, pOther.fKey) || !xEquals(fUri, pOther.fUri) || !xEquals(fLang, pOther.fLang) || !xEquals(fWspVersion, pOther.fWspVersion)) return false;
    int vSize = fOptions != null ? fOptions.size() : 0;
    int vOtherSize = pOther.fOptions != null ? pOther.fOptions.size() : 0;
    if (vSize != vOtherSize) return false;
    // Options are compared pairwise in order, so the same options listed in another order are not
    // the same master.
    for (int i = 0; i < vSize; i++) {
      if (!((WspType) fOptions.get(i)).isSameMaster((WspType) pOther.fOptions.get(i))) return false;
    }
    return true;
  }

  private static boolean xEquals(Object p1, Object p2) {
    return p1 == null ? p2 == null : p1.equals(p2);
  }

  /** Le type racine (celui dont les options dépendent). */
  public WspType getWspTypeRoot() {
    WspType vRoot = this;
    // Ends at the first type without parent. setOptions and the reader only ever link an option to
    // the type that contains it.
    while (vRoot.fParent != null)
      vRoot = vRoot.fParent;
    return vRoot;
  }

  /**
   * Ajoute à pProps (créée si null) les propriétés de définition d'atelier déclarées par ce type et ses options.
   */
  public Map<String, Object> fillWspDefProperties(Map<String, Object> pProps) {
    if (pProps == null) pProps = new HashMap<String, Object>();
    // This type's properties go in first, then each option's in order. An option therefore
    // overrides a same-named property of its parent or of the caller's map, and a later option
    // overrides an earlier one.
    pProps.putAll(fWspDefProps);
    if (fOptions != null) for (Object vOpt : fOptions) {
      ((WspType) vOpt).fillWspDefProperties(pProps);
    }
    return pProps;
  }

  /**
   * Réécrit l'élément de ce type avec sa version et ses options courantes.
   */
  public void writeXml(IXmlWriter pWriter) throws Exception {
    pWriter.writeStartTag(fTagName);
    boolean vVersionWritten = false;
    for (Map.Entry<String, String> vAtt : fAttributes.entrySet()) {
      // The version keeps its original position but takes the current fWspVersion value. It is
      // dropped when the version is undefined.
      if (ATT_VERSION.equals(vAtt.getKey())) {
        vVersionWritten = true;
        if (fWspVersion != null && !fWspVersion.equals(ScVersion.UNDEFINED_VERSION)) pWriter.writeAttribute(ATT_VERSION, fWspVersion.toString());
      } else {
        pWriter.writeAttribute(vAtt.getKey(), vAtt.getValue());
      }
    }
    // Covers a version set through setWspVersion on an element that had none: it is written after
    // the other attributes.
    if (!vVersionWritten && fWspVersion != null && !fWspVersion.equals(ScVersion.UNDEFINED_VERSION)) {
      pWriter.writeAttribute(ATT_VERSION, fWspVersion.toString());
    }
    pWriter.writeEndOpenTag();
    // The original content, options excluded, comes first. Options are therefore always written
    // last, wherever they stood in the source.
    if (fXmlContent != null) pWriter.writeXmlFragment(fXmlContent);
    if (fOptions != null) for (Object vOpt : fOptions) {
      ((WspType) vOpt).writeXml(pWriter);
    }
    pWriter.writeCloseTag(fTagName);
  }

  /**
   * Le XML (UTF-8) de ce type.
   */
  public IBlob getXmlAsBlob() throws Exception {
    StringBuilder vBuf = new StringBuilder(1024);
    XmlWriterAppendable vWriter = new XmlWriterAppendable(vBuf);
    vWriter.writeHeaderXml("UTF-8");
    writeXml(vWriter);
    OutputStreamBlob vBlob = new OutputStreamBlob();
    // The header declares UTF-8, so the bytes must be encoded with the same charset.
    vBlob.write(vBuf.toString().getBytes(StandardCharsets.UTF_8));
    vBlob.close();
    vBlob.setContentType("text/xml");
    return vBlob;
  }

  @Override
  public String toString() {
    return "<" + fTagName + " key=\"" + fKey + "\" lang=\"" + fLang + "\" version=\"" + fWspVersion + "\"/>";
  }
}
