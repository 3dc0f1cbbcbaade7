package eu.velvevo.orient.recordstruct.link;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.utils.BufferRecordsToUpdate;

/**
 * Définie comment réagir lors d'un switchLink : on peut laisser le processus par défaut qui va changer le linked dans le valueLink ou
 * bien implémenter un comportement particulier.
 */
public interface ISwitchLinkedManager {

  /**
   * Par défaut le {@link ISwitchLinkedManager} met à jour le linked du linkValue associé à pLink avec pNewLinked et programme la
   * sauvegarde du record principal.
   */
  ISwitchLinkedManager DEFAULT_MANAGER = new ISwitchLinkedManager() {
    // Steps run in order: switch the linked record, reset the slave flag for the next save, and
    // buffer a save of the main record.
    public void switchLinked(ILink pLink, IRecordStruct<IValue<?>> pNewLinked, BufferRecordsToUpdate<IRecordStruct<IValue<?>>> pRecordsToUpdate, Object... pOptions) {
      IValueLink vValueLink = pLink.getLinkValueInLinker();
      vValueLink.setLinked(pNewLinked);
      // The new linked record is not made a slave of this link on the next save.
      vValueLink.setLinkedIsSlaveForNextSave(false);
      // The save goes through the buffer and only happens when the caller executes the buffered
      // updates.
      pRecordsToUpdate.addRecord(vValueLink.getMainRecord(), BufferRecordsToUpdate.RecordOperation.save);
    }
  };

  /**
   * Ne fait aucun changement de linked.
   */
  ISwitchLinkedManager NOSWITCH_MANAGER = new ISwitchLinkedManager() {
    // Leaves the link, its flags and the buffer unchanged.
    public void switchLinked(ILink pLink, IRecordStruct<IValue<?>> pNewLinked, BufferRecordsToUpdate<IRecordStruct<IValue<?>>> pRecordsToUpdate, Object... pOptions){}
  };

  /**
   * @param pLink Le lien à mettre à jour.
   * @param pNewLinked Le nouveau record lié.
   * @param pRecordsToUpdate un buffer de records à mettre à jour ensuite.
   * @param pOptions Options libres.
   */
  void switchLinked(ILink pLink, IRecordStruct<IValue<?>> pNewLinked, BufferRecordsToUpdate<IRecordStruct<IValue<?>>> pRecordsToUpdate, Object... pOptions);

}
