/*
 * Lists the three statuses of a merge action; the merger counts its actions by status.
 */
package eu.velvevo.diff.merge.api;

public enum MergeActionStatus {
  update, resolvedConflict, unresolvedConflict
}
