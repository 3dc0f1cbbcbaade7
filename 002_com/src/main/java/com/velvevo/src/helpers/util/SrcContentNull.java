package com.velvevo.src.helpers.util;

import com.velvevo.src.helpers.base.SrcContentBase;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * <code>SrcContentNull</code> is a content interface considered as null value.
 * None feature and action is available for that content. The only special feature is
 * that this interface will never be <code>null</code>.
 * 
 */
public class SrcContentNull extends SrcContentBase {

  /**
   * Shared placeholder content: every query answers with a fixed empty value and every action does
   * nothing.
   */
  public SrcContentNull() {
  }
  
  @Override
  public List listChildrenNames(List pListToAppend, int pStatusChilds) {
    // Returns null, not the passed list, which is left untouched.
    return null;
  }

  @Override
  public long getTreeLastModif() {
    return 0;
  }

  @Override
  public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
    return null;
  }

  @Override
  public String getContentName() {
    // Empty name, never null.
    return "";
  }

  @Override
  public long getContentSize() {
    return 0;
  }
  
  @Override
  public int getContentStatus() {
    // -1 status. SrcContentTransform uses the same value for content with no output.
    return -1;
  }
  
  @Override
   public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
   return null;
  }

   @Override
   public boolean createAsFile(Object... pOptions) throws Exception {
    return false;
   }
   
   @Override
   public boolean createAsFolder(Object... pOptions) throws Exception {
     return false;
   }

   @Override
   public boolean removeSrc() throws Exception {
     return false;
   }

  @Override
  public String toString() {
    // Fixed text, so every instance prints the same.
    return "<srcContent type=\"null\"/>";
  }
}
