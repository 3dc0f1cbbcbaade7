package eu.velvevo.orient.recordstruct;

/**
 * c'est une chose de savoir enregistrer dans une grappe de subrecords avec vérification de contrainte d'unicité. En pratique il est possible
 * de continuer à le déclarer en SrcDocStructMulti. En revanche ce sera un cas d'utilisation totalement différent puisqu'alors récupérer tous
 * les SrcDocs recursivement... il n'y aura pas custodians...
 * 
 * On le reconnait facilement parcequ'il aura une sous cluster de subrecords
 */
public interface ISubRecordStruct<T extends IValue<?>> extends IRecordStruct<T> {

  /**
   * Name of the cluster that holds sub records; a struct with such a cluster is a sub record
   * struct.
   */
  public static final String CLUSTER_SUBRECORDS_NAME = "subrec";

  /** Passe le DSR en mode sous record */
  void setValueOwner(IValueSubRecord pOwner);

}
