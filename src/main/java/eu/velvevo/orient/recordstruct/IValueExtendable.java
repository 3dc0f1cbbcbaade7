package eu.velvevo.orient.recordstruct;

/**
 * L'idée est le suivante. Une value peut se décliner à travers différents sous-types. Et l'on peut imaginer conserver en mémoire les
 * différents sous-types simultanément.
 * 
 * NB : on ne pourra pas rajouter d'extensions à une valeur multi (puisque l'on ne sait pas à quel enregistrement attacher les différentes
 * extensions) NB2 : on ne pourra pas non plus rajouter d'extensions à une valeur detachée
 */
public interface IValueExtendable<T> extends IValue<T> {

  /** Récup si elle existe. */
  <E extends IValue<?>> E getExtension(IStruct<E> pStruct);

  /** Récup ou crée l'extension. N'interagit pas de lui-même avec l'owner */
  <E extends IValue<?>> E getOrCreateExtension(IStruct<E> pStruct);

  /** Ajoute une extension. N'interagit pas de lui-même avec l'owner */
  <E extends IValue<?>> E putExtension(E val);

  /** Supprime une extension */
  <E extends IValue<?>> E deleteExtension(IStruct<E> pStruct);

  /** Supprime toutes les extensions, retour le nb de valeurs supprimées */
  int deleteAllExtensions();

  /** retourne tous les objets extensions (utile pour quelques opérations) */
  IValue<?>[] getExtensions();

}
