package eu.velvevo.wspodb.service.synchs;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.bytes.IBlob;
import eu.velvevo.commons.stream.bytes.OutputStreamBlob;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.wspodb.synch.util.SynchInput;
import eu.velvevo.wspodb.synch.util.SynchOutput;
import org.jvnet.fastinfoset.ExternalVocabulary;

import java.io.InputStream;
import java.util.Collections;

/**
 * Dialogue du service serveur de synchronisation. "Synch" (posé par SvcSynchSReader pour une requête
 * application/fastinfoset) : la requête reçue (paramInput) est passée au moteur serveur et sa réponse est
 * gardée en mémoire (getResponse) pour le sender. Une erreur est gardée dans getMessageException.
 */
public class SvcSynchSDialog extends SvcDialogBase {

  public static final String CDACTION_SYNCH = "Synch";

  public static String sParamsInit = "SvcSynchSReader";
  public static String sDialogResult = "SvcSynchSSender";

  protected InputStream fParamInput = null;

  protected OutputStreamBlob fResponse = null;

  protected ILogMsg fMessageException = null;

  public SvcSynchSDialog(SvcSynchS pService) {
    super(pService);
  }

  public void setParamInput(InputStream pParamInput) {
    fParamInput = pParamInput;
  }

  /** @return la réponse Fast Infoset du moteur (vide si la requête n'appelle pas de réponse), null avant "Synch". */
  public IBlob getResponse() {
    return fResponse;
  }

  public ILogMsg getMessageException() {
    return fMessageException;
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
    return CDACTION_SYNCH;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    // Any other action goes to the base dialog. Only "Synch" feeds the engine.
    if (!CDACTION_SYNCH.equals(getCdAction())) return super.xExecuteDialog();
    try {
      // Sans flux Fast Infoset (GET d'un client qui vérifie sa connexion et ses identifiants) : rien à faire, réponse vide.
      if (fParamInput == null) return this;
      SvcSynchS vService = (SvcSynchS) fService;
      ExternalVocabulary vVocab = vService.getVocab();
      SynchInput vInput = new SynchInput();
      SynchOutput vOutput = new SynchOutput();
      // Without a vocabulary both streams use plain Fast Infoset. With one, the request is decoded
      // and the response encoded with the same external vocabulary, keyed by its URI.
      if (vVocab != null) {
        vInput.setExternalVocabularies(Collections.singletonMap(vVocab.URI, vVocab));
        vOutput.setExternalVocabulary(vVocab);
      }
      // The blob is assigned before the engine runs, so after a failure getResponse may hold a
      // partial response alongside getMessageException.
      fResponse = new OutputStreamBlob();
      vOutput.setOutputStream(fResponse);
      vInput.setInputStream(fParamInput);
      try {
        vService.getEngine().executeRequest(vInput, vOutput);
      } finally {
        vInput.close();
        // Les sessions ferment elles-mêmes la réponse qu'elles écrivent ; une requête sans réponse laisse un blob vide.
        fResponse.close();
      }
    } catch (Exception e) {
      // The error is kept, not rethrown, and the dialog still returns itself for the sender.
      fMessageException = LogMgr.getMessage(e);
    }
    return this;
  }
}
