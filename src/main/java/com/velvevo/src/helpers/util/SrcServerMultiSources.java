package com.velvevo.src.helpers.util;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.refresh.SrcFeatureRefresh;
import com.velvevo.src.feature.rights.IAccessRightsAspect;
import com.velvevo.src.feature.uris.SrcFeatureUris;
import com.velvevo.src.helpers.base.SrcContentFolderBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 
 * Utilisé pour avoir plusieurs sources superposées. La source est basée sur l'uri des ressources. <br/>
 * Les contenus des sources superposées sont fusionnés.<br/>
 * Exemple :
 * <li/>Avec une premier source avec "" (la racine) comme uri et une deuxième source avec "folder/subFolder" en uri. 
 * Si on essai de trouver le répertoire "folder", il va trouver un répertoire virtuel dont le contenu sera composé d'un répertoire "subFolder" 
 * (contenu de la 2ème source)<br/>
 *  
 *
 */
public class SrcServerMultiSources implements ISrcServer {

	/**
	 * Entry dans la liste des sources.
	 */
	public static class SourceEntry {
		protected String fUri = null;
		protected ISrcServer fSource = null;

		/**
		 * Constructeur
		 * @param pUri Uri de la source
		 * @param pSource Source.
		 */
		public SourceEntry(String pUri, ISrcServer pSource) {
			fUri = pUri;
			fSource = pSource;
		}

		/**
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return "<serverMultiSourceEntry uri='"+fUri+"'>" + fSource + "</serverMultiSourceEntry>";
		}
	}
	
	/**
	 * SrcContent utilisé quand la source est un Folder et que plusieurs sources sont superposées. 
	 * Sert à avoir le contenu fusionné des différentes sources de mêmes Uri. 
	 */
	public static class FolderBiSrcContent extends SrcContentFolderBase implements IAccessRightsAspect {
		protected ISrcContent fBase = null;
		protected ISrcContent fOverlay = null;
		/**
		 * @param pBase ISrcContent issued of a first ISrcServer
		 * @param pOvelay ISrcContent issued of another ISrcServer
		 */
		public FolderBiSrcContent(ISrcContent pBase, ISrcContent pOvelay) {
			fBase = pBase;
			fOverlay = pOvelay;
		}
		/**
		 * 
		 * @see com.velvevo.src.helpers.base.SrcContentBase#getAspect(com.velvevo.src.aspect.ISrcAspectDef)
		 */
		@Override
    public Object getAspect(ISrcAspectDef pDefinition) {
      if(ISrcContent.TYPE == pDefinition) return this;
      if(IAccessRightsAspect.TYPE == pDefinition) return this;
      // Bijection aspects are never delegated to either side. Other aspects come from the base
      // first and from the overlay only if the base has none.
      if(pDefinition.isBijection()) return null;
      Object vResult = fBase.getAspect(pDefinition);
      if(vResult == null) vResult = fOverlay.getAspect(pDefinition);
      return vResult;
    }
		
		/**
		 * Noms des enfants de la base, complétés par ceux de la surcouche absents de la base.
		 */
		@Override
		public List listChildrenNames(List pListToAppend, int pStatusChilds) {
			List vListBase = fBase.listChildrenNames(null, pStatusChilds);
			List vListOverlay = fOverlay.listChildrenNames(null, pStatusChilds);
			// With no list given, a copy of the base names is the result. Otherwise the base names
			// are appended after what the list already holds.
			List vRes = pListToAppend!=null?pListToAppend:new ArrayList(vListBase);
			if(pListToAppend != null) vRes.addAll(vListBase);
			for(int i = 0, vListOverlaySize = vListOverlay.size(), vListBaseIdx; i < vListOverlaySize; i++) {
				String vName = (String)vListOverlay.get(i);
				vListBaseIdx = vListBase.indexOf(vName);
				// Only overlay names missing from the base are added, so a name in both appears
				// once. indexOf makes this quadratic in the number of children.
				if(vListBaseIdx < 0) vRes.add(vName);
			}
			return vRes;
		}
		/**
		 * @see com.velvevo.src.helpers.base.SrcContentBase#getLastModif()
		 */
		@Override
		public long getLastModif() {
			// The folder counts as changed when either side changed.
			return Math.max(fBase.getLastModif(), fOverlay.getLastModif());
		}
		/**
		 * @see com.velvevo.src.helpers.base.SrcContentBase#getTreeLastModif()
		 */
		@Override
		public long getTreeLastModif() {
			return Math.max(fBase.getTreeLastModif(), fOverlay.getTreeLastModif());
		}
		
		public int getRights() {
			return 643;
		}

    /**
     * @see com.velvevo.src.helpers.base.SrcContentBase#getContentType()
     */
    @Override
    public String getContentType() {
      return fBase.getContentType();
    }
		
	}
	
	/**
	 * SrcContent virtuel d'un répertoire ancêtre de l'uri d'une source superposée : ne contient que le répertoire enfant menant à cette source.
	 */
	public static class FolderAncestorOverlay extends SrcContentFolderBase implements IAccessRightsAspect {
		protected String fChildName;
		public FolderAncestorOverlay(String pChildName) {
			fChildName = pChildName;
		}
		/**
		 * 
		 * @see com.velvevo.src.helpers.base.SrcContentBase#getAspect(com.velvevo.src.aspect.ISrcAspectDef)
		 */
		@Override
		public Object getAspect(ISrcAspectDef pDefinition) {
			if(ISrcContent.TYPE == pDefinition) return this;
			if(IAccessRightsAspect.TYPE == pDefinition) return this;
			return null;
		}

		@Override
		public List listChildrenNames(List pListToAppend, int pStatusChilds) {
			// Without a list, the result is an immutable singleton list, and the caller must not
			// add to it.
			if(pListToAppend != null) {
				pListToAppend.add(fChildName);
				return pListToAppend;
			}
			return Collections.singletonList(fChildName);
		}
		/**
		 * @see com.velvevo.src.helpers.base.SrcContentBase#getLastModif()
		 */
		@Override
		public long getLastModif() {
			// -1 means there is no date, because this folder does not exist in any source.
			return -1;
		}
		/**
		 * @see com.velvevo.src.helpers.base.SrcContentBase#getTreeLastModif()
		 */
		@Override
		public long getTreeLastModif() {
			return -1;
		}
		public int getRights() {
			return 643;
		}

	}

	/**
	 * Les sources superposées.
	 */
	protected ArrayList<SourceEntry> fOverlays = new ArrayList<SourceEntry>();
	
	/**
	 * Indique si la liste des sources superposées est figée.
	 */
	protected boolean fOverlaysLocked = false;
	
	/**
	 * <code>Constructeur par défaut.</code>
	 */
	public SrcServerMultiSources() {
	}
	
	@Override
	public Object getAspect(ISrcAspectDef pDefinition) {
		if(pDefinition == ISrcServer.TYPE) return this;
		else if(pDefinition == SrcFeatureRefresh.REFIND_SRCCONTENT_FOR_REFRESH && !fOverlaysLocked) return Boolean.TRUE;
		// Only overlays mounted at the root (empty uri) are asked, from the last added to the
		// first.
		for(int i = fOverlays.size()-1; i >=0; i--) {
			SourceEntry vEntry = fOverlays.get(i);
			if(vEntry.fUri.length() == 0) {
				Object vAspect = vEntry.fSource.getAspect(pDefinition); 
				if(vAspect != null) return vAspect;
			}
		}
		return null;
	}
	
	public void addOverlay(String pUri, ISrcServer pSrcServer) {
		// A null uri mounts the source at the root.
		if(pUri == null) pUri="";
		fOverlays.add(new SourceEntry(pUri, pSrcServer));
	}

	/**
   * @param pOverlaysLocked the overlaysLocked to set
   */
  public void setOverlaysLocked(boolean pOverlaysLocked) {
    fOverlaysLocked = pOverlaysLocked;
    if(pOverlaysLocked) fOverlays.trimToSize();
  }

  /**
	 * 
	 * @see com.velvevo.src.ISrcServer#findContentByUri(java.lang.String)
	 */
	@Override
	public ISrcContent findContentByUri(String pUri) {
		assert pUri != null;
		// Guards null when assertions are disabled.
		if(pUri == null) return ISrcContent.NULL;
		ISrcContent vFolderSource = null;
		ISrcContent vFolderSourceNull = null;
		// Walks from the last added overlay to the first. Each new folder becomes the base over
		// what was merged so far, so earlier-added overlays win on name order and aspects.
		for(int i = fOverlays.size()-1; i >=0; i--) {
			SourceEntry vEntry = fOverlays.get(i);
			if(SrcFeatureUris.isAncestorOrSameUri(vEntry.fUri, pUri)) {
				// pUri is the overlay's mount point or below it (the mount point itself gives the overlay's root).
				// The overlay uri prefix is cut off: entry "folder/sub" and pUri
				// "folder/sub/a.txt" give "/a.txt".
				ISrcContent vRes = vEntry.fSource.findContentByUri(pUri.substring(vEntry.fUri.length()));
				if(vRes != null) {
					int vStatus = vRes.getContentStatus(); 
					if(vStatus == 2) {
						if(vFolderSource == null) vFolderSource = vRes; else vFolderSource = new FolderBiSrcContent(vRes, vFolderSource);
					} else if(vStatus == 1) {
						// A file is used only if no later-added overlay already gave a folder;
						// otherwise the file is ignored.
						if(vFolderSource == null) return vRes; // on a un fichier, on l'utilise directement
					} else vFolderSourceNull = vRes; // On a un nullSrc
				}
			}	else if(SrcFeatureUris.isAncestor(pUri, vEntry.fUri)) {
				// pUri is above this overlay, so only its next path segment is shown. pUri
				// "folder" and entry "folder/subFolder/x" give start 7, slash at 16, child
				// "subFolder".
				int vStartName = pUri.length() + 1;
				int vIdxSlash = vEntry.fUri.indexOf('/', vStartName);
				if(vIdxSlash < 0) vIdxSlash = vEntry.fUri.length();
				FolderAncestorOverlay vFolderAnc = new FolderAncestorOverlay(vEntry.fUri.substring(vStartName, vIdxSlash));
				if(vFolderSource == null) {
				  vFolderSource = vFolderAnc;
				} else {
				  vFolderSource = new FolderBiSrcContent(vFolderAnc, vFolderSource);
				}
			}
		}
		// Order of precedence: a folder or merged folder, then the last non-file, non-folder
		// result seen, then NULL.
		return vFolderSource != null?vFolderSource:(vFolderSourceNull != null? vFolderSourceNull:ISrcContent.NULL);
	}
}
