/*
 * Runs the project's Ant tasks from a build.xml written for each run. run builds a Project, adds
 * the dialog and agent as references the tasks look up, and can attach an AntLogger to a
 * generator. It then runs target t and ends the build. Dialog, agent and generator are interface
 * proxies from obj, so only the methods the tasks call need answers. The tests work under one
 * shared folder, and each build overwrites build.xml.
 */
package com.velvevo.m.co.ant;

import static org.junit.jupiter.api.Assertions.*;

import com.velvevo.m.ge.context.ICtxAdapterGen;
import com.velvevo.m.ge.generator.IGenerator;
import com.velvevo.m.ge.generator.IGeneratorStatic;
import com.velvevo.m.ge.generator.ant.AntLogger;
import com.velvevo.s.co.transform.HTransformerMgr;
import com.velvevo.s.co.transform.zip.HTransformerZip;

import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.agt.IAgentComputor;
import eu.velvevo.core.dialog.IContext;
import eu.velvevo.core.dialog.IDialog;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.zip.ZipFile;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.jupiter.api.Test;

/** The Ant tasks of m.co.ant, m.ge.ant and the generator's AntLogger, run from a build.xml that declares them. */
class AntTasksTest {

  /**
   * The folder is absolute so the project basedir and the ${basedir} paths in the tasks do not
   * depend on the working directory.
   */
  static final Path DIR = Path.of("target", "test-data", "ant-tasks").toAbsolutePath();

  /** An object of the given interface answering the named methods (a Function receives the arguments). */
  @SuppressWarnings("unchecked")
  static <T> T obj(Class<T> pItf, Map<String, Object> pAnswers) {
    // Methods not in the map return null. A method with a primitive return type must therefore be
    // answered, since a proxy returning null there throws.
    return (T)Proxy.newProxyInstance(pItf.getClassLoader(), new Class<?>[]{pItf}, (p, m, a) -> {
      // toString, hashCode and equals are answered here, so the proxy can be logged, stored in
      // maps and compared by identity.
      if(m.getName().equals("toString")) return pItf.getSimpleName();
      if(m.getName().equals("hashCode")) return System.identityHashCode(p);
      if(m.getName().equals("equals")) return p == a[0];
      Object vAnswer = pAnswers.get(m.getName());
      // A Function answer gets the call's argument array, and other answers are returned as they
      // are.
      return vAnswer instanceof Function ? ((Function<Object[], Object>)vAnswer).apply(a) : vAnswer;
    });
  }

  static Project run(String pTargets, Object pDialog, Object pAgent, IGenerator pGen) throws Exception {
    Project vProject = new Project();
    // init loads Ant's built-in tasks, such as copy, delete and echo, which the targets use next
    // to the taskdefs.
    vProject.init();
    vProject.setBasedir(DIR.toString()); // over the basedir system property surefire sets
    // The tasks read the dialog and agent back under these reference names. A null leaves the
    // reference absent, which the last resultat check relies on.
    if(pDialog != null) vProject.addReference("vDialog", pDialog);
    if(pAgent != null) vProject.addReference("vAgent", pAgent);
    if(pGen != null) vProject.addBuildListener(new AntLogger(pGen)); // at its default level (errors), as AntGenerator adds it
    // build.xml is rewritten on every run, so each run executes only its own target t.
    Files.writeString(DIR.resolve("build.xml"), "<project default='t'>"
        + "<taskdef name='migrateXsl' classname='com.velvevo.m.co.ant.MigrateXslTask'/>"
        + "<taskdef name='concatToRes' classname='com.velvevo.m.co.ant.ConcatToRes'/>"
        + "<taskdef name='resultat' classname='com.velvevo.m.co.ant.ResultatTask'/>"
        + "<taskdef name='transform' classname='com.velvevo.m.co.ant.TransformTask'/>"
        + "<taskdef name='buildPage' classname='com.velvevo.m.ge.ant.BuildPageTask'/>"
        + "<target name='t'>" + pTargets + "</target></project>");
    ProjectHelper.configureProject(vProject, DIR.resolve("build.xml").toFile());
    vProject.executeTarget("t");
    // Firing build-finished by hand sends the listener the BUILD SUCCESSFUL message that a later
    // assertion looks for.
    vProject.fireBuildFinished(null);
    return vProject;
  }

  @Test
  void migrateSelectConcatTransformFromBuildXml() throws Exception {
    // the transformers the program registers at start (initApp's transformer set), here one zip transformer
    if(HTransformerMgr.hGetTransformerMgr(null) == null) HTransformerMgr.hSetTransformerMgr(null, new HTransformerMgr());
    HTransformerZip vTf = new HTransformerZip();
    vTf.wSetCode("testZip");
    // The transformer is registered under code testZip, which the transform task's params name.
    HTransformerMgr.hGetTransformerMgr(null).hSetTransformer(vTf);
    Files.createDirectories(DIR.resolve("d"));
    Files.writeString(DIR.resolve("d/a.xml"), "<r k='1'>a</r>");
    Files.writeString(DIR.resolve("d/b.xml"), "<r k='2'>b</r>");
    Files.writeString(DIR.resolve("s.xsl"), "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
        + "<xsl:template match='r'><m k='{@k}'><xsl:value-of select='.'/></m></xsl:template></xsl:stylesheet>");
    // migrateXsl rewrites in place only the file matching filterXPath, and the selector copies
    // only the k='2' file. concatToRes writes x then y into the file resource res, and the zip is
    // built from out under rootName r. failOnError='false' lets the unknown transformer pass.
    run("<migrateXsl style='s.xsl' filterXPath=\"/r[@k='1']\"><fileset dir='d' includes='*.xml'/></migrateXsl>"
        + "<delete dir='out'/><copy todir='out'><fileset dir='d'><custom classname='com.velvevo.m.co.ant.XpathSelector'>"
        + "<param name='filterXPath' value=\"/*[@k='2']\"/></custom></fileset></copy>"
        + "<file id='res' file='out/c.txt'/><concatToRes destId='res'><string value='x'/><string value='y'/></concatToRes>"
        + "<transform src='${basedir}/out' dst='${basedir}/z.zip' params='transform=testZip&amp;zipMethod=deflated&amp;rootName=r'/>"
        + "<transform src='${basedir}/out' dst='${basedir}/y.zip' params='transform=noSuchTransform' failOnError='false'/>", null, null, null);
    assertTrue(Files.readString(DIR.resolve("d/a.xml")).contains("<m k=\"1\">a</m>"));
    // b.xml did not match the filter, so it is left as it was.
    assertEquals("<r k='2'>b</r>", Files.readString(DIR.resolve("d/b.xml")));
    assertTrue(Files.exists(DIR.resolve("out/b.xml")));
    // The out folder is deleted first, so a.xml from an earlier run cannot remain.
    assertFalse(Files.exists(DIR.resolve("out/a.xml")));
    assertEquals("xy", Files.readString(DIR.resolve("out/c.txt")));
    try(ZipFile vZip = new ZipFile(DIR.resolve("z.zip").toFile())) {
      // The root name r prefixes every zip entry, so out/c.txt is stored as r/c.txt.
      assertNotNull(vZip.getEntry("r/c.txt"));
    }
    // an unknown transformer fails the build when failOnError is left true
    assertThrows(BuildException.class, () -> run("<transform src='${basedir}/out' dst='${basedir}/y.zip' params='transform=noSuchTransform'/>", null, null, null));
    // an unknown selector parameter fails the build
    assertThrows(BuildException.class, () -> run("<copy todir='out'><fileset dir='d'><custom classname='com.velvevo.m.co.ant.XpathSelector'>"
        + "<param name='nope' value='1'/></custom></fileset></copy>", null, null, null));
  }

  @Test
  void resultatAndBuildPageComputeFromTheReferencedAgent() throws Exception {
    Files.createDirectories(DIR);
    List<String> vTreated = new ArrayList<>();
    List<String> vTraces = new ArrayList<>();
    // The generator proxy records calls, adding one entry per page treatment and one per trace.
    IGeneratorStatic vGen = obj(IGeneratorStatic.class, Map.of("wTreatStackPages", (Function<Object[], Object>)a -> vTreated.add("done"),
        "addTrace", (Function<Object[], Object>)a -> vTraces.add(String.valueOf(a[0]))));
    ICtxAdapterGen vAdapter = obj(ICtxAdapterGen.class, Map.of("getGenerator", vGen));
    IContext vCtx = obj(IContext.class, Map.of("getAdapted", vAdapter));
    IDialog vDialog = obj(IDialog.class, Map.of("getContext", vCtx));
    // The computor answers with its second argument, the argument string, after "got ", which
    // shows what each task passed in.
    IAgentComputor vComputor = obj(IAgentComputor.class, Map.of("computeAsString", (Function<Object[], Object>)a -> "got " + a[1]));
    // the referenced agent computes nothing: its parent does
    IAgent vAgent = obj(IAgent.class, Map.of("getAgtParent", vComputor));
    // echo's default level is warning, which is below the logger's error level, so only the error
    // echo is traced.
    Project vProject = run("<resultat arguments='q=1' result='p1'/><buildPage result='p2'/><echo level='error' message='${p1}'/><echo message='not traced'/>", vDialog, vAgent, vGen);
    assertEquals("got q=1", vProject.getProperty("p1"));
    // buildPage passes the argument string "act:" to the agent's parent.
    assertEquals("got act:", vProject.getProperty("p2"));
    // buildPage also makes the generator treat its stacked pages, and does so exactly once.
    assertEquals(List.of("done"), vTreated);
    assertTrue(vTraces.stream().anyMatch(s -> s.contains("[echo] got q=1")), vTraces.toString());
    assertTrue(vTraces.stream().anyMatch(s -> s.contains("BUILD SUCCESSFUL")), vTraces.toString());
    assertFalse(vTraces.stream().anyMatch(s -> s.contains("not traced")), vTraces.toString());
    // without a vDialog reference nothing is computed, the build goes on
    assertNull(run("<resultat arguments='q=1' result='p1'/>", null, vAgent, null).getProperty("p1"));
  }

  @Test
  void migrateXslLeavesTheFileWhenTheStylesheetFails() throws Exception {
    Files.createDirectories(DIR.resolve("f"));
    Files.writeString(DIR.resolve("f/a.xml"), "<r k='1'>a</r>");
    Files.writeString(DIR.resolve("stop.xsl"), "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
        + "<xsl:template match='r'><m/><xsl:message terminate='yes'>stop</xsl:message></xsl:template></xsl:stylesheet>");
    run("<migrateXsl style='stop.xsl'><fileset dir='f' includes='*.xml'/></migrateXsl>", null, null, null); // the task logs the failure, the build goes on
    // The stylesheet writes output and then terminates, and the source keeps its original bytes.
    assertEquals("<r k='1'>a</r>", Files.readString(DIR.resolve("f/a.xml")));
  }
}
