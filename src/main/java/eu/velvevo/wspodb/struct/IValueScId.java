package eu.velvevo.wspodb.struct;

/**
 * interface de value qui supporte un scId
 */
public interface IValueScId {


  String getScId();


  /**
   * Sets the identifier returned by getScId.
   */
  void setScId(String scId);


  String buildScId();


  String getScIdIfExist();


}
