/*
 * Parses and builds principal references made of four parts: an agent bag id ending in ';', an
 * optional node id, an optional role, and an optional axis. getAgtPrincRef splits a character
 * sequence into these parts. AgtPrincRef stores them separately and acts as a CharSequence whose
 * text is their concatenation, bag id then node id then "_"+role then "_A"+axis, without building
 * that string except in toString and subSequence. The helper converters turn empty parts into
 * null, so an empty part and a missing part are the same.
 */
package eu.velvevo.core.agt.impl;

import com.velvevo.s.fw.utils.HCharSeqUtil;

import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.core.agt.IAgtPrincRef;

public class AgtPrincRefFactory {

  /**
   * Return an IAgtPrincRef from a CharSequence.
   * <ul>The CharSequence will be analysed (see {@link IAgtPrincRef}):
   * <li>agtBagId : contains all until the last ';' included.</li>
   * <li>nodeId : whatever between the ';' and the first following '_' (be aware that could be void), or all after the ';' if no '_'.</li>
   * <li>role : whatever after that '_', up to the next '_' if any, unless it starts with 'A'.</li>
   * <li>axis : whatever after the '_A' that follows the node or the role.</li>
   * </ul>
   * When no ';' or when ';' is the last char, all is agtBagId, other elements are null.
   */
  public static IAgtPrincRef getAgtPrincRef(CharSequence pAgtPrincRef) {
    if (pAgtPrincRef == null) return null;
    // An existing reference is returned as the same object, without copying.
    if (pAgtPrincRef instanceof IAgtPrincRef) {
      return (IAgtPrincRef) pAgtPrincRef;
    }
    int vLen = pAgtPrincRef.length();
    if (vLen == 0) return null;
    // This is the index just after the last ';'. It is 0 when there is no ';', and vLen when ';'
    // is the last character.
    int vEndAgtId = HCharSeqUtil.lastIndexOf(pAgtPrincRef, ';', vLen - 1) + 1;
    if ((vEndAgtId == 0) || (vEndAgtId == vLen)) { // all is agtBagId
      return new AgtPrincRef(pAgtPrincRef.toString(), null, null, null);
    } else {
      String vAgtBagId = pAgtPrincRef.subSequence(0, vEndAgtId).toString();
      // Example "b;n_r_Ax": the bag id is "b;", and the first '_' after it is at 3, so the node is
      // "n".
      int vEndIdNode = HCharSeqUtil.indexOf(pAgtPrincRef, '_', vEndAgtId);
      if (vEndIdNode < 0) { // all is node
        return new AgtPrincRef(vAgtBagId, pAgtPrincRef.subSequence(vEndAgtId, vLen).toString(), null, null);
      } else { // There is a node and some role or axis
        // When '_' directly follows the ';', as in "b;_Ax", the node id is null.
        String vNodeId = vEndIdNode == vEndAgtId ? null : pAgtPrincRef.subSequence(vEndAgtId, vEndIdNode).toString();
        // A segment after the node that starts with 'A' is always read as an axis, so a role
        // beginning with 'A' cannot be parsed back. In "b;_Ax" the axis is "x".
        if (pAgtPrincRef.charAt(vEndIdNode + 1) == 'A') { // There is not role
          return new AgtPrincRef(vAgtBagId, vNodeId, null, getAxisAsString(pAgtPrincRef.subSequence(vEndIdNode + 2, vLen)));
        } else {
          int vEndRole = HCharSeqUtil.indexOf(pAgtPrincRef, '_', vEndIdNode + 1);
          if (vEndRole < 0) { // There is no axis
            return new AgtPrincRef(vAgtBagId, vNodeId, getRoleAsString(pAgtPrincRef.subSequence(vEndIdNode + 1, vLen)), null);
          } else { // There is all
            // In "b;n_r_Ax" the role ends at the '_' at 5, and the axis starts two characters
            // later, after "_A", giving "x".
            return new AgtPrincRef(vAgtBagId, vNodeId, getRoleAsString(pAgtPrincRef.subSequence(vEndIdNode + 1, vEndRole)), getAxisAsString(pAgtPrincRef.subSequence(vEndRole + 2, vLen)));
          }
        }
      }
    }
  }

  /**
   * Empty sequences passed for node, role or axis become null, so none of them appears in the
   * text.
   */
  public static IAgtPrincRef newAgtPrincRef(String pAgtBagId, CharSequence pNodeId, CharSequence pRole, CharSequence pAxis) {
    return new AgtPrincRef(pAgtBagId, getNodeIdAsString(pNodeId), getRoleAsString(pRole), getAxisAsString(pAxis));
  }

  /**
   * A String is returned unchanged. Any other CharSequence is converted and interned, so equal
   * axes built from buffers share one instance.
   */
  public static String getAxisAsString(CharSequence pAxis) {
    if ((pAxis == null) || (pAxis.length() == 0)) return null;
    if (pAxis.getClass() == String.class) {
      return (String) pAxis;
    } else {
      return pAxis.toString().intern();
    }
  }

  public static String getRoleAsString(CharSequence pRole) {
    if ((pRole == null) || (pRole.length() == 0)) return null;
    if (pRole.getClass() == String.class) {
      return (String) pRole;
    } else {
      return pRole.toString().intern();
    }
  }

  /**
   * Unlike roles and axes, node ids are not interned.
   */
  public static String getNodeIdAsString(CharSequence pNodeId) {
    if ((pNodeId == null) || (pNodeId.length() == 0)) return null;
    return pNodeId.toString();
  }

  public static class AgtPrincRef implements IAgtPrincRef {
    protected String fAgtBagId, fNodeId, fRole, fAxis;
    /**
     * 0 means the hash is not yet computed. A reference whose real hash is 0 recomputes it on
     * every call.
     */
    protected int fHashCode = 0;

    public AgtPrincRef(String pAgtBagId, String pNodeId, String pRole, String pAxis) {
      fAgtBagId = pAgtBagId;
      fNodeId = pNodeId;
      fRole = pRole;
      fAxis = pAxis;
      // A ';' is appended only when another part is present, so the concatenated text always keeps
      // the separator that getAgtPrincRef searches for.
      if (((fNodeId != null) || (fRole != null) || (fAxis != null)) && (fAgtBagId.charAt(fAgtBagId.length() - 1) != ';')) {
        fAgtBagId = fAgtBagId + ';';
      }
    }

    @Override
    public String getAgtBagId() {
      return fAgtBagId;
    }

    @Override
    public String getNodeId() {
      return fNodeId;
    }

    @Override
    public String getRole() {
      return fRole;
    }

    @Override
    public String getAxis() {
      return fAxis;
    }

    @Override
    public IAgtPrincRef switchAxis(CharSequence pAxis) {
      // Like the other switch methods, this returns a new reference and leaves this one unchanged;
      // node and role are kept.
      return new AgtPrincRef(fAgtBagId, fNodeId, fRole, getAxisAsString(pAxis));
    }

    @Override
    public IAgtPrincRef switchRole(CharSequence pRole, CharSequence pAxis) {
      return new AgtPrincRef(fAgtBagId, fNodeId, getRoleAsString(pRole), getAxisAsString(pAxis));
    }

    @Override
    public IAgtPrincRef switchNode(CharSequence pNodeId, CharSequence pRole, CharSequence pAxis) {
      return new AgtPrincRef(fAgtBagId, getNodeIdAsString(pNodeId), getRoleAsString(pRole), getAxisAsString(pAxis));
    }

    @Override
    public void writeTo(Appendable pTarget) throws Exception {
      pTarget.append(fAgtBagId);
      if (fNodeId != null) {
        pTarget.append(fNodeId);
      }
      if (fRole != null) {
        pTarget.append('_');
        pTarget.append(fRole);
      }
      if (fAxis != null) {
        pTarget.append('_');
        pTarget.append('A');
        pTarget.append(fAxis);
      }
    }

    @Override
    public char charAt(int pIndex) {
      // The index walks the segments in toString's order. For "b;n_r_Ax", index 3 is past "b;" (2)
      // and "n" (1), leaving 0 in the role segment, which is its leading '_'.
      if (pIndex < fAgtBagId.length()) return fAgtBagId.charAt(pIndex);
      pIndex -= fAgtBagId.length();
      if (fNodeId != null) {
        if (pIndex < fNodeId.length()) return fNodeId.charAt(pIndex);
        pIndex -= fNodeId.length();
      }
      if (fRole != null) {
        if (pIndex == 0) return '_';
        pIndex -= 1;
        if (pIndex < fRole.length()) return fRole.charAt(pIndex);
        pIndex -= fRole.length();
      }
      if (fAxis != null) {
        if (pIndex == 0) return '_';
        if (--pIndex == 0) return 'A';
        pIndex -= 1;
        return fAxis.charAt(pIndex);
      }
      throw new IndexOutOfBoundsException(pIndex + " in '" + toString() + "'");
    }

    @Override
    public int length() {
      // The same layout as charAt: for "b;n_r_Ax" this gives 2+1+(1+1)+(1+2)=8.
      int vLen = fAgtBagId.length();
      if (fNodeId != null) {
        vLen += fNodeId.length();
      }
      if (fRole != null) {
        vLen += fRole.length() + 1;
      }
      if (fAxis != null) {
        vLen += fAxis.length() + 2;
      }
      return vLen;
    }

    @Override
    public CharSequence subSequence(int pStart, int pEnd) {
      return toString().subSequence(pStart, pEnd);
    }

    @Override
    public int hashCode() {
      int vHash = fHashCode;
      if (vHash == 0) {
        // The polynomial continues from the bag id's String hash over the remaining characters, so
        // the result equals toString().hashCode() without building the string.
        vHash = fAgtBagId.hashCode();
        if (fNodeId != null) {
          for (int i = 0, vLen = fNodeId.length(); i < vLen; i++) {
            vHash = 31 * vHash + fNodeId.charAt(i);
          }
        }
        if (fRole != null) {
          vHash = 31 * vHash + '_';
          for (int i = 0, vLen = fRole.length(); i < vLen; i++) {
            vHash = 31 * vHash + fRole.charAt(i);
          }
        }
        if (fAxis != null) {
          vHash = 31 * vHash + '_';
          vHash = 31 * vHash + 'A';
          for (int i = 0, vLen = fAxis.length(); i < vLen; i++) {
            vHash = 31 * vHash + fAxis.charAt(i);
          }
        }
        fHashCode = vHash;
      }
      return fHashCode;
    }

    @Override
    public boolean equals(Object pObj) {
      if (pObj == null) return false;
      // The hash check rejects most unequal objects cheaply. Another IAgtPrincRef implementation
      // is equal only if its hashCode gives this same value. A String with the same text has the
      // same hash but fails the next check.
      if (hashCode() != pObj.hashCode()) return false;
      if (!(pObj instanceof IAgtPrincRef)) return false;
      IAgtPrincRef vOther = (IAgtPrincRef) pObj;
      if (!fAgtBagId.equals(vOther.getAgtBagId())) return false;
      String vOtherNodeId = vOther.getNodeId();
      if (fNodeId == null) {
        if (vOtherNodeId != null) return false;
      } else if (!fNodeId.equals(vOtherNodeId)) return false;
      String vOtherAxis = vOther.getAxis();
      if (fAxis == null) {
        if (vOtherAxis != null) return false;
      } else if (!fAxis.equals(vOtherAxis)) return false;
      String vOtherRole = vOther.getRole();
      if (fRole == null) {
        if (vOtherRole != null) return false;
      } else if (!fRole.equals(vOtherRole)) return false;
      return true;
    }

    @Override
    public String toString() {
      // The builder comes from a shared pool and is handed back through
      // getStringAndFreeStringBuilder, so vSb must not be used after that call.
      StringBuilder vSb = PoolBuffers.popStringBuilder();
      vSb.append(fAgtBagId);
      if (fNodeId != null) {
        vSb.append(fNodeId);
      }
      if (fRole != null) {
        vSb.append('_');
        vSb.append(fRole);
      }
      if (fAxis != null) {
        vSb.append('_');
        vSb.append('A');
        vSb.append(fAxis);
      }
      return PoolBuffers.getStringAndFreeStringBuilder(vSb);
    }

    @Override
    public String getAsString() {
      return toString();
    }
  }
}
