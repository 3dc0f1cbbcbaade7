package eu.velvevo.wsp.pack.impl;

import eu.velvevo.commons.initapp.ScVersion;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IObjectLoader;
import eu.velvevo.wsp.pack.IPackMgr;
import eu.velvevo.wsp.res.IRes;
import eu.velvevo.wsp.res.IResListerner;
import eu.velvevo.wsp.res.IResMgr;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Gestionnaire des ressources locales d'un repository : les ressources (<res>) des packs installés.
 * Une ressource est lue de son élément <res key lang version> ; l'attribut impl (chargeur propre
 * à un type de ressource) n'est pas interprété. Son fichier local est l'entrée du dossier du pack
 * nommée par sa clé (ex. le dossier d'un modèle d'atelier qui contient wsptype.xml).
 */
public class PackResMgr implements IResMgr {

  protected IPackMgr fPackMgr;

  protected List<IResListerner> fListeners = new ArrayList<IResListerner>();

  public PackResMgr(IPackMgr pPackMgr) {
    fPackMgr = pPackMgr;
  }

  @Override
  public IRes searchLocalRes(String pKey, String pLang, ScVersion pMaxVersion, ScVersion pMinVersion) {
    // findRes takes the minimum version before the maximum, the reverse of this method's
    // parameters, so the two bounds are swapped here on purpose.
    return fPackMgr.findRes(pKey, pLang, pMinVersion, pMaxVersion);
  }

  @Override
  public synchronized void addLocalResListener(IResListerner pListener) {
    fListeners.add(pListener);
  }

  @Override
  public IObjectLoader<IRes> createResLoader() {
    return new ResLoader();
  }

  /**
   * getLoadedObject returns null until the root element has been read.
   */
  protected class ResLoader extends FragmentSaxHandlerBase implements IObjectLoader<IRes> {
    protected Res fRes = null;

    @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      if (isRootElt()) {
        // Only the root <res> builds the Res; nested elements are accepted and ignored. key and
        // lang stay null when their attribute is absent.
        fRes = new Res(pAttributes.getValue("key"), pAttributes.getValue("lang"), new ScVersion(pAttributes.getValue("version")));
      }
      return true;
    }

    @Override
    public IRes getLoadedObject() {
      return fRes;
    }
  }

  protected class Res implements IRes {
    protected String fKey;
    protected String fLang;
    protected ScVersion fVersion;
    protected File fPackFolder = null;

    protected Res(String pKey, String pLang, ScVersion pVersion) {
      fKey = pKey;
      fLang = pLang;
      fVersion = pVersion;
    }

    @Override
    public String getKey() {
      return fKey;
    }

    @Override
    public String getLang() {
      return fLang;
    }

    @Override
    public ScVersion getVersion() {
      return fVersion;
    }

    /** Dossier du pack installé qui déclare la ressource (fixé par le PackMgr à la lecture du packdesc). */
    protected void setPackFolder(File pPackFolder) {
      fPackFolder = pPackFolder;
    }

    /** L'entrée du dossier du pack nommée par la clé ; null si le pack n'en contient pas. */
    @Override
    public File getLocalFile() {
      // Null until PackMgr has set the pack folder, which it only does for resources of a pack it
      // has read.
      if (fPackFolder == null || fKey == null) return null;
      File vFile = new File(fPackFolder, fKey);
      return vFile.exists() ? vFile : null;
    }

    @Override
    public IRes getAvailableRes(String pLang, ScVersion pVersion) throws Exception {
      // The same version is passed as both bounds, so only that exact version matches. The search
      // covers every installed pack, not only the pack of this resource.
      return searchLocalRes(fKey, pLang, pVersion, pVersion);
    }
  }
}
