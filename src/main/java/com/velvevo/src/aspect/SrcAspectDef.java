package com.velvevo.src.aspect;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;

/**
 * Implémentation de base d'une définition d'aspect. Les instances sont destinées à être des singletons
 * (constantes <code>TYPE</code> des interfaces d'aspect), comparées par identité.
 * <p>
 * Les capacités de l'aspect sont données par un masque de <code>FLAG_*</code>. Les droits à contrôler sont, par
 * défaut, déduits de ces capacités : lecture (1) pour toute lecture, liste des enfants (2) pour la résolution de
 * chemin, écriture (4) pour toute écriture.
 * </p>
 */
public class SrcAspectDef<T> implements ISrcAspectDef<T> {

  /**
   * Each flag is a distinct bit so flags combine with |. Bijection adds no right.
   */
  public static final int FLAG_BIJECTION = 0x01;
  public static final int FLAG_READ_CONTENT = 0x02;
  public static final int FLAG_WRITE_CONTENT = 0x04;
  public static final int FLAG_READ_PROPERTIES = 0x08;
  public static final int FLAG_WRITE_PROPERTIES = 0x10;
  public static final int FLAG_READ_META = 0x20;
  public static final int FLAG_WRITE_META = 0x40;
  public static final int FLAG_RESOLVE_PATH = 0x80;

  /** Droits : lecture du contenu, des propriétés et métadonnées. */
  public static final int RIGHT_READ = 0x01;
  /** Droits : liste et résolution des enfants. */
  public static final int RIGHT_LIST = 0x02;
  /** Droits : écriture. */
  public static final int RIGHT_WRITE = 0x04;

  protected final Class<T> fAspectClass;

  protected final int fFlags;

  /**
   * Derived from fFlags unless given explicitly to the three-argument constructor.
   */
  protected final int fRightsToCheck;

  /** Aspect sans capacité particulière (ne donne accès ni au contenu ni aux propriétés). */
  public SrcAspectDef(Class<T> pAspectClass) {
    // Flags 0 give rights 0, so nothing is checked for this aspect.
    this(pAspectClass, 0);
  }

  public SrcAspectDef(Class<T> pAspectClass, int pFlags) {
    this(pAspectClass, pFlags, xDefaultRights(pFlags));
  }

  public SrcAspectDef(Class<T> pAspectClass, int pFlags, int pRightsToCheck) {
    fAspectClass = pAspectClass;
    fFlags = pFlags;
    fRightsToCheck = pRightsToCheck;
  }

  /**
   * Examples: READ_META | WRITE_META (0x60) gives 1 | 4 = 5; RESOLVE_PATH alone (0x80) gives 2;
   * BIJECTION alone (0x01) gives 0.
   */
  protected static int xDefaultRights(int pFlags) {
    int vRights = 0;
    if ((pFlags & (FLAG_READ_CONTENT | FLAG_READ_PROPERTIES | FLAG_READ_META)) != 0) vRights |= RIGHT_READ;
    if ((pFlags & FLAG_RESOLVE_PATH) != 0) vRights |= RIGHT_LIST;
    if ((pFlags & (FLAG_WRITE_CONTENT | FLAG_WRITE_PROPERTIES | FLAG_WRITE_META)) != 0) vRights |= RIGHT_WRITE;
    return vRights;
  }

  @Override
  public Class<T> getAspectClass() {
    return fAspectClass;
  }

  @Override
  public boolean isBijection() {
    return (fFlags & FLAG_BIJECTION) != 0;
  }

  @Override
  public boolean canInstantiateSrcContent() {
    // Decided by the aspect class alone, whatever the flags.
    return ISrcContent.class.isAssignableFrom(fAspectClass);
  }

  @Override
  public boolean canInstantiateSrcNode() {
    return ISrcNode.class.isAssignableFrom(fAspectClass);
  }

  @Override
  public boolean canReadContent() {
    return (fFlags & FLAG_READ_CONTENT) != 0;
  }

  @Override
  public boolean canWriteContent() {
    return (fFlags & FLAG_WRITE_CONTENT) != 0;
  }

  @Override
  public boolean canReadProperties() {
    return (fFlags & FLAG_READ_PROPERTIES) != 0;
  }

  @Override
  public boolean canWriteProperties() {
    return (fFlags & FLAG_WRITE_PROPERTIES) != 0;
  }

  @Override
  public boolean canReadMeta() {
    return (fFlags & FLAG_READ_META) != 0;
  }

  @Override
  public boolean canWriteMeta() {
    return (fFlags & FLAG_WRITE_META) != 0;
  }

  @Override
  public boolean canResolvePath() {
    return (fFlags & FLAG_RESOLVE_PATH) != 0;
  }

  @Override
  public int rightsToCheck() {
    return fRightsToCheck;
  }

  /**
   * Une définition est utilisable comme une autre si c'est la même, ou si l'objet qu'elle fournit est du type
   * que l'autre fournit (un <code>ISrcNode</code> est utilisable comme <code>ISrcContent</code>), sans ouvrir
   * plus d'accès que l'autre.
   */
  @Override
  public boolean isUsableAs(ISrcAspectDef<?> pDefinition) {
    if (pDefinition == this) return true;
    if (pDefinition == null) return false;
    // Every right this definition checks must also be checked by the other. A read+write
    // definition (5) is not usable as a read-only one (1), since 5 & ~1 = 4. Flags, including
    // bijection, are not compared.
    return pDefinition.getAspectClass().isAssignableFrom(fAspectClass) && (fRightsToCheck & ~pDefinition.rightsToCheck()) == 0;
  }

  @Override
  public String toString() {
    return "aspect:" + fAspectClass.getName();
  }
}
