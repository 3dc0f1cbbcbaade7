/*
 * Carries the outcome of a fuzzy match: an integer score, 1 by default, and an optional list of
 * preview strings. writeJson emits them as a JSON object, and toString reuses writeJson to return
 * the same JSON as text. A shared, read-only DEFAULT_RESULT stands for a plain score-1 match. The
 * class also declares the two data keys under which full-text results and scores are stored.
 */
package com.velvevo.src.search.exp;

import com.velvevo.src.feature.fields.FieldsCollectorBuilder;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.IJsonisable;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.util.lang.ScException;

import java.util.List;

/**
 * Fuzzy résults :
 * <br>- score (par défaut 1) : serialisé en JSON
 * <br>- previews : serialisé en JSON si renseigné
 */
public class FuzzyResults implements IJsonisable {
	
	/**
	 * Résultat par défaut (score 1), non modifiable.
	 */
	public static final FuzzyResults DEFAULT_RESULT = new FuzzyResults() {
		// Both setters throw on the shared default instance, so no caller can change it for
		// everyone else.
		@Override
		public void setScore(int pScore) { throw new ScException("DEFAULT_RESULT can not be updated."); }
		@Override
		public void setPreviews(List<String> pPreviews) { throw new ScException("DEFAULT_RESULT can not be updated."); }
	};

	/**
	 * Both key names are registered through FieldsCollectorBuilder.declareDataKey when the class
	 * loads.
	 */
	public static final String DATAKEY_FULLTEXTSCORE = FieldsCollectorBuilder.declareDataKey("fullTextScore");

	public static final String DATAKEY_FULLTEXTRESULTS = FieldsCollectorBuilder.declareDataKey("fullTextResults");

	
	/**
	 * Score de correspondance.
	 */
	protected int fScore = 1;
	
	/**
	 * Les previews ou null.
	 */
	protected List<String> fPreviews = null;

	/**
	 * Le score 1 (par défaut)
	 */
	public FuzzyResults() {
		super();
	}
	
	/**
	 * FuzzyResults avec le score précisé.
	 */
	public FuzzyResults(int pScore) {
		super();
		fScore = pScore;
	}
	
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
	public void writeJson(IJsonSerializer pJson) throws Exception {
		// For example, score 3 with previews "a" and "b" gives an object with score 3 and a
		// previews array holding "a" then "b".
		pJson.startObject();
		pJson.key("score");
		pJson.valNumber(fScore);
		// Null previews leave the key out entirely, while an empty list still writes an empty
		// previews array.
		if(fPreviews != null) {
			pJson.key("previews");
			pJson.startArray();
			for (String vPreview : fPreviews) {
				pJson.valString(vPreview);				
			}
			pJson.endArray();
		}
		pJson.endObject();
	}

	
	
	@Override
	public String toString() {
		try {
			// Initial capacity is 20 characters plus 50 per preview, so 2 previews reserve 120;
			// this only sizes the buffer.
			StringBuilder vSb = new StringBuilder(20 + (fPreviews != null ? fPreviews.size() * 50 : 0));
			IJsonSerializer vJson = new JsonSerializer(vSb);
			writeJson(vJson);
			return vSb.toString();
		} catch (Exception e) {
			// A serialization failure is logged and "{}" is returned instead of propagating, so
			// toString does not throw.
			LogMgr.publishException(e, "Json serialisation failed.");
			return "{}";
		}
	}
}
