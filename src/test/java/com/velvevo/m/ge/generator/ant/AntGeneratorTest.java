/*
 * Runs AntGenerator on a real build.xml written under target/test-data, with the context, root
 * agent and dialog faked by dynamic proxies that answer by method name. In the build, the resultat
 * task has its page computed by the root agent, echo writes that page into the destination, and an
 * error-level echo ends up as a trace of the generator. Calls go in the order initDestination,
 * generate, closeDestination. The same generator is then reused to check that generate fails when
 * the context yields no root agent.
 */
package com.velvevo.m.ge.generator.ant;

import static org.junit.jupiter.api.Assertions.*;

import com.velvevo.m.ge.agent.IAgtDialogNavigable;
import com.velvevo.m.ge.generator.base.GeneratorStatic;
import com.velvevo.src.fs.mini.FsMiniFactory;

import eu.velvevo.core.agt.IAgentComputor;
import eu.velvevo.core.agt.ICtxAdapterAgtProvider;
import eu.velvevo.core.dialog.IContext;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

/** AntGenerator runs the publication's build.xml (its tasks known without taskdef) into the destination. */
class AntGeneratorTest {

  @SuppressWarnings("unchecked")
  static <T> T obj(Class<T> pItf, Map<String, Object> pAnswers) {
    // Each call looks up the method name in the map: a Function value is applied to the call's
    // arguments, any other value is returned as is, and a name missing from the map returns null.
    return (T)Proxy.newProxyInstance(pItf.getClassLoader(), new Class<?>[]{pItf}, (p, m, a) -> {
      Object vAnswer = pAnswers.get(m.getName());
      return vAnswer instanceof Function ? ((Function<Object[], Object>)vAnswer).apply(a) : vAnswer;
    });
  }

  @Test
  void generatesFromBuildXmlIntoThePurgedDestination() throws Exception {
    // The folder is fixed, not unique per run, so stale.txt and build.xml are rewritten on each
    // run.
    Path vDir = Path.of("target", "test-data", "antgen").toAbsolutePath();
    Files.createDirectories(vDir.resolve("pub"));
    Files.createDirectories(vDir.resolve("dest"));
    Files.writeString(vDir.resolve("dest/stale.txt"), "old");
    Files.writeString(vDir.resolve("pub/build.xml"), "<project default='g'><target name='g'>"
        + "<resultat arguments='${argsProp}' result='r'/><echo file='${vFolderDest}/out.txt' message='${r}'/>"
        + "<echo level='error' message='error reported'/></target></project>");
    Map<String, Object> vDialogAnswers = new HashMap<>();
    IAgtDialogNavigable vDialog = obj(IAgtDialogNavigable.class, vDialogAnswers);
    // computeAsString answers "page of " followed by its second argument. With argsProp set to
    // "home", the file written by echo holds "page of home", as checked at the end.
    IAgentComputor vRoot = obj(IAgentComputor.class, Map.of("newDialog", vDialog, "computeAsString", (Function<Object[], Object>)a -> "page of " + a[1]));
    // The dialog and the root agent refer to each other, so the dialog's answers sit in a mutable
    // HashMap that is filled only once the root exists.
    vDialogAnswers.put("getAgent", vRoot);
    IContext vCtx = obj(IContext.class, Map.of("getAdapted", obj(ICtxAdapterAgtProvider.class, Map.of("getAgtPrincByRef", vRoot))));

    AntGenerator vGen = new AntGenerator();
    vGen.setPubRoot(FsMiniFactory.newNodeFromCanonicalFile(vDir.resolve("pub").toFile(), true));
    vGen.setDestRoot(FsMiniFactory.newNodeFromCanonicalFile(vDir.resolve("dest").toFile(), true));
    vGen.setProperty("argsProp", "home");
    // Initializing the destination purges it, which is why stale.txt is gone after the run.
    assertTrue(vGen.initDestination());
    vGen.generate(vCtx);
    vGen.closeDestination(false);
    assertEquals("page of home", Files.readString(vDir.resolve("dest/out.txt")).trim());
    assertFalse(Files.exists(vDir.resolve("dest/stale.txt")));
    // the error the build logged is a trace of the generator: the destination ends with errors
    assertTrue(vGen.getTraces().stream().anyMatch(m -> m.readAsTextFormat(true).contains("error reported")), vGen.getTraces().toString());
    assertEquals(GeneratorStatic.STATUSDEST_ERRORS, vGen.getDestStatus());

    // no root agent in the context
    assertTrue(vGen.initDestination());
    // The empty map makes getAgtPrincByRef return null, so the generator finds no root agent.
    IContext vNoRoot = obj(IContext.class, Map.of("getAdapted", obj(ICtxAdapterAgtProvider.class, Map.of())));
    assertTrue(String.valueOf(assertThrows(Exception.class, () -> vGen.generate(vNoRoot)).getMessage()).contains("introuvable"));
    // The destination is closed again after the failed run, so the generator does not stay open.
    vGen.closeDestination(true);
  }
}
