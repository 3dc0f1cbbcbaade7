/*
 * Exposes the Act stage and sorting date that a link depends on.
 */
package eu.velvevo.wspodb.struct.lib.act;

import com.velvevo.src.act.IAct;

public interface ILinkActAdapter {

  public IAct.ActStage getActStage();

  public long getActSortingDt();
  
}
