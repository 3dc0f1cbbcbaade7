/*
 * A workspace service that gives each request a new SvcItemTypeDialog bound to this service.
 */
package eu.velvevo.wsp.service.itemtype;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.wsp.service.SvcWspBase;

public class SvcItemType extends SvcWspBase {

	@Override
	public final ISvcDialog newDialog() {
		return new SvcItemTypeDialog(this);
	}
}
