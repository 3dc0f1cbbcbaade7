/*
 * Maps each relative node onto one element of a backing IHSourceServer, addressed by a back-end
 * URI. A child's back-end URI is its parent's URI plus '/' plus the child name. wInit sets the
 * node's position in the tree and then calls hRefresh, which looks the element up and caches it in
 * fSourceElem. Every content, stream, status, creation, removal and rights call forwards to that
 * cached element. Because fSourceElem starts null, wInit or hRefresh must run before any of those
 * calls.
 */
package com.velvevo.s.co.sourcerel;

import com.velvevo.s.co.source.IHAliasResolver;
import com.velvevo.s.co.source.IHSourceElem;
import com.velvevo.s.co.source.IHSourceFilterName;
import com.velvevo.s.co.source.IHSourceServer;
import com.velvevo.s.co.source.IHStockSpace;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class WSourceRelFrontEnd extends WSourceRel {

	protected IHSourceServer fBackEnd = null;
	protected String fBackEndUri = null;
	protected IHSourceElem fSourceElem = null;

	public WSourceRelFrontEnd(IHSourceServer pBackEnd, String pUriBackEnd) {
		fBackEnd = pBackEnd;
		fBackEndUri = pUriBackEnd;
	}

	public WSourceRelFrontEnd(IHSourceServer pBackEnd, String pUriBackEnd, IHAliasResolver pAlias) {
		super(pAlias);
		fBackEnd = pBackEnd;
		fBackEndUri = pUriBackEnd;
	}
	
	/**
	 * Each call builds and initialises a new node, with this node as its parent and the same
	 * back-end server and stock space.
	 */
	protected IWSourceRel wGetChild (String pName) throws Exception {
		return new WSourceRelFrontEnd(fBackEnd, new StringBuffer (fBackEndUri.length()+1+pName.length())
			.append(fBackEndUri).append('/').append(pName).toString()
			).wInit(fStockSpace, this);
	}
	
	public IWSourceRel wInit (IHStockSpace pSpace, IWSourceRel pParent) throws Exception {
		super.wInit(pSpace, pParent);
		hRefresh();
		return this;
	}

	protected String wGetName() {
		// The node name is the last back-end segment, e.g. "/docs/x.xml" gives "x.xml"; a URI
		// without '/' is used whole.
		int vOffs = fBackEndUri.lastIndexOf('/');
		if (vOffs>=0) {
			return fBackEndUri.substring(vOffs+1);
		} else {
			return fBackEndUri;
		}
	}
	
	public InputStream hGetInputStream() throws Exception {
		return fSourceElem.hGetInputStream();
	}	

	public OutputStream hGetOutputStream() throws Exception {
		return fSourceElem.hGetOutputStream();
	}

	public OutputStream hGetOutputStreamAppend() throws Exception {
		return fSourceElem.hGetOutputStreamAppend();
	}

	public List hGetNameChilds(int pStatusChilds, IHSourceFilterName pFilter) throws Exception{
		 return fSourceElem.hGetNameChilds(pStatusChilds, pFilter);
	}

	public long hGetLastModifWithChilds() throws Exception {
		return fSourceElem.hGetLastModifWithChilds();
	}

	public int hGetSize() throws Exception {
		return fSourceElem.hGetSize();
	}

	public int hGetStatus() throws Exception {
		return fSourceElem.hGetStatus();
	}

	public String hGetUrlFileFormat() throws Exception {
		return fSourceElem.hGetUrlFileFormat();
	}

	public String hGetUrlHttpFormat() throws Exception {
		return fSourceElem.hGetUrlHttpFormat();
	}

	public boolean hNewFile() throws Exception {
		return fSourceElem.hNewFile();
	}

	public boolean hNewFolder() throws Exception {
		return fSourceElem.hNewFolder();
	}

	public boolean hRemove() throws Exception {
		return fSourceElem.hRemove();
	}

	public IHStream hTransform(HTransformParams pTransform) throws Exception {
		return fSourceElem.hTransform(pTransform);
	}

	/**
	 * The element stays cached until this runs again, so back-end changes show up only after a
	 * refresh.
	 */
	public void hRefresh() throws Exception {
		fSourceElem = fBackEnd.hFindElemByUri(fBackEndUri);
	}

	public int hGetRights() throws Exception {
		return fSourceElem.hGetRights();
	}

	
}
