package eu.velvevo.orient.recordstruct;

import eu.velvevo.orient.recordstruct.lib.base.ValueRID;

/**
 * IValueSubRecord tout simplement parce que l'on peut imaginer les collections de subRecords ou d'autres couches intermédiares
 */
public interface IValueSubRecord extends IValueOwnerAware {

  /**
   * Event name used when a sub record is being saved.
   */
  public static final String EVENT_ONSAVESUBRECORD = "saveSubRecord";

  /**
   * Called when a sub record gets a new rid, so the value that refers to it can update its stored
   * link.
   */
  void onSubrecordRidChanged(ISubRecordStruct<?> pRecordStruct);

  /**
   * permet de savoir ce que la valeur (le reférenceur) doit faire lorsque son subrecord a été touché
   */
  void onSubRecordDirty();

  /** Est appelé par le recordStruct pour informer la valeur de la nécessité potentielle de se mettre à jour */
  boolean saveSubRecord();

  /** retourne le link (chaine compacte) utilisé pour créer la valeur */
  ValueRID getRefRid();

}
