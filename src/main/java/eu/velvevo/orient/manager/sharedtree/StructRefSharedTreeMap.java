/*
 * Converts between stored data and shared-tree reference values: toValue accepts null for an unset
 * reference, an existing reference that it copies for duplication, or a record id, while readValue
 * wraps the record id value read from storage.
 */
package eu.velvevo.orient.manager.sharedtree;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.base.ValueRID;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

public class StructRefSharedTreeMap extends StructAbstract<ValueRefSharedTreeMap> {
   public StructRefSharedTreeMap(int pCoreStructId) {
      super(pCoreStructId, 11, null);
   }

   @Override
   public ValueRefSharedTreeMap toValue(Object pPojo, IValueOwnerAware pOwner) {
      if (pPojo == null) {
         return new ValueRefSharedTreeMap(pOwner);
      } else if (pPojo instanceof ValueRefSharedTreeMap) {
         return (ValueRefSharedTreeMap) ((ValueRefSharedTreeMap) pPojo).copy(pOwner, IValue.CopyObjective.forDuplicate);
      } else if (pPojo instanceof ORID) {
         return new ValueRefSharedTreeMap((ORID) pPojo, pOwner);
      }
      // Any other pojo type is rejected with a ConversionException naming this struct and the
      // value.
      throw new ConversionException(this, pPojo);
   }

   @Override
   public ValueRefSharedTreeMap readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
      return new ValueRefSharedTreeMap((ValueRID) pReader.getAsValue(), pOwner);
   }
}
