/*
 * Gives access to the constant amount a calculator adds for the node itself.
 */
package eu.velvevo.diff.bcd.scorecalculator;

public interface IFixedNodeScore {

  int getNodeScore();
}
