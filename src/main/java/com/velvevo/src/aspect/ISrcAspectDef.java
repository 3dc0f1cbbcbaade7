package com.velvevo.src.aspect;

/**
 * Définition d'un aspect d'une source : le type de l'objet retourné par <code>ISrcAspectable.getAspect</code> et
 * la nature de l'accès que cet aspect ouvre (lecture/écriture du contenu, des propriétés, des métadonnées,
 * résolution de chemins...). Les wrappers de sources s'appuient sur ces informations pour savoir s'ils peuvent
 * déléguer l'aspect à la source sous-jacente et quels droits contrôler.
 */
public interface ISrcAspectDef<T> {

  /** Interface ou classe de l'objet retourné pour cet aspect. */
  public Class<T> getAspectClass();

  /**
   * Un aspect bijectif est lié à l'identité de l'objet qui le fournit (l'objet retourné est l'objet lui-même) :
   * il ne doit jamais être emprunté à une source sous-jacente.
   */
  public boolean isBijection();

  /** L'objet retourné est un <code>ISrcContent</code>. */
  public boolean canInstantiateSrcContent();

  /** L'objet retourné est un <code>ISrcNode</code>. */
  public boolean canInstantiateSrcNode();

  /**
   * The can* answers describe the access opened. SrcAspectDef derives rightsToCheck from them by
   * default, but its three-argument constructor sets rights independently, so the two need not
   * agree.
   */
  public boolean canReadContent();

  public boolean canWriteContent();

  public boolean canReadProperties();

  public boolean canWriteProperties();

  public boolean canReadMeta();

  public boolean canWriteMeta();

  /**
   * SrcAspectDef maps path resolution to the list right (2), not to read.
   */
  public boolean canResolvePath();

  /**
   * Droits (masque de bits de <code>IAccessRightsAspect.getRights()</code>) requis pour obtenir cet aspect.
   */
  public int rightsToCheck();

  /**
   * Indique si un aspect obtenu pour cette définition peut être utilisé là où <code>pDefinition</code> est demandée.
   */
  public boolean isUsableAs(ISrcAspectDef<?> pDefinition);

}
