/*
 * Creates a folder source node: it reuses the createSrcNode setup, then forces the folder flag
 * after the parent's initTask, so any type attribute is overridden.
 */
package com.velvevo.m.bdp.service.batch.tasks;

import eu.velvevo.core.service.batch.SvcBatchDialog;
import eu.velvevo.core.service.batch.SvcBatch;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;

import org.xml.sax.Attributes;

public class CreateSpaceTask extends CreateSrcNodeTask{
  
  public static final String TAG_CREATESPACE = "createSpace";
  
  @Override
  public FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAtts) {
    super.initTask(pTaskDef, pDialog, pAtts);
    fFolder = true;
    return this;
  }
  
}
