/*
 * Each merge action reports one status: an update, or a resolved or unresolved conflict.
 */
package eu.velvevo.diff.merge.api;

public interface IMergeAction {
  
  public MergeActionStatus getMergeStatus();
  
}
