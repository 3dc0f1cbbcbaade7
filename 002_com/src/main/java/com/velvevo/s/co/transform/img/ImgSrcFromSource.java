/*
 * Exposes an image stored in a source node, fetching its stream, size and file path from the node
 * on demand. ImgSrcFromStream probes the stream opened here for dimensions; character sizes and
 * rotate flags come from a properties file in the image's folder, loaded by the char-size getters.
 */
package com.velvevo.s.co.transform.img;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.commons.log.LogMgr;

import java.io.File;
import java.io.InputStream;

public class ImgSrcFromSource extends ImgSrcFromStream {

  protected ISrcContent fImgSource = null;
  protected ISrcNode fImgFolder = null;

  public ImgSrcFromSource(ISrcNode pSource) throws Exception {
    // Status 1 uses the node itself as the image; status 2 treats it as the folder and takes its
    // child named by getContentName; other statuses leave both fields null.
    int vStatus = pSource.getContentStatus();
    if(vStatus == 1){
      fImgSource = pSource;
    }
    if(vStatus == 2){
      fImgFolder = pSource;
      fImgSource = pSource.findNodeChild(pSource.getContentName());
    }
  }

  @Override
  public float getLimitCharSize() throws Exception{
    xLoadImgProps();
    return fLimitCharSize;
  }

  @Override
  public float getStandardCharSize() throws Exception{
    xLoadImgProps();
    return fStandardCharSize;
  }

  @Override
  public long getWeight() throws Exception{
    // -1 marks the size as unknown, so the node is asked once and the result cached.
    if(fWeight == -1){
      fWeight = fImgSource.getContentSize();
    }
    return fWeight;
  }

  @Override
  public File getFile() throws Exception{
    if(fFile == null){
      String vFileSrc = SrcFeatureAlternateUrl.getFilePath(fImgSource);
      if(vFileSrc != null){
        fFile = new File(vFileSrc);
      }
    }
    return fFile;
  }

  @Override
  protected InputStream xGetOriginalInputStream() throws Exception{
    if(fInput == null && fImgSource != null){
      fInput = fImgSource.newInputStream(true);
    }
    return fInput;
  }

  protected void xLoadImgProps() throws Exception{
    // Clearing fImgFolder after a successful read makes this run once; a failure leaves it set, so
    // the next getter retries. isRotateForbidden does not call this method.
    if(fImgFolder != null){
      ISrcContent vSrcProps = SrcFeaturePaths.findContentByPath(fImgFolder, ExtraImgProps.sPropsImgFileName, false);
      try{
        if(vSrcProps.getContentStatus() == 1){
          ExtraImgProps vImgProps = new ExtraImgProps();
          InputStream vIn = vSrcProps.newInputStream(false);
          if(vIn != null){
            try{
              vImgProps.readXmlImgProps(vIn);
              fStandardCharSize = vImgProps.getStandardCharSize();
              fLimitCharSize = vImgProps.getLimitCharSize();
              fRotateForbidden = vImgProps.isRotateForbidden();
              fRotateForbiddenDefined = vImgProps.isRotateForbiddenDefined();
            }
            finally{
              vIn.close();
            }
          }
        }
      }
      catch(Exception e){
        throw (Exception)LogMgr.addMessage(e, "Echec à la lecture des propriétés de l'image : " + vSrcProps);
      }
      fImgFolder = null;
    }
  }
}
