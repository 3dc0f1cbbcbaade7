/*
 * Visitor that hands each value to every listed visitor in order and merges their answers.
 */
package eu.velvevo.orient.utils;

import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueVisitor;

import java.util.ArrayList;

public class ValueVisitorList extends ArrayList<IValueVisitor> implements IValueVisitor {
   
   @Override
   public Result visitValue(IValue<?> pValue) {
      // Any stopVisiting ends the loop at once, skipping later visitors; otherwise one
      // skipChildren yields skipChildren, else gotoNext.
      Result vResult = Result.gotoNext;
      for(IValueVisitor vVisitor : this) {
         switch(vVisitor.visitValue(pValue)) {
            case skipChildren:
               vResult = Result.skipChildren;
               break;
            case stopVisiting:
               return Result.stopVisiting;
         }
      }
      return vResult;
   }
   
}
