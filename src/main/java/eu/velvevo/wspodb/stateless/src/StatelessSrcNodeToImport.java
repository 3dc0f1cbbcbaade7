/*
 * Placeholder node for content about to be imported into an owner workspace. It has no stored
 * value of its own. It reads its name, status, default content and child names from a base node
 * tied to another workspace definition. It refuses to be moved, saved, created or asked for child
 * nodes.
 */
package eu.velvevo.wspodb.stateless.src;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;
import com.velvevo.src.helpers.lnk.ISrcNodeLnk;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;

import java.util.List;

public class StatelessSrcNodeToImport extends StatelessSrcNodeId {

  /**
   * The node whose data this placeholder mirrors. Every delegating method dereferences it, so it
   * must not be null.
   */
  protected StatelessSrcNodeId fBase;
  protected IWspDefinition fWspDefBase;

  /**
   * Creates the placeholder with no stored value. Only the owner definition, the base node and the
   * base definition are kept.
   */
  public static StatelessSrcNodeToImport newNodeToImport(IDatabase pDb, OdbWspDefinition pWspDefOwner, StatelessSrcNodeId pBase, IWspDefinition pWspDefBase) {
    return new StatelessSrcNodeToImport(null, pWspDefOwner, pBase, pWspDefBase);
  }

  protected StatelessSrcNodeToImport(IValueSrcContent<?> pValue, OdbWspDefinition pWspDef, StatelessSrcNodeId pBase, IWspDefinition pWspDefBase) {
    // The superclass gets a null value, which is why the overrides below read from fBase instead
    // of the node's own record.
    super(null, pWspDef);
    fBase = pBase;
    fWspDefBase = pWspDefBase;
  }

  @Override
  public void moveFrom(ISrcNode pFrom, SrcFeatureCopyMove.IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
    throw new ScException("StatelessSrcNodeToImport can not be moved.");
  }

  /**
   * The name reported as original is the base node's content name.
   */
  @Override
  protected String getOriginalContentName() {
    return fBase.getContentName();
  }

  @Override
  public List<String> listChildrenNames(List<String> pListToAppend, int pStatusChildren) {
    return fBase.listChildrenNames(pListToAppend, pStatusChildren);
  }

  @Override
  public List<ISrcNode> listChildrenNodes(List<ISrcNode> pListToAppend) {
    throw new ScException("Not implemented");
  }

  @Override
  protected ISrcNodeLnk findChild(String pChildName) {
    throw new ScException("Not implemented");
  }

  /**
   * There is no stored id: asking for one to be created throws, and otherwise null is returned.
   */
  @Override
  public String getPublicScId(boolean pCreateIfNone) {
    if (pCreateIfNone) {
      throw new ScException("StatelessSrcNodeToImport can not be created.");
    }
    return null;
  }

  @Override
  protected void save(boolean pUpdateLastModifAndUser) {
    // Persisting throws for both the node and its master, so the placeholder can only be read,
    // never stored.
    throw new ScException("StatelessSrcNodeToImport can not be saved.");
  }

  @Override
  protected void saveMaster() {
    throw new ScException("StatelessSrcNodeToImport can not be saved.");
  }

  @Override
  public int getContentStatus() {
    // Status and default content come from the base node, so they change whenever the base node's
    // do.
    return fBase.getContentStatus();
  }

  @Override
  public IValueSrcContent<?> getDefaultContentStatus() {
    return fBase.getDefaultContentStatus();
  }

  @Override
  public IValueSrcContent<?> getDefaultContentBody() {
    return fBase.getDefaultContentBody();
  }

  public IWspDefinition getWspDefBase() {
    return fWspDefBase;
  }

  public StatelessSrcNodeId getBase() {
    return fBase;
  }

}
