package eu.velvevo.wsp.pack.impl;

import eu.velvevo.commons.initapp.ScVersion;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.wsp.pack.IPack;
import eu.velvevo.wsp.pack.IPackListener;
import eu.velvevo.wsp.pack.IPackMgr;
import eu.velvevo.wsp.pack.IWspOptionDef;
import eu.velvevo.wsp.pack.IWspTypeDef;
import eu.velvevo.wsp.res.IRes;
import eu.velvevo.wsp.res.IResMgr;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Gestionnaire des packs d'un serveur. Un pack est une archive zip dont la racine contient son descripteur {@link #PACKDESC}
 * (lu par {@link PackContentHandler}, l'attribut idPack de la racine donne son id). Les packs installés sont décompressés dans un
 * dossier par pack sous le dossier des packs ; les packs système (livrés avec le serveur, non désinstallables) sont les
 * sous-dossiers du dossier des packs système.
 */
public class PackMgr implements IPackMgr {

  public static final String PACKDESC = "packdesc";

  /** Fichier d'un pack installé qui garde sa date d'installation. */
  public static final String INSTALLDATE = ".installDate";

  protected File fPacksFolder;

  protected File fSystemPacksFolder;

  protected IResMgr fUpdtResMgr = null;

  protected ScVersion fMinFramworkPackVersion = ScVersion.UNDEFINED_VERSION;

  protected final Map<String, Pack> fPacks = new LinkedHashMap<String, Pack>();

  protected final List<IPackListener> fListeners = new CopyOnWriteArrayList<IPackListener>();

  /**
   * @param pPacksFolder dossier des packs installés (créé si besoin).
   * @param pSystemPacksFolder dossier des packs système, null si aucun.
   */
  public PackMgr(File pPacksFolder, File pSystemPacksFolder) {
    fPacksFolder = pPacksFolder;
    fSystemPacksFolder = pSystemPacksFolder;
  }

  /** Version minimale du framework que doit déclarer un pack (non définie : pas de minimum). */
  public ScVersion getMinFramworkPackVersion() {
    return fMinFramworkPackVersion;
  }

  public void setMinFramworkPackVersion(ScVersion pVersion) {
    fMinFramworkPackVersion = pVersion != null ? pVersion : ScVersion.UNDEFINED_VERSION;
  }

  @Override
  public IResMgr getUpdtResMgr() {
    return fUpdtResMgr;
  }

  @Override
  public void setUpdtResMgr(IResMgr pResMgr) {
    fUpdtResMgr = pResMgr;
  }

  @Override
  public void initPackMgr() throws Exception {
    fPacksFolder.mkdirs();
    synchronized (fPacks) {
      fPacks.clear();
      if (fSystemPacksFolder != null) xLoadPacksOf(fSystemPacksFolder, true);
      xLoadPacksOf(fPacksFolder, false);
    }
  }

  protected void xLoadPacksOf(File pFolder, boolean pSystem) {
    File[] vFolders = pFolder.listFiles();
    if (vFolders == null) return;
    for (File vFolder : vFolders) {
      File vDesc = new File(vFolder, PACKDESC);
      if (!vFolder.isDirectory() || !vDesc.isFile()) continue;
      try {
        Pack vPack = xReadPack(vDesc);
        if (pSystem) {
          vPack.setInstallDate(-1);
        } else {
          File vDate = new File(vFolder, INSTALLDATE);
          vPack.setInstallDate(vDate.isFile() ? Long.parseLong(new String(Files.readAllBytes(vDate.toPath()), "UTF-8").trim()) : vFolder.lastModified());
        }
        vPack.setInstallStatus(vPack.getError().isFatalError() ? IPack.InstallStatus.installFailed : IPack.InstallStatus.installed);
        fPacks.put(vPack.getIdPack(), vPack);
      } catch (Exception e) {
        LogMgr.publishException(e, "Loading pack %s failed.", vFolder.getPath());
      }
    }
  }

  /** Lit un descripteur de pack : son id puis son contenu. */
  protected Pack xReadPack(File pPackDesc) throws Exception {
    String vId = xReadIdPack(pPackDesc);
    Pack vPack = new Pack(vId, this, IPack.InstallStatus.installPending);
    XMLReader vReader = PoolXmlReader.singleton().popXmlReader(true, false);
    try (InputStream vIn = new FileInputStream(pPackDesc)) {
      new PackContentHandler(this, vPack).initSaxHandlerForRoot(vReader);
      InputSource vSource = new InputSource(vIn);
      vSource.setSystemId(pPackDesc.toURI().toString());
      vReader.parse(vSource);
    } catch (Exception e) {
      LogMgr.publishException(e, "Pack descriptor %s is malformed.", pPackDesc.getPath());
      vPack.setErrorIfHigher(IPack.ErrorPack.malformedPack);
    } finally {
      PoolXmlReader.singleton().freeXmlReader(vReader);
    }
    for (IRes vRes : vPack.listRes(null))
      if (vRes instanceof PackResMgr.Res) ((PackResMgr.Res) vRes).setPackFolder(pPackDesc.getParentFile());
    return vPack;
  }

  /** L'attribut idPack de la racine du descripteur (la lecture s'arrête à la racine). */
  protected String xReadIdPack(File pPackDesc) throws Exception {
    final String[] vId = new String[1];
    XMLReader vReader = PoolXmlReader.singleton().popXmlReader(true, false);
    try (InputStream vIn = new FileInputStream(pPackDesc)) {
      new FragmentSaxHandlerBase() {
        @Override
        protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
          vId[0] = pAttributes.getValue("idPack");
          throw new PackContentHandler.StopParseException();
        }
      }.initSaxHandlerForRoot(vReader);
      vReader.parse(new InputSource(vIn));
    } catch (PackContentHandler.StopParseException e) {
      // Racine lue.
    } finally {
      PoolXmlReader.singleton().freeXmlReader(vReader);
    }
    if (vId[0] == null || vId[0].length() == 0 || vId[0].indexOf('/') >= 0 || vId[0].indexOf('\\') >= 0 || vId[0].startsWith(".")) {
      throw LogMgr.newException("Pack descriptor %s has no valid idPack.", pPackDesc.getPath());
    }
    return vId[0];
  }

  @Override
  public IPack installPack(InputStream pIn, boolean pThrowExceptionIfPackExists) throws Exception {
    fPacksFolder.mkdirs();
    File vTmp = Files.createTempDirectory(fPacksFolder.toPath(), ".install").toFile();
    try {
      xUnzip(pIn, vTmp);
      File vDesc = new File(vTmp, PACKDESC);
      if (!vDesc.isFile()) throw LogMgr.newException("Pack has no '%s' descriptor.", PACKDESC);
      Pack vPack = xReadPack(vDesc);
      synchronized (fPacks) {
        Pack vExisting = fPacks.get(vPack.getIdPack());
        if (vExisting != null) {
          if (pThrowExceptionIfPackExists) throw LogMgr.newException("Pack '%s' is already installed.", vPack.getIdPack());
          if (vExisting.isSystemPack()) throw LogMgr.newException("System pack '%s' can not be replaced.", vPack.getIdPack());
        }
        if (vPack.getError().isFatalError()) {
          vPack.setInstallStatus(IPack.InstallStatus.installFailed);
          return vPack;
        }
        File vFolder = new File(fPacksFolder, vPack.getIdPack());
        if (vExisting != null) {
          fPacks.remove(vExisting.getIdPack());
          xDelete(vFolder);
          xFireEvent(vExisting, IPackListener.EventType.removedPack);
        }
        if (!vTmp.renameTo(vFolder)) throw LogMgr.newException("Pack folder %s can not be created.", vFolder.getPath());
        long vNow = System.currentTimeMillis();
        Files.write(new File(vFolder, INSTALLDATE).toPath(), Long.toString(vNow).getBytes("UTF-8"));
        // Le descripteur est relu depuis son emplacement définitif (les ressources y sont résolues).
        vPack = xReadPack(new File(vFolder, PACKDESC));
        vPack.setInstallDate(vNow);
        vPack.setInstallStatus(IPack.InstallStatus.installed);
        fPacks.put(vPack.getIdPack(), vPack);
      }
      xFireEvent(vPack, IPackListener.EventType.addedPack);
      return vPack;
    } finally {
      if (vTmp.exists()) xDelete(vTmp);
    }
  }

  @Override
  public void uninstallPack(IPack pPack) throws Exception {
    if (pPack.isSystemPack()) throw LogMgr.newException("System pack '%s' can not be uninstalled.", pPack.getIdPack());
    Pack vPack;
    synchronized (fPacks) {
      vPack = fPacks.remove(pPack.getIdPack());
      if (vPack == null) return;
      xDelete(new File(fPacksFolder, vPack.getIdPack()));
    }
    xFireEvent(vPack, IPackListener.EventType.removedPack);
  }

  @Override
  public IPack getPack(String pIdPack) throws Exception {
    synchronized (fPacks) {
      return fPacks.get(pIdPack);
    }
  }

  @Override
  public List<IPack> listAllPacks(List<IPack> pList) throws Exception {
    if (pList == null) pList = new ArrayList<IPack>();
    synchronized (fPacks) {
      pList.addAll(fPacks.values());
    }
    return pList;
  }

  protected List<Pack> xInstalledPacks() {
    List<Pack> vResult = new ArrayList<Pack>();
    synchronized (fPacks) {
      for (Pack vPack : fPacks.values())
        if (vPack.getInstallStatus() == IPack.InstallStatus.installed) vResult.add(vPack);
    }
    return vResult;
  }

  @Override
  public IRes findRes(String pUri, String pLang, ScVersion pMinVersion, ScVersion pMaxVersion) {
    for (Pack vPack : xInstalledPacks()) {
      for (IRes vRes : vPack.listRes(null)) {
        if (pUri.equals(vRes.getKey()) && xLangMatch(pLang, vRes.getLang()) && vRes.getVersion().isContainedIn(pMaxVersion, pMinVersion)) return vRes;
      }
    }
    return null;
  }

  @Override
  public IWspTypeDef findWspTypeDef(String pKey, String pLang, ScVersion pMinVersion, ScVersion pMaxVersion, boolean pIsOption) {
    IWspTypeDef vBest = null;
    for (Pack vPack : xInstalledPacks()) {
      for (IWspTypeDef vDef : vPack.listWspTypeDef(null)) {
        if (vDef.isOption() != pIsOption || !pKey.equals(vDef.getKey()) || !xLangMatch(pLang, vDef.getLang())) continue;
        if (!vDef.getVersion().isContainedIn(pMaxVersion, pMinVersion)) continue;
        if (vBest == null || vDef.getVersion().compareTo(vBest.getVersion()) > 0) vBest = vDef;
      }
    }
    return vBest;
  }

  /**
   * La définition (type ou option) de clé pKey la plus récente dont la version est comprise entre pMinVersion et pMaxVersion.
   */
  public IWspTypeDef findWspTypeDef(String pKey, String pLang, ScVersion pMaxVersion, ScVersion pMinVersion) {
    IWspTypeDef vResult = findWspTypeDef(pKey, pLang, pMinVersion, pMaxVersion, false);
    return vResult != null ? vResult : findWspTypeDef(pKey, pLang, pMinVersion, pMaxVersion, true);
  }

  @Override
  public List<IWspOptionDef> findWspOptionDefForParent(String pParentKey, String pParentLang, ScVersion pParentVersion) {
    List<IWspOptionDef> vResult = new ArrayList<IWspOptionDef>();
    for (Pack vPack : xInstalledPacks()) {
      for (IWspTypeDef vDef : vPack.listWspTypeDef(null)) {
        if (!vDef.isOption()) continue;
        IWspOptionDef vOpt = (IWspOptionDef) vDef;
        if (pParentKey.equals(vOpt.getParentKey()) && xLangMatch(pParentLang, vOpt.getParentLang())
            && (pParentVersion == null || pParentVersion.isContainedIn(vOpt.getParentMaxVersion(), vOpt.getParentMinVersion()))) {
          vResult.add(vOpt);
        }
      }
    }
    return vResult;
  }

  @Override
  public List<IWspTypeDef> findLatestWspTypeDef() {
    Map<String, IWspTypeDef> vLatest = new LinkedHashMap<String, IWspTypeDef>();
    for (Pack vPack : xInstalledPacks()) {
      for (IWspTypeDef vDef : vPack.listWspTypeDef(null)) {
        String vId = (vDef.isOption() ? "o:" : "t:") + vDef.getKey() + '\u0000' + vDef.getLang();
        IWspTypeDef vPrev = vLatest.get(vId);
        if (vPrev == null || vDef.getVersion().compareTo(vPrev.getVersion()) > 0) vLatest.put(vId, vDef);
      }
    }
    return new ArrayList<IWspTypeDef>(vLatest.values());
  }

  @Override
  public void addPackListener(IPackListener pListener) {
    fListeners.add(pListener);
  }

  @Override
  public void removePackListener(IPackListener pListener) {
    fListeners.remove(pListener);
  }

  protected void xFireEvent(IPack pPack, IPackListener.EventType pType) {
    for (IPackListener vListener : fListeners) {
      try {
        vListener.onPackUpdate(pPack, pType);
      } catch (Exception e) {
        LogMgr.publishException(e, "Pack listener failed.");
      }
    }
  }

  protected static boolean xLangMatch(String pExpected, String pLang) {
    return pExpected == null || pExpected.equals(pLang);
  }

  /** Décompresse pIn dans pFolder (une entrée ne peut sortir du dossier). */
  protected static void xUnzip(InputStream pIn, File pFolder) throws IOException {
    String vRoot = pFolder.getCanonicalPath() + File.separator;
    Map<String, Boolean> vSeen = new HashMap<String, Boolean>();
    ZipInputStream vZip = new ZipInputStream(pIn);
    byte[] vBuf = new byte[8192];
    ZipEntry vEntry;
    while ((vEntry = vZip.getNextEntry()) != null) {
      File vFile = new File(pFolder, vEntry.getName());
      if (!vFile.getCanonicalPath().startsWith(vRoot)) throw new IOException("Zip entry outside of the pack: " + vEntry.getName());
      if (vSeen.put(vEntry.getName(), Boolean.TRUE) != null) continue;
      if (vEntry.isDirectory()) {
        vFile.mkdirs();
      } else {
        vFile.getParentFile().mkdirs();
        try (OutputStream vOut = new FileOutputStream(vFile)) {
          int vRead;
          while ((vRead = vZip.read(vBuf)) >= 0)
            vOut.write(vBuf, 0, vRead);
        }
      }
    }
  }

  protected static void xDelete(File pFile) {
    File[] vChildren = pFile.listFiles();
    if (vChildren != null) for (File vChild : vChildren)
      xDelete(vChild);
    pFile.delete();
  }
}
