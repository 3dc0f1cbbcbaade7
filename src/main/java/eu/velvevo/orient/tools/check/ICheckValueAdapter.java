/*
 * Hook a value exposes through getAdapted to check itself and report findings.
 */
package eu.velvevo.orient.tools.check;

import eu.velvevo.orient.recordstruct.IValue;

public interface ICheckValueAdapter {
  void checkValue(CheckDb pCheckDb, IValue<?> pValue, StringBuilder pReport);
}
