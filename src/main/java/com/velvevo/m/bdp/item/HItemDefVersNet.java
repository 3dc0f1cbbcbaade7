package com.velvevo.m.bdp.item;

/**
 * Un item et ses liens retenus par une requête réseau (IHReqItNet) : une liste chaînée de pointeurs vers d'autres
 * items, dans l'ordre d'ajout.
 */
public class HItemDefVersNet {

  /**
   * Un lien vers un autre item. fUriDest est internée : deux pointeurs vers le même item portent la même instance.
   */
  public static class HPointer {
    /** Nom du lien (interné). */
    public String fName;
    /** Uri de l'item lié (internée). */
    public String fUriDest;
    /**
     * null on the last pointer of the list.
     */
    public HPointer fNextPointer = null;

    public HPointer(String pName, String pUriDest) {
      fName = pName != null ? pName.intern() : null;
      fUriDest = pUriDest != null ? pUriDest.intern() : null;
    }
  }

  protected String fSrcUri;

  public HPointer fFirstPointer = null;

  protected HPointer fLastPointer = null;

  public HItemDefVersNet(String pSrcUri) {
    // Interned like the pointer uris, so equal uris share one instance.
    fSrcUri = pSrcUri != null ? pSrcUri.intern() : null;
  }

  public String getSrcUri() {
    return fSrcUri;
  }

  /**
   * Ajoute un pointeur en fin de liste.
   */
  public HPointer addPointer(String pName, String pUriDest) {
    HPointer vPointer = new HPointer(pName, pUriDest);
    // fLastPointer keeps each addition constant time; fFirstPointer is set only by the first
    // addition.
    if (fLastPointer == null) fFirstPointer = vPointer;
    else fLastPointer.fNextPointer = vPointer;
    fLastPointer = vPointer;
    return vPointer;
  }

  @Override
  public String toString() {
    return "<itemNet uri=\"" + fSrcUri + "\"/>";
  }
}
