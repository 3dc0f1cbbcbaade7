/*
 * Base class of every struct, which registers itself while being constructed. A standard struct
 * takes its slot in StructProvider.STRUCT_CORE_INDEX by core id. An extended struct is filed in
 * one of five CoreExtStruct registries, chosen by the length of its extended id. Those five
 * registries own core ids 251 to 255 and are themselves standard structs, so they fill those index
 * slots when the class initializes. The class also derives default names, full ids and full
 * serialized lengths, and records pojo class bindings in StructProvider's maps.
 */
package eu.velvevo.orient.recordstruct.struct;

import com.orientechnologies.common.exception.OException;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;

import java.util.HashMap;
import java.util.Map;

public abstract class StructAbstract<T extends IValue> implements IStruct<T> {

  /** ExtendedStruct pour ID étendus 1 à 5 bytes */
  public static class CoreExtStruct extends StructAbstract<IValue> {
    /**
     * Keyed by the full ExtendedStructId, whose equals includes the length, so a lookup with the
     * right bytes but a different length finds nothing.
     */
    protected Map<ExtendedStructId, IStruct<? extends IValue>> fRegisteredStruct = new HashMap<ExtendedStructId, IStruct<? extends IValue>>();

    /**
     * The id length is passed as the predefined length. That is why getExtendedIdLength reads
     * fPredefinedLength while getPredefinedLength refuses to be called.
     */
    private CoreExtStruct(int pCoreStructId, int pExtendedIdLength) {
      super(pCoreStructId, pExtendedIdLength, null);
    }

    @Override
    public IValue readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) { // Ne doit pas être appelé ici
      throw new OException("Should never be called.");
    }

    @Override
    public int getPredefinedLength() { // Ne doit pas être appelé ici
      throw new OException("Should never be called.");
    }

    @Override
    public IValue toValue(Object pPojo, IValueOwnerAware pOwner) { // Ne doit pas être appelé ici
      throw new OException("Should never be called.");
    }

    public int getExtendedIdLength() {
      return fPredefinedLength;
    }

    public IStruct getStruct(ExtendedStructId pExtendedId) {
      return fRegisteredStruct.get(pExtendedId);
    }

    public IStruct getStruct(byte b1) {
      return fRegisteredStruct.get(new ExtendedStructId(b1));
    }

    public IStruct getStruct(byte b1, byte b2) {
      return fRegisteredStruct.get(new ExtendedStructId(b1, b2));
    }

    public IStruct getStruct(byte b1, byte b2, byte b3) {
      return fRegisteredStruct.get(new ExtendedStructId(b1, b2, b3));
    }

    public IStruct getStruct(byte b1, byte b2, byte b3, byte b4) {
      return fRegisteredStruct.get(new ExtendedStructId(b1, b2, b3, b4));
    }

    public IStruct getStruct(byte b1, byte b2, byte b3, byte b4, byte b5) {
      return fRegisteredStruct.get(new ExtendedStructId(b1, b2, b3, b4, b5));
    }

    synchronized void registerExtendedStruct(IStruct<? extends IValue> pStruct) {
      // put runs before the check, so on a conflict the map already holds the new struct when the
      // exception is thrown.
      IStruct<? extends IValue> vOldStruct = fRegisteredStruct.put(pStruct.getExtendedStructId(), pStruct);
      if(vOldStruct != null)
        throw new OException("Conflicting ExtendedStruct declaration : new : "+pStruct+" - old: "+vOldStruct);
    }

    @Override
    public String toString() {
      return "ExtendedStruct : " + fMainStructId + ":" + getExtendedIdLength();
    }
  }

  private final static CoreExtStruct EXTENDED_1 = new CoreExtStruct(251, 1);
  private final static CoreExtStruct EXTENDED_2 = new CoreExtStruct(252, 2);
  private final static CoreExtStruct EXTENDED_3 = new CoreExtStruct(253, 3);
  private final static CoreExtStruct EXTENDED_4 = new CoreExtStruct(254, 4);
  private final static CoreExtStruct EXTENDED_5 = new CoreExtStruct(255, 5);

  /**
   * Maps a length to its registry, e.g. 2 gives EXTENDED_2 with core id 252. Any other length
   * throws.
   */
  private static CoreExtStruct lookForCoreStruct(int pExtendedIdLength) {
    switch (pExtendedIdLength) {
    case 1:
      return EXTENDED_1;
    case 2:
      return EXTENDED_2;
    case 3:
      return EXTENDED_3;
    case 4:
      return EXTENDED_4;
    case 5:
      return EXTENDED_5;
    default:
      throw new OException();
    }
  }

  protected int fMainStructId;
  protected String fName;
  private ExtendedStructId fExtendedStructId;
  protected int fPredefinedLength;

  /** Struct standard */
  protected StructAbstract(int pCoreStructId, int pPredefinedLength, String pName) {
    fMainStructId = pCoreStructId;
    // The assert is checked only when assertions are enabled; the slot is written either way.
    assert StructProvider.STRUCT_CORE_INDEX[pCoreStructId] == null;
    StructProvider.STRUCT_CORE_INDEX[pCoreStructId] = this;
    fPredefinedLength = pPredefinedLength;
    fExtendedStructId = null;
    fName = getDefaultStructName(pName);
  }

  /** Extended Struct */
  protected StructAbstract(ExtendedStructId pExtendedId, int pPredefinedLength, String pName) {
    // Example: the id 3-12 has length 2, so the struct takes core id 252 and is registered in
    // EXTENDED_2 under that id.
    CoreExtStruct vCoreStruct = lookForCoreStruct(pExtendedId.getExtendedIdLength());
    fMainStructId = vCoreStruct.getCoreStructId();
    fPredefinedLength = pPredefinedLength;
    fExtendedStructId = pExtendedId;
    vCoreStruct.registerExtendedStruct(this);
    fName = getDefaultStructName(pName);
  }

  @Override
  public int getCoreStructId() {
    return fMainStructId;
  }

  @Override
  public ExtendedStructId getExtendedStructId() {
    return fExtendedStructId;
  }

  @Override
  public String getStructName() {
    return fName;
  }

  @Override
  public int getPredefinedLength() {
    return fPredefinedLength;
  }

  @Override
  public int getFullSerializedLength() {
    // A negative predefined length is returned as is, without overhead. Example: length 8 with a
    // two-byte extended id gives 1 + 2 + 8 = 11, while a standard struct of length 8 gives 9.
    if (fPredefinedLength < 0)
      return fPredefinedLength;
    // 1 octet pour le coreStructId + Nombre d'octet pour l'extendedId
    int vOverhead = fExtendedStructId != null ? (1 + fExtendedStructId.getExtendedIdLength()) : 1;
    return vOverhead + fPredefinedLength;
  }

  @Override
  public String toString() {
    return getStructName();
  }

  @Override
  public String getFullStructId() {
    // Gives e.g. "252:3-12" for an extended struct and "17" for a standard one.
    return fExtendedStructId != null ? fMainStructId + ":" + fExtendedStructId : Integer.toString(fMainStructId);
  }

  protected void addBindingClass(Class<?> pClass) {
    // On a duplicate, the map already holds this struct as the new binding when the exception is
    // thrown. addBindingSuperClass does the same on its own map.
    Object old = StructProvider.POJOCLASS_STRUCT_BINDING.put(pClass, this);
    if (old != null) {
      throw new OException("Pojo class " + pClass + " already binded with " + old);
    }
  }

  protected void addBindingSuperClass(Class<?> pClass) {
    Object old = StructProvider.POJOSUPERCLASS_STRUCT_BINDING.put(pClass, this);
    if (old != null) {
      throw new OException("SuperPojo class " + pClass + " already binded with " + old);
    }
  }

  /**
   * Retourne un nom par défaut pour une struct :
   * <ul>
   * <li>Si pName est null : si le nom de la classe est StructXxxYyyy, alors c'est "XxxYyyy", sinon c'est le nom de la classe</li>
   * <li>Sinon c'est pName</li>
   * </ul>
   * 
   * @param pName
   * @return String
   */
  protected String getDefaultStructName(String pName) {
    if (pName != null) {
      return pName;
    }
    // getClass gives the runtime subclass even while a constructor is running, so StructDate
    // yields "Date".
    String vName = getClass().getSimpleName();
    if (vName.startsWith("Struct")) {
      return vName.substring(6);
    } else {
      return vName;
    }
  }

}
