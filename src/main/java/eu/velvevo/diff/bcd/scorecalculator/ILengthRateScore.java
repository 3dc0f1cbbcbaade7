/*
 * Gives access to the per-character rate applied to a node's value length.
 */
package eu.velvevo.diff.bcd.scorecalculator;

public interface ILengthRateScore {

  int getLengthRate();
}
