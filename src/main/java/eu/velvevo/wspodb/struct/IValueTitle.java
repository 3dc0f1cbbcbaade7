package eu.velvevo.wspodb.struct;

public interface IValueTitle {

  String getTitle();

  void setTitle(String pTitle);

}
