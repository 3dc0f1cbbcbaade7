/*
 * Runs admin actions on the trace and chrono points kept by TraceMgr and ChronoMgr. xExecuteDialog
 * picks a branch from the action code, with GetServerInfo as the default. When enhanced security
 * is on, it checks the matching permission. It then parses the CDM parameter and fills
 * fTracePoints or fChronoPoints with the points it listed or changed, and returns the dialog
 * itself. listTraces and listChronos turn a filter object into an iterator over the registered
 * points: a collection of codes, a regex string or a map with an enabled flag.
 */
package eu.velvevo.core.service.adminServer;

import eu.velvevo.commons.log.ChronoMgr;
import eu.velvevo.commons.log.ChronoPoint;
import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.syntax.cdm.CdmObjectBuilder;
import eu.velvevo.commons.util.collections.CollectionUtil;
import eu.velvevo.commons.util.collections.IPredicate;
import eu.velvevo.commons.util.collections.IteratorBufferedNextBase;
import eu.velvevo.commons.util.collections.PredicateFilterIterator;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.SvcDialogBase;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;

public class SvcAdminServerDialog extends SvcDialogBase {
  public static final String CDACTION_GetServerInfo = "GetServerInfo";
  public static final String CDACTION_ListTraces = "ListTraces";
  public static final String CDACTION_ListChronos = "ListChronos";
  public static final String CDACTION_UpdateTraces = "UpdateTraces";
  public static final String CDACTION_UpdateChronos = "UpdateChronos";

  /**
   * getParamsInitializer and getDialogResult return these values unchanged, whatever the exec
   * frame.
   */
  public static String sParamsInit = "SvcAdminServerReader";
  public static String sDialogResult = "SvcAdminServerSender";

  protected ILogMsg fError;
  /**
   * Each list or update action assigns a new set to these fields. They therefore hold only the
   * points touched by the last such action, and stay null until a trace or chrono action runs.
   */
  protected SortedSet<TracePoint> fTracePoints;
  protected SortedSet<ChronoPoint> fChronoPoints;

  public SvcAdminServerDialog(IService pService) {
    super(pService);
  }

  public SortedSet<TracePoint> getTracePoints(){
    return fTracePoints;
  }

  public SortedSet<ChronoPoint> getChronoPoints() {
    return fChronoPoints;
  }

  @Override
  protected String getDefaultCdAction() {
    return CDACTION_GetServerInfo;
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame) {
    return sParamsInit;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame) {
    return sDialogResult;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    // Every handled action returns the dialog itself, and the caller reads the filled sets through
    // the getters. Only unknown codes take the base class's result.
    IDialog vResult = this;
    String vCdAction = getCdAction();
    if (CDACTION_GetServerInfo.equals(vCdAction)) {
      // Permissions are checked only under enhanced security; otherwise no branch here checks
      // anything.
      if (ScSecurity.isEnhancedSecurity()) {
        getUniverse().checkPermission(SvcAdminServer_Perms.GetServerInfo);
      }
      // Pas de traitement, le dialogue est rendu tel quel (par this)
    } else if (CDACTION_ListTraces.equals(vCdAction)) {
      if (ScSecurity.isEnhancedSecurity()) {
        getUniverse().checkPermission(SvcAdminServer_Perms.ListTraces);
      }
      // The parsed parameter is the filter for listTraces. The iterator is drained into a TreeSet,
      // so points come back in natural order and duplicates are dropped.
      fTracePoints = (TreeSet<TracePoint>)CollectionUtil.iterator2Collection(listTraces(CdmObjectBuilder.parseCdm(getParam())), new TreeSet<TracePoint>());
    } else if (CDACTION_ListChronos.equals(vCdAction)) {
      if (ScSecurity.isEnhancedSecurity()) {
        getUniverse().checkPermission(SvcAdminServer_Perms.ListChronos);
      }
      fChronoPoints = (TreeSet<ChronoPoint>) CollectionUtil.iterator2Collection(listChronos(CdmObjectBuilder.parseCdm(getParam())),new TreeSet<ChronoPoint>());
    } else if (CDACTION_UpdateTraces.equals(vCdAction)) {
      if (ScSecurity.isEnhancedSecurity()) {
        getUniverse().checkPermission(SvcAdminServer_Perms.UpdateTraces);
      }
      // The parameter must parse to a map, or this cast throws ClassCastException. Its "enable"
      // and "disable" entries are filters in any form listTraces accepts.
      Map<String, Object> vRequests = (Map<String, Object>)CdmObjectBuilder.parseCdm(getParam());
      fTracePoints = new TreeSet<TracePoint>();
      // ENABLE
      Object vEnable = vRequests.get("enable");
      if (vEnable != null) {
        Iterator<TracePoint> vIt = listTraces(vEnable);
        while (vIt.hasNext()) {
          TracePoint vPoint = vIt.next();
          vPoint.setStatus(true);
          fTracePoints.add(vPoint);
        }
      }
      // DISABLE
      Object vDisable = vRequests.get("disable");
      // Disable runs after enable, so a point matched by both filters ends disabled. The set still
      // holds that point only once.
      if (vDisable != null) {
        Iterator<TracePoint> vIt = listTraces(vDisable);
        while (vIt.hasNext()) {
          TracePoint vPoint = vIt.next();
          vPoint.setStatus(false);
          fTracePoints.add(vPoint);
        }
      }
    } else if (CDACTION_UpdateChronos.equals(vCdAction)) {
      if (ScSecurity.isEnhancedSecurity()) {
        getUniverse().checkPermission(SvcAdminServer_Perms.UpdateChronos);
      }
      // The keys start, stop, resume and reset each hold a listChronos filter, and they are
      // applied in that order.
      Map<String, Object> vRequests = (Map<String, Object>)CdmObjectBuilder.parseCdm(getParam());
      fChronoPoints = new TreeSet<ChronoPoint>();
      // START
      Object vStart = vRequests.get("start");
      if (vStart != null) {
        Iterator<ChronoPoint> vIt = listChronos(vStart);
        while (vIt.hasNext()) {
          ChronoPoint vPoint = vIt.next();
          // Start differs from resume only by this reset, which runs before enabling.
          vPoint.reset();
          vPoint.setEnabled(true);
          fChronoPoints.add(vPoint);
        }
      }
      // STOP
      Object vStop = vRequests.get("stop");
      // Resume runs after stop, so a chrono named in both ends enabled.
      if (vStop != null) {
        Iterator<ChronoPoint> vIt = listChronos(vStop);
        while (vIt.hasNext()) {
          ChronoPoint vPoint = vIt.next();
          vPoint.setEnabled(false);
          fChronoPoints.add(vPoint);
        }
      }
      // RESUME
      Object vResume = vRequests.get("resume");
      if (vResume != null) {
        Iterator<ChronoPoint> vIt = listChronos(vResume);
        while (vIt.hasNext()) {
          ChronoPoint vPoint = vIt.next();
          vPoint.setEnabled(true);
          fChronoPoints.add(vPoint);
        }
      }
      // RESET
      Object vReset = vRequests.get("reset");
      // Reset leaves the enabled flag as it is.
      if (vReset != null) {
        Iterator<ChronoPoint> vIt = listChronos(vReset);
        while (vIt.hasNext()) {
          ChronoPoint vPoint = vIt.next();
          vPoint.reset();
          fChronoPoints.add(vPoint);
        }
      }
    } else {
      // Unknown action codes are passed to the base dialog.
      vResult = super.xExecuteDialog();
    }
    return vResult;
  }

  public ILogMsg getError(){
    return fError;
  }

  /**
   * @param pFilter filtre de sélection des traces.
   * @return un itérateur répondant au filtre.
   */
  protected Iterator<TracePoint> listTraces(Object pFilter) {
    // A null filter, or one of none of the handled types, falls through to every registered trace.
    if (pFilter != null) {
      if (pFilter instanceof Collection) {
        // Each element of a collection filter is a trace code looked up with TraceMgr.getTrace.
        // hasNext loads the next non-null result into the base class's fNext buffer. For codes
        // "a", "x", "b", where getTrace returns null for "x", the iterator yields a, then b.
        return new IteratorBufferedNextBase<TracePoint>() {
          Iterator<String> fSubIt = ((Collection)pFilter).iterator();

          @Override
          public boolean hasNext() {
            if (fNext != null) return true;
            while (fNext == null && fSubIt.hasNext()) {
              fNext = TraceMgr.getTrace(fSubIt.next());
            }
            return fNext != null;
          }
        };
      }
      else if (pFilter instanceof String) {
        // Both wildcard spellings skip regex compilation and return the full list unfiltered.
        if (pFilter.equals("*") || pFilter.equals(".*")) {
          return TraceMgr.listTraces();
        } else {
          // Any other string is a regex that must match the whole code: "db.*" keeps "db.query"
          // but not "mydb". An invalid pattern throws PatternSyntaxException here.
          final Pattern vPattern = Pattern.compile(pFilter.toString());
          return new PredicateFilterIterator(TraceMgr.listTraces(), new IPredicate<TracePoint>() {
            @Override
            public boolean match(TracePoint pEntry) {
              return vPattern.matcher(pEntry.getCode()).matches();
            }
          });
        }
      }
      else if (pFilter instanceof Map) {
        Object vEnabled = ((Map)pFilter).get("enabled");
        IPredicate vPredicate = null;
        if (vEnabled != null) {
          // The value counts as true unless Options.isFalse says otherwise, and only points whose
          // status equals that flag pass. A map without "enabled" lists every trace.
          final boolean vEnab = !Options.isFalse(vEnabled);
          vPredicate = new IPredicate<TracePoint>() {
            @Override
            public boolean match(TracePoint pEntry) {
              return pEntry.getStatus() == vEnab;
            }
          };
        }
        return vPredicate != null ? new PredicateFilterIterator(TraceMgr.listTraces(), vPredicate) : TraceMgr.listTraces();
      }
    }
    return TraceMgr.listTraces();
  }

  /**
   * @param pFilter filtre de sélection des chronos.
   * @return un itérateur répondant au filtre.
   */
  protected Iterator<ChronoPoint> listChronos(Object pFilter) {
    // Applies the same filter rules as listTraces, but to ChronoMgr and each chrono's enabled flag
    // instead of trace status.
    if (pFilter != null) {
      if (pFilter instanceof Collection) {
        return new IteratorBufferedNextBase<ChronoPoint>() {
          Iterator<String> fSubIt = ((Collection)pFilter).iterator();

          @Override
          public boolean hasNext() {
            if (fNext != null) return true;
            while (fNext == null && fSubIt.hasNext()) {
              fNext = ChronoMgr.getChrono(fSubIt.next());
            }
            return fNext != null;
          }
        };
      }
      else if (pFilter instanceof String) {
        if (pFilter.equals("*") || pFilter.equals(".*")) {
          return ChronoMgr.listChronos();
        } else {
          final Pattern vPattern = Pattern.compile(pFilter.toString());
          return new PredicateFilterIterator(ChronoMgr.listChronos(), new IPredicate<ChronoPoint>() {
            @Override
            public boolean match(ChronoPoint pEntry) {
              return vPattern.matcher(pEntry.getCode()).matches();
            }
          });
        }
      }
      else if (pFilter instanceof Map) {
        Object vEnabled = ((Map)pFilter).get("enabled");
        IPredicate vPredicate = null;
        if (vEnabled != null) {
          // A value that Options.isFalse accepts selects disabled chronos; any other value selects
          // enabled ones.
          final boolean vEnab = !Options.isFalse(vEnabled);
          vPredicate = new IPredicate<ChronoPoint>() {
            @Override
            public boolean match(ChronoPoint pEntry) {
              return pEntry.isEnabled() == vEnab;
            }
          };
        }
        return vPredicate != null ? new PredicateFilterIterator(ChronoMgr.listChronos(), vPredicate) : ChronoMgr.listChronos();
      }
    }
    return ChronoMgr.listChronos();
  }

}
