/*
 * Abstract dialog that commits a generator's output. On the Commit action it opens the workspace
 * named by the dialog parameter, resolves the item from fRefUri and picks the generator module
 * fCdGen. It then points a static generator at the generation folder for fUriSubInst and hands it
 * to the subclass's commitGen while a destination lock is held. The setters must run before
 * execution, and failures are kept in fError rather than thrown.
 */
package eu.velvevo.wsp.service.gencommit;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.ge.generator.DestLockMgr;
import com.velvevo.m.ge.generator.IGeneratorStatic;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.module.gen.IModuleGen;
import eu.velvevo.wsp.objecttype.IItemType;
import eu.velvevo.wsp.service.SvcWspBase;
import eu.velvevo.wsp.service.gen.SvcWspGenDialog;

public abstract class SvcGenCommitDialog extends SvcDialogBase
{
  public static final String CDACTION_COMMIT = "Commit";
  
  /**
   * Names returned by getParamsInitializer and getDialogResult; they are mutable statics, shared
   * by every instance.
   */
  public static String sParamsInit = "SvcGenCommitReader";
  public static String sDialogResult = "SvcGenCommitSender";

  protected IHWorkspace fWorkspace = null;
  protected String fRefUri = null;
  protected String fCdGen = null;
  protected String fUriSubInst = null;


  protected ISrcNode fSrcNode = null;
  protected IItemDef fItemDef = null;
  protected IModuleGen fModuleGen = null;

  
  protected ILogMsg fError = null;

  public SvcGenCommitDialog(SvcWspBase pService)
  {
    super(pService);
  }

  public void setRefUri(String pRefUri)
  {
    this.fRefUri = pRefUri;
  }

  public void setCdGen(String pCdGen)
  {
    this.fCdGen = pCdGen;
  }

  /**
   * This setter also derives fCdGen from the sub-instance URI, so a later setCdGen call overrides
   * it and an earlier one is overwritten.
   */
  public void setUriSubInst(String pUriSubInst)
  {
    this.fUriSubInst = pUriSubInst;
    setCdGen(SvcWspGenDialog.extractCodeGenFromStack(pUriSubInst));
  }


  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame)
  {
     return sParamsInit;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame)
  {
    return sDialogResult;
  }

  public IHWorkspace getWorkspace()
  {
    return fWorkspace;
  }
  

  public ISrcNode getSrcNode()
  {
    return fSrcNode;
  }
  
  public ILogMsg getError(){ return fError; }

  @Override
  protected String getDefaultCdAction()
  {
    return CDACTION_COMMIT;
  }
  
  @Override
  protected IDialog xExecuteDialog() throws Exception
  {
    IDialog vResult = this;
    String vCdAction = getCdAction();
    if(CDACTION_COMMIT.equals(vCdAction))
    {
      try
      {
        String vWspCode = getParam();
        // The dialog parameter is the workspace code; the item is then found by its ref URI,
        // starting from the workspace root node.
        fWorkspace = ((SvcWspBase) fService).getRepository(this).getWsp(vWspCode, true);
        fSrcNode = SrcFeatureIds.findNodeByRefUri(fWorkspace.findNodeByUri(""), fRefUri);

        fItemDef = fSrcNode.getAspect(IWspSrc.ITEMDEF_ASPECT_TYPE);
        IItemType vItemType = fItemDef.getItemType();
        fModuleGen = vItemType.<IModuleGen> getModule(fCdGen);
        IGeneratorStatic vGen = fModuleGen.popStaticGenerator();

        ISrcNode vFolderDest = fWorkspace.hGetFolderGeneration().findNodeByUri(SvcWspGenDialog.createSrcUriGenDest(fSrcNode, fUriSubInst, getContextUser(), false));
        vGen.setDestRoot(vFolderDest);
        // A null lock means the destination is busy, which becomes the "Generation pending..."
        // error below; the finally block releases the lock even when commitGen fails.
        DestLockMgr.IDestLock vLockDest = DestLockMgr.get().lockDestIfNotWorking(vGen, false);
        if(vLockDest != null)
        {
          try
          {
            this.commitGen(vGen);
          }
          finally
          {
            vLockDest.release(false);
          }
        }
        else
          throw LogMgr.newException("Generation pending...");
      }
      catch(Exception e)
      {
        // Every failure, including the pending-generation case, is reported through getError while
        // the dialog still returns itself.
        fError = LogMgr.getMessage(e);
      }
    }
    else
      vResult = super.xExecuteDialog();
    return vResult;
  }

  protected abstract void commitGen(IGeneratorStatic pGenerator) throws Exception;


}
