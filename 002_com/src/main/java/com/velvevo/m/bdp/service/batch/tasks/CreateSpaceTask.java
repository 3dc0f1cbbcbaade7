package com.velvevo.m.bdp.service.batch.tasks;

import com.velvevo.m.bdp.service.batch.HSDialogBatch;
import com.velvevo.m.bdp.service.batch.WServiceBatch;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;

import org.xml.sax.Attributes;

public class CreateSpaceTask extends CreateSrcNodeTask{
  
  public static final String TAG_CREATESPACE = "createSpace";
  
  @Override
  public FragmentSaxHandlerBase initTask(WServiceBatch.TaskDef pTaskDef, HSDialogBatch pDialog, Attributes pAtts) {
    super.initTask(pTaskDef, pDialog, pAtts);
    fFolder = true;
    return this;
  }
  
}
