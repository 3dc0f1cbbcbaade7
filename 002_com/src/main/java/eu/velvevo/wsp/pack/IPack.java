/*
 * Describes an installable pack: its id, install state, worst error, install date, title, the
 * resources and workspace type definitions it holds, and the framework version range it declares.
 * ErrorPack ranks errors by a numeric level so the most severe one can be kept.
 */
package eu.velvevo.wsp.pack;

import eu.velvevo.commons.initapp.ScVersion;
import eu.velvevo.commons.syntax.json.IJsonisable;
import eu.velvevo.wsp.res.IRes;

import java.util.List;

public interface IPack extends IJsonisable {
  
  public static enum InstallStatus {
    installPending, installed, installFailed;
  }

  public static enum ErrorPack {
    noError(0), versionFrameworkLower(10), unknownError(101), versionPackUnknown(110), versionFrameworkMismatch(150), malformedPack (200);

    /**
     * Numeric rank used to compare errors: 0 means none, 1 to 99 a warning, above 100 fatal; on
     * equal levels getHigherError keeps pFirst.
     */
    private int fErrorLevel;

    private ErrorPack(int pErrorLevel) {fErrorLevel = pErrorLevel;}

    public boolean isWarning() {return  fErrorLevel > 0 && fErrorLevel < 100;}
    /**
     * With the shown constants, unknownError, versionPackUnknown, versionFrameworkMismatch and
     * malformedPack are fatal, and versionFrameworkLower is the only warning.
     */
    public boolean isFatalError() {return fErrorLevel > 100;}

    /**
     * Retourne la Plus grande conditions d'erreur (error ou warning) entre pFirst et pOther est retournée.
     * @param pFirst error 1
     * @param pOther erreur 2
     * @return la plus grande entre les 2
     */
    public static ErrorPack getHigherError(ErrorPack pFirst, ErrorPack pOther) {return (pOther.fErrorLevel > pFirst.fErrorLevel) ? pOther : pFirst;}
  }

  public String getIdPack();
  
  public InstallStatus getInstallStatus();
  
  public ErrorPack getError();
  

  public long getInstallDate();
  
  public String getTitlePack();
  
  public boolean isSystemPack();
  
  public List<IRes> listRes(List<IRes> pList);
  
  public List<IWspTypeDef> listWspTypeDef(List<IWspTypeDef> pList);
  
  public ScVersion getFrameworkOptimalVersion();
  public ScVersion getFrameworkMinVersion();
  public ScVersion getFrameworkMaxVersion();
}
