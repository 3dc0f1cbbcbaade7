package eu.velvevo.orient.recordstruct.impl;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;

/**
 * Order of calls: startValue, then the contents, then endValue for the same struct, with nested
 * values allowed in between.
 */
public interface IStructWriter {

  /**
   * Déclenche l'écriture d'une valeur. Cet écriture peut être suivie de propriétés imbriquées.
   *
   * @param pStruct
   *          le struct de la valeur
   * @param pIntLen
   *          la version intelligente en STATIC [short->byte si possible][int->short si possible]
   */
  void startValue(IStruct<?> pStruct, int pIntLen);

  /**
   * Must match the struct passed to the last startValue not yet closed.
   */
  void endValue(IStruct<?> pStruct);

  /**
   * Writes the value, or a null marker when pVal is null.
   */
  void addAsValueOrNull(IValue pVal);

  /**
   * Writes the value from bytes already serialized in pBuffer instead of encoding it again.
   */
  void addAsValue(IValue<?> pVal, byte[] pBuffer, int pVersion, int pIntLen);

  /**
   * Utilise le codage d'entier byte, ou short ou int en fonction de la valeur destinée à être ecrit
   *
   * @param pIntValue
   *          , la valeur pour les bornes : [0..Byte.MAX_VALUE] [0 .. Short.MAX_VALUE] [Int.MIN_VALUE ... Int.MAX_VALUE]
   */
  void addAsIntDynLength(int pIntValue);

  /**
   * Long form of addAsIntDynLength, with the same choice of the smallest width.
   */
  void addAsLongDynLength(long pLongValue);

  /**
   * Writes a byte array, which may be a value too large for a dynamic length.
   */
  void addAsByteArray(byte[] pByteArray);

  void addAsByte(byte pValue);

  void addAsBoolean(boolean pValue);

  void addAsChar(char pValue);

  void addAsInteger(int pValue);

  void addAsLong(long pValue);

  void addAsShort(short pValue);

  void addAsString(String pStringValue);

  /**
   * Writes the characters with no length prefix, unlike addAsString.
   */
  void writeChars(CharSequence pChars);

  /**
   * Writes pLen bytes of pBuffer starting at pPos, with no length prefix.
   */
  void writeBytes(byte[] pBuffer, int pPos, int pLen);

  /**
   * Envoie une information sur le contenu du document.
   *
   * @param pInfo
   *          info a transmettre
   */
  void info(String pInfo);

  /**
   * True when the output is text for people to read rather than binary storage.
   */
  boolean isForHumanRead();

}
