package eu.velvevo.wspodb.manager.scid;

import com.velvevo.src.feature.ids.SrcFeatureIds;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.manager.IDbManager;
import eu.velvevo.orient.manager.IStManager;
import eu.velvevo.wspodb.config.WspOdbSchema;

import java.security.SecureRandom;

/**
 * Gestionnaire de la génération des identifiants Sc (scId) du référentiel.
 * <p>
 * Un scId est un compteur écrit en base {@link #BASECHARS} sur {@link #LENGTH_COUNTER} caractères (chiffre de poids
 * faible en tête), suivi d'une partie tirée au hasard à la création du référentiel : les scIds de deux référentiels
 * (synchronisés) ne se rencontrent pas. Le dernier scId réservé est stocké dans la propriété
 * {@link WspOdbSchema#PROPKEY_LASTSCID} du storage ; les scIds sont réservés par séries de {@link #fOffsetBySeries}
 * pour limiter les écritures de cette propriété.
 * Un scId n'est jamais réattribué, même si la transaction qui l'a demandé échoue.
 * </p>
 * Le gestionnaire est son propre gestionnaire de base (même instance pour toutes les bases).
 */
public class ScIdFactoryMgr implements IStManager, IDbManager {

  /** Caractères d'un scId : chiffres, minuscules puis majuscules. */
  public static final char[] BASECHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

  /** Préfixe d'une majuscule dans la forme "chemin de fichiers" d'un scId (systèmes de fichiers insensibles à la casse). */
  public static final char SAFEFS_UPPERCASE_PREFIX = '_';

  /** Caractères de la partie compteur d'un scId (assez pour tout long) ; les 11 suivants sont propres au référentiel. */
  protected static final int LENGTH_COUNTER = 11;

  protected IDbDriver fDbDriver;

  /** Partie des scIds propre au référentiel, relue avec le dernier scId réservé. */
  protected String fReposPart;

  /** Nombre de scIds réservés à chaque écriture de la propriété. */
  protected int fOffsetBySeries = 32;

  /** Prochaine valeur du compteur à attribuer ; -1 si pas encore lue dans le storage. */
  protected long fNextValue = -1;

  /** Valeurs restantes dans la série réservée. */
  protected int fFreeValues = 0;

  public ScIdFactoryMgr(IDbDriver pDbDriver) {
    fDbDriver = pDbDriver;
  }

  /**
   * Un nouveau scId, du gestionnaire de scIds de la base.
   */
  public static String newScId(IDatabase pDb) {
    ScIdFactoryMgr vMgr = pDb.getManager(WspOdbSchema.MGRKEY_SCIDFACTORY);
    if (vMgr == null) throw LogMgr.newException("No manager '%s' in this database.", WspOdbSchema.MGRKEY_SCIDFACTORY);
    return vMgr.nextScId();
  }

  /**
   * Ajoute au buffer la forme "chemin de fichiers" du scId du srcId ("id:" + scId).
   */
  public static Appendable appendSrcIdAsSafeFsPath(Appendable pBufToAppend, String pSrcId, boolean pSplitInSubFolders) {
    return appendScIdAsSafeFsPath(pBufToAppend, SrcFeatureIds.extractIdValueFromSrcId(pSrcId), pSplitInSubFolders);
  }

  /**
   * Ajoute au buffer une forme du scId utilisable comme nom de fichier sur tout système de fichiers :
   * chaque majuscule est écrite en minuscule précédée de {@link #SAFEFS_UPPERCASE_PREFIX}.
   * Avec pSplitInSubFolders, le nom est précédé d'un sous-dossier fait de ses 2 premiers caractères
   * (les chiffres de poids faible, qui varient le plus) : "a_b/a_b3x".
   */
  public static <A extends Appendable> A appendScIdAsSafeFsPath(A pBufToAppend, String pScId, boolean pSplitInSubFolders) {
    try {
      // A scId of two characters or fewer gets no subfolder, only its own name.
      if (pSplitInSubFolders && pScId.length() > 2) {
        appendSafeChars(pBufToAppend, pScId, 0, 2);
        pBufToAppend.append('/');
      }
      appendSafeChars(pBufToAppend, pScId, 0, pScId.length());
      return pBufToAppend;
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  protected static void appendSafeChars(Appendable pBuf, String pScId, int pStart, int pEnd) throws java.io.IOException {
    for (int i = pStart; i < pEnd; i++) {
      char vChar = pScId.charAt(i);
      if (Character.isUpperCase(vChar)) {
        // '_' is not in BASECHARS, so 'B' written as "_b" cannot be confused with a plain 'b', and
        // the form can be mapped back.
        pBuf.append(SAFEFS_UPPERCASE_PREFIX).append(Character.toLowerCase(vChar));
      } else {
        pBuf.append(vChar);
      }
    }
  }

  /**
   * Écrit une valeur du compteur en scId de 22 caractères (chiffre de poids faible en tête, puis la partie du référentiel).
   */
  protected String toScId(long pValue) {
    StringBuilder vSb = new StringBuilder(12);
    int vBase = BASECHARS.length;
    do {
      // Example in base 62: 63 gives '1' (63 % 62), then 1 gives '1', so the counter part is "11",
      // padded to "11000000000".
      vSb.append(BASECHARS[(int) (pValue % vBase)]);
      pValue /= vBase;
    } while (pValue > 0);
    // Fixed length of the ScId index keys (WspOdbTypes.LIST_SCID, 22): high-order zeros fill the counter part.
    while (vSb.length() < LENGTH_COUNTER) vSb.append(BASECHARS[0]);
    return vSb.append(fReposPart).toString();
  }

  /**
   * Relit la valeur du compteur d'un scId produit par {@link #toScId(long)}.
   */
  protected static long fromScId(String pScId) {
    long vValue = 0;
    int vBase = BASECHARS.length;
    // Reads the counter part from its last character down to the first, so the first character
    // ends up least significant: "11000000000" gives 1*62 + 1 = 63.
    for (int i = Math.min(pScId.length(), LENGTH_COUNTER) - 1; i >= 0; i--) {
      char vChar = pScId.charAt(i);
      int vDigit;
      // Digit values follow BASECHARS order: 0-9, then a-z as 10-35, then A-Z as 36-61.
      if (vChar >= '0' && vChar <= '9') vDigit = vChar - '0';
      else if (vChar >= 'a' && vChar <= 'z') vDigit = vChar - 'a' + 10;
      else if (vChar >= 'A' && vChar <= 'Z') vDigit = vChar - 'A' + 36;
      else throw LogMgr.newException("Invalid scId : %s", pScId);
      vValue = vValue * vBase + vDigit;
    }
    return vValue;
  }

  /**
   * Un nouveau scId.
   */
  public synchronized String nextScId() {
    // fFreeValues starts at 0, so the first call reads the stored counter through
    // reserveNextSeries.
    if (fFreeValues == 0) reserveNextSeries();
    fFreeValues--;
    return toScId(fNextValue++);
  }

  /**
   * Réserve la série suivante : la propriété du storage reçoit le dernier scId de la série.
   */
  protected void reserveNextSeries() {
    assert Thread.holdsLock(this);
    if (fNextValue < 0) {
      String vLastScId = fDbDriver.getStorage().getProperty(WspOdbSchema.PROPKEY_LASTSCID);
      // The property holds the last reserved value, so counting resumes just past the previous
      // series and that series' unused values are skipped.
      fNextValue = vLastScId == null ? 1 : fromScId(vLastScId) + 1;
      // A new repository (or one whose scIds had no part of their own: zeros) draws its part.
      fReposPart = vLastScId != null && !vLastScId.endsWith("00000000000") ? vLastScId.substring(LENGTH_COUNTER) : newReposPart();
    }
    // Example: fNextValue 1 and a series of 32 store 32. The property is written before any scId
    // of the series is returned.
    long vLastReserved = fNextValue + fOffsetBySeries - 1;
    fDbDriver.getStorage().setProperty(WspOdbSchema.PROPKEY_LASTSCID, toScId(vLastReserved));
    fFreeValues = fOffsetBySeries;
  }

  protected static String newReposPart() {
    SecureRandom vRandom = new SecureRandom();
    StringBuilder vSb = new StringBuilder(LENGTH_COUNTER);
    while (vSb.length() < LENGTH_COUNTER) vSb.append(BASECHARS[vRandom.nextInt(BASECHARS.length)]);
    return vSb.toString();
  }

  public int getOffsetBySeries() {
    return fOffsetBySeries;
  }

  public synchronized void setOffsetBySeries(int pOffsetBySeries) {
    // A series of 0 would leave fFreeValues at 0 after reserving. nextScId would then drive it
    // below 0, so no further series would ever be reserved.
    if (pOffsetBySeries < 1) throw LogMgr.newException("Offset by series must be positive.");
    fOffsetBySeries = pOffsetBySeries;
  }

  // ------------------------------------------------------------------------------------------------
  // IStManager / IDbManager
  // ------------------------------------------------------------------------------------------------

  @Override
  public String getName() {
    return WspOdbSchema.MGRKEY_SCIDFACTORY;
  }

  @Override
  public IDbManager createDbManager(IDatabase pDb) {
    // The same instance serves the storage and every database, which is why the counter methods
    // are synchronized.
    return this;
  }

  @Override
  public IStManager getStorageManager() {
    return this;
  }

  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    return null;
  }

  @Override
  public void onAfterStartDriver() {
  }

  /**
   * Les scIds non attribués de la série sont abandonnés : le compteur est relu au prochain démarrage.
   */
  @Override
  public synchronized void onBeforeCloseDriver() {
    // With fNextValue at -1, the next reservation rereads the property and the repository part.
    fNextValue = -1;
    fFreeValues = 0;
  }
}
