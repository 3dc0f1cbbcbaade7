/*
 * Visits each value of a record during a CheckDb run, runs the value's ICheckValueAdapter when it
 * has one, and writes any failure into the shared report.
 */
package eu.velvevo.orient.tools.check;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueVisitor;

/**
 * Visiteur de base pour le processus de vérification de base de données.
 */
public class CheckDbVisitor implements IValueVisitor {
  protected CheckDb fCheckProcess;
  protected StringBuilder fReport;

  public CheckDbVisitor(CheckDb pCheckDbProcess, StringBuilder pReport) {
    fCheckProcess = pCheckDbProcess;
    fReport = pReport;
  }

  @Override
  public Result visitValue(IValue<?> pValue) {
    // A failing check is logged and the visit still returns gotoNext, so one bad value does not
    // stop the record's remaining values.
    try {
      ICheckValueAdapter vCheckValue = pValue.getAdapted(ICheckValueAdapter.class);
      if (vCheckValue != null) {
        vCheckValue.checkValue(fCheckProcess, pValue, fReport);
      }
    } catch (Exception e) {
      // CheckDb sets the current record before visiting it, so this names the record that holds
      // the value.
      LogMgr.addMessage(e, "Check value '" + pValue + "' failed in record " + fCheckProcess.getCurrentRecord().getIdentity());
      LogMgr.getMessage(e).writeAsTextFormat(getOutput(), true);
      getOutput().append("\n");
    }
    return Result.gotoNext;
  }

  public StringBuilder getOutput() {
    return fReport;
  }
}
