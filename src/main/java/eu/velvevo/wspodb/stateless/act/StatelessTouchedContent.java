/*
 * Exposes the content touched by an act link as JSON holding a single srcId key. The id is built
 * from the public id of the value the act link points to, and it is cached once computed.
 */
package eu.velvevo.wspodb.stateless.act;

import com.velvevo.src.act.IActTouchedContent;
import com.velvevo.src.feature.ids.SrcFeatureIds;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.wspodb.struct.IValueSrcContentId;
import eu.velvevo.wspodb.struct.lib.act.ValueLinkAct;

public class StatelessTouchedContent implements IActTouchedContent {

  protected ValueLinkAct<?, ?> fValueLinkAct;
  protected String fSrcId;

  public StatelessTouchedContent(ValueLinkAct<?, ?> pValueLinkAct) {
    fValueLinkAct = pValueLinkAct;
  }

  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    return null;
  }

  @Override
  public String getActTouchedSrcId() {
    // The id is computed on first use and reused afterwards. The linked value is cast to
    // IValueSrcContentId; if that cast or the lookup fails, the field stays null and the next call
    // tries again.
    if (fSrcId == null) {
      fSrcId = SrcFeatureIds.buildSrcIdFromIdValue(((IValueSrcContentId) fValueLinkAct.getLinked().getValue()).getPublicScId());
    }
    return fSrcId;
  }

  @Override
  public void writeJson(IJsonSerializer pJson) throws Exception {
    pJson.startObject();
    // Any exception while resolving the id is logged with the linked ids, and the object is still
    // closed, so writeJson does not throw for an unresolvable id.
    try {
      String vSrcId = getActTouchedSrcId();
      pJson.key("srcId").valString(vSrcId);
    } catch (Exception e) {
      // non restitué... on tracera...
      LogMgr.publishException(e, "Act touched content not available : linkedRid: " + fValueLinkAct.getLinkedId() + " - linkedRefId:" + fValueLinkAct.getLinkedRefId());
    }
    pJson.endObject();
  }

}
