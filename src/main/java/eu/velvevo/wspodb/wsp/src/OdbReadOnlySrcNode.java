/*
 * Base for workspace nodes that refuse every change. It answers the access-rights aspect with
 * itself, reporting a fixed rights value. Copy, move, file and folder creation, opening an output
 * stream and removal all throw a security exception without doing any work. The trash list is
 * always empty. Other aspects and reading behavior come from the parent class and from subclasses.
 */
package eu.velvevo.wspodb.wsp.src;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;
import com.velvevo.src.feature.rights.IAccessRightsAspect;

import eu.velvevo.commons.security.ScSecurityException;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;

import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

/**
 * A read-only SrcNode. The security aspect is overriden. 
 * 
 */
public abstract class OdbReadOnlySrcNode extends OdbWspSrcNodeAbstract implements IAccessRightsAspect {

  public OdbReadOnlySrcNode(OdbWspDefinition pWspDef, String pUri) {
    super(pWspDef, pUri);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T getAspect(ISrcAspectDef<T> pDefinition) {
    if (pDefinition == IAccessRightsAspect.TYPE) {
      // Callers asking for access rights get this node, so its getRights value governs their
      // checks.
      return (T) this;
    }
    return super.getAspect(pDefinition);
  }

  // *** security aspect. ***

  @Override
  public int getRights() {
    // read-only rights
    return 3;
  }

  @Override
  public void copyFrom(ISrcNode pFrom, SrcFeatureCopyMove.IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
    // The exception is thrown before pFrom is touched, so the source node is left as it was.
    throw new ScSecurityException(4);
  }

  @Override
  public void moveFrom(ISrcNode pFrom, SrcFeatureCopyMove.IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
    throw new ScSecurityException(4);
  }

  @Override
  public boolean createAsFile(Object... pOptions) throws Exception {
    // File and folder creation each throw with their own code, distinct from the one used for copy
    // and move.
    throw new ScSecurityException(32);
  }

  @Override
  public boolean createAsFolder(Object... pOptions) throws Exception {
    throw new ScSecurityException(64);
  }

  @Override
  public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
    // No stream is opened, so a write fails before any content is produced.
    throw new ScSecurityException(4);
  }

  // *** src methods ***

  @Override
  public boolean removeSrc() throws Exception {
    throw new ScSecurityException(4);
  }

  /**
   * No trashed nodes in a read-only node.
   */
  public List<ISrcNode> getTrashedNodes() throws Exception {
    // The returned list is the shared immutable empty list, so callers must not add to it.
    return Collections.emptyList();
  }
}
