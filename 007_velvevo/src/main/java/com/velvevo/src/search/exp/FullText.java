/*
 * Full-text search expression that keeps the text to search as an ISearchFunction built from XML
 * attributes. It also defines a JSON-serialisable holder for a score and optional preview strings.
 * initFromXml takes a literal textSearch attribute first, falls back to a pathVar variable name,
 * and throws if neither is present.
 */
package com.velvevo.src.search.exp;

import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.func.ImmutableFunc;
import com.velvevo.src.search.func.VarFunc;
import com.velvevo.src.search.helpers.base.ExpBase;
import com.velvevo.util.json.IJsonisable;
import com.velvevo.util.json.JsonAppendable;
import com.velvevo.util.xml.IFragmentSaxHandler;

import java.util.List;

import org.xml.sax.Attributes;

public class FullText extends ExpBase {

	/**
	 * Result holder: the score starts at 1, and previews stay null until set, in which case
	 * writeJson leaves out the previews key.
	 */
	public static class FullTextResults implements IJsonisable {

		protected int fScore = 1;
		protected List<String> fPreviews = null;

		public int getScore() {
			return fScore;
		}

		public List<String> getPreviews() {
			return fPreviews;
		}

		public void setScore(int pScore) {
			fScore = pScore;
		}

		public void setPreviews(List<String> pPreviews) {
			fPreviews = pPreviews;
		}

		@Override
		public void writeJson(JsonAppendable pJson) throws Exception {
			pJson.startObject();
			{
				pJson.key("score");
				pJson.valNumber(fScore);
				if (fPreviews != null) {
					pJson.key("previews");
					pJson.startArray();
					{
						for (String vPreview : fPreviews) {
							pJson.valString(vPreview);
						}
					}
					pJson.endArray();
				}
			}
			pJson.endObject();
		}

		@Override
		public String toString() {
			try {
				// Initial capacity is 20 characters plus 50 per preview, so 3 previews give 170;
				// the builder still grows if the output is longer.
				StringBuilder vSb = new StringBuilder(20 + (fPreviews != null ? fPreviews.size() * 50 : 0));
				JsonAppendable vJson = new JsonAppendable(vSb);
				writeJson(vJson);
				return vSb.toString();
			} catch (Exception vException) {
				HLogMgr.hPublishException(vException, "Json serialisation failed.");
				return "{}";
			}
		}

	}

	public static String ID = "com.velvevo.src.search.exp.FullText";

	public static final String DATAKEY_FULLTEXTRESULTS = "fullText_results";
	public static final String DATAKEY_FULLTEXTSCORE = "fullText_score";

	protected ISearchFunction fRawTextSearch = null;

	@Override
	public String getIdExp() {
		return ID;
	}

	public ISearchFunction getRawTextSearch() {
		return fRawTextSearch;
	}

	public void setRawTextSearch(ISearchFunction pRawTextSearch) {
		fRawTextSearch = pRawTextSearch;
	}

	@Override
	public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
		// When both attributes are given, textSearch wins and becomes a constant function; only
		// when it is absent is pathVar wrapped as a variable lookup.
		String vText = pAtts.getValue("textSearch");
		if (vText != null) {
			fRawTextSearch = new ImmutableFunc(vText);
		} else {
			String vPathVar = pAtts.getValue("pathVar");
			if (vPathVar != null) {
				fRawTextSearch = new VarFunc(vPathVar);
			} else {
				throw new Exception("Syntax error in FullText expression : no textSearch nor textSearchVar attribute.");
			}

		}

		return null;
	}

}
