/*
 * Declares read accessors for an act value's title, stage, sorting date, deadline and completion
 * data; only title, stage, deadline, completion date and completer have setters.
 */
package eu.velvevo.wspodb.struct;

import com.velvevo.src.act.IAct;

import eu.velvevo.orient.recordstruct.IValueOwnerAware;

public interface IValueAct extends IValueOwnerAware {

  String getActTitle();

  IAct.ActStage getActStage();

  IAct.ActStage getActStageOriginal();

  long getActSortingDt();

  long getActSortingDtOriginal();

  long getDeadline();

  long getCompletedDt();

  String getCompletedBy();

  void setActTitle(String actTitle);

  void setActStage(IAct.ActStage actStage);

  void setDeadline(long deadLine);

  void setCompletedDt(long completedDt);

  void setCompletedBy(String completedBy);

}
