package eu.velvevo.orient.recordstruct.value;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.IValueVisitor;

/**
 * Classe abstraite de base d'une value.
 * <ul>
 * <li>Fournit des implémentations par défaut des méthodes de IValue.
 * </ul>
 */
public abstract class ValueAbstract<T> implements IValue<T> {



  /**
   * Par défaut une Value n'est pas concernée par la persistance
   */
  @Override
  public void onPersist(PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {}

  /**
   * Par défaut l'appel de la méthode accept provoque l'appel de la méthode visitValue en fin d'arbre.
   */
  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    // This is a leaf, so the visitor's result is returned without descending any further.
    return pVisitor.visitValue(this).returnResult();
  }

  /**
   * Par défaut la copie est réalisé à l'aide de la méthode copyFrom()
   */
  @Override
  public <RET extends IValue<T>> RET copy(IValueOwnerAware pNewOwner, CopyObjective pObjective) {
    // The copy is a fresh value of the same struct, with a null pojo and pNewOwner as owner,
    // filled by copyFrom(). A subclass that overrides copyFrom() therefore gets a correct copy()
    // for free.
    return (RET)getStruct().toValue(null, pNewOwner).copyFrom(this, pObjective);
  }

  /**
   * Implémentation par défaut, sera redéfinie en fonction des besoins
   */
  @Override
  public <I> I getAdapted(Class<I> pInterface) {
    // Null means no adapter exists for pInterface, so callers must handle null.
    return null;
  }

  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    // Par défaut, l'event n'a pas d'effet sur la Value
  }
}
