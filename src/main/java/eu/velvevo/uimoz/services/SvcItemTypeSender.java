/*
 * Answers item type requests with XML. For the "List" action it walks the workspace's item types,
 * optionally narrowed by item name and mime types. It writes one ss element per available type
 * that has a XUL module and passes the supertype and signature filters. Any other action describes
 * the dialog's single item type: its compile status and each of its compile problems.
 */
package eu.velvevo.uimoz.services;

import com.velvevo.m.bdp.item.HQCode;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.m.bdp.module.identif.HTreatIdentif;
import com.velvevo.m.bdp.module.xul.HModuleXul;
import com.velvevo.s.fw.utils.HCharSeqUtil;
import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.serializer.simple.XmlWriterAppendable;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.uimoz.SenderHttpResponseBase;
import eu.velvevo.wsp.item.IItemProblem;
import eu.velvevo.wsp.objecttype.IItemType;
import eu.velvevo.wsp.service.itemtype.SvcItemTypeDialog;

import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcItemTypeSender extends SenderHttpResponseBase {

  /**
   * Gets the HModuleXul of an item type, or null if it has none.
   */
  public static HModuleXul getModuleXul(IItemType pItemType) throws Exception {
    // A null item type, a missing "system.xul" module or a module that is not an HModuleXul all
    // give null.
    final IHModule vModule = pItemType != null ? pItemType.getModule("system.xul") : null;
    if (vModule != null && vModule instanceof HModuleXul) return ((HModuleXul) vModule);
    return null;
  }

  @Override
  public void xSendDialogResult(final IDialog pDialog, final HttpServletRequest pReq, final HttpServletResponse pResp) throws Exception {
    final SvcItemTypeDialog vDialog = (SvcItemTypeDialog) pDialog;
    if(vDialog.getCdAction().equals("List")) {
      final IHWorkspace vWsp = vDialog.getWorkspace();
      pResp.setContentType("text/xml; charset=UTF-8");
      final Writer vW = getWriterUTF8(pResp);
      final IXmlWriter vWriter = new XmlWriterAppendable(vW);
      try {
        // Optional filters
        final String vSsFilterParam = pReq.getParameter("filter"); // A filter on SuperTypes
        final String vRegexpSgnParam = pReq.getParameter("regexpSgn"); // A regexp on signature type
        final String[] vMimeTypesFilter = pReq.getParameterValues("mimeType"); // Filter on mime types
        final String vItemNameFilter = pReq.getParameter("itemName"); // Filter on item name
        // The signature regexp is compiled once before the loop, and an invalid pattern throws
        // PatternSyntaxException before any XML is written.
        final Pattern vRegExpSgn = vRegexpSgnParam != null ? Pattern.compile(vRegexpSgnParam) : null;
        List vSsFilters = null;
        if (vSsFilterParam != null) {
          vSsFilters = new ArrayList();
          // The filter is read as pairs of tokens split on commas and slashes, each pair making
          // one HQCode, so "a/b,c/d" gives HQCode(a,b) and HQCode(c,d); an odd token count makes
          // nextToken throw NoSuchElementException.
          final StringTokenizer vTok = new StringTokenizer(vSsFilterParam, ",/");
          while (vTok.hasMoreTokens())
            vSsFilters.add(new HQCode(vTok.nextToken(), vTok.nextToken()));
        }
        vWriter.writeStartTag("listSs");
        vWriter.writeAttribute("xmlns", "scenari");
        vWriter.writeEndOpenTag();
        // On récupère la liste des supertypes correspondants aux filtres renseignés
        final Iterator<IItemType> vIteratorItemTypes;
        // With no name or mime filter, every workspace type is listed. Mime types take precedence:
        // each is looked up together with the name filter, and the results are merged into a
        // HashSet, so a type matched by several mime types is listed once, in no set order.
        // Otherwise only the name filter is applied.
        if (vItemNameFilter == null && vMimeTypesFilter == null) {
          vIteratorItemTypes = vWsp.hGetItemTypes();
        }else if(vMimeTypesFilter != null){
          final HashSet<IItemType> vList = new HashSet<>();
          for (String vMime : vMimeTypesFilter) {
            vList.addAll(HTreatIdentif.findItemTypes(vWsp, vItemNameFilter, vMime, null));
          }
          vIteratorItemTypes = vList.iterator();
        }else{
          vIteratorItemTypes = HTreatIdentif.findItemTypes(vWsp, vItemNameFilter, null, null).iterator();
        }
        IItemType vItemType = null;
        while (vIteratorItemTypes.hasNext()) {
          vItemType = vIteratorItemTypes.next();
          if (vItemType.getItemHolder().getStatus() > -1) { // Only available item types are sent
            HModuleXul vModuleXul = getModuleXul(vItemType);
            // A filter rejects a type by clearing vModuleXul. A type passes the supertype filter
            // when it derives from at least one listed uri, which shows as the loop breaking
            // before i reaches the list size.
            if (vSsFilters != null && vModuleXul != null) {
              int i;
              for (i = 0; i < vSsFilters.size(); i++) {
                final HQCode vQCode = (HQCode) vSsFilters.get(i);
                if (vItemType.isTypeDerivedFrom(vQCode.getUri())) break;
              }
              if (i >= vSsFilters.size()) vModuleXul = null;
            }
            // A type with no signature is rejected, and the regexp must match the whole signature,
            // not just part of it.
            if (vRegExpSgn != null && vModuleXul != null) {
              final String vSgn = vItemType.getSignatureType();
              if (vSgn == null || !vRegExpSgn.matcher(vSgn).matches()) vModuleXul = null;
            }
            if (vModuleXul != null) {
              vWriter.writeStartTag("ss");
              vWriter.writeAttribute("sgn", vItemType.getSignatureType());
              vWriter.writeAttribute("pack", vModuleXul.hGetPackage(null));
              vWriter.writeAttribute("model", vModuleXul.hGetModel(null));
              vWriter.writeEndEmptyTag();
            }
          }
        }
        vWriter.writeCloseTag("listSs");

      } finally {
        vWriter.close();
      }
    } else {
      pResp.setContentType("text/xml; charset=UTF-8");
      final Writer vW = getWriterUTF8(pResp);
      final IXmlWriter vWriter = new XmlWriterAppendable(vW);
      try {
        final IItemType vItemType = vDialog.getItemType();
        vWriter.writeStartTag("itemType");
        vWriter.writeAttribute("xmlns", "scenari");
        vWriter.writeAttribute("status", HCharSeqUtil.hGetIntToString(vItemType.getCompilStatus()));
        vWriter.writeEndOpenTag();
        for (Iterator vIt = vDialog.getItemType().getCompilProblems(); vIt.hasNext();) {
          final IItemProblem vProblem = (IItemProblem) vIt.next();
          vWriter.writeStartTag("problem");
          vWriter.writeAttribute("level", vProblem.getProblemType());
          vWriter.writeAttribute("code", vProblem.getProblemCode());
          vWriter.writeAttribute("message", vProblem.getProblemMessage());
          vWriter.writeAttribute("details", vProblem.getProblemDetails());
          vWriter.writeEndEmptyTag();
        }
        vWriter.writeCloseTag("itemType");
      } finally {
        vWriter.close();
      }
    }
  }
}
