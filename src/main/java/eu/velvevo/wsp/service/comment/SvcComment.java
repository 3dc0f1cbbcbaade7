/*
 * Comment service that owns one CommentActionsStack, registers it with the memory manager when
 * built, adds it as a workspace listener once services are linked, and passes it to every dialog
 * it creates.
 */
package eu.velvevo.wsp.service.comment;

import eu.velvevo.commons.mem.MemoryMgr;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.wsp.service.SvcWspBase;

public class SvcComment extends SvcWspBase {
  
	protected CommentActionsStack fCommentActionStack = null;

	public SvcComment(){
		fCommentActionStack = new CommentActionsStack();
		MemoryMgr.registerMemoryOwner(fCommentActionStack);
	}

	@Override
	public void unloadService() throws Exception {
		// The null check makes a second unload do nothing, since the stack is cleared after being
		// unregistered.
		if (fCommentActionStack != null) {
			MemoryMgr.unregisterMemoryOwner(fCommentActionStack);
			getRepository(null).removeWspHandlerListener(fCommentActionStack);
			fCommentActionStack = null;
		}
	}

	@Override
	public ISvcDialog newDialog() {
		return new SvcCommentDialog(this, fCommentActionStack);
	}

	@Override
	public void initAndLinkServices() throws Exception {
		super.initAndLinkServices();
		getRepository(null).addWspHandlerListener(fCommentActionStack);
	}
}
