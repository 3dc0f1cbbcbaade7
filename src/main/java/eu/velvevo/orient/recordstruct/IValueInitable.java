package eu.velvevo.orient.recordstruct;

import eu.velvevo.orient.recordstruct.impl.StructReader;

/** Interface qui permet l'initialisation a posteriori de la valeur à partir de sa structure et d'un pojo ou d'un stream */
public interface IValueInitable {

  /** Initialisation de la valeur avec des données venant d'un pojo */
  void initFromPojo(IStruct<?> pStruct, Object pPojo);

  /** Initialisation de la valeur de manière dynamique par le steam de données */
  void initFromStream(IStruct<?> pStruct, StructReader pReader, int pNbBytes, boolean pUnmarhall);

}
