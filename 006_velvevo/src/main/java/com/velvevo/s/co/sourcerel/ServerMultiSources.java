/*
 * Merges several IHSourceServer overlays, each registered under a URI prefix, into one server.
 * hFindElemByUri scans the overlays from the last added to the first and strips the matching
 * prefix before asking each overlay. The first status-1 hit is returned at once. Status-2 hits
 * from several overlays are wrapped into nested Folder2Sources views. Otherwise the result is
 * another non-null hit, or IHSourceElem.NULL. hRefresh does nothing here.
 */
package com.velvevo.s.co.sourcerel;

import com.velvevo.s.co.source.HSourceElemFolder;
import com.velvevo.s.co.source.IHSourceElem;
import com.velvevo.s.co.source.IHSourceFilterName;
import com.velvevo.s.co.source.IHSourceServer;

import java.util.ArrayList;
import java.util.List;

public class ServerMultiSources implements IHSourceServer {
	
	/**
	 * SourceEntry objects kept in the order added; lookups walk the list from the end, so the
	 * overlay added last has the highest priority.
	 */
	protected List fOverlays = new ArrayList ();

	public static class SourceEntry {
		protected String fUri = null;
		protected IHSourceServer fSource =  null;
		public SourceEntry (String pUri, IHSourceServer pSource) {
			fUri = pUri;
			fSource = pSource;
		}
	}

	/**
	 * Combined view of two elements: child names are merged and modification times use the later
	 * of the two. Content type and both URL formats come from fBase alone, and rights are always
	 * the fixed value 131.
	 */
	public static class Folder2Sources extends HSourceElemFolder {

		protected IHSourceElem fBase = null;
		protected IHSourceElem fOverlay = null;

		public Folder2Sources (IHSourceElem pBase, IHSourceElem pOvelay) {
			fBase = pBase;
			fOverlay = pOvelay;
		}
		
		public List hGetNameChilds(int pStatusChilds, IHSourceFilterName pFilter) throws Exception {
			List vListBase = fBase.hGetNameChilds( pStatusChilds, pFilter);
			List vListOverlay = fOverlay.hGetNameChilds( pStatusChilds, pFilter);
			// Base names keep their order, and overlay names missing from the base list are
			// appended after them, e.g. base [a, b] with overlay [b, c] gives [a, b, c].
			List vRes = new ArrayList(vListBase);
			int vOverlaySize = vListOverlay.size();
			for (int i=0; i<vOverlaySize; i++) {
				String vName = (String)vListOverlay.get(i);
				if (vListBase.indexOf(vName)<0) {
					vRes.add(vName);
				}
			}
			return vRes;
		}

		public long hGetLastModif() throws Exception {
			return Math.max(fBase.hGetLastModif(), fOverlay.hGetLastModif() );
		}

		public long hGetLastModifWithChilds() throws Exception {
			return Math.max(fBase.hGetLastModifWithChilds(), fOverlay.hGetLastModifWithChilds() );
		}

		public int hGetRights() throws Exception {
			return 131;
		}

		public String hGetContentType() throws Exception {
			return fBase.hGetContentType();		
		}
		
		public String hGetUrlFileFormat() throws Exception {
			return fBase.hGetUrlFileFormat();
		}

		public String hGetUrlHttpFormat() throws Exception {
			return fBase.hGetUrlHttpFormat();
		}
		
	}
	
	public void addOverlay (String pUri, IHSourceServer pSourceServer) {
		// A null URI is stored as empty; an empty prefix then matches only the empty URI or URIs
		// starting with '/'.
		if (pUri==null || pUri.length()==0)
			pUri = "";
		fOverlays.add(new SourceEntry(pUri, pSourceServer));
	}
	
	public IHSourceElem hFindElemByUri ( String pUri ) throws Exception  {
		IHSourceElem vFolderSource = null, vFolderSourceNull = null;
		// Recherche en partant la fin (entrée d'overlay la plus prioritaire) ...
		for (int i = fOverlays.size()-1; i>=0; i--) {
			SourceEntry vEntry = (SourceEntry)fOverlays.get(i);
			// Si pUri est un sous-path de l'entrée d'overlay ...
			if (pUri.regionMatches(true, 0, vEntry.fUri, 0, vEntry.fUri.length())
					&& (vEntry.fUri.length()==pUri.length() || pUri.charAt(vEntry.fUri.length())=='/')) {
				// The prefix match ignores case and must end at a '/' boundary or at the end of
				// pUri, so entry /a matches /a and /a/b but not /ab. The overlay then receives the
				// remainder, e.g. /b.
				IHSourceElem vRes = vEntry.fSource.hFindElemByUri(pUri.substring(vEntry.fUri.length()));
				if (vRes!=null) {
					int vStatus = vRes.hGetStatus();
					if (vStatus==2) {
						// Later hits come from lower-priority overlays, so the new hit becomes
						// fBase and the merged result so far becomes fOverlay.
						if (vFolderSource==null)
							vFolderSource = vRes;
						else 
							vFolderSource = new Folder2Sources(vRes, vFolderSource);
					} else if (vStatus==1) {
						return vRes;
					} else {
						// Each later hit overwrites this field, so the lowest-priority such hit is
						// kept; it is only returned when no status-2 hit was found.
						vFolderSourceNull = vRes;
					}
				}
			}
		}
		return vFolderSource!=null ? vFolderSource : (vFolderSourceNull!=null ? vFolderSourceNull : IHSourceElem.NULL);
	}
	
	public void hRefresh() throws Exception {
	}
	

}
