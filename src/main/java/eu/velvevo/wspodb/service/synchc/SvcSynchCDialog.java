/*
 * Handles client-side dialog actions for a SvcSynchC service. xExecuteDialog picks an action from
 * the command and works with the parameters set through the setters. Those are the server id and a
 * property map. Actions can list engines, create or update a server declaration, connect or
 * disconnect an engine, and update or commit a workspace entity. The target engine is fetched once
 * and cached for the rest of the dialog. Exceptions from any action are caught and stored as a log
 * message instead of propagating.
 */
package eu.velvevo.wspodb.service.synchc;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.manager.counter.ICounterMgr;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.struct.lib.synch.ValueSynchServer;
import eu.velvevo.wspodb.synch.client.ICSynchEngine;
import eu.velvevo.wspodb.synch.entity.livenode.LiveNodeEntityC;
import eu.velvevo.wspodb.wsp.OdbWspProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class SvcSynchCDialog extends SvcDialogBase {

  public static final String CDACTION_LISTSERVERS = "ListServers";
  public static final String CDACTION_CREATESERVER = "CreateServer";
  public static final String CDACTION_SETSERVERPROPS = "SetServerProps";
  public static final String CDACTION_DELETESERVER = "DeleteServer";
  public static final String CDACTION_GETSERVERINFO = "GetServerInfo";
  public static final String CDACTION_CONNECTSERVER = "ConnectServer";
  public static final String CDACTION_DISCONNECTSERVER = "DisconnectServer";
  public static final String CDACTION_LISTSERVERWSPS = "ListServerWsps";
  public static final String CDACTION_CHECKOUTWSP = "CheckOutWsp";
  public static final String CDACTION_CHECKINWSP = "CheckInWsp";

  public static final String CDACTION_GETSYNCHDOMAINWSPINFO = "GetSynchDomainWspInfo";
  public static final String CDACTION_SETSYNCHDOMAINWSPPROPS = "SetSynchDomainWspProps";
  public static final String CDACTION_DELETESYNCHCONTEXTWSP = "DeleteSynchContextWsp";
  public static final String CDACTION_UPDATESRC = "UpdateSrc";
  public static final String CDACTION_COMMITSRC = "CommitSrc";

  public static final String SYNCHSERVPROP_ID = "id";
  public static final String SYNCHSERVPROP_URL = "url";
  public static final String SYNCHSERVPROP_TITLE = "title";
  public static final String SYNCHSERVPROP_CONNECTIONPROPS = "connectionProps";
  public static final String SYNCHSERVPROP_ADDITIONALPROPS = "additionalProps";
  public static final String PARAM_ADDITIONALPROPS = "additionalProps";

  /**
   * These static names are what getParamsInitializer and getDialogResult return, so all dialogs
   * share them.
   */
  public static String sParamsInit = "SvcSynchCReader";
  public static String sDialogResult = "SvcSynchCSender";

  protected Map<String, Object> fParamProps = null;
  /**
   * Defaults to 0 when the caller never sets it.
   */
  protected int fParamServerId;

  /**
   * Cached by getServerEngine. createServer also sets it to the engine it has just registered.
   */
  protected ICSynchEngine fServerEngine = null;

  /**
   * Set only when an action threw, and read through getMessageException.
   */
  protected ILogMsg fMessageException = null;

  public SvcSynchCDialog(SvcSynchC pService) {
    super(pService);
  }

  public int getParamServerId() {
    return fParamServerId;
  }

  public void setParamServerId(int pParamServerId) {
    fParamServerId = pParamServerId;
  }

  public Map<String, Object> getParamProps() {
    return fParamProps;
  }

  public void setParamProps(Map<String, Object> pParamProps) {
    fParamProps = pParamProps;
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
  protected String getDefaultCdAction() {
    return CDACTION_LISTSERVERS;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    IDialog vResult = this;
    String vCdAction = getCdAction();
    try {
      if (CDACTION_LISTSERVERS.equals(vCdAction)) {
        getServerEngines();
      }
      else if (CDACTION_CREATESERVER.equals(vCdAction)) {
        createServer();
      }
      else if (CDACTION_SETSERVERPROPS.equals(vCdAction)) {
        updateServer();
      }
      else if (CDACTION_GETSERVERINFO.equals(vCdAction)) {
        getServerEngine();
      }
      else if (CDACTION_CONNECTSERVER.equals(vCdAction)) {
        // Connect and disconnect convert fParamProps with Options.mapToOptions. An unknown server
        // id gives a null engine, and the resulting exception lands in the catch below.
        getServerEngine().getConnection().authenticate(Options.mapToOptions(fParamProps));
      }
      else if (CDACTION_DISCONNECTSERVER.equals(vCdAction)) {
        getServerEngine().getConnection().disconnect(Options.mapToOptions(fParamProps));
      }
      else if (CDACTION_LISTSERVERWSPS.equals(vCdAction)) {
      }
      else if (CDACTION_CHECKOUTWSP.equals(vCdAction)) {
        checkOutWsp();
      }
      else if (CDACTION_CHECKINWSP.equals(vCdAction)) {
        checkInWsp();
      }
      else {
        // Commands not handled here go to the base dialog, whose result replaces this dialog.
        vResult = super.xExecuteDialog();
      }
    }
    catch (Exception e) {
      // The exception becomes a published message kept in fMessageException. The method still
      // returns this dialog, so callers must check getMessageException.
      fMessageException = LogMgr.getMessage(e);
      LogMgr.publishMessage(fMessageException);
    }
    return vResult;
  }

  public Collection<ICSynchEngine> getServerEngines() {
    return ((SvcSynchC)fService).getServerEngines();
  }

  public ICSynchEngine getServerEngine() {
    // After the first lookup, changing fParamServerId no longer changes the engine returned.
    if (fServerEngine == null) {
      fServerEngine = ((SvcSynchC)fService).getServerEngine(fParamServerId);
    }
    return fServerEngine;
  }

  public ILogMsg getMessageException() {
    return fMessageException;
  }

  protected OdbWspProvider getWspProvider() throws Exception {
    return ((SvcSynchC)fService).getRepository(this).getWspProvider().getAdapted(OdbWspProvider.class);
  }

  // Crée une déclaration de serveur de synchro.
  protected void createServer() throws Exception {
    SvcSynchC vSvc = (SvcSynchC)fService;
    // This needs a thread-local database that is already open, because the method does not open
    // one.
    IDatabase vDb = vSvc.getDbDriver().getThreadLocalDatabase();
    // The cluster is created before begin(), outside the transaction that saves the record.
    vSvc.ensureClusterSynchroExist(vDb);

    vDb.begin();
    ValueSynchServer vServer;
    try {
      IRecordStruct<ValueSynchServer> vRecord = vDb.newRecord("synchro");
      vServer = vRecord.setValue(WspOdbTypes.SYNCH_SERVER.toValue(null, vRecord));

      // The new id comes from the database's counter manager, and the long value is cast to int.
      ICounterMgr vCounter = (ICounterMgr)vDb.getManager("synchServerIdFactory");
      vServer.setId((int)(vCounter.nextValue()));
      setServerProps(vServer);

      vDb.save(vRecord);
    }
    catch (Exception e) {
      // Rolls back on failure and rethrows, so no engine is registered for a record that was never
      // saved.
      vDb.rollback();
      throw e;
    }
    vDb.commit();

    // The engine is registered only after the commit succeeds, and it is cached as the dialog's
    // current engine.
    fServerEngine = vSvc.addServerEngine(vServer);
  }

  // Met à jour la déclaration d'un serveur de synchro existant.
  protected void updateServer() throws Exception {
    IDatabase vDb = ((SvcSynchC)fService).getDbDriver().getThreadLocalDatabase();
    ICSynchEngine vSynchEngine = this.getServerEngine();
    if (vSynchEngine == null) {
      // An unknown or unset server id fails here, before any transaction is opened.
      throw LogMgr.newException("ServerSynch not found : " + this.fParamServerId);
    }
    vDb.begin();
    try {
      // The engine's own properties object is edited, and its main record is then saved.
      ValueSynchServer vServer = vSynchEngine.getSynchServerProperties();
      setServerProps(vServer);
      vDb.save(vServer.getMainRecord());
    }
    catch (Throwable e) {
      vDb.rollback();
      // Errors are wrapped so that checked exceptions and Errors alike leave through this method's
      // Exception signature after the rollback.
      throw TunneledException.wrap(e);
    }
    vDb.commit();
  }

  protected void setServerProps(ValueSynchServer pServer) {
    // Every save stamps this service's code as the synch type, which is what startup uses to
    // reload the server.
    pServer.setSynchType(getService().getSvcCode());
    // Missing keys leave the current values as they are. For example, parameters that hold only a
    // title change the title and keep the URL.
    Object vUrl = fParamProps.get(SYNCHSERVPROP_URL);
    if (vUrl != null) {
      pServer.setUrl(vUrl.toString());
    }
    Object vTitle = fParamProps.get(SYNCHSERVPROP_TITLE);
    if (vTitle != null) {
      pServer.setTitle(vTitle.toString());
    }
    Object vConnProps = fParamProps.get(SYNCHSERVPROP_CONNECTIONPROPS);
    if (vConnProps != null) {
      // The given map is added into the existing or newly created connection props rather than
      // replacing them.
      pServer.getOrCreateConnectionProps().putAllPojo((Map)vConnProps);
    }
    Object vAddProps = fParamProps.get(SYNCHSERVPROP_ADDITIONALPROPS);
    if (vAddProps != null) {
      pServer.getOrCreateAdditionalProps().putAllPojo((Map)vAddProps);
    }
  }
  
  protected void checkOutWsp() throws Exception {
    ICSynchEngine vEngine = this.getServerEngine();
    // fParam is passed as both of the first two constructor arguments, and the entity is sent to
    // update as a one-item list.
    LiveNodeEntityC vEntity = new LiveNodeEntityC(fParam, fParam, "", getWspProvider());
    vEngine.update(Collections.singletonList(vEntity));
  }
  
  protected void checkInWsp() throws Exception {
    ICSynchEngine vEngine = this.getServerEngine();
    LiveNodeEntityC vEntity = new LiveNodeEntityC(fParam, fParam, "", getWspProvider());
    // Same entity as checkOutWsp, but sent through the engine's commit instead of update.
    vEngine.commit(Collections.singletonList(vEntity));
  }
  
}
