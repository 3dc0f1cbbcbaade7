package com.velvevo.s.co.transform.img;

import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.stream.bytes.FullBufferedInputStream;
import eu.velvevo.commons.stream.bytes.OutputStreamCounter;

import java.io.File;
import java.io.InputStream;
import java.io.SequenceInputStream;

/**
 * Supplies image format, size and DPI by probing the image stream itself, lazily and at most once.
 * The probe wraps the original stream in a FullBufferedInputStream and rewinds it afterwards, so
 * getInputStream can hand the same bytes to the caller. Subclasses change where bytes come from by
 * overriding xGetOriginalInputStream, not getInputStream, which is final.
 */
public class ImgSrcFromStream extends ImgSrcBase {
  
  protected FullBufferedInputStream  fBufferedInput = null;

  public ImgSrcFromStream() {
  }

  public ImgSrcFromStream(File pFile, InputStream pInput, int pWeight) {
    fInput = pInput;
    fFile = pFile;
    fWeight = pWeight;
  }
  
  /**
   * fRotateForbiddenDefined stays false here, so isRotateForbidden keeps returning its argument
   * until setRotateForbidden is called.
   */
  public ImgSrcFromStream(File pFile, InputStream pInput, int pWeight, float pStandardCharSize, float pLimitCharSize, boolean pRotateForbidden) {
    fFile = pFile;
    fInput = pInput;
    fWeight = pWeight;
    fStandardCharSize = pStandardCharSize;
    fLimitCharSize = pLimitCharSize;
    fRotateForbidden = pRotateForbidden;
  }

  @Override
  public float getHeight() throws Exception{
    if(fHeight == -1){
      xSearchProps();
    }
    return fHeight;
  }

  @Override
  public int getHeightDpi() throws Exception{
    if(fHeightDpi == -1){
      xSearchProps();
    }
    return fHeightDpi;
  }


  @Override
  public final InputStream getInputStream() throws Exception{
    if(fBufferedInput != null){
      // The probe already consumed bytes from the original stream, so the buffer must be read
      // first; with no detached rest, the buffer alone is returned.
      InputStream vEndStream = fBufferedInput.disconnectSubInputStream();
      if(vEndStream != null){
        //Reste du flux original non bufferisé : on l'enchaîne après le buffer
        return new SequenceInputStream(fBufferedInput, vEndStream);
      }
      return fBufferedInput;
    }
    return xGetOriginalInputStream();
  }

  @Override
  public void close(){
    super.close();
    if(fBufferedInput != null){
      fBufferedInput.destroy();
    }
  }

  @Override
  public long getWeight() throws Exception{
    if(fWeight == -1){
      // Without a file the size is only known by reading everything: the probe creates the buffer,
      // the whole stream is copied into a byte counter, and the rewind keeps the data readable
      // afterwards.
      if(fFile != null){
        fWeight = fFile.length();
      } else{
        xSearchProps();
        OutputStreamCounter vCounter = new OutputStreamCounter();
        try{
          StreamUtils.write(fBufferedInput, vCounter);
        }
        finally{
          fBufferedInput.rewind();
        }
        fWeight = vCounter.getLength();
      }
    }
    return fWeight;
  }

  @Override
  public float getWidth() throws Exception{
    if(fWidth == -1){
      xSearchProps();
    }
    return fWidth;
  }

  @Override
  public int getWidthDpi() throws Exception{
    if(fWidthDpi == -1){
      xSearchProps();
    }
    return fWidthDpi;
  }

  @Override
  public int getFormat() throws Exception{
    if(fFormat == -1){
      xSearchProps();
    }
    return fFormat;
  }

  protected void xSearchProps() throws Exception{
    // Guarded by the buffer, not by the -1 values, so a field the probe leaves at -1 stays -1 and
    // is not probed again.
    if(fBufferedInput == null){
      fBufferedInput = new FullBufferedInputStream(xGetOriginalInputStream());
      try{
        ImageInfo vImgInfo = new ImageInfo();
        vImgInfo.setCollectComments(false);
        vImgInfo.setInput(fBufferedInput);
        vImgInfo.check();
        fFormat = vImgInfo.getFormat();
        fWidth = vImgInfo.getWidth();
        fHeight = vImgInfo.getHeight();
        fWidthDpi = vImgInfo.getPhysicalWidthDpi();
        fHeightDpi = vImgInfo.getPhysicalHeightDpi();
      }
      finally{
        fBufferedInput.rewind();
      }
    }
  }

  protected InputStream xGetOriginalInputStream() throws Exception{
    return super.getInputStream();
  }

}
