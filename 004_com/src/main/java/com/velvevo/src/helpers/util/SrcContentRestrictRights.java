/*
 * Wraps another content and gates each delegated call on a rights bit mask, throwing
 * ScSecurityError when the needed bit is clear. Most reads need bit 1, child listing bit 2, output
 * streams bit 4, removal bit 8, file creation 0x20 and folder creation 0x40. getContentName,
 * toString, equals and hashCode pass through unchecked. The wrapper answers the access-rights
 * aspect itself, and getRights reports its own mask intersected with what the wrapped content
 * allows.
 */
package com.velvevo.src.helpers.util;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.rights.IAccessRightsAspect;
import com.velvevo.src.feature.rights.SrcFeatureRights;

import eu.velvevo.commons.security.ScSecurityError;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class SrcContentRestrictRights implements ISrcContent, IAccessRightsAspect {

  protected ISrcContent fSubSource = null;
  /**
   * 511 sets the nine low bits, covering every bit tested below; the constructor always overwrites
   * it.
   */
  protected int fRights = 511;

  public SrcContentRestrictRights(final ISrcContent pSource, final int pRights) {
    this.fSubSource = pSource;
    this.fRights = pRights;
  }


  @Override
  public Object getAspect(final ISrcAspectDef pDefinition) {
    // Compared by identity; the wrapper supplies this aspect itself so callers see its restricted
    // mask, not the wrapped content's.
    if (pDefinition == IAccessRightsAspect.TYPE) {
      return this;
    }
    // An aspect the wrapped content lacks yields null with no rights check; one it has is returned
    // only if SrcFeatureRights allows this wrapper the rights the definition asks for.
    final Object vResult = this.fSubSource.getAspect(pDefinition);
    if (vResult != null) {
      if (SrcFeatureRights.isAllowed(this, pDefinition.rightsToCheck())) {
        return vResult;
      } else {
        throw new ScSecurityError();
      }
    }
    return null;
  }

  @Override
  public boolean equals(final Object obj) {
    // Equality and hash both come from the wrapped content, so they stay consistent with each
    // other.
    return this.fSubSource.equals(obj);
  }

  @Override
  public int hashCode() {
    return this.fSubSource.hashCode();
  }

  @Override
  public String getContentName() {
    return this.fSubSource.getContentName();
  }

  @Override
  public String getContentType() {
    // Example: with fRights 5, bits 1 and 4, this read succeeds while listChildrenNames, needing
    // bit 2, throws.
    if ((this.fRights & 1) != 0) {
      return this.fSubSource.getContentType();
    } else {
      throw new ScSecurityError();
    }
  }

  @Override
  public InputStream newInputStream(final boolean pEnsureBuffered) throws Exception {
    if ((this.fRights & 1) != 0) {
      return this.fSubSource.newInputStream(pEnsureBuffered);
    } else {
      throw new ScSecurityError();
    }
  }


  @Override
  public long getLastModif() {
    if ((this.fRights & 1) != 0) {
      return this.fSubSource.getLastModif();
    } else {
      throw new ScSecurityError();
    }
  }


  @Override
  public long getTreeLastModif() {
    // Unlike the other reads, this asks SrcFeatureRights with mask 3, bits 1 and 2 together,
    // instead of testing fRights directly.
    if (SrcFeatureRights.isAllowed(this, 3)) {
      return this.fSubSource.getTreeLastModif();
    } else {
      throw new ScSecurityError();
    }
  }

  @Override
  public List listChildrenNames(final List pListToAppend, final int pStatusChilds) {
    if ((this.fRights & 2) != 0) {
      return this.fSubSource.listChildrenNames(pListToAppend, pStatusChilds);
    } else {
      throw new ScSecurityError();
    }
  }

  @Override
  public OutputStream newOutputStream(final boolean pEnsureBuffered) throws Exception {
    if ((this.fRights & 4) != 0) {
      return this.fSubSource.newOutputStream(pEnsureBuffered);
    } else {
      throw new ScSecurityError();
    }
  }

  @Override
  public int getRights() {
    // Example: own mask 511 and wrapped content allowing 3 give 3.
    return this.fRights & SrcFeatureRights.getAllowedRights(this.fSubSource);
  }

  @Override
  public long getContentSize() {
    if ((this.fRights & 1) != 0) {
      return this.fSubSource.getContentSize();
    } else {
      throw new ScSecurityError();
    }
  }

  @Override
  public int getContentStatus() {
    if ((this.fRights & 1) != 0) {
      return this.fSubSource.getContentStatus();
    } else {
      throw new ScSecurityError();
    }
  }

  @Override
  public boolean createAsFile(final Object... pOptions) {
    if ((this.fRights & 0x20) != 0) {
      return this.fSubSource.createAsFile(pOptions);
    } else {
      throw new ScSecurityError();
    }
  }

  @Override
  public boolean createAsFolder(final Object... pOptions) {
    if ((this.fRights & 0x40) != 0) {
      return this.fSubSource.createAsFolder(pOptions);
    } else {
      throw new ScSecurityError();
    }
  }

  @Override
  public boolean removeSrc() {
    // Only statuses 1 and 2 reach the rights check; any other status returns false without
    // consulting bit 8 or calling the wrapped content.
    switch (this.fSubSource.getContentStatus()) {
      case 1:
      case 2:
        if ((this.fRights & 8) != 0) {
          return this.fSubSource.removeSrc();
        }
        throw new ScSecurityError();
      default:
        return false;
    }
  }

  @Override
  public String toString() {
    return this.fSubSource.toString();
  }

}
