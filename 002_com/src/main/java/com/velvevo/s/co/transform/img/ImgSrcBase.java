package com.velvevo.s.co.transform.img;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.fs.mini.FsMiniFactory;

import eu.velvevo.commons.log.LogMgr;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Base holder of image properties. A value of -1 means unknown; subclasses test for -1 to compute
 * a value lazily, so -1 must stay the unset marker.
 */
public class ImgSrcBase implements IImgSrc{

  protected File fFile = null;
  protected InputStream fInput = null;
  protected boolean fRotateForbidden = false;
  /**
   * Separates an explicit false from no value at all, so isRotateForbidden can fall back to the
   * caller's default.
   */
  protected boolean fRotateForbiddenDefined = false;
  protected int fFormat = -1;
  protected float fHeight = -1;
  protected float fWidth = -1;
  protected int fHeightDpi = -1;
  protected int fWidthDpi = -1;
  protected long fWeight = -1;
  protected float fStandardCharSize = -1;
  protected float fLimitCharSize = -1;

  /**
   * Transforme un objet en {@link IImgSrc}.
   * <p>
   * <table>
   * <b>L'objet peut être :</b>
   * <tr>
   * <td>{@link ISrcNode}</td>
   * <td>Noeud d'une source contenant l'image à transformer</td>
   * </tr>
   * <tr>
   * <td>{@link File}</td>
   * <td>Fichier contenant l'image à transformer</td>
   * </tr>
   * <tr>
   * <td>{@link InputStream}</td>
   * <td>Flux contenant les données de l'image à transformer</td>
   * </tr>
   * <tr>
   * <td>{@link IImgSrc}</td>
   * <td>IImgSrc à retourner tel quel</td>
   * </tr>
   * </table>
   *
   * @param pSrc Objet à transformer.
   * @return IImgSrc correspondant à l'objet.
   * @throws Exception Envoyée si erreur lors de la récupération du fichier.
   */
  public static IImgSrc createImgSrc(Object pSrc) throws Exception{
    IImgSrc vSrc;
    if(pSrc instanceof ISrcNode){
      vSrc = new ImgSrcFromSource((ISrcNode)pSrc);
    } else if(pSrc instanceof File){
      // A directory is read as a source node, so its content status decides which child holds the
      // image; a plain file is read as a stream.
      if(((File)pSrc).isDirectory()){
        vSrc = new ImgSrcFromSource(FsMiniFactory.newNodeFromCanonicalFile((File)pSrc, true));
      } else{
        // Weight -1 so it is derived later, from the file length.
        vSrc = new ImgSrcFromStream((File)pSrc, null, -1);
      }
    } else if(pSrc instanceof InputStream){
      vSrc = new ImgSrcFromStream(null, (InputStream)pSrc, -1);
    } else{
      // Any other object must already be an IImgSrc, otherwise the cast throws ClassCastException;
      // null passes through and null is returned.
      vSrc = (IImgSrc)pSrc;
    }
    return vSrc;
  }

  /**
   * Indique si le transformateur accepte l'objet en source.
   *
   * @param pClassSrc Type de l'objet à accepter.
   * @return True si l'objet peut être transformé.
   */
  public static boolean isSrcAllowed(Class pClassSrc, HTransformParams pParams){
    // Accepts exactly the types handled by createImgSrc; keep both in step.
    return ISrcNode.class.isAssignableFrom(pClassSrc)
        || File.class.isAssignableFrom(pClassSrc) || InputStream.class.isAssignableFrom(pClassSrc) || IImgSrc.class.isAssignableFrom(pClassSrc);
  }
  
  public ImgSrcBase() {
  }

  public ImgSrcBase(File pFile, InputStream pInput, int pFormat, int pHeight, int pWidth, int pHeightDpi, int pWidthDpi, int pWeight, float pStandardCharSize, float pLimitCharSize) {
    fInput = pInput;
    fFile = pFile;
    fFormat = pFormat;
    fHeight = pHeight;
    fWidth = pWidth;
    fHeightDpi = pHeightDpi;
    fWidthDpi = pWidthDpi;
    fWeight = pWeight;
    fStandardCharSize = pStandardCharSize;
    fLimitCharSize = pLimitCharSize;
  }

  @Override
  public float getHeight() throws Exception{
    return fHeight;
  }

  @Override
  public int getHeightDpi() throws Exception{
    return fHeightDpi;
  }

  @Override
  public InputStream getInputStream() throws Exception{
    // The file is opened once and the same stream is returned on every call, so callers share its
    // read position.
    if(fInput == null && fFile != null){
      fInput = new FileInputStream(fFile);
    }
    return fInput;
  }

  @Override
  public void close(){
    if(fInput != null){
      try{
        fInput.close();
      }
      catch(Exception e){
        // A failing close is only logged, so the fields below are still cleared.
        LogMgr.publishException(e);
      }
      fInput = null;
    }
    // After close both are null, so getInputStream returns null instead of reopening the file.
    fFile = null;
  }

  @Override
  public File getFile() throws Exception{
    return fFile;
  }

  @Override
  public float getLimitCharSize() throws Exception{
    return fLimitCharSize;
  }

  @Override
  public float getStandardCharSize() throws Exception{
    return fStandardCharSize;
  }

  @Override
  public long getWeight() throws Exception{
    return fWeight;
  }

  @Override
  public float getWidth() throws Exception{
    return fWidth;
  }

  @Override
  public int getWidthDpi() throws Exception{
    return fWidthDpi;
  }

  @Override
  public int getFormat() throws Exception{
    return fFormat;
  }

  @Override
  public boolean isRotateForbidden(boolean pValueIfNotDefined) throws Exception{
    return fRotateForbiddenDefined ? fRotateForbidden : pValueIfNotDefined;
  }

  @Override
  public void setFormat(int pFormat){
    fFormat = pFormat;
  }

  @Override
  public void setHeight(float pHeight){
    fHeight = pHeight;
  }

  @Override
  public void setHeightDpi(int pHeightDpi){
    fHeightDpi = pHeightDpi;
  }

  @Override
  public void setLimitCharSize(float pLimitCharSize){
    fLimitCharSize = pLimitCharSize;
  }

  @Override
  public void setRotateForbidden(boolean pRotateForbidden){
    fRotateForbidden = pRotateForbidden;
    fRotateForbiddenDefined = true;
  }

  @Override
  public void setStandardCharSize(float pStandardCharSize){
    fStandardCharSize = pStandardCharSize;
  }

  @Override
  public void setWeight(long pWeight){
    fWeight = pWeight;
  }

  @Override
  public void setWidth(float pWidth){
    fWidth = pWidth;
  }

  @Override
  public void setWidthDpi(int pWidthDpi){
    fWidthDpi = pWidthDpi;
  }

}
