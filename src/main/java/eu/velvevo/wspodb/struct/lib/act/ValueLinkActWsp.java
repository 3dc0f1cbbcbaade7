/*
 * Provides the same Act-aware property link, but owned directly by the task rather than through a
 * list, and with no ref id or broken flag. Binding, equality and dirtiness check the task's
 * current or original Act stage and sorting date on top of the inherited properties. Serialization
 * only prefixes the inherited data with a version byte.
 */
package eu.velvevo.wspodb.struct.lib.act;

import com.velvevo.src.act.IAct;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.link.ValueLinkPropsBsp;
import eu.velvevo.orient.recordstruct.link.ILink;
import eu.velvevo.wspodb.struct.IValueAct;

public class ValueLinkActWsp<P extends IValue<?>, BSP extends IValue<?>> extends ValueLinkPropsBsp<P, BSP> implements ILinkActAdapter {
  /**
   * Written before the inherited link data. initFromStream skips it without checking its value.
   */
  protected static final byte VERS_SER_LINKACTWSP = -128;

  /** Vue du lien avec les valeurs Act originales de la tache. */
  protected class OriginalActLink extends OriginalLink implements ILinkActAdapter {

    protected OriginalActLink() {
      super();
    }

    @Override
    public <T> T getAdapted(Class<T> pInterface) {
      if (pInterface == ILinkActAdapter.class) {
        return (T) this;
      }
      return null;
    }

    @Override
    public IAct.ActStage getActStage() {
      return ValueLinkActWsp.this.getTask().getActStageOriginal();
    }

    @Override
    public long getActSortingDt() {
      return ValueLinkActWsp.this.getTask().getActSortingDtOriginal();
    }
  }

  @Override
  public <I> I getAdapted(Class<I> pInterface) {
    if (pInterface == ILinkActAdapter.class) {
      return (I) this;
    }
    return super.getAdapted(pInterface);
  }

  /**
   * The owner is the task itself, so this link must be held directly by a task value.
   */
  protected IValueAct getTask() {
    return (ValueTask) fOwner;
  }

  @Override
  public IAct.ActStage getActStage() {
    return getTask().getActStage();
  }

  @Override
  public long getActSortingDt() {
    return getTask().getActSortingDt();
  }

  /**
   * Binding needs the inherited match plus the same stage and sorting date from the other link's
   * ILinkActAdapter. Without an adapter there is no binding.
   */
  @Override
  public boolean isLinkValueBindedWith(ILink pLink) {
    if (!super.isLinkValueBindedWith(pLink)) {
      return false;
    }
    ILinkActAdapter vLinkAct = pLink.getAdapted(ILinkActAdapter.class);
    if (vLinkAct == null) {
      return false;
    }
    if (vLinkAct.getActStage() != this.getActStage()) {
      return false;
    }
    if (vLinkAct.getActSortingDt() != this.getActSortingDt()) {
      return false;
    }
    return true;
  }

  @SuppressWarnings({
      "unchecked",
      "rawtypes"
  })
  @Override
  public boolean equals(Object pObj) {
    // Equality follows binding, so matching targets with different stages compare unequal.
    if (!(pObj instanceof ValueLinkActWsp)) {
      return false;
    }
    ValueLinkActWsp vOther = (ValueLinkActWsp) pObj;
    return isLinkValueBindedWith(vOther);
  }

  /**
   * Also dirty when the task's stage or sorting date differs from its original value, even if no
   * property was edited.
   */
  @Override
  protected boolean isBspDirty() {
    if (super.isBspDirty()) {
      return true;
    }
    IValueAct vTask = getTask();
    if (vTask.getActStageOriginal() != vTask.getActStage()) {
      return true;
    }
    if (vTask.getActSortingDtOriginal() != vTask.getActSortingDt()) {
      return true;
    }
    return false;
  }

  /**
   * When dirty, this returns a view with the task's original stage and date, so the stored binding
   * can still be found. When clean, the link itself serves as that view.
   */
  @Override
  protected ILink getOriginalLink() {
    if (isBspDirty()) {
      return new OriginalActLink();
    }
    return this;
  }

  @Override
  protected void writeLink(IStructWriter pWriter) {
    pWriter.addAsByte(VERS_SER_LINKACTWSP);
    super.writeLink(pWriter);
  }

  /**
   * Consumes exactly one version byte, then the inherited data, in the order writeLink produced
   * them.
   */
  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    pReader.skipByte(); // On suppose que la version est compatible !
    super.initFromStream(pStruct, pReader, pLen, pInitFromDb);
  }
}
