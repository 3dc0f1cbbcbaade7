package com.velvevo.s.co.transform;

import com.velvevo.src.ISrcContent;

import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.src.transform.ITransform;
import eu.velvevo.src.transform.TfmParams;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Base for transformers: it keeps the code a manager indexes it by, and ignores every property
 * unless a subclass overrides the setters. Each transformer also answers {@link ITransform} (the
 * TransformMgr of &lt;transformSet&gt;): its TfmParams are read as HTransformParams.
 */
public abstract class HTransformer implements IHTransformer, ITransform.ITransformInternal {

  public static TracePoint sTrace = TraceMgr.register(HTransformer.class.getName());
  
  /** Code du transformeur */
  protected String fCode = null;
  
  @Override
  public String hGetCode() {
    return fCode;
  }
  
  @Override
  public void wSetCode(String pCode) {
    this.fCode = pCode;
  }
    
  @Override
  public void wSetProperty(String pKey, String pValue) {
    // Rien par défaut
  }
  
  @Override
  public void wSetProperty(String pKey, URL pUrl) {
    // Rien par défaut
  }

  // ITransform : mêmes méthodes sous leur nom eu.velvevo.src.transform

  @Override
  public String getTransformCode() {
    return hGetCode();
  }

  @Override
  public void setTransformCode(String pCode) {
    wSetCode(pCode);
  }

  @Override
  public void setTransformProperty(String pKey, String pValue) {
    wSetProperty(pKey, pValue);
  }

  @Override
  public void setTransformProperty(String pKey, URL pUrl) {
    wSetProperty(pKey, pUrl);
  }

  /**
   * Un transformeur de fichiers seuls reçoit le contenu copié dans un fichier temporaire (extension
   * du nom du contenu) et/ou écrit dans un fichier temporaire recopié dans le flux résultat.
   */
  @Override
  public void transform(Object pSrc, Object pRes, TfmParams pParams) throws Exception {
    HTransformParams vParams = xParams(pParams);
    File vSrcFile = null;
    File vResFile = null;
    try {
      if (!hIsSrcAllowed(pSrc.getClass(), vParams)) {
        String vName = ((ISrcContent) pSrc).getContentName();
        vSrcFile = File.createTempFile("tfm", vName.lastIndexOf('.') >= 0 ? vName.substring(vName.lastIndexOf('.')) : null);
        try (InputStream vIn = ((ISrcContent) pSrc).newInputStream(false)) {
          Files.copy(vIn, vSrcFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
      }
      if (!hIsResAllowed(pRes.getClass(), vParams)) vResFile = File.createTempFile("tfm", hGetFileExtension(vParams));
      hTransform(vSrcFile != null ? vSrcFile : pSrc, vResFile != null ? vResFile : pRes, vParams);
      if (vResFile != null) Files.copy(vResFile.toPath(), (OutputStream) pRes);
    } finally {
      if (vSrcFile != null) vSrcFile.delete();
      if (vResFile != null) vResFile.delete();
    }
  }

  @Override
  public String getMimeType(TfmParams pParams) throws Exception {
    return hGetMimeType(xParams(pParams));
  }

  @Override
  public String getFileExtension(TfmParams pParams) throws Exception {
    return hGetFileExtension(xParams(pParams));
  }

  /** Le contenu est aussi accepté par un transformeur de fichiers seuls (cf. transform). */
  @Override
  public boolean isSrcAllowed(Class pSrcClass, TfmParams pParams) {
    HTransformParams vParams = xParams(pParams);
    return hIsSrcAllowed(pSrcClass, vParams) || ISrcContent.class.isAssignableFrom(pSrcClass) && !hIsSrcAllowed(InputStream.class, vParams) && hIsSrcAllowed(File.class, vParams);
  }

  /** Un flux est aussi accepté par un transformeur vers un fichier seul (cf. transform). */
  @Override
  public boolean isResAllowed(Class pResClass, TfmParams pParams) {
    HTransformParams vParams = xParams(pParams);
    return hIsResAllowed(pResClass, vParams) || OutputStream.class.isAssignableFrom(pResClass) && hIsResAllowed(File.class, vParams);
  }

  /** La chaine de pParams (depuis celle-ci) relue en HTransformParams. */
  protected static HTransformParams xParams(TfmParams pParams) {
    try {
      return HTransformParams.hNewParamsTransformByQueryString(pParams.getQueryStringFromThis(), "UTF-8");
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }
}
