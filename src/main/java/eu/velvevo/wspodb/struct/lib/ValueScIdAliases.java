/*
 * Keeps a list of ValueScId entries bound to the SCID_ALIASES struct, with constructors for an
 * empty list, for a given list and for reading from a buffer at a position. Its adapter lookup
 * answers IDeletePermanentlyAdapter with itself and passes every other interface to the list base
 * class, and permanent deletion does nothing, so aliases stay.
 */
package eu.velvevo.wspodb.struct.lib;

import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.base.ValueList;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.struct.IDeletePermanentlyAdapter;

import java.util.List;

public class ValueScIdAliases extends ValueList<ValueScId> implements IDeletePermanentlyAdapter {

  public ValueScIdAliases(IValueOwnerAware pOwner) {
    super(WspOdbTypes.SCID_ALIASES, pOwner);
  }
  
  public ValueScIdAliases(List pValue, IValueOwnerAware pOwner) {
    super(WspOdbTypes.SCID_ALIASES, pValue, pOwner);
  }

  protected ValueScIdAliases(StructReader pBuffer, int pPosition, int pLen, IValueOwnerAware pOwner) {
    super(WspOdbTypes.SCID_ALIASES, pBuffer, pPosition, pLen, pOwner);
  }
  
  @Override
  public Object getAdapted(Class pInterface) {
    if (pInterface == IDeletePermanentlyAdapter.class) {
      return this; 
    }
    return super.getAdapted(pInterface);
  }

  @Override
  public void deletePermanently() {
    // Nothing to do: the aliases are kept.
  }
  
  
}
