package eu.velvevo.wspodb.synch;

/**
 ** Interface commune à tous les objets STS
 */
public interface ISynchObject {

  /**
   * Every synch object is either an entity or a domain.
   */
  public enum ObjectType {
    entity, domain
  }

  String getTypeName();

  String getObjectId();

  ObjectType getObjectType();

}
