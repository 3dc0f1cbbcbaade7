/*
 * Adds a rights bitmask to the back-end front end. Each guarded operation tests its bit and throws
 * WNotAllowedException when the bit is clear, before delegating to the superclass. The code uses
 * bit 1 for reading content, 2 for listing children and 4 for writing. Bits 8 and 0x10 are for
 * removing files and folders, 0x20 and 0x40 for creating files and folders, and 0x80 for status,
 * size and dates. Children made by wGetChild carry the same mask, and hGetRights reports the mask
 * instead of the back end's rights.
 */
package com.velvevo.s.co.sourcerel;

import com.velvevo.s.co.source.IHAliasResolver;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.co.source.IHSourceFilter;
import com.velvevo.s.co.source.IHSourceFilterName;
import com.velvevo.s.co.source.IHSourceServer;
import com.velvevo.s.co.source.WNotAllowedException;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.List;

public class WSourceRelFrontEndWithRights extends WSourceRelFrontEnd {

  /**
   * Defaults to 255, all eight bits set; both constructors overwrite it.
   */
  protected int fRightsAllowed = 255;

  public WSourceRelFrontEndWithRights(IHSourceServer pBackEnd, String pUriBackEnd, int pRights) {
    super(pBackEnd, pUriBackEnd);
    fRightsAllowed = pRights;
  }
  
  public WSourceRelFrontEndWithRights(IHSourceServer pBackEnd, String pUriBackEnd, IHAliasResolver pAlias, int pRights) {
    super(pBackEnd, pUriBackEnd, pAlias);
    fRightsAllowed = pRights;
  }
  
  protected IWSourceRel wGetChild(String pName) throws Exception {
    // The child gets the same mask, but it is built with the constructor that sets no alias
    // resolver.
    return new WSourceRelFrontEndWithRights(fBackEnd, new StringBuilder(fBackEndUri.length() + 1 + pName.length()).append(fBackEndUri).append('/').append(pName)
        .toString(), fRightsAllowed).wInit(fStockSpace, this);
  }

  public int hGetRights() throws Exception {
    // Returns the mask as set, without consulting the back-end element's own rights.
    return fRightsAllowed;
  }

  public void hCopyFrom(IHSource pFrom) throws Exception {
    // Only delegates; no bit is tested for copying.
    super.hCopyFrom(pFrom);
  }

  /**
   * Un move exige les droits de suppression correspondant au type de la source d'origine.
   */
  public void hMoveFrom(IHSource pFrom) throws Exception {
    // The bits are tested against the moved element's status. A file needs bit 8, and a folder
    // needs 0x10, plus 8 if it has children. Other statuses are not checked here.
    int vStatus = pFrom.hGetStatus();
    if (vStatus == 1) {
      if ((fRightsAllowed & 8) == 0) throw new WNotAllowedException();
    }
    else if (vStatus == 2) {
      if ((fRightsAllowed & 0x10) == 0) throw new WNotAllowedException();
      if ((fRightsAllowed & 8) == 0) {
        // With mask 0x10 alone, an empty folder can be moved, but a folder with a single child
        // throws.
        if (pFrom.hGetNameChilds(0, null).size() > 0) throw new WNotAllowedException();
      }
    }
    super.hMoveFrom(pFrom);
  }
  
  public int hListSourceChilds(List pListToAppend) throws Exception {
    // Listing source children needs bit 2, as do the name lists of hGetNameChilds.
    if ((fRightsAllowed & 2) == 0) throw new WNotAllowedException();
    return super.hListSourceChilds(pListToAppend);
  }

  public int hListSourceChilds(List pListToAppend, IHSourceFilter pFilter) throws Exception {
    if ((fRightsAllowed & 2) == 0) throw new WNotAllowedException();
    return super.hListSourceChilds(pListToAppend, pFilter);
  }
  
  public String hNewRandomFile(String pPrefix, String pSuffix) throws Exception {
    // Random files count as file creation (0x20), and random folders as folder creation (0x40).
    if ((fRightsAllowed & 0x20) == 0) throw new WNotAllowedException();
    return super.hNewRandomFile(pPrefix, pSuffix);
  }
  
  public String hNewRandomFolder(String pPrefixUri) throws Exception {
    if ((fRightsAllowed & 0x40) == 0) throw new WNotAllowedException();
    return super.hNewRandomFolder(pPrefixUri);
  }
  
  public InputStream hGetInputStream() throws Exception {
    if ((fRightsAllowed & 1) == 0) throw new WNotAllowedException();
    return super.hGetInputStream();
  }
  
  public Reader hGetReader() throws Exception {
    if ((fRightsAllowed & 1) == 0) throw new WNotAllowedException();
    return super.hGetReader();
  }
  
  public long hGetLastModifWithChilds() throws Exception {
    // Dates that include children need the listing bit 2 as well as 0x80.
    if ((fRightsAllowed & 0x80) == 0 || (fRightsAllowed & 2) == 0) throw new WNotAllowedException();
    return super.hGetLastModifWithChilds();
  }
  
  public long hGetLastModif() throws Exception {
    if ((fRightsAllowed & 0x80) == 0) throw new WNotAllowedException();
    return super.hGetLastModif();
  }
  public int hGetSize() throws Exception {
    if ((fRightsAllowed & 0x80) == 0) throw new WNotAllowedException();
    return super.hGetSize();
  }
  public int hGetStatus() throws Exception {
    if ((fRightsAllowed & 0x80) == 0) throw new WNotAllowedException();
    return super.hGetStatus();
  }
  
  public IHStream hTransform(HTransformParams pTransform) throws Exception {
    // Transform is gated by the read bit 1, the same as hGetInputStream and hReadObject.
    if ((fRightsAllowed & 1) == 0) throw new WNotAllowedException();
    return super.hTransform(pTransform);
  }

  public List hGetNameChilds(int pStatusChilds, IHSourceFilterName pFilter) throws Exception {
    if ((fRightsAllowed & 2) == 0) throw new WNotAllowedException();
    return super.hGetNameChilds(pStatusChilds, pFilter);
  }

  
  /**
   * Exige le droit d'écriture, ainsi que celui de création si l'élément n'existe pas encore.
   */
  public OutputStream hGetOutputStream() throws Exception {
    if ((fRightsAllowed & 4) == 0) throw new WNotAllowedException();
    // A status of -1 also requires the create bit 0x20. With mask 5 (bits 1 and 4), an element of
    // status 1 can be read and overwritten, but writing where the status is -1 throws. The status
    // is read from fSourceElem directly, so the 0x80 check of hGetStatus does not apply.
    if (((fRightsAllowed & 0x20) == 0) && (fSourceElem.hGetStatus() == -1)) throw new WNotAllowedException();
    return super.hGetOutputStream();
  }
  
  public OutputStream hGetOutputStreamAppend() throws Exception {
    if ((fRightsAllowed & 4) == 0) throw new WNotAllowedException();
    if (((fRightsAllowed & 0x20) == 0) && (fSourceElem.hGetStatus() == -1)) throw new WNotAllowedException();
    return super.hGetOutputStreamAppend();
  }
  
  public Writer hGetWriter() throws Exception {
    if ((fRightsAllowed & 4) == 0) throw new WNotAllowedException();
    if (((fRightsAllowed & 0x20) == 0) && (fSourceElem.hGetStatus() == -1)) throw new WNotAllowedException();
    return super.hGetWriter();
  }
  
  public Writer hGetWriterAppend() throws Exception {
    if ((fRightsAllowed & 4) == 0) throw new WNotAllowedException();
    if (((fRightsAllowed & 0x20) == 0) && (fSourceElem.hGetStatus() == -1)) throw new WNotAllowedException();
    return super.hGetWriterAppend();
  }
  
  public Object hReadObject() throws Exception {
    if ((fRightsAllowed & 1) == 0) throw new WNotAllowedException();
    return super.hReadObject();
  }
  
  public void hWriteObject(Object pObject) throws Exception {
    if ((fRightsAllowed & 4) == 0) throw new WNotAllowedException();
    if (((fRightsAllowed & 0x20) == 0) && (fSourceElem.hGetStatus() == -1)) throw new WNotAllowedException();
    super.hWriteObject(pObject);
  }
  
  
  
  public boolean hNewFile() throws Exception {
    if ((fRightsAllowed & 0x20) == 0) throw new WNotAllowedException();
    return super.hNewFile();
  }
  public boolean hNewFolder() throws Exception {
    if ((fRightsAllowed & 0x40) == 0) throw new WNotAllowedException();
    return super.hNewFolder();
  }
  
  
  /**
   * Exige les droits de suppression correspondant au type de l'élément.
   */
  public boolean hRemove() throws Exception {
    // Status and children are read from fSourceElem directly, so bits 0x80 and 2 are not required.
    // The bit rules match hMoveFrom but apply to this element.
    int vStatus = fSourceElem.hGetStatus();
    if (vStatus == 1) {
      if ((fRightsAllowed & 8) == 0) throw new WNotAllowedException();
    }
    else if (vStatus == 2) {
      if ((fRightsAllowed & 0x10) == 0) throw new WNotAllowedException();
      if ((fRightsAllowed & 8) == 0) {
        if (fSourceElem.hGetNameChilds(0, null).size() > 0) throw new WNotAllowedException();
      }
    }
    return super.hRemove();
  }
  
}
