package eu.velvevo.orient.recordstruct.link;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;

public interface ILink extends IAdaptable {

  /**
   * Key used for a link that has no explicit key.
   */
  String LINKKEY_DEFAULT = "";

  /**
   * @return l'Id du record portant le lien (le "linker").
   */
  ORID getLinkerId();

  /**
   * @return le record portant le lien.
   */
  <REC extends IRecordStruct<? extends IValue<?>>> REC getLinker();

  /**
   * @return l'Id du record lié.
   */
  ORID getLinkedId();

  /**
   * @return l'instance du record lié.
   */
  <REC extends IRecordStruct<? extends IValue<?>>> REC getLinked();

  /**
   * @return le {@link IValueLink} qui porte réellement le lien
   */
  IValueLink getLinkValueInLinker();

  /**
   * @return le {@link IValueRevLinks} qui retient ce lien dans le record lié.
   */
  IValueRevLinks<?> getRevLinksValueInLinked();

  /**
   * @return la clef (optionnelle) de ce lien.
   */
  String getLinkKey();

  /**
   * Internal view used to attach a link to the IValueLink that actually carries it in the linker
   * record.
   */
  public interface ILinkInternal extends ILink{
    /**
     * Called by LinkUtils.BinderLinkAndValueVisitor once a matching link value is found in the
     * linker.
     */
    void bindLinkValue(IValueLink pLinkValue);
  }
}
