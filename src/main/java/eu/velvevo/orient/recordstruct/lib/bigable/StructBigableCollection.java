package eu.velvevo.orient.recordstruct.lib.bigable;

import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.tree.StructTree;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.ExtendedStructId;
import eu.velvevo.orient.recordstruct.struct.Struct;
import eu.velvevo.orient.recordstruct.struct.StructBigableCollectionAbstract;

/**
 * Bigable collection whose element class is created by reflection; it needs a public no-arg
 * constructor and must implement IValue.
 */
public class StructBigableCollection<T extends IValue<?>> extends StructBigableCollectionAbstract<T> {

  /**
   * Seuil par défaut du basculement Tree.
   */
  public static int sDefaultThresholdToTree = 300;

  /**
   * Seuil par défaut du retour du Tree.
   */
  public static int sDefaultThresholdFromTree = 128;

  /**
   * Classe des éléments de la collection.
   */
  protected Class<? extends IValueInitable> fValueClass;

  /**
   * Seuil local du basculement Tree.
   */
  protected int fThresholdToTree = sDefaultThresholdToTree;

  /**
   * Seuil local du retour du Tree.
   */
  protected int fThresholdFromTree = sDefaultThresholdFromTree;

  /**
   * La struct de la collection quand elle est sous sa forme inline (non Tree).
   */
  protected IStruct fStructInline;

  /**
   * La struct pour une valeur collection sous forme d'arbre.
   */
  protected StructTree fStructTree;

  public StructBigableCollection(ExtendedStructId pExtendedId, Class<? extends IValueInitable> pValueClass) {
    this(pExtendedId, pValueClass, null);
  }

  /**
   * @param pExtendedId
   * @param pValueClass
   * @param pName
   */
  public StructBigableCollection(ExtendedStructId pExtendedId, Class<? extends IValueInitable> pValueClass, String pName) {
    super(pExtendedId, Struct.getDefaultStructName(pName, pValueClass));
    fValueClass = pValueClass;
  }

  @Override
  public IStruct getStructInline() {
    return fStructInline;
  }

  @Override
  public StructTree getStructTree() {
    return fStructTree;
  }

  @Override
  public int getThresholdToTree() {
    return fThresholdToTree;
  }

  @Override
  public int getThresholdFromTree() {
    return fThresholdFromTree;
  }

  /**
   * Une valeur inline, non Tree.
   */
  @SuppressWarnings("unchecked")
  public <RET extends StructBigableCollection> RET setStructInline(IStruct pStructInline) {
    fStructInline = pStructInline;
    return (RET) this;
  }

  /**
   * The two thresholds are passed in the order increasing, then decreasing, to setThresholdInline.
   */
  public <RET extends StructBigableCollection> RET setStructInline(IStruct pStructInline, int pThresholdFromInline, int pThresholdToInline) {
    fStructInline = pStructInline;
    setThresholdInline(pThresholdFromInline, pThresholdToInline);
    return (RET) this;
  }

  /**
   * Une valeur sous forme d'arbre.
   */
  @SuppressWarnings("unchecked")
  public <RET extends StructBigableCollection> RET setStructTree(StructTree pStructTree) {
    fStructTree = pStructTree;
    return (RET) this;
  }

  public <RET extends StructBigableCollection> RET setStructTree(StructTree pStructTree, int pThresholdToTree, int pThresholdFromTree) {
    fStructTree = pStructTree;
    fThresholdToTree = pThresholdToTree;
    fThresholdFromTree = pThresholdFromTree;
    return (RET) this;
  }



  /**
   * Le seuil d'élément autorisé avant de quitter l'inline et le seuil d'élément autorisé avant de repasser en inline.
   */
  @SuppressWarnings("unchecked")
  public <RET extends StructBigableCollection> RET setThresholdInline(int pWhenIncreasing, int pWhenDecreasing) {
    // Only checked when assertions are enabled; a decreasing threshold of at least 1 keeps an
    // empty collection inline.
    assert pWhenDecreasing >= 1 : "Bigable collection must be inline when empty.";
    fThresholdFromInline = pWhenIncreasing;
    fThresholdToInline = pWhenDecreasing;
    return (RET) this;
  }

  /**
   * Le seuil d'élément autorisé avant de passer en tree et le seuil d'élément autorisé avant de quitter le tree.
   */
  @SuppressWarnings("unchecked")
  public <RET extends StructBigableCollection> RET setThresholdTree(int pWhenIncreasing, int pWhenDecreasing) {
    // Nothing checks that the increasing threshold is above the decreasing one.
    fThresholdToTree = pWhenIncreasing;
    fThresholdFromTree = pWhenDecreasing;
    return (RET) this;
  }

  @Override
  public T toValue(Object pPojo, IValueOwnerAware pOwner) {
    try {
      // A null value or one of another class is converted through initFromPojo; an instance of the
      // element class is duplicated for the new owner.
      if (pPojo == null || !fValueClass.isInstance(pPojo)) {
        IValueInitable vResult = fValueClass.newInstance();
        ((IValue<?>) vResult).attach(pOwner);
        vResult.initFromPojo(this, pPojo);
        return (T) vResult;
      } else
        return (T) ((IValue<?>) pPojo).copy(pOwner, IValue.CopyObjective.forDuplicate);
    } catch (ConversionException e) {
      // Rethrown as is so the conversion error is not wrapped twice.
      throw e;
    } catch (Exception e) {
      throw new ConversionException(this, pPojo, e);
    }
  }

  @Override
  public T readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    try {
      IValueInitable vResult = fValueClass.newInstance();
      ((IValue<?>) vResult).attach(pOwner);
      vResult.initFromStream(this, pReader, pLen, true);
      return (T) vResult;
    } catch (Exception e) {
      // Reflection and stream errors are rethrown unchecked through TunneledException.
      throw TunneledException.wrap(e);
    }
  }
}
