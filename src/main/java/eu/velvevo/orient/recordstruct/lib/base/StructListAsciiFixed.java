/*
 * Builds lists of fixed-width ASCII strings. Each of the three factories (toValue, newValue and
 * readValue) picks ValueListAsciiFixedCached when fCacheEntries is set and ValueListAsciiFixed
 * otherwise. The flag is fixed at construction, so every list made by one struct instance is of
 * the same kind. toValue gives an empty list for null, a duplicate for an existing
 * ValueListAsciiFixed, and a filled list for a java.util.List. Every value is built with this
 * struct as an argument, and getFixedLength exposes the entry width stored here.
 */
package eu.velvevo.orient.recordstruct.lib.base;

import eu.velvevo.orient.recordstruct.IStructList;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueList;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.ExtendedStructId;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

import java.util.List;

/**
 * Liste de String ASCII de longueur fixe. Se dimensionne automatiquement.
 * La liste est "compact" donc elle est allouée de façon contigũe
 * Exemple : "ab¤cd¤ef¤" = "ab", "cd" et "ef" le ¤ marque les points d'écritures mais il n'est pas écrit si la fin de liste est atteinte
 * 
 *
 */
public class StructListAsciiFixed extends StructAbstract<IValueList<String>> implements IStructList<IValueList<String>>{
  
  /**
   * Width of each entry, taken as given at construction; this class does not check it for zero or
   * negative values.
   */
  protected int fFixedLength;
  /**
   * Chooses the cached list classes; it is false unless the four-argument constructor sets it.
   */
  protected boolean fCacheEntries;
  
  /**
   * Leaves fCacheEntries at false, so lists made by this instance are always uncached.
   */
  public StructListAsciiFixed(ExtendedStructId pId, int pFixedLength, String pName) {
    super(pId, -6,pName);
    fFixedLength = pFixedLength;
  }
  
  public StructListAsciiFixed(ExtendedStructId pId, int pFixedLength, String pName, boolean pCacheEntries) {
    super(pId, -6,pName);
    fFixedLength = pFixedLength;
    fCacheEntries = pCacheEntries;
  }
  
  @Override
  public IValueList<String> toValue(Object pPojo, IValueOwnerAware pOwner) {
    // A null source gives an empty list of the configured kind.
    if(pPojo==null) return fCacheEntries ? new ValueListAsciiFixedCached(this,pOwner) : new ValueListAsciiFixed(this,pOwner);
    else if(pPojo instanceof ValueListAsciiFixed) return (IValueList<String>) ((ValueListAsciiFixed) pPojo).copy(pOwner, IValue.CopyObjective.forDuplicate);
    else if(pPojo instanceof List) return fCacheEntries ? new ValueListAsciiFixedCached(this,(List) pPojo, pOwner) :new ValueListAsciiFixed(this, (List)pPojo, pOwner);
    else throw new ConversionException(this,pPojo);
  }
  
  /**
   * Entry width passed at construction.
   */
  public int getFixedLength(){
    return fFixedLength;
  }
  
  @Override
  public IValueList<String> newValue(int pDefaultCapacity, IValueOwnerAware pOwner) {
    // pDefaultCapacity is handed to the list as its initial capacity; no entries are created here.
    return fCacheEntries ? new ValueListAsciiFixedCached(this,pDefaultCapacity,pOwner) : new ValueListAsciiFixed(this,pDefaultCapacity,pOwner);
  }
  
  @Override
  public IValueList<String> readValue(StructReader pReader,int pLen, IValueOwnerAware pOwner) {
    // The reader itself and pLen are passed, without the reader's position, unlike StructBlob and
    // StructList.
    return fCacheEntries ? new ValueListAsciiFixedCached(this,pReader,pLen,pOwner) : new ValueListAsciiFixed(this,pReader,pLen,pOwner);
  }
}
