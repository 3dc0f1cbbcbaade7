/*
 * Contract for collection structs, exposing four integer size thresholds together with the inline
 * struct and the tree struct they may use.
 */
package eu.velvevo.orient.recordstruct.struct;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.lib.tree.StructTree;

public interface IBigableCollectionConfig {
  public int getThresholdFromInline();

  public int getThresholdToInline();
  
  public int getThresholdFromTree();

  public int getThresholdToTree();

  public IStruct getStructInline();

  public StructTree getStructTree();
}
