package eu.velvevo.src.transform;

/**
 * Exception lancée par une transformation. Désigne une impossibilité de transformation dû au
 * contenu de la source à transformer, et sa nature est non réversible et totalement déterministe (si
 * on retire la source, il n'y a plus d'erreur). Exemple de lancement de l'exception : une image ne
 * peut pas être retaillée parce que son format est illisible.
 */
public class TransformContentException extends Exception {

   // Membres

   /**
    * Paramètres du message de l'exception.
    */
   protected String[] fMsgParams = null;

   // Constructeurs

   public TransformContentException() {
      super();
   }

   public TransformContentException(String pMessage) {
      super(pMessage);
   }

   /**
    * The varargs array is stored as given, not copied. It is null with the other constructors.
    */
   public TransformContentException(String pMessage, String... pMsgParams) {
      super(pMessage);
      fMsgParams = pMsgParams;
   }

   // Propriétés

   /**
    * @return paramètres du message de l'exception.
    */
   public String[] getMsgParams() {
      return fMsgParams;
   }
}
