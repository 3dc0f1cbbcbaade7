/*
 * Stands for a source that does not exist. Lookups from it return the shared NULL source or
 * element, reads and stream requests return null, sizes and dates return zero, and creating or
 * removing returns false, so code holding it can keep calling methods instead of testing for null.
 * No override reads a field, so each call gives the same answer.
 */
package com.velvevo.s.co.source;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Source inexistante (statut -1) : les lectures rendent null, les écritures et créations refusent, toute
 * source cherchée à partir d'elle est IHSource.NULL.
 */
public class HSourceNull extends HSource {

  private static final long serialVersionUID = 1L;

  @Override
  public IHSource hFindSource(String pPath) throws Exception {
    return IHSource.NULL;
  }

  @Override
  public IHSource hFindSourceFromFile(String pPath) throws Exception {
    return IHSource.NULL;
  }

  @Override
  public IHSource hFindRootSource(String pPath) throws Exception {
    return IHSource.NULL;
  }

  @Override
  public IHSourceElem hFindElemByPath(String pPath) throws Exception {
    return IHSourceElem.NULL;
  }

  @Override
  public IHSourceElem hFindElemByPathFromFile(String pPath) throws Exception {
    return IHSourceElem.NULL;
  }

  @Override
  public int hListSourceChilds(List pListToAppend) throws Exception {
    // -1 rather than 0 means no child list at all, which lets callers tell a missing source from
    // an empty folder; nothing is appended to pListToAppend.
    return -1;
  }

  @Override
  public List hGetNameChilds(int pStatusChilds, IHSourceFilterName pFilter) throws Exception {
    return null;
  }

  @Override
  public long hGetLastModifWithChilds() throws Exception {
    // Zero is not used as a date: HZipper only sets an entry time when the value is above 0.
    return 0;
  }

  @Override
  public InputStream hGetInputStream() throws Exception {
    return null;
  }

  @Override
  public int hGetSize() throws Exception {
    return 0;
  }

  // -1 : not existing
  @Override
  public int hGetStatus() throws Exception {
    // HZipper only zips status 1 (content read as a file) and 2 (children listed as a folder), so
    // this source adds no entry.
    return -1;
  }

  @Override
  public IHStream hTransform(HTransformParams pTransform) throws Exception {
    return null;
  }

  @Override
  public String hGetUrlFileFormat() throws Exception {
    return null;
  }

  @Override
  public String hGetUrlHttpFormat() throws Exception {
    return null;
  }

  @Override
  public OutputStream hGetOutputStream() throws Exception {
    return null;
  }

  @Override
  public OutputStream hGetOutputStreamAppend() throws Exception {
    return null;
  }

  @Override
  public boolean hNewFile() throws Exception {
    return false;
  }

  @Override
  public boolean hNewFolder() throws Exception {
    return false;
  }

  @Override
  public boolean hRemove() throws Exception {
    return false;
  }

  // status only
  @Override
  public int hGetRights() throws Exception {
    return 128;
  }
}
