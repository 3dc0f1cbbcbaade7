package eu.velvevo.src.transform;

/**
 * Exception lancée par une transformation. Elle désigne une impossibilité de transformation,
 * généralement d'ordre technique. L'erreur est supposée être non systématique. Les soucis d'acces au
 * système de fichier, réseaux et autres problème de l'environement, peuvent générer ce type
 * d'exception.
 */
public class TransformVolatileException extends Exception {

   // Membres

   /**
    * Paramètres du message de l'exception.
    */
   protected String[] fMsgParams = null;

   // Constructeurs

   public TransformVolatileException() {
      super();
   }

   public TransformVolatileException(String pMessage) {
      super(pMessage);
   }

   /**
    * The varargs array is stored as given, not copied. It is null with the other constructors.
    */
   public TransformVolatileException(String pMessage, String... pMsgParams) {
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
