/*
 * Reads and writes the content of workspace items stored as source nodes. Each public method first
 * gets the item's cache through xGetItemCache, then finds the node that a resource URI addresses
 * under the item's source node. Without transform parameters, content and metadata come straight
 * from that node. With them, the cache's data produce a transformed file, whose stream, path, size
 * or type is reported instead. Content status 2 is treated as a folder and 1 as a file throughout;
 * hWrite rewrites Ref attributes through the item type's rename module before it stores a stream.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.itemcontent.IHContentAccess;
import com.velvevo.m.bdp.itemcontent.IHResource;
import com.velvevo.m.bdp.itemcontent.IHResourceDef;
import com.velvevo.m.bdp.itemcontent.base.XResource;
import com.velvevo.m.bdp.module.rename.HRenamingPlan;
import com.velvevo.m.bdp.module.rename.IHModuleRename;
import com.velvevo.m.bdp.transaction.IHTransaction;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformerMgr;
import com.velvevo.s.co.transform.IHTransformer;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.random.SrcFeatureRandom;
import com.velvevo.src.feature.rights.SrcFeatureRights;
import com.velvevo.src.feature.streams.SrcFeatureStreams;
import com.velvevo.src.helpers.util.SrcNodeOneShot;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.mime.MimeMgr;
import eu.velvevo.commons.stream.bytes.IByteStream;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemAttr;
import eu.velvevo.wsp.item.IItemDef;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// Du point de vue du contenu, tout est "byte", ce qui fait qu'un IHResourceDef est identique à un IHResource.
public class HContentAccessFs implements IHContentAccess {
	/**
	 * Repository passed in at construction; none of the methods below read it.
	 */
	protected HRepositoryFsBase fRepos = null;
	
	
	/**
	 * Renaming plan backed by a map from old ref URI to new ref URI; a URI missing from the map is
	 * returned as it is, so with only "img/a.png" mapped, getNewRefUri("b.png") gives "b.png" and
	 * isInPlan("b.png") is false.
	 */
	public static class PathReplacement extends HRenamingPlan {
		/**
		 * Filled directly by replacePathByUriOrId, one entry per rewritten Ref attribute.
		 */
		protected Map<String, String> fMap = new HashMap<String, String>();

		@Override
		public String getNewRefUri(String pOldRefUri) {
			String vResult = fMap.get(pOldRefUri);
			if (vResult != null) {
				return vResult;
			}
			return pOldRefUri;
		}

		@Override
		public boolean isInPlan(String pRefUri) {
			return fMap.containsKey(pRefUri);
		}
	}
	/**
	 * Creates a random "tmp" folder beside the file node and moves the file into it at path
	 * pNewUriRes. It then moves that folder back onto the file's old location, so the same path
	 * becomes a folder holding the old content at pNewUriRes. The file must leave its place before
	 * the folder can take it. If the first move fails, the tmp folder is removed and the exception
	 * is rethrown; if no tmp folder is created, nothing happens.
	 */
	public static void transformFileToFolder(ISrcNode pSource, String pNewUriRes) throws Exception {
		ISrcNode vParent = SrcFeaturePaths.findNodeByPath(pSource,"..", false);
		ISrcNode vTmpFolder = SrcFeatureRandom.newRandomFolder(vParent, "tmp", "");
		if (vTmpFolder != null) {
			try {
				ISrcNode vNewUriRes = SrcFeaturePaths.findNodeByPath(vTmpFolder,pNewUriRes, false);
				SrcFeatureCopyMove.move(pSource, vNewUriRes, SrcFeatureCopyMove.ITEB_FAIL_MOVE);
			} catch (Exception e) {
				vTmpFolder.removeSrc();
				throw e;
			}
			SrcFeatureCopyMove.move(vTmpFolder, pSource, SrcFeatureCopyMove.ITEB_FAIL_MOVE);
		}
	}

	public HContentAccessFs(HRepositoryFsBase pRepository) {
		fRepos = pRepository;
	}

	/**
	 * Returns null for an unknown item. Without transforms it opens the raw node stream. Otherwise
	 * the transformed file is opened buffered, and the caller must close the stream.
	 */
	@Override
	public final InputStream hReadStream(IItemDef pItemDef, String pUriRes, HTransformParams pTransforms, IHTransaction pTransaction) throws Exception {
		XItemCache vItem = xGetItemCache(pItemDef);
		if (vItem == null) {
			return null;
		}
		if (pTransforms == null) {
			ISrcContent vElem = WspSrcUtil.findSrcNodeFromItemUriRes(vItem.getSource(), pUriRes);
			return vElem.newInputStream(false);
		}
		// A null or empty uriRes addresses the item's own node; otherwise one leading slash is
		// stripped before the path is resolved.
		ISrcNode vSrc = (pUriRes != null && pUriRes.length() != 0) ? SrcFeaturePaths.findNodeByPath(vItem.getSource(), xGetPathFromUriRes(pUriRes), false) : vItem.getSource();
		int vSrcStatus = vSrc.getContentStatus();
		// The boolean tells the transformer whether the source is a folder (status 2).
		File vFile = vItem.getDatas().transformAsStream(vSrc, vSrcStatus == 2, pTransforms, null);
		if (vFile != null) {
			return new BufferedInputStream(new FileInputStream(vFile));
		}
		return null;
	}
	
	/**
	 * Returns a file system path rather than a stream: the node's file path for raw content, or
	 * the canonical path of the generated file for transformed content.
	 */
	@Override
	public final String hGetUrlFileFormat(IItemDef pItemDef, String pUriRes, HTransformParams pTransforms, IHTransaction pTransaction) throws Exception {
		XItemCache vItem = xGetItemCache(pItemDef);
		if (vItem == null) {
			return null;
		}
		ISrcNode vItemSrc = vItem.getSource();
		if (pTransforms == null) {
			// Because isUriResDefined needs a leading slash, "", "/" and "a.txt" all resolve to
			// the item's own node.
			ISrcContent vElem = (!isUriResDefined(pUriRes)) ? vItemSrc : SrcFeaturePaths.findContentByPath(vItemSrc, xGetPathFromUriRes(pUriRes), false);
			return SrcFeatureAlternateUrl.getFilePath(vElem);
		}
		ISrcNode vSrc = (pUriRes != null && pUriRes.length() != 0) ? SrcFeaturePaths.findNodeByPath(vItemSrc, xGetPathFromUriRes(pUriRes), false) : vItemSrc;
		int vSrcStatus = vSrc.getContentStatus();
		File vFile = vItem.getDatas().transformAsStream(vSrc, vSrcStatus == 2, pTransforms, null);
		return (vFile != null) ? vFile.getCanonicalPath() : null;
	}
		
	/**
	 * Builds metadata only (URI, dates, length, rights) without opening any content.
	 */
	@Override
	public final IHResourceDef hGetResourceDef(IItemDef pItemDef, String pUriRes, HTransformParams pTransforms, IHTransaction pTransaction) throws Exception {
		XResource vRes = null;
		XItemCache vItem = xGetItemCache(pItemDef);
		if (vItem == null) {
			return null;
		}
		ISrcNode vItemSrc = vItem.getSource();
		if (pTransforms == null) {
			ISrcNode vSource;
			if (isUriResDefined(pUriRes)) { // Si une urlRes est définie
				// A trailing slash asks for a folder: substring strips both ends, so "/img/"
				// becomes "img", and the node must have status 2 or null is returned.
				if (pUriRes.charAt(pUriRes.length()-1) == '/') { // dossier : on ignore les / de début et de fin
					vSource = SrcFeaturePaths.findNodeByPath(vItemSrc, pUriRes.substring(1, pUriRes.length()-1), false);
					if (vSource.getContentStatus() != 2) return null;
					vRes = new XResource();
					// The URI is rebuilt relative to the item's source URI: item "/w/doc" with
					// node "/w/doc/img" gives "/img/".
					vRes.hSetUriRes(vSource.getSrcUri().substring(vItemSrc.getSrcUri().length()).concat("/"));
					vRes.hSetIsFolder(true);
				} else {
					vSource = SrcFeaturePaths.findNodeByPath(vItemSrc, xGetPathFromUriRes(pUriRes), false);
					// Without a trailing slash, the node must be a file (status 1).
					if (vSource.getContentStatus() != 1) return null;
					vRes = new XResource();
					vRes.hSetUriRes(vSource.getSrcUri().substring(vItemSrc.getSrcUri().length()));
				}
			} else {
				vSource = vItemSrc;
				vRes = new XResource();
				// "." denotes the item's own node.
				vRes.hSetUriRes(".");
				vRes.hSetIsFolder(vSource.getContentStatus() == 2);
			}
			vRes.hSetUriItem(pItemDef.getUri());
			// Files report their own last-modified time and size; folders report the last-modified
			// time of the whole tree and no length.
			if (!vRes.hIsFolder()) {
				vRes.hSetLastModif(new Date(vSource.getLastModif()));
				vRes.hSetLength(vSource.getContentSize());
			} else {
				vRes.hSetLastModif(new Date(vSource.getTreeLastModif()));
			}
			vRes.hSetRights(SrcFeatureRights.getAllowedRights(vSource));
		} else {
			ISrcNode vSrc = (pUriRes != null && pUriRes.length() != 0) ? SrcFeaturePaths.findNodeByPath(vItemSrc, xGetPathFromUriRes(pUriRes), false) : vItemSrc;
			int vSrcStatus = vSrc.getContentStatus();
			File vFile = vItem.getDatas().transformAsStream(vSrc, vSrcStatus == 2, pTransforms, null);
			// The transformer gave no file, so there is no resource to describe.
			if (vFile == null) return null;
			vRes = new XResource();
			vRes.hSetUriRes(pUriRes);
			vRes.hSetUriItem(pItemDef.getUri());
			vRes.hSetLastModif(new Date(vItemSrc.getTreeLastModif())); // on a pas le dernier lastmodif... du coup, le treeLastModif
			vRes.hSetIsFolder(vFile.isDirectory());
			if (!vRes.hIsFolder()) {
				vRes.hSetLength((int)vFile.length());
			}
		}
		return vRes;
	}

	/**
	 * Resolves the resource as hGetResourceDef does, but returns null when the item has no source
	 * and sets no rights. For a file it adds an open input stream and a content type.
	 */
	@Override
	public final IHResource hGetResource(IItemDef pItemDef, String pUriRes, HTransformParams pTransforms, IHTransaction pTransaction) throws Exception {
		XResource vRes = null;
		XItemCache vItem = xGetItemCache(pItemDef);
		if (vItem == null) {
			return null;
		}
		ISrcNode vItemSrc = vItem.getSource();
		if (vItemSrc == null) {
			return null;
		}
		if (pTransforms == null) {
			ISrcNode vSource;
			if (isUriResDefined(pUriRes)) { // Si une urlRes est définie
				if (pUriRes.charAt(pUriRes.length() -1) == '/') { // dossier : on ignore les / de début et de fin
					vSource = SrcFeaturePaths.findNodeByPath(vItemSrc, pUriRes.substring(1, pUriRes.length()-1), false);
					if (vSource.getContentStatus() != 2) return null;
					vRes = new XResource();
					vRes.hSetUriRes(vSource.getSrcUri().substring(vItemSrc.getSrcUri().length()).concat("/"));
				} else {
					vSource = SrcFeaturePaths.findNodeByPath(vItemSrc, xGetPathFromUriRes(pUriRes), false);
					if (vSource.getContentStatus() != 1) return null;
					vRes = new XResource();
					vRes.hSetUriRes(vSource.getSrcUri().substring(vItemSrc.getSrcUri().length()));
				}
			} else {
				vSource = vItemSrc;
				vRes = new XResource();
				vRes.hSetUriRes(".");
			}
			vRes.hSetUriItem(pItemDef.getUri());
			vRes.hSetIsFolder(vSource.getContentStatus() == 2);
			if (!vRes.hIsFolder()) {
				vRes.hSetLastModif(new Date(vSource.getLastModif()));
				vRes.hSetLength(vSource.getContentSize());
				vRes.hSetInputStream(vSource.newInputStream(false));
				// The item's own node keeps its declared content type; a sub-resource gets a MIME
				// type guessed from its URI.
				if (vRes.hGetUriRes() == ".") {
					vRes.hSetContentType(vItemSrc.getContentType());
				} else {
					vRes.hSetContentType(MimeMgr.getDefaultMimeMgr().searchMimeFromUrl(vRes.hGetUriRes()));
				}
			} else {
				vRes.hSetLastModif(new Date(vSource.getTreeLastModif())); // on a pas le dernier lastmodif... du coup, le treeLastModif
			}
		} else {
			ISrcNode vSrc = (pUriRes != null && pUriRes.length() != 0) ? SrcFeaturePaths.findNodeByPath(vItemSrc, xGetPathFromUriRes(pUriRes), false) : vItemSrc;
			int vSrcStatus = vSrc.getContentStatus();
			File vFile = vItem.getDatas().transformAsStream(vSrc, (vSrcStatus == 2), pTransforms, null);
			if (vFile == null) return null;
			vRes = new XResource();
			vRes.hSetUriRes(pUriRes);
			vRes.hSetUriItem(pItemDef.getUri());
			vRes.hSetLastModif(new Date(vItemSrc.getTreeLastModif())); // on a pas le dernier lastmodif... du coup, le treeLastModif
			vRes.hSetIsFolder(vFile.isDirectory());
			if (!vRes.hIsFolder()) {
				vRes.hSetLength((int)vFile.length());
				vRes.hSetInputStream(new BufferedInputStream(new FileInputStream(vFile)));
				// For transformed output, the MIME type comes from the transformer of the last
				// step in the transform chain.
				HTransformParams vLastTransform = pTransforms.hGetLastTransform();
				IHTransformer vTransformer = HTransformerMgr.hGetTransformerMgr(null).hGetTransformer(vLastTransform);
				vRes.hSetContentType(vTransformer.hGetMimeType(vLastTransform));
			}
		}
		return vRes;
	}


	/**
	 * Appends one XResource per node with non-negative status and returns how many it added;
	 * negative nodes are skipped together with their children. pDepth counts levels including this
	 * node: depth 1 adds only the node, and depth 2 on a folder holding two files adds 3. pUriItem
	 * is the prefix cut from each node URI; pUri is stored as the item URI.
	 */
	protected final int xAddResourceDef(List pListToAppend, ISrcNode pSource, String pUriItem, String pUri, int pDepth) throws Exception {
		int vNb = 0;
		int vStatus = pSource.getContentStatus();
		if (vStatus > -1) {
			XResource vRes = new XResource();
			vRes.hSetUriItem(pUri);
			vRes.hSetLastModif(new Date(pSource.getTreeLastModif()));
			if (vStatus == 2) {
				vRes.hSetUriRes(pSource.getSrcUri().substring(pUriItem.length()).concat("/"));
				vRes.hSetIsFolder(true);
			} else {
				vRes.hSetLength(pSource.getContentSize());
				vRes.hSetUriRes(pSource.getSrcUri().substring(pUriItem.length()));
			}
			vRes.hSetRights(SrcFeatureRights.getAllowedRights(pSource));
			pListToAppend.add(vRes);
			vNb++;
			pDepth--;
			if (vStatus == 2 && pDepth > 0) {
				List vChilds = new ArrayList();
				pSource.listChildrenNodes(vChilds);
				for (int i = 0; i < vChilds.size(); i++) {
					ISrcNode vSrcChild = (ISrcNode)vChilds.get(i);
					vNb += xAddResourceDef(pListToAppend, vSrcChild, pUriItem, pUri, pDepth);
				}
			}
		}
		return vNb;
	}

	/**
	 * A null pContent means "make a folder", otherwise "write a file". First a node of the other
	 * kind is removed: an existing file when a folder is wanted, an existing folder when content
	 * is written. Status -2 throws "conflictUri".
	 */
	@Override
	public final void hWrite(IItem pItem, String pUriRes, InputStream pContent, IHTransaction pTransaction) throws Exception {
		XItemCache vItem = xGetItemCache(pItem);
		WspSrcNodeItem vItemSource = vItem.getSource();
		WspSrcNodeItem vSource = (WspSrcNodeItem)WspSrcUtil.findSrcNodeFromItemUriRes(vItemSource, pUriRes);
		ISrcNode vSubSource = vSource.getSubSrcNode();
		int vStatus = vSubSource.getContentStatus();
		if (vStatus == -2) throw new Exception("conflictUri");
		if (vStatus == 1 && pContent == null) {
			vSubSource.removeSrc();
		} else if (vStatus == 2 && pContent != null) {
			vSubSource.removeSrc();
		}
		if (pContent != null) {
			// Ref attributes may be rewritten, and the stream replaced, before it is written.
			pContent = this.replacePathByUriOrId(pItem, vSource, pContent);
			SrcFeatureStreams.writeFrom(vSubSource, pContent);
		} else {
			vSubSource.createAsFolder();
		}
	}	
	
	/**
	 * Strips one leading slash: "/a/b.png" becomes "a/b.png". An empty string throws
	 * StringIndexOutOfBoundsException.
	 */
	protected String xGetPathFromUriRes(String pUriRes) {
		return pUriRes.charAt(0) == '/' ? pUriRes.substring(1) : pUriRes;
	}
	

	
	/**
	 * Only an item whose sub node has status 1 is converted, and the method returns true; any
	 * other status returns false. An unknown item throws.
	 */
	@Override
	public boolean hTransformItem2MultiRes(IItemDef pItemDef, IHTransaction pTransaction, String pNewUriRes) throws Exception {
		XItemCache vItem = xGetItemCache(pItemDef);
		if (vItem == null) throw LogMgr.newException("l'id '" + pItemDef + "' est inconnu.");
		ISrcNode vSource = vItem.getSource().getSubSrcNode();
		int vStatus = vSource.getContentStatus();
		if (vStatus == 1) {
			transformFileToFolder(vSource, pNewUriRes);
			return true;
		}
		return false;		
	}
	
	/**
	 * True only for strings like "/a" that start with a slash and have more than one character.
	 */
	protected boolean isUriResDefined(String pUriRes) {
		return pUriRes != null && pUriRes.length() > 1 && pUriRes.charAt(0) == '/';
	}
	
	
	/**
	 * Synchronized on the workspace object, so lookups and creations of the cache are done one at
	 * a time per workspace. An item with a node reads the cache from that node; otherwise the
	 * workspace finds or creates it by URI.
	 */
	protected XItemCache xGetItemCache(IItemDef pItemDef) throws Exception {
		synchronized (pItemDef.getWorkspace()) {
			ISrcNode vNode = pItemDef.getSrcNode();
			if (vNode != null) {
				return ((WspSrcNodeItem)vNode).xGetItemCacheData().getItemCache();
			} else {
				return ((HWorkspaceFs)pItemDef.getWorkspace()).xGetOrCreateItemCache(pItemDef.getUri(), false);
			}
		}
	}

	/**
	 * Parse the stream and add uri and id if needed.
	 * 
	 * @param pItem
	 * @param pTarget
	 * @param pContent
	 * @return the modified stream from pContent, else pContent
	 * @throws Exception
	 */
	protected InputStream replacePathByUriOrId(IItem pItem, ISrcNode pTarget, InputStream pContent) throws Exception {
		// Without a rename module, or when the module refuses the target, the stream is returned
		// untouched.
		IHModuleRename vRenameModule = pItem.getItemType().getModuleRename();
		if (vRenameModule == null || !vRenameModule.isStreamRenamable(pTarget)) return pContent;

		PathReplacement vRenamingPlan = null;
		// Only "Ref" attributes are handled, and each one is updated in place. In an id-aware
		// workspace, a ref that is not already an id is resolved against the target and replaced
		// by that node's id. Otherwise a relative, non-id path is resolved to an absolute URI
		// against the target's URI. Each change records old path to new value in the plan.
		if (pItem.countAttrs() > 0) {
			boolean vIdAware = pItem.getWorkspace().getWspDefinition().isIdAware();
			String vPath, vUri;
			ISrcNode vPointed;
			String vId;
			Iterator vIterator = pItem.getAttrs();
			while (vIterator.hasNext()) {
				IItemAttr vAttr = (IItemAttr)vIterator.next();
				if ("Ref".equals(vAttr.getAttrType())) {
					vPath = vAttr.getRefUri();
					if (vIdAware) {
						if (!SrcFeatureIds.isSrcId(vPath)) {
							vPointed = SrcFeaturePaths.findNodeByPath(pTarget, vPath, true);
							vId = SrcFeatureIds.getOrCreateSrcId(vPointed);
							if (vId != null) {
								vAttr.setRefUri(vId);
								if (vRenamingPlan == null) vRenamingPlan = new PathReplacement(); 
								vRenamingPlan.fMap.put(vPath, vId);
							}
						}
					} else {
						if (!SrcFeaturePaths.isPathAbsolute(vPath) && !SrcFeaturePaths.isPathId(vPath)) {
							vUri = SrcFeaturePaths.resolvePath2Uri(vPath, pTarget.getSrcUri(), true);
							if (vUri != null) {
								vAttr.setRefUri(vUri);
								if (vRenamingPlan == null) vRenamingPlan = new PathReplacement(); 
								vRenamingPlan.fMap.put(vPath, vUri);
							}
						}
					}
				}
			}
			// A plan exists only if some ref changed. The stream is wrapped as a one-shot node
			// with the target's URI, and a null result from renameStream keeps the original
			// stream.
			if (vRenamingPlan != null) {
				try {
					IByteStream vStream = vRenameModule.renameStream(vRenamingPlan, new SrcNodeOneShot(pTarget.getSrcUri(), pContent, -1, -1L, null), pTarget);
					if (vStream == null) return pContent;
					return vStream.getInputStream(true);
				} catch (Exception e) {
					throw e;
				}
			}
		}
		return pContent;
	}
	
	
}
