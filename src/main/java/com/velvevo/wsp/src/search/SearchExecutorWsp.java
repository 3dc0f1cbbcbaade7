/*
 * Maps the workspace item expressions, the full-text and XPath searches and five link expressions
 * each to its own executable expression. Each is built with this executor and initialised from the
 * parsed expression, and any other class gives null. It answers false to every coalescing query
 * and does not report itself as optimized for logical expressions.
 */
package com.velvevo.wsp.src.search;

import com.velvevo.m.bdp.item.fs.HWorkspaceFs;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchExp;
import com.velvevo.src.search.exp.FullText;
import com.velvevo.src.search.exp.FullXPath;
import com.velvevo.src.search.exp.LinkAsc;
import com.velvevo.src.search.exp.LinkChildren;
import com.velvevo.src.search.exp.LinkDesc;
import com.velvevo.src.search.exp.LinkParents;
import com.velvevo.src.search.exp.LinkParentsOutOfFolder;
import com.velvevo.wsp.src.search.exp.ItemExternals;
import com.velvevo.wsp.src.search.exp.ItemOrphan;
import com.velvevo.wsp.src.search.exp.ItemSgnRegexp;
import com.velvevo.wsp.src.search.exp.ItemSrcType;
import com.velvevo.wsp.src.search.exp.ItemStatus;

public class SearchExecutorWsp implements ISearchExecutor {

	protected HWorkspaceFs fWsp = null;

	public SearchExecutorWsp(HWorkspaceFs pWsp) {
		fWsp = pWsp;
	}

	@Override
	public boolean isCoalescable(ISearchExecutor pOtherExecutor, ISearchExp pExp, IMakeExecutableExpContext pMakeContext) throws Exception {
		// Answers false for every executor and expression.
		return false;
	}

	@Override
	public boolean isOptimizedForLogicalExp() {
		// False here, unlike SearchExecutorItem, which is consistent with And, Or and Not not
		// being among the classes makeExecutableExp accepts.
		return false;
	}

	@Override
	public ISearchExecutableExp makeExecutableExp(ISearchExp pExp, IMakeExecutableExpContext pMakeContext) throws Exception {
		// Dispatch is on the exact runtime class, so a subclass of any listed expression falls
		// through to null. Each branch casts to the matched class before calling init, which
		// returns the built object.
		Class vClass = pExp.getClass();
		if (vClass == ItemSrcType.class) {
			return new ItemSrcTypeExecExp(this).init((ItemSrcType) pExp, pMakeContext);
		}
		if (vClass == ItemSgnRegexp.class) {
			return new ItemSgnRegexpExecExp(this).init((ItemSgnRegexp) pExp, pMakeContext);
		}
		if (vClass == ItemStatus.class) {
			return new ItemStatusExecExp(this).init((ItemStatus) pExp, pMakeContext);
		}
		if (vClass == ItemOrphan.class) {
			return new ItemOrphanExecExp(this).init((ItemOrphan) pExp, pMakeContext);
		}
		if (vClass == ItemExternals.class) {
			return new ItemExternalsExecExp(this).init((ItemExternals) pExp, pMakeContext);
		}
		if (vClass == FullText.class) {
			return new FullTextExecExp(this).init((FullText) pExp, pMakeContext);
		}
		if (vClass == FullXPath.class) {
			return new FullXPathExecExp(this).init((FullXPath) pExp, pMakeContext);
		}

		// liens
		if (vClass == LinkDesc.class) {
			// LinkDescExecExp follows references transitively, LinkParentsExecExp lists
			// pointer-chain items one level deep, and LinkParentsOutOfFolderExecExp keeps only
			// pointers from outside the start folder.
			return new LinkDescExecExp(this).init((LinkDesc) pExp, pMakeContext);
		}
		else if (vClass == LinkChildren.class) {
			return new LinkChildrenExecExp(this).init((LinkChildren) pExp, pMakeContext);
		}
		else if (vClass == LinkAsc.class) {
			return new LinkAscExecExp(this).init((LinkAsc) pExp, pMakeContext);
		}
		else if (vClass == LinkParents.class) {
			return new LinkParentsExecExp(this).init((LinkParents) pExp, pMakeContext);
		}
		else if (vClass == LinkParentsOutOfFolder.class) {
			return new LinkParentsOutOfFolderExecExp(this).init((LinkParentsOutOfFolder) pExp, pMakeContext);
		}
		// Reached for every class not listed above.
		return null;
	}

}
