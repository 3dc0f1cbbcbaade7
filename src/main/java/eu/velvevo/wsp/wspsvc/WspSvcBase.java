package eu.velvevo.wsp.wspsvc;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.co.univers.IWUnivers;

import eu.velvevo.commons.util.lang.ScException;

/**
 * Base des services d'atelier : le service déclaré par le type d'atelier (sans atelier) est cloné pour chaque atelier
 * chargé (cloneAndInitService). Un service de même code déclaré plus loin (option du type) remplace le précédent.
 */
public abstract class WspSvcBase implements IWspService.IWspServiceInternal, Cloneable {

  protected String fCode = null;

  /** Ancre des services de l'atelier (préfixe de leurs urls). */
  protected String fAnchor = null;

  protected IHWorkspace fWsp = null;

  public void setSvcCode(String pCode) {
    fCode = pCode;
  }

  @Override
  public String getSvcCode() {
    return fCode;
  }

  public String getAnchor() {
    return fAnchor;
  }

  /** L'atelier de ce service, null pour le service déclaré par le type. */
  public IHWorkspace getWorkspace() {
    return fWsp;
  }

  @Override
  public IWUnivers getUniverse() {
    return fWsp != null ? fWsp.hGetRepository().getUniverse() : null;
  }

  @Override
  public IWspService.IWspServiceInternal cloneAndInitService(String pAnchor, IHWorkspace pWsp) {
    try {
      // Object.clone is shallow: the clone shares every field of the declared service except
      // fAnchor and fWsp, set below.
      WspSvcBase vClone = (WspSvcBase) clone();
      vClone.fAnchor = pAnchor;
      vClone.fWsp = pWsp;
      return vClone;
    } catch (CloneNotSupportedException e) {
      // Cannot happen while this class implements Cloneable; wrapped as unchecked to fit the
      // interface signature.
      throw new ScException(e);
    }
  }

  @Override
  public IWspService.IWspServiceInternal overrideService(IWspService.IWspServiceInternal pExisting) {
    if (pExisting instanceof WspSvcBase) {
      WspSvcBase vExisting = (WspSvcBase) pExisting;
      // The overriding service takes the anchor and workspace of the one it replaces. An existing
      // service that is not a WspSvcBase is kept.
      return cloneAndInitService(vExisting.fAnchor, vExisting.fWsp);
    }
    return pExisting;
  }

  @Override
  public void initAndLinkServices() throws Exception {
  }

  @Override
  public void startService() throws Exception {
  }

  @Override
  public void unloadService() throws Exception {
  }

  @Override
  public String toString() {
    return getClass().getName() + "[" + fCode + "]";
  }
}
