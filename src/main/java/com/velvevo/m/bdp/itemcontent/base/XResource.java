/*
 * Holds one item resource as a plain mutable record. Each setter stores its value as given, and
 * the matching getter returns it without checks or copies, so whoever fills it keeps the fields
 * consistent.
 */
package com.velvevo.m.bdp.itemcontent.base;

import com.velvevo.m.bdp.itemcontent.IHResource;

import java.io.InputStream;
import java.util.Date;

/**
 * Ressource d'item remplie par le dépôt (HContentAccessFs).
 */
public class XResource implements IHResource {

  protected String fUriItem;
  protected String fUriRes;
  /**
   * Defaults to a file resource until hSetIsFolder(true) is called.
   */
  protected boolean fIsFolder = false;
  protected Date fLastModif;
  /**
   * Stays -1 until hSetLength is called, so callers get -1 when no length was set.
   */
  protected long fLength = -1;
  protected int fRights;
  /**
   * The getter returns this same stream object each time, not a fresh one.
   */
  protected InputStream fInputStream;
  protected String fContentType;

  @Override
  public String hGetUriItem() {
    return fUriItem;
  }

  public void hSetUriItem(String pUriItem) {
    fUriItem = pUriItem;
  }

  @Override
  public String hGetUriRes() {
    return fUriRes;
  }

  public void hSetUriRes(String pUriRes) {
    fUriRes = pUriRes;
  }

  @Override
  public boolean hIsFolder() {
    return fIsFolder;
  }

  public void hSetIsFolder(boolean pIsFolder) {
    fIsFolder = pIsFolder;
  }

  @Override
  public Date hGetLastModif() {
    return fLastModif;
  }

  /**
   * The Date is kept by reference, so later changes to the caller's Date object show through
   * hGetLastModif.
   */
  public void hSetLastModif(Date pLastModif) {
    fLastModif = pLastModif;
  }

  @Override
  public long hGetLength() {
    return fLength;
  }

  public void hSetLength(long pLength) {
    fLength = pLength;
  }

  @Override
  public int hGetRights() {
    return fRights;
  }

  public void hSetRights(int pRights) {
    fRights = pRights;
  }

  @Override
  public InputStream hGetInputStream() {
    return fInputStream;
  }

  public void hSetInputStream(InputStream pInputStream) {
    fInputStream = pInputStream;
  }

  @Override
  public String hGetContentType() {
    return fContentType;
  }

  public void hSetContentType(String pContentType) {
    fContentType = pContentType;
  }
}
