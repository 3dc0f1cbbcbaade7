/*
 * A WSourceRel with no backing content. Child lookup returns the shared IWSourceRel.NULL, so
 * navigation below it never reaches a real source. Each method returns a fixed value: null for
 * streams, lists, transforms and URLs; zero for size and last-modified date; false for file
 * creation, folder creation and removal. Callers must therefore check results rather than expect
 * exceptions.
 */
package com.velvevo.s.co.sourcerel;

import com.velvevo.s.co.source.IHSourceFilterName;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class WSourceRelNull extends WSourceRel{

  @Override
  protected IWSourceRel wGetChild(String pChildPartPath) throws Exception{
    // Returns the shared null instance whatever path is asked, so chained lookups never fail.
    return IWSourceRel.NULL;
  }
  
  @Override
  protected String wGetName() {
    return "";
  }
  
  public InputStream hGetInputStream() throws Exception{
    return null;
  }
  
  
  public long hGetLastModifWithChilds() throws Exception{
    return 0;
  }

  public int hGetSize() throws Exception{
    return 0;
  }

  public int hGetStatus() throws Exception{
    return -1;
  }

  public IHStream hTransform(HTransformParams pTransform) throws Exception{
    return null;
  }

  /**
   * Returns null, not an empty list, so callers iterating children need a null check.
   */
  public List hGetNameChilds(int pStatusChilds, IHSourceFilterName pFilter) throws Exception{
    return null;
  }

  public String hGetUrlFileFormat() throws Exception{
    return null;
  }

  public String hGetUrlHttpFormat() throws Exception{
    return null;
  }

  public OutputStream hGetOutputStream() throws Exception{
    return null;
  }

  public OutputStream hGetOutputStreamAppend() throws Exception{
    return null;
  }

  public boolean hNewFile() throws Exception{
    return false;
  }

  public boolean hNewFolder() throws Exception{
    return false;
  }

  public boolean hRemove() throws Exception{
    return false;
  }

  @Override
  public int hGetRights() throws Exception{
    return 128;
  }

  
}
