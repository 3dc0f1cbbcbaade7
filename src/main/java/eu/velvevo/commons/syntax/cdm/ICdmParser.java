package eu.velvevo.commons.syntax.cdm;

/**
 *
 * <br>le truc s'appelle CDM
 * <br>Caractères réservés : ( ) ' * -
 * <br>ROOT(
 *   name'value'
 *   nom(
 *     name'value'name'value'
 *     'nom échappé'.'value'
 *   )
 *   tab* 'value' 'value' -
 * )
 *
 */
public interface ICdmParser {

  /** Avant la première donnée. */
  public static final int STATUS_START = 1;

  /** Fin de la source atteinte. */
  public static final int STATUS_END = 2;

  /** Début d'un objet : nom( */
  public static final int STATUS_OBJECT_START = 4;

  /** Fin d'un objet : ) */
  public static final int STATUS_OBJECT_END = 8;

  /** Propriété : nom'valeur' */
  public static final int STATUS_PROPERTY = 16;

  /** Le parser s'est planté. */
  public static final int STATUS_FAILED = 32;

  /** Début d'un array : nom* */
  public static final int STATUS_ARRAY_START = 64;

  /** Fin d'un array : - */
  public static final int STATUS_ARRAY_END = 128;

  /** MIX définissant le domaine NewData. */
  public static final int MIX_NEWDATA = STATUS_PROPERTY | STATUS_OBJECT_START | STATUS_ARRAY_START;


  /** Appel les fonctions du pHandler en traversant sont charSeq pSeq. */
  public void parse(CharSequence pSeq, ICdmHandler pHandler) throws Exception;

  // Méthodes à utiliser de préférence pour le traitement itératif
  // Rque : c'est appelé >>donnée<< Array et non >>élément<< car ce qui est de + haut niveau s'appelle >>element<<.

  /**
   * Initialise le parser sur un charSequence (ne rentre que dedans, ne l'entoure pas de root(  )). setSource(null) pour libérer.
   * @param pSeq la nouvelle source du CDM
   */
  public void setSource(CharSequence pSeq);

  /**
   * Retourne le charSeq passé en source
   * @return la source fournie par le dernier setSource(). OU NULL après le constructeur
   */
  public CharSequence getSource();

  /**
   * Positionne le parser sur la prochaine donnée. Pour skiper le contenu de cette donnée, utiliser {@link #gotoNextSiblingData()}
   */
  public int gotoNextData() throws Exception;

  /**
   * Positionne le parser sur la prochaine donnée SOEUR. En skipant les donnée filles si l'actuelle est un tableau ou un objet.
   * @return STATUS_PROPERTY, STATUS_OBJECT ou STATUS_ARRAY.
   */
  public int gotoNextSiblingData() throws Exception;

  /**
   * Entre un niveau dans l'arbre si le datum courant est un objet ou un tableau.
   * <br>Appliqué sur une data que l'on vient de stoper, il se positionne sur la 1ère donnée-fille (car le STATUS_OBJECT/ARRAY indique toujours qu'on est arrêter dessus)
   * @return le statut que va avoir le datum atteint
   */
  public int gotoFirstChildData() throws Exception;


  // AUTRES

  /**
   * Se positionne sur la fin de l'objet ou tableau courant. Une prochaine itération de parsing pointera sur son objet ou tableau parent.
   * <br>Attention, si une exception est retournée, le parsing n'est plus possible sur cet objet et le status de l'objet passe en STATUS_FAILED.
   */
  public int gotoEnd() throws Exception;

  /**
   * Revient avant la donnée courante, pour qu'elle soit relue à la prochaine itération.
   */
  public void rewindBeforeCurrentData() throws Exception;



  /** Retourne le charSeq du nom (de la prop ou du tableau ou de l'objet courant). */
  public CharSequence getCurrName() throws Exception;


  /**
   * Retourne le status de la donnée courante. Les valeurs retournées possibles sont
   * {@link #STATUS_PROPERTY}, {@link #STATUS_ARRAY_START}, {@link #STATUS_OBJECT_START}, {@link #STATUS_FAILED}
   */
  public int getCurrStatus() throws Exception;

  /**
   * Retourne le charSeq de la valeur de la property courante. Possible uniquement si le status est {@link #STATUS_PROPERTY}.
   * <br>Pour copier la valeur, faire par ex new StringBuilder(parser.getCurrValue()).toString() ou parser.getCurrValue().toString()
   */
  public CharSequence getCurrValue() throws Exception;


  /** Retourne la profondeur courante de la donnée. 1 si dans la racine, 2 ... */
  public int getCurrDepth() throws Exception;

}
