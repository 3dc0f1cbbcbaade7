/*
 * Gives access to the constant amount a calculator adds for a node's value.
 */
package eu.velvevo.diff.bcd.scorecalculator;

public interface IFixedValueScore {

  int getValueScore();
}
