/*
 * Routes Ant build output into the generator's traces instead of a print stream, keeping
 * DefaultLogger's level filter and layout. Build completion becomes an Info trace on success and
 * an Error trace on failure, while each logged message is labelled with its task name, stripped of
 * lines without word characters and traced as Error only at error priority.
 */
package com.velvevo.m.ge.generator.ant;

import com.velvevo.m.ge.generator.IGenerator;

import eu.velvevo.commons.log.ILogMsg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.util.StringUtils;

public class AntLogger extends DefaultLogger {

  IGenerator fGenerator;

  public AntLogger(IGenerator pGenerator) {
    super();
    this.fGenerator = pGenerator;
  }

  @Override
  public void buildFinished(BuildEvent event) {
    Throwable vError = event.getException();
    final StringBuffer vMessage = new StringBuffer();
    if (vError == null) {
      vMessage.append(StringUtils.LINE_SEP);
      vMessage.append(getBuildSuccessfulMessage());
    } else {
      vMessage.append(StringUtils.LINE_SEP);
      vMessage.append(getBuildFailedMessage());
      vMessage.append(StringUtils.LINE_SEP);
      if (Project.MSG_VERBOSE > msgOutputLevel && vError instanceof BuildException) {
        vMessage.append(vError.toString()).append(lSep);
      } else {
        vMessage.append(StringUtils.getStackTrace(vError));
      }
    }
    if (vError == null) {
      fGenerator.addTrace(vMessage.toString(), ILogMsg.LogType.Info);
    } else {
      fGenerator.addTrace(vMessage.toString(), ILogMsg.LogType.Error);
    }
  }

  @Override
  public void messageLogged(BuildEvent pEvent) {
    int vPriority = pEvent.getPriority();
    // Filtre les messages par niveau d'affichage.
    if (vPriority <= msgOutputLevel) {
      StringBuffer vMessage = new StringBuffer();
      if (pEvent.getTask() != null && !emacsMode) {
        // Print out the name of the task if we're in one
        String name = pEvent.getTask().getTaskName();
        String label = "[" + name + "] ";
        // The label is left-padded to 12 characters: task 'copy' gives '[copy] ' of 7 characters
        // and thus 5 spaces; a label of 12 or more gets none.
        int size = 12 - label.length();
        StringBuffer tmp = new StringBuffer();
        for (int i = 0; i < size; i++) {
          tmp.append(" ");
        }
        tmp.append(label);
        label = tmp.toString();

        Pattern vNoAlphaNum = Pattern.compile("\\W");
        try {
          BufferedReader r = new BufferedReader(new StringReader(pEvent.getMessage()));
          String line = r.readLine();
          boolean first = true;
          do {
            if (first) {
              if (line == null) {
                vMessage.append(label);
                break;
              }
            } else {
              vMessage.append(StringUtils.LINE_SEP);
            }
            first = false;
            // Lines with no letter, digit or underscore are dropped, though a separator is still
            // added for each after the first; an empty message leaves just the label.
            if (vNoAlphaNum.matcher(line).replaceAll("").length() > 0) {
              vMessage.append(label).append(line);
            }
            line = r.readLine();
          } while (line != null);
        } catch (IOException e) {
          vMessage.append(label).append(pEvent.getMessage());
        }
      } else {
        vMessage.append(pEvent.getMessage());
      }
      // On rajoute la trace de l'exception en mode debug
      Throwable ex = pEvent.getException();
      // Exception stack traces are added only at debug level.
      if (Project.MSG_DEBUG <= msgOutputLevel && ex != null) {
        vMessage.append(StringUtils.getStackTrace(ex));
      }
      // Warnings and lower priorities become Info traces; only MSG_ERR is traced as Error.
      if (vPriority != Project.MSG_ERR) {
        fGenerator.addTrace(vMessage.toString(), ILogMsg.LogType.Info);
      } else {
        fGenerator.addTrace(vMessage.toString(), ILogMsg.LogType.Error);
      }
    }
  }

}
