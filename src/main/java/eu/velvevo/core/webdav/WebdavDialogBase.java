/*
 * Holds the parsed parameters of one WebDAV request, runs the handler that matches its action
 * code, and keeps the response object in fDialogResult, which getDialogResult hands back. Setters
 * fill the fields before xExecuteDialog runs. Each handler hook only stores a 501 HttpRespError
 * until a subclass overrides it. xExecuteDialog turns a thrown ScSecurityError into a 403 result
 * and any other throwable into a 500 result, so getDialogResult should be read only after
 * execution.
 */
package eu.velvevo.core.webdav;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.commons.security.ScSecurityError;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.SvcDialogBase;

import java.io.InputStream;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

public abstract class WebdavDialogBase extends SvcDialogBase {
    /**
     * xExecuteDialog compares action codes with ==, not equals. Only the same String instance
     * matches: these constants, or another literal with the same text, since Java interns
     * literals. An equal string built at run time matches none of them and falls through to
     * super.xExecuteDialog.
     */
    public static final String CDACTION_Download = "Download";
    public static final String CDACTION_GET = "GET";
    public static final String CDACTION_PROPFIND_FILTER = "PROPFIND_FILTER";
    public static final String CDACTION_PROPFIND_ALL = "PROPFIND_ALL";
    public static final String CDACTION_PROPFIND_NAME = "PROPFIND_NAME";
    public static final String CDACTION_PROPPATCH = "PROPPATCH";
    public static final String CDACTION_MKCOL = "MKCOL";
    public static final String CDACTION_COPY = "COPY";
    public static final String CDACTION_MOVE = "MOVE";
    public static final String CDACTION_PUT = "PUT";
    public static final String CDACTION_DELETE = "DELETE";
    public static final String CDACTION_OPTIONS = "OPTIONS";
    public static final String CDACTION_LOCK = "LOCK";
    public static final String CDACTION_UNLOCK = "UNLOCK";
    public static final String CDACTION_TRACE = "TRACE";
    public static final String CDACTION_HEAD = "HEAD";
    protected String fParamRootUrl = null;
    protected String fParamPathRes = null;
    /**
     * The depth stays 100 unless setParamDepth is called.
     */
    protected int fParamDepth = 100;
    protected String fParamPathDest;
    protected boolean fParamOverwrite;
    protected InputStream fParamContent;
    protected List<String> fParamProps;
    /** Jetons de verrou cités par la requête (en-têtes If et Lock-Token). */
    protected List<String> fParamLockTokens;
    /** Durée demandée d'un verrou, en secondes (en-tête Timeout). */
    protected long fParamTimeout = 3600;
    /**
     * Stays null until a handler or one of the catch clauses in xExecuteDialog assigns it.
     * Whatever is stored here is what the caller gets from getDialogResult.
     */
    protected Object fDialogResult;

    public WebdavDialogBase(IService pService) {
        super(pService);
    }

    @Override
    public Object getParamsInitializer(IExecFrame pExecFrame) {
        // Builds a new WebdavParamsReader on each call, so no reader state is shared between
        // requests.
        return new WebdavParamsReader();
    }

    @Override
    protected String getDefaultCdAction() {
        // Gives PROPFIND_ALL to the base class as the fallback action code.
        return CDACTION_PROPFIND_ALL;
    }

    @Override
    public Object getDialogResult(IExecFrame pExecFrame) {
        return fDialogResult;
    }

    public void setParamRootUrl(String pParamRootUrl) {
        fParamRootUrl = pParamRootUrl;
    }

    public void setParamPathRes(String pParamPathRes) {
        fParamPathRes = pParamPathRes;
    }

    public void setParamDepth(int pParamDepth) {
        // No range check: any int, including negatives, is stored as given.
        fParamDepth =    pParamDepth;
    }

    public void setParamPathDest(String pParamPathDest) {
        fParamPathDest = pParamPathDest;
    }

    public void setParamOverwrite(boolean pParamOverwrite) {
        fParamOverwrite = pParamOverwrite;
    }

    public void setParamContent(InputStream pParamContent) {
        // Only the reference is stored. The stream is not read or closed here, so that is left to
        // the handler that uses it.
        fParamContent = pParamContent;
    }

    public void setParamProps(List<String> pParamProps) {
        fParamProps = pParamProps;
    }

    public void setParamLockTokens(List<String> pParamLockTokens) {
        // Keeps the caller's list itself, not a copy, so later changes to that list show up here.
        fParamLockTokens = pParamLockTokens;
    }

    public List<String> getParamLockTokens() {
        return fParamLockTokens;
    }

    public void setParamTimeout(long pParamTimeout) {
        // Stored without validation, so zero or negative values pass through unchanged.
        fParamTimeout = pParamTimeout;
    }

    public long getParamTimeout() {
        return fParamTimeout;
    }

    public String getParamRootUrl() {
        return fParamRootUrl;
    }

    public String getParamPathRes() {
        return fParamPathRes;
    }

    public String getParamPathDest() {
        return fParamPathDest;
    }

    public int getParamDepth() {
        return fParamDepth;
    }

    public boolean getParamOverwrite() {
        return fParamOverwrite;
    }

    public List<String> getParamProps() {
        return fParamProps;
    }

    @Override
    protected IDialog xExecuteDialog() throws Exception {
        // The action code is read once, and the chain below tests it in a fixed order. The first
        // match returns that handler's result.
        String vCdAction = getCdAction();
        try {
            if (vCdAction == CDACTION_GET) {
                // GET and Download both take the path with a body (true), while HEAD further down
                // passes false to the same method.
                return xDoGetHeadDownload(true);
            }
            if (vCdAction == CDACTION_OPTIONS) {
                return xDoOptions();
            }
            if (vCdAction == CDACTION_PUT) {
                return xDoPut();
            }
            if (vCdAction == CDACTION_COPY) {
                return xDoCopy();
            }
            if (vCdAction == CDACTION_MOVE) {
                return xDoMove();
            }
            if (vCdAction == CDACTION_PROPFIND_ALL) {
                return xDoPropfindAll();
            }
            if (vCdAction == CDACTION_PROPFIND_NAME) {
                return xDoPropfindName();
            }
            if (vCdAction == CDACTION_PROPFIND_FILTER) {
                return xDoPropfindFilter();
            }
            if (vCdAction == CDACTION_PROPPATCH) {
                return xDoProppatch();
            }
            if (vCdAction == CDACTION_DELETE) {
                return xDoDelete();
            }
            if (vCdAction == CDACTION_MKCOL) {
                return xDoMkcol();
            }
            if (vCdAction == CDACTION_LOCK) {
                return xDoLock();
            }
            if (vCdAction == CDACTION_UNLOCK) {
                return xDoUnlock();
            }
            if (vCdAction == CDACTION_TRACE) {
                return xDoTrace();
            }

            if (vCdAction == CDACTION_HEAD) {
                return xDoGetHeadDownload(false);
            }
            if (vCdAction == CDACTION_Download) {
                return xDoGetHeadDownload(true);
            }
            // Codes not listed here go to the base class. Anything it throws is caught by the
            // clauses below, like handler failures.
            return super.xExecuteDialog();
        } catch (ScSecurityError e) {
            // This clause has to come before the Throwable clause, which would otherwise take the
            // security error. The log message is taken from the exception itself.
            fDialogResult = new HttpRespError(HttpServletResponse.SC_FORBIDDEN);
            ((HttpRespError) fDialogResult).setLogMessage(LogMgr.getMessage(e));
        } catch (Throwable e) {
            // Catches any other failure, including Errors, and reports it as a 500 result that
            // carries the exception's message instead of letting it escape.
            fDialogResult = new HttpRespError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            ((HttpRespError) fDialogResult).setLogMessage(LogMgr.getMessage(e));
        }
        // Both catch paths end here and return this dialog. The caller still gets a result,
        // because fDialogResult now holds the error response.
        return this;
    }

    /**
     * Par défaut, répond 501 (non implémenté).
     */
    protected IDialog xDoGetHeadDownload(boolean pWithBody) throws Exception {
        // pWithBody is ignored in this default: GET, HEAD and Download all get the same 501 with
        // an Info-level message until a subclass overrides the method.
        fDialogResult = new HttpRespError(HttpServletResponse.SC_NOT_IMPLEMENTED, new LogMsg("Méthode xDoGetHeadDownload non implémentée", ILogMsg.LogType.Info));
        return this;
    }

    protected IDialog xDoOptions() throws Exception {
        fDialogResult = new HttpRespError(HttpServletResponse.SC_NOT_IMPLEMENTED, new LogMsg("Méthode xDoOptions non implémentée", ILogMsg.LogType.Info));
        return this;
    }

    protected IDialog xDoPut() throws Exception {
        fDialogResult = new HttpRespError(HttpServletResponse.SC_NOT_IMPLEMENTED, new LogMsg("Méthode xDoPut non implémentée", ILogMsg.LogType.Info));
        return this;
    }

    protected IDialog xDoCopy() throws Exception {
        fDialogResult = new HttpRespError(HttpServletResponse.SC_NOT_IMPLEMENTED, new LogMsg("Méthode xDoCopy non implémentée", ILogMsg.LogType.Info));
        return this;
    }

    protected IDialog xDoMove() throws Exception {
        fDialogResult = new HttpRespError(HttpServletResponse.SC_NOT_IMPLEMENTED, new LogMsg("Méthode xDoMove non implémentée", ILogMsg.LogType.Info));
        return this;
    }

    protected IDialog xDoPropfindAll() throws Exception {
        fDialogResult = new HttpRespError(HttpServletResponse.SC_NOT_IMPLEMENTED, new LogMsg("Méthode xDoPropfindAll non implémentée", ILogMsg.LogType.Info));
        return this;
    }

    protected IDialog xDoPropfindName() throws Exception {
        fDialogResult = new HttpRespError(HttpServletResponse.SC_NOT_IMPLEMENTED, new LogMsg("Méthode xDoPropfindName non implémentée", ILogMsg.LogType.Info));
        return this;
    }

    protected IDialog xDoPropfindFilter() throws Exception {
        fDialogResult = new HttpRespError(HttpServletResponse.SC_NOT_IMPLEMENTED, new LogMsg("Méthode xDoPropfindFilter non implémentée", ILogMsg.LogType.Info));
        return this;
    }

    protected IDialog xDoProppatch() throws Exception {
        fDialogResult = new HttpRespError(HttpServletResponse.SC_NOT_IMPLEMENTED, new LogMsg("Méthode xDoProppatch non implémentée", ILogMsg.LogType.Info));
        return this;
    }

    protected IDialog xDoDelete() throws Exception {
        fDialogResult = new HttpRespError(HttpServletResponse.SC_NOT_IMPLEMENTED, new LogMsg("Méthode xDoDelete non implémentée", ILogMsg.LogType.Info));
        return this;
    }

    protected IDialog xDoMkcol() throws Exception {
        fDialogResult = new HttpRespError(HttpServletResponse.SC_NOT_IMPLEMENTED, new LogMsg("Méthode xDoMkcol non implémentée", ILogMsg.LogType.Info));
        return this;
    }

    protected IDialog xDoLock() throws Exception {
        // LOCK and UNLOCK stay at 501 unless overridden, even though lock tokens and the timeout
        // are collected as parameters.
        fDialogResult = new HttpRespError(HttpServletResponse.SC_NOT_IMPLEMENTED, new LogMsg("Méthode xDoLock non implémentée", ILogMsg.LogType.Info));
        return this;
    }

    protected IDialog xDoUnlock() throws Exception {
        fDialogResult = new HttpRespError(HttpServletResponse.SC_NOT_IMPLEMENTED, new LogMsg("Méthode xDoUnlock non implémentée", ILogMsg.LogType.Info));
        return this;
    }

    protected IDialog xDoTrace() throws Exception {
        // TRACE also falls back to 501. Like every hook here, it returns this rather than a new
        // dialog.
        fDialogResult = new HttpRespError(HttpServletResponse.SC_NOT_IMPLEMENTED, new LogMsg("Méthode xDoTrace non implémentée", ILogMsg.LogType.Info));
        return this;
    }
}
