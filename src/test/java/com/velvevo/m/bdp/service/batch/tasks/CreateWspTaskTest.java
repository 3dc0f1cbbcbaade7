package com.velvevo.m.bdp.service.batch.tasks;

import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.core.service.batch.BatchContext;
import eu.velvevo.core.service.batch.IBatchTask;
import eu.velvevo.core.service.batch.SvcBatch;
import eu.velvevo.core.service.batch.SvcBatchDialog;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.xml.sax.helpers.AttributesImpl;

/**
 * The task createWsp run without a server: a request that its task definition's restrictions refuse.
 */
class CreateWspTaskTest {

  @Test
  void refusedByItsRestrictionsTheTaskEndsFailed() {
    SvcBatch.TaskDef vTaskDef = new SvcBatch.TaskDef();
    vTaskDef.setLocalName("createWsp");
    vTaskDef.setRegexpOnRemoteIp("10\\..*");
    SvcBatchDialog vDialog = new SvcBatchDialog(new SvcBatch());
    // The proxy returns the string from every method, so only String-returning calls on the
    // request succeed; any other return type would fail the cast.
    vDialog.setParamRequest((HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletRequest.class},
        (pProxy, pMethod, pArgs) -> "127.0.0.1"));
    CreateWspTask vTask = new CreateWspTask();
    vTask.initTask(vTaskDef, vDialog, new AttributesImpl());
    vTask.setContext(new BatchContext().initContext(vDialog));
    vTask.run();
    assertEquals(IBatchTask.StatusTask.Failed, vTask.getStatus());
  }
}
