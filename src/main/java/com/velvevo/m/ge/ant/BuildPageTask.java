/*
 * Ant task that runs the inherited result task, then takes the dialog stored as the project
 * reference "vDialog" and, when its context adapter has a generator, asks that generator to treat
 * its page stack. A BuildException passes through unchanged, and any other failure is wrapped with
 * the task location and its logged message.
 */
package com.velvevo.m.ge.ant;

import com.velvevo.m.co.ant.ResultatTask;
import com.velvevo.m.ge.context.ICtxAdapterGen;
import com.velvevo.m.ge.generator.IGeneratorStatic;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.dialog.IDialog;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

public class BuildPageTask extends ResultatTask
{

	@Override
	public void execute() throws BuildException
	{
    Project vProject = getProject();
		try
		{
		  // When no arguments are given, the inherited execution runs with "act:".
		  if(fArguments == null) fArguments = "act:";
			super.execute();			
			IDialog vDialog = (IDialog)vProject.getReference("vDialog");
      ICtxAdapterGen vContexteGen = vDialog.getContext().getAdapted(ICtxAdapterGen.class);
      IGeneratorStatic vGenerator = (IGeneratorStatic)vContexteGen.getGenerator();
      if(vGenerator != null)
      {
        vGenerator.wTreatStackPages();
      }
		}
		catch (BuildException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw LogMgr.addMessage(new BuildException(e, getLocation()), LogMgr.getMessage(e));
		}

	}

}
