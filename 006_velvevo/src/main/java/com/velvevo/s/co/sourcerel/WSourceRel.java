/*
 * Abstract base for a tree of relative sources in which each node knows its parent and a URI built
 * by wInit. That URI is the parent URI plus '/' plus the node name, with "" for the root. Paths
 * are resolved one segment at a time: empty and "." segments stay on the node, ".." goes to the
 * parent, and any other segment goes through wGetChild. The public finders strip an "intern:" or
 * "intern:/" prefix and resolve the path. They substitute the NULL object when resolution fails
 * and return a clone when the path resolves to this node.
 */
package com.velvevo.s.co.sourcerel;

import com.velvevo.s.co.source.HSource;
import com.velvevo.s.co.source.IHAliasResolver;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.co.source.IHSourceElem;
import com.velvevo.s.co.source.IHStockSpace;

import java.util.List;

public abstract class WSourceRel extends HSource implements IWSourceRel, Cloneable {

	protected IWSourceRel fParent = null;
	
	public WSourceRel() {}
	
	public WSourceRel(IHAliasResolver pAlias) {
		fAliasResolver = pAlias;
	}

	/**
	 * Reads the segment from pOffset up to the next '/' and recurses past it. For example,
	 * "a/../b" goes to child a, then back to its parent, then to child b.
	 */
	public IWSourceRel wGetSource (String pUri, int pOffset) throws Exception {
		IWSourceRel vResult = this;
		int vEnd = pOffset;
		for (; vEnd<pUri.length() && pUri.charAt(vEnd)!='/'; vEnd++ );
		int vLen = (vEnd-pOffset);
		if (vLen==0 || (vLen==1 && pUri.charAt(pOffset)=='.')) {
		} else if (vLen==2 && pUri.charAt(pOffset)=='.' && pUri.charAt(pOffset+1)=='.') {
			vResult = wGetParent();
		} else {
			String vChildName = pUri.substring(pOffset, vEnd);
			vResult = wGetChild(vChildName);
		}
		vEnd++;
		// A null from wGetParent at the root, or from wGetChild, ends the walk and is returned as
		// is; a trailing '/' pushes vEnd past the end and stops the recursion.
		if (vResult!=null && vEnd<pUri.length()) {
			vResult = vResult.wGetSource(pUri, vEnd);
		}
		return vResult;
	}

	protected abstract IWSourceRel wGetChild (String pChildName) throws Exception;

	/**
	 * An empty path yields this node; aliases are resolved before the leading '/' is checked.
	 */
	protected final IWSourceRel wGetSource (String pUri, boolean pFromFile) throws Exception {
		IWSourceRel vResult = this;
		if (pUri.length()>0) {
			if (fAliasResolver!=null)
				pUri = fAliasResolver.hResolveAlias(pUri);
			if (pUri.charAt(0)=='/') {
				// Absolute could be relative to a private local space 
				IWSourceRel vParent = vResult.wGetParent();
				// Climbs until the path lies under a node's URI. The added "/" keeps /ab from
				// counting as under /a. For example, from /a/b the path /a/c moves up to /a and
				// resolves "c" from offset 3.
				while (vParent!=null && !(pUri+"/").startsWith(vResult.hGetUri()+"/")) {
					vResult = vParent;
					vParent = vResult.wGetParent();
				}
				// Reaching the root means no ancestor matched, so the whole path is resolved from
				// the root, skipping its leading '/'.
				if (vParent==null) {
					vResult = vResult.wGetSource(pUri, 1);
				} else {
					vResult = vResult.wGetSource(pUri, vResult.hGetUri().length()+1);
				}
			} else {
				// File-relative paths start from the parent node, like a file's folder; other
				// relative paths start from this node.
				if (pFromFile) {
					vResult = wGetParent().wGetSource(pUri, 0);
				} else {
					vResult = wGetSource(pUri, 0);
				}
			}
		}
		return vResult;
	}
	
	public final IWSourceRel wGetParent() {
		return fParent;
	}

	public int hListSourceChilds(List pListToAppend) throws Exception {
		int vResult = -1;
		// Returns -1 when the name list is null; otherwise returns how many non-null children were
		// appended to pListToAppend.
		List vList = hGetNameChilds(0, null);
		if (vList!=null) {
			vResult = 0;
			for (int i = 0; i<vList.size(); i++) {
				String vChildName = (String)vList.get(i);
				IWSourceRel vSource = wGetChild(vChildName);
				if (vSource!=null) {
					pListToAppend.add(vSource);
					vResult++;
				}
			}
		}
		return vResult;
	}

	public final String hGetName() {
		return wGetName();
	}

	protected abstract String wGetName();

	public IWSourceRel wInit (IHStockSpace pSpace, IWSourceRel pParent) throws Exception {
		// Must run before absolute paths are resolved, since the ancestor climb compares against
		// each node's hGetUri.
		fStockSpace = pSpace;
		fParent = pParent;
		if (pParent!=null) {
			String vParent = pParent.hGetUri();
			String vName = wGetName();
			fUri = new StringBuffer (vParent.length()+1+vName.length())
				.append(vParent).append('/').append(vName).toString();
		} else {
			fUri = "";
		}
		return this;
	}

	
	
	public final IHSource hFindSource(String pPath) throws Exception {
		IHSource vRes = this;
		if (pPath!=null) {
			if (pPath.startsWith("intern:")) { // intern:MonPath ou intern:/MonPath
				if (pPath.startsWith("intern:/")) {
					pPath = pPath.substring("intern:/".length());
				} else {
					pPath = pPath.substring("intern:".length());
				}
			}
			vRes = wGetSource(pPath, false);
			if (vRes==null) {
				vRes = IHSource.NULL;
			}
		}
		// A path that is empty or null, or that resolves back to this node, yields a clone rather
		// than this same instance.
		if (vRes==this) {
			vRes = hClone();
		}
		return vRes;
	}
	
	public IHSource hFindSourceFromFile(String pPath) throws Exception {
		IHSource vRes = this;
		if (pPath!=null) {
			if (pPath.startsWith("intern:")) { // intern:MonPath ou intern:/MonPath
				if (pPath.startsWith("intern:/")) {
					pPath = pPath.substring("intern:/".length());
				} else {
					pPath = pPath.substring("intern:".length());
				}
			}
			vRes = wGetSource(pPath, true);
			if (vRes==null) {
				vRes = IHSource.NULL;
			}
		}
		if (vRes==this) {
			vRes = hClone();
		}
		return vRes;
	}
	
	public final IHSource hFindRootSource(String pPath) throws Exception {
		IWSourceRel vRes = this;
		if (pPath!=null) {
			if (pPath.startsWith("intern:")) { // intern:MonPath ou intern:/MonPath
				if (pPath.startsWith("intern:/")) {
					pPath = pPath.substring("intern:/".length());
				} else {
					pPath = pPath.substring("intern:".length());
				}
			}
			vRes = wGetSource(pPath, false);
		}
		if (vRes==this) {
			vRes = (IWSourceRel)hClone();
		}
		if (vRes!=null) {
			// Clears the parent and stock space and sets the URI to "", so the found node acts as
			// a root for later absolute lookups.
			vRes.wInit(null, null);
			return vRes;
		} else {
			return IHSource.NULL;
		}
	}
	
	public String toString () {
		return new StringBuffer().append("<source url=\"").append(hGetUri()).append("\"/>").toString();
	}

	/**
	 * The resolved relative source serves directly as the element here, with no clone made.
	 */
	public IHSourceElem hFindElemByPath(String pPath) throws Exception {
		IHSourceElem vSrc = null;
		if (pPath!=null) {
			if (pPath.startsWith("intern:")) { // intern:MonPath ou intern:/MonPath
				if (pPath.startsWith("intern:/")) {
					pPath = pPath.substring("intern:/".length());
				} else {
					pPath = pPath.substring("intern:".length());
				}
			}
			vSrc = wGetSource(pPath, false);
		}
		return vSrc!=null ? vSrc : IHSourceElem.NULL;
	}

	public IHSourceElem hFindElemByPathFromFile(String pPath) throws Exception {
		IHSourceElem vSrc = null;
		if (pPath!=null) {
			if (pPath.startsWith("intern:")) { // intern:MonPath ou intern:/MonPath
				if (pPath.startsWith("intern:/")) {
					pPath = pPath.substring("intern:/".length());
				} else {
					pPath = pPath.substring("intern:".length());
				}
			}
			vSrc = wGetSource(pPath, true);
		}
		return vSrc!=null ? vSrc : IHSourceElem.NULL;
	}

	
}
