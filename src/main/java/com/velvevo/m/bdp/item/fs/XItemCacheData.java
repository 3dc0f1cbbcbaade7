package com.velvevo.m.bdp.item.fs;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformerMgr;
import com.velvevo.s.co.transform.IHTransformMgr;
import com.velvevo.s.co.transform.IHTransformer;
import com.velvevo.s.co.transform.TransformContentException;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.cachedobjects.ICachedObjectAspect;
import com.velvevo.src.feature.cachedobjects.SrcFeatureCachedObjects;
import com.velvevo.src.feature.ids.IIdAspect;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.relocate.SrcFeatureRelocate;
import com.velvevo.src.fs.mini.FsMiniFactory;
import com.velvevo.src.fs.mini.FsMiniSrcNode;
import com.velvevo.src.helpers.util.SrcNodeFrontEnd;
import com.velvevo.src.helpers.util.SrcServerMultiSources;
import com.velvevo.xsldom.xalan.stree.DocumentImpl;
import com.velvevo.xsldom.xalan.stree.SourceTreeHandler;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.agt.IAgtBag;
import eu.velvevo.core.agt.IBehaviorSheet;
import eu.velvevo.core.agt.impl.BehaviorSheet;
import eu.velvevo.wsp.agt.AgtBagWsp;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Des données en cache pour l'item.<br/>
 * Transformation<br/>
 * Objet en cache (dom, bs, etc...)<br/>
 *
 */
public class XItemCacheData {

  /**
   * Extension pour que le noeud ait le type donné pour être interprété correctement par les différents {@link IHTransformer}
   *
   */
  protected static final class FsSrcNode extends FsMiniSrcNode {
    private final String fContentType;

    /**
     * The path goes to the superclass, and then the file itself is bound under an empty name. The
     * content type is fixed here and is never derived from the file.
     */
    protected FsSrcNode(File pFile, String pContentType) {
      super(pFile.getPath());
      fContentType = pContentType;
      initNode("", pFile);
    }

    @Override
    public String getContentType() {
      return fContentType;
    }
  }

  /**
   * Une entrée de cache pour un objet
   *
   */
  protected static class CachedObjectEntry {
    protected Object fDef;
    protected Object fCache;
    protected CachedObjectEntry fNext = null;

    public CachedObjectEntry(Object pDef, Object pCache) {
      fDef = pDef;
      fCache = pCache;
    }

    public String getUriRes() {
      return null;
    }
  }
  
  /**
   * Une entrée de cache pour un objet associé à une URI de ressource
   *
   */
  protected static class CachedObjectResEntry extends CachedObjectEntry {
    protected String fUriRes;

    public CachedObjectResEntry(Object pDef, Object pCache, String pUriRes) {
      super(pDef, pCache);
      fDef = pDef;
      fCache = pCache;
      fUriRes = pUriRes;
    }

    @Override
    public String getUriRes() {
      return fUriRes;
    }
  }

  /**
   * Une référence vers l'itemCache pour tous les objets de la source sources
   *
   */
  protected XItemCache fItemCache = null;

  /**
   * La source source transformée en {@link WspSrcNodeItem}
   *
   */
  protected WspSrcNodeItem fWspSrcNodeItem;

  /**
   * Le gestionnaire local de cache des transformations
   *
   */
  protected TransfCacheMgr fCacheMgr = null;

  /**
   * Les objets en cache
   *
   */
  protected CachedObjectEntry fCachedObjects = null;

  /**
   * une date de mise à jour
   *
   */
  protected long fLastRefresh = -1;

  /**
   * Construction de l'item et de sa {@link WspSrcNodeItem}
   *
   * @param pItemCache
   * @param pSource
   */
  public XItemCacheData(XItemCache pItemCache, ISrcNode pSource) {
    fWspSrcNodeItem = new WspSrcNodeItem(pSource, this);
    fItemCache = pItemCache;
  }

  /**
   * Accès au cache
   *
   */
  public XItemCache getItemCache() {
    return fItemCache;
  }

  /**
   * La {@link WspSrcNodeItem}
   *
   */
  public WspSrcNodeItem getWspSrcNodeItem() {
    return fWspSrcNodeItem;
  }

  /**
   * Acces à un objet caché
   *
   * @param pCacheDef la définition d'aspec associée à l'objet
   * @param pUriRes l'URI de ressource écrasant la source, objet em cache spécifique à une URI de ressource
   *
   */
  public synchronized Object getCachedObject(ISrcAspectDef<ICachedObjectAspect> pCacheDef, String pUriRes) {
    // The list is searched linearly, newest entry first. Definitions are matched by identity. The
    // URI is matched by reference first, so two nulls match, and then by equals. A null result
    // means either "absent" or "a null was cached".
    for (CachedObjectEntry vEntry = fCachedObjects; vEntry != null; vEntry = vEntry.fNext) {
      if (vEntry.fDef == pCacheDef) {
        if (pUriRes == vEntry.getUriRes()) {
          // S'il s'agit de la même URI de ressource (à priori, on a null == null)
          return vEntry.fCache;
        } else if ((pUriRes != null) && (vEntry.getUriRes() != null) && (pUriRes.equals(vEntry.getUriRes()))) {
          // Si c'est pas les mêmes références, c'est à cause de l'égalité de uriRes sur les valeurs non nulles. On
          // effectue la comparaison des chaines
          return vEntry.fCache;
        }
      }
    }
    return null;
  }

  /**
   * Mise en cache d'un objet
   *
   * @param pCacheDef la définition d'aspec associée à l'objet
   * @param pUriRes l'URI de ressource écrasant la source, objet em cache spécifique à une URI de ressource
   * @param pCache l'objet caché
   *
   */
  public synchronized void setCachedObject(ISrcAspectDef<ICachedObjectAspect> pCacheDef, String pUriRes, Object pCache) {
    CachedObjectEntry vEntry;
    for (vEntry = fCachedObjects; vEntry != null; vEntry = vEntry.fNext) {
      // si l'objet est déjà présent, on le remplace et on sort
      if (vEntry.fDef == pCacheDef) {
        // Same matching rule as getCachedObject. An existing entry keeps its place and only its
        // cached value is replaced.
        if ((pUriRes == vEntry.getUriRes()) || ((pUriRes != null) && (pUriRes.equals(vEntry.getUriRes())))) {
          vEntry.fCache = pCache;
          return;
        }
      }
    }
    // L'objet n'est pas présent, on l'insère
    if (pUriRes == null) {
      vEntry = new CachedObjectEntry(pCacheDef, pCache);
    } else {
      vEntry = new CachedObjectResEntry(pCacheDef, pCache, pUriRes);
    }

    // New entries are prepended. Each (definition, URI) pair appears at most once, because the
    // method returns above on a match.
    vEntry.fNext = fCachedObjects;
    fCachedObjects = vEntry;
  }

  /**
   * DOM associé à la source.
   *
   */
  public synchronized Document getDom(WspSrcNodeItem pSrc) throws Exception {
    Document vDom = (Document)getCachedObject(SrcFeatureCachedObjects.DOM_ASPECT_TYPE, pSrc.xGetUriRes());
    // When the source yields no stream, null is returned and nothing is cached, so a later call
    // tries again.
    if (vDom == null) {
      InputStream vInput = pSrc.newInputStream(false);
      if (vInput != null) {
        XMLReader vXmlReader = PoolXmlReader.singleton().popXmlReader(true, false);
        InputSource vSaxSource = new InputSource();
        try {
          vXmlReader.setEntityResolver(SrcFeaturePaths.newSrcNodeResolver(pSrc, null));
          vSaxSource.setByteStream(vInput);
          vSaxSource.setSystemId(SrcFeaturePaths.getXmlSystemId(pSrc));
          SourceTreeHandler vContentHandler = new SourceTreeHandler();
          DocumentImpl vDoc = (DocumentImpl) vContentHandler.getRoot();
          vXmlReader.setContentHandler(vContentHandler);
          // Standard SAX property: the builder also receives lexical events, such as comments and
          // CDATA boundaries.
          vXmlReader.setProperty("http://xml.org/sax/properties/lexical-handler", vContentHandler);
          vXmlReader.parse(vSaxSource);
          vDom = vDoc;
        } catch (Exception e) {
          throw LogMgr.addMessage(e,"Le parsing du fichier " + pSrc + " de l'espace source a échoué.");
        } finally {
          // The reader goes back to the pool and the stream is closed whether or not parsing
          // failed.
          PoolXmlReader.singleton().freeXmlReader(vXmlReader);
          vInput.close();
        }
        // Reached only after a successful parse, so a failed parse is never cached.
        setCachedObject(SrcFeatureCachedObjects.DOM_ASPECT_TYPE,  pSrc.xGetUriRes(), vDom);
      }
    }
    return vDom;
  }


  /**
   * BS associée à la source.
   *
   */
  public synchronized IBehaviorSheet getBs(WspSrcNodeItem pSrc) throws Exception {
    BehaviorSheet vBs = (BehaviorSheet)getCachedObject(IBehaviorSheet.BS_ASPECT_TYPE, pSrc.xGetUriRes());
    if (vBs == null) {
      vBs = new BehaviorSheet(pSrc,getItemCache().getWsp().hGetRepository().getUniverse());
     
      //Resolvers de bs classiques
      vBs.addAliasResolver("bswsp", "/");
      // Drops the last four characters of the source URI. For example, "/dir/item.xml" gives
      // "/dir/item/". A URI shorter than four characters throws.
      vBs.addAliasResolver("bs", pSrc.getSrcUri().substring(0, pSrc.getSrcUri().length() - 4) + "/");
      // Parent folder plus "_common". For example, "/dir/item.xml" gives "/dir/_common/". A URI
      // without '/' throws, because lastIndexOf returns -1.
      vBs.addAliasResolver("bsco", pSrc.getSrcUri().substring(0, pSrc.getSrcUri().lastIndexOf('/')).concat("/_common/"));
      setCachedObject(IBehaviorSheet.BS_ASPECT_TYPE,  pSrc.xGetUriRes(), vBs);
    }
    return vBs;
  }


  /**
   * Comportements associés à la source.
   *
   */
  public synchronized IAgtBag getAgtBag(WspSrcNodeItem pSrc) throws Exception {
    IAgtBag vAgtBag = (IAgtBag)getCachedObject(IAgtBag.AGTBAG_ASPECT_TYPE, pSrc.xGetUriRes());
    if (vAgtBag == null) {
      vAgtBag = new AgtBagWsp(fItemCache.getWsp().getAgtProvider(),pSrc);
      setCachedObject(IAgtBag.AGTBAG_ASPECT_TYPE,  pSrc.xGetUriRes(), vAgtBag);
    }
    return vAgtBag;
  }


  /**
   * @return le {@link TransfCacheMgr} associé
   */
  public synchronized TransfCacheMgr getTransfCacheMgr() {
    // Created lazily. deleteCaches resets this field to null, so the next call builds a fresh
    // manager.
    if (fCacheMgr == null) {
      fCacheMgr = new TransfCacheMgr(fItemCache.getWsp().fTransfCache, getCachePath(), fItemCache.fMemLastModif);
    }
    return fCacheMgr;
  }

  /**
   * Supprime tous les fichiers en caches associés à cette source, liés à ce répertoire du cache Utile lors du rafraichissement de source
   */
  public synchronized void deleteCaches() {
    // In-memory objects are dropped first. Files are removed through the live manager if one
    // exists, otherwise through the directory that getCachePath would give.
    fCachedObjects = null;
    if (fCacheMgr != null) {
      // le cache a été utilisé depuis le lancement du workspace (ou s'il n'a pas été deleté)
      XItemCache.deleteFiles(fCacheMgr);
    } else {
      // le cache n'a pas été utilisé depuis le lancement du workspace (ou supprimé) on explore le système de fichier
      XItemCache.deleteFiles(new File(fItemCache.getWsp().fTransfCache, getCachePath()));
    }
    fCacheMgr = null;
  }

  protected String getCachePath() {
    // An item with an id is stored under "/" plus its id in file-system-safe form. Otherwise its
    // URI is used.
    String vId = fItemCache.getId();
    if (vId != null) {
			StringBuilder vSb = new StringBuilder(vId.length() * 2);
			vSb.append('/');
			return fWspSrcNodeItem.getAspect(IIdAspect.TYPE).appendSrcIdAsSafeFsPath(vSb, vId, true).toString();
    }
    return fItemCache.getUri();
  }

  /**
   * Fichier canonique contenant le resultat de la transformation Peut etre null
   *
   * @throws Exception
   * @throws TransformContentException
   *
   */
  public File transformAsStream(ISrcNode pOriginalSrc, boolean pSrcIsFolder, HTransformParams pTransforms, File pSrcPrevTransf) throws TransformContentException, Exception {
    File vFileResult = null;
    IHTransformMgr vTransformMgr = HTransformerMgr.hGetTransformerMgr(null);
    // trouve la transform associee
    IHTransformer vTransformer = vTransformMgr.hGetTransformer(pTransforms);
    // No transformer for these parameters: returns null without touching the cache.
    if (vTransformer != null) {
      TransfCacheMgr vCacheMgr = getTransfCacheMgr();
      String vQs = null;
      TransfCacheMgr.CacheDef vCacheDef = null;

      // on aborde une source prec, on verifie qu'on n'a pas le resultat en memoire
      if (pSrcPrevTransf == null) {
        vQs = pTransforms.hGetLastTransform().hGetQueryStringFromTop();

        // cherche la transform dans le gestionnaire
        vCacheDef = vCacheMgr.getCacheDef(vQs);
        // Status and fDef are read and written only while holding the definition's monitor.
        synchronized (vCacheDef) {
          // statut 1 : un resultat est deja enregistre
          if (vCacheDef.fStatus == 1) {
            // Status 1 means fDef ends with a tab followed by the result file name, relative to
            // the cache directory. For example, "q\tcach12.xml" gives "cach12.xml".
            int vStartName = vCacheDef.fDef.lastIndexOf('\t');
            vFileResult = new File(vCacheMgr, vCacheDef.fDef.substring(vStartName + 1)).getCanonicalFile();
            if (vFileResult.exists()) {
              return vFileResult;
            }
          }
        }
      }
      // rechercher et stocker un TransfCacheMgr.CacheDef stockant la definition de la transformation
      if ((pTransforms.hGetNextTransform() != null) || (vCacheDef == null)) {
        vQs = pTransforms.hGetQueryStringFromTop();
        vCacheDef = vCacheMgr.getCacheDef(vQs);
      }
      synchronized (vCacheDef) {
        switch (vCacheDef.fStatus) {
          case 1:
            // un resultat est deja enregistre
            int vStartName = vCacheDef.fDef.lastIndexOf('\t');
            vFileResult = new File(vCacheMgr, vCacheDef.fDef.substring(vStartName + 1)).getCanonicalFile();
            if (vFileResult.exists()) {
              if (pTransforms.hGetNextTransform() != null) {
                return transformAsStream(pOriginalSrc, pSrcIsFolder, pTransforms.hGetNextTransform(), vFileResult);
              } else {
                return vFileResult;
              }
            }
            // on vide la partie resultat, le fichier contenant le resultat de la transform n'existe pas
            vCacheDef.fDef = vCacheDef.fDef.substring(0, vStartName);
          case 0:
            // nouvelle definition, ou resultat disparu : on (re)calcule la transformation
            // On creer le repertoire du gestionnaire de cache
            if (!vCacheMgr.isDirectory()) {
              vCacheMgr.mkdirs();
            }
            // On cherche un nom pour le fichier résultat
            try {
              // The "cach" prefix and createTempFile give a unique, already created file in the
              // cache directory. It is deleted again if the transform fails.
              vFileResult = File.createTempFile("cach", vTransformer.hGetFileExtension(pTransforms), vCacheMgr).getCanonicalFile();
            } catch (Exception e) {
              LogMgr.publishException(e, "Temp file creation failed : " + vCacheMgr + "/cachXXXX" + vTransformer.hGetFileExtension(pTransforms));
              throw e;
            }
            // GESTION DE LA SOURCE
            Object vIn = null; // On initialise vIn
            // Preferred input order: source node, then file, then input stream.
            if (vTransformer.hIsSrcAllowed(ISrcNode.class, pTransforms)) {
              if (pSrcPrevTransf != null) {
                int vLastSlah = pOriginalSrc.getSrcUri().lastIndexOf('/');
                // The last URI segment with its slash, for example "/a/b/item" gives "/item". The
                // original is mounted as root at "/item" and the previous result at "/item/item".
                String vSlashNameRes = pOriginalSrc.getSrcUri().substring(vLastSlah);
                vIn = FsMiniFactory.newNodeFromCanonicalFile(pSrcPrevTransf.getCanonicalFile(), true);
                if (pSrcIsFolder) {
                  SrcServerMultiSources vServerFolder = new SrcServerMultiSources();
                  vServerFolder.addOverlay(vSlashNameRes, SrcFeatureRelocate.relocateAsRoot(pOriginalSrc));
                  vServerFolder.addOverlay(vSlashNameRes.concat(vSlashNameRes), (ISrcNode)vIn);
                  vServerFolder.setOverlaysLocked(true);
                  vIn = new SrcNodeFrontEnd(vServerFolder, vSlashNameRes);
                }
              } else {
                vIn = pOriginalSrc;
              }
            }
            if ((vIn == null) && vTransformer.hIsSrcAllowed(File.class, pTransforms)) {
              if (pSrcPrevTransf != null)
                vIn = pSrcPrevTransf;
              else {
                // Only sources with a file path can be passed as a File. Otherwise the stream
                // branch below is used.
                String vPath = SrcFeatureAlternateUrl.getFilePath(pOriginalSrc);
                if (vPath != null) {
                  vIn = new File(vPath);
                }
              }
            }
            if (vIn == null) {
              if (pSrcPrevTransf != null) {
                vIn = new BufferedInputStream(new FileInputStream(pSrcPrevTransf));
              } else {
                vIn = pOriginalSrc.newInputStream(false);
              }
            }
            // GESTION DU RESULTAT
            Object vOut = null;
            // If neither a File nor an OutputStream is accepted, the transformer receives a null
            // output.
            if (vTransformer.hIsResAllowed(File.class, pTransforms)) {
              vOut = vFileResult;
            } else if (vTransformer.hIsResAllowed(OutputStream.class, pTransforms)) {
              vOut = new BufferedOutputStream(new FileOutputStream(vFileResult));
            }
            // TRANSFORMATION à proprement parler
            try {
              // The definition's monitor is held during the transform and during any recursive
              // next step. Concurrent requests for the same definition therefore wait instead of
              // computing it twice.
              vTransformer.hTransform(vIn, vOut, pTransforms);

              // memoriser l'appel à la transformation en lui definissant un id
              // le fichier et reecris et sauve la table des id
              if (vCacheDef.fStatus == 1) {
                vCacheMgr.saveCacheDef(vCacheDef, vFileResult);
              } else {
                vCacheMgr.saveNewCacheDef(vCacheDef, vFileResult);
              }
              if (pTransforms.hGetNextTransform() != null) {
                // Each later step takes this step's result file as its source. A failure in a
                // later step is caught below as well, so this step's file is deleted too.
                return transformAsStream(pOriginalSrc, pSrcIsFolder, pTransforms.hGetNextTransform(), vFileResult);
              }
            } catch (Throwable e) {
              // l'execution de la transformation a echoue
              vFileResult.delete();
              vFileResult = null;
              // Exceptions and Errors are rethrown with a message added. Any other Throwable is
              // wrapped in a new Exception.
              if (e instanceof Exception) {
                throw (Exception)LogMgr.addMessage(e, "Echec à la transformation '" + vQs + "' sur l'item " + fItemCache);
              } else if (e instanceof Error) {
                throw (Error)LogMgr.addMessage(e, "Echec à la transformation '" + vQs + "' sur l'item " + fItemCache);
              } else {
                throw LogMgr.addMessage(new Exception("Echec à la transformation '" + vQs + "' sur l'item " + fItemCache), LogMgr.getMessage(e));
              }
            } finally {
              // fermer proprement les eventuels flux source et resultat
              if (vIn != null) {
                // Only streams opened here are closed. Node and File inputs are left as they are.
                if (vIn instanceof InputStream) {
                  ((InputStream)vIn).close();
                }
              }
              if (vOut != null) {
                if (vOut instanceof OutputStream) {
                  ((OutputStream)vOut).close();
                }
              }
            }
        } // switch
      }
    }
    // Null when no transformer was found.
    return vFileResult;

  }
  /**
   * Node contenant le resultat de la transformation Peut etre null
   */
  public ISrcNode transformAsNode(ISrcNode pOriginalSrc, boolean pSrcIsFolder, HTransformParams pTransforms, File pSrcPrevTransf) throws TransformContentException, Exception {
    // Null from the stream step means no transformer matched.
    File vFile = transformAsStream(pOriginalSrc, pSrcIsFolder, pTransforms, pSrcPrevTransf);
    if (vFile == null) {
      return null;
    }
    // La premiere transformation creer un fichier canonique, une instanciation est necessaire, les eventuelles
    // transformations suivantes travailles depuis une source canonique

    // Recherche du type mime du resultat de la transformation
    HTransformParams vLastTransform = pTransforms.hGetLastTransform();
    IHTransformMgr vTransformMgr = HTransformerMgr.hGetTransformerMgr(null);
    // The MIME type comes from the last transform in the chain, because it produced the file.
    IHTransformer vTransformer = vTransformMgr.hGetTransformer(vLastTransform);
    if (vTransformer != null) {
      String vContentType = vTransformer.hGetMimeType(vLastTransform);
      if (vContentType != null) {
        return new FsSrcNode(vFile, vContentType);
      }
    }

    // Without a known MIME type, a generic node is built from the file.
    return FsMiniFactory.newNodeFromCanonicalFile(vFile, true);
  }

}
