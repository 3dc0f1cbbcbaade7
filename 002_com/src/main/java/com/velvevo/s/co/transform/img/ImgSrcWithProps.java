package com.velvevo.s.co.transform.img;

import com.velvevo.src.ISrcContent;

import eu.velvevo.commons.log.LogMgr;

import java.io.InputStream;

/**
 * Image source whose character sizes and rotate flags come from an XML properties content, read on
 * the first call to a char-size getter; other values are the plain ImgSrcBase fields.
 */
public class ImgSrcWithProps extends ImgSrcBase {

  protected ISrcContent fImgProps = null;

  public ImgSrcWithProps(ISrcContent pImgProps) throws Exception {
    fImgProps = pImgProps;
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

  protected void xLoadImgProps() throws Exception{
    // fImgProps is cleared only after a successful read, so the content is read at most once; a
    // failure keeps it for a retry. Content whose status is not 1 is skipped but still cleared.
    if(fImgProps != null){
      try{
        if(fImgProps.getContentStatus() == 1){
          ExtraImgProps vImgProps = new ExtraImgProps();
          InputStream vIn = fImgProps.newInputStream(false);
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
        throw (Exception)LogMgr.addMessage(e, "Echec à la lecture des propriétés de l'image : " + fImgProps);
      }
      fImgProps = null;
    }
  }
}
