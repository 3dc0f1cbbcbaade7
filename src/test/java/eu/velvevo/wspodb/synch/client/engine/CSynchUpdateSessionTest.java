/*
 * Runs the client update and commit sessions against queued canned responses, with no network.
 * engine() returns proxies: the connection hands out round trips fed from fResponses, and the
 * object factory builds an Entity from each response entry's objId. Entities record what the
 * session asks of them in fEvents and fRequestedIds, and the tests compare these logs with the
 * expected order. All responses must be queued before the session starts, one per round trip,
 * because roundTrip() takes its response when it is created.
 */
package eu.velvevo.wspodb.synch.client.engine;

import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.wspodb.synch.ISynchInput;
import eu.velvevo.wspodb.synch.ISynchObjectFactory;
import eu.velvevo.wspodb.synch.ISynchOutput;
import eu.velvevo.wspodb.synch.client.ICSynchConnection;
import eu.velvevo.wspodb.synch.client.ICSynchEngine;
import eu.velvevo.wspodb.synch.client.ICSynchObject;
import eu.velvevo.wspodb.synch.client.ICSynchRoundTrip;
import eu.velvevo.wspodb.synch.client.ICSynchSessionCommit;
import eu.velvevo.wspodb.synch.client.ICSynchSessionUpdate;
import eu.velvevo.wspodb.synch.entity.EntityClientAbstract;
import eu.velvevo.wspodb.synch.util.SynchInput;
import eu.velvevo.wspodb.synch.util.SynchOutput;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.junit.jupiter.api.Test;

/**
 * The client sessions against canned server responses: an entity of the response that needs another one (fewer than the
 * threshold) gets it fetched on a new round trip at the end of the response, then is retried.
 */
class CSynchUpdateSessionTest {

  /**
   * Calls to updateEntity and retryValidateUpdate, in call order, shared by every entity of a
   * test.
   */
  final List<String> fEvents = new ArrayList<>();
  /**
   * Responses in round-trip order. Each roundTrip() call removes the head, so calling it on an
   * empty queue throws NoSuchElementException.
   */
  final Deque<byte[]> fResponses = new ArrayDeque<>();
  /**
   * Ids of the entities that writeForUpdate put into a request, in order.
   */
  final List<String> fRequestedIds = new ArrayList<>();

  /** An entity of id pId; updated, it needs the entity of id pNeeds (null: none). */
  class Entity extends EntityClientAbstract {
    final String fNeeds;
    Entity(String pId, String pNeeds) { fObjectId = pId; fNeeds = pNeeds; }
    @Override public String getTypeName() { return "e"; }
    @Override protected long getLastServerStamp(ICSynchSessionUpdate pSession) { return 0; }
    /**
     * Records the id before the superclass writes its part, then writes one end element itself.
     */
    @Override public void writeForUpdate(ISynchOutput pOutput, ICSynchSessionUpdate pSession) throws Exception {
      fRequestedIds.add(fObjectId);
      super.writeForUpdate(pOutput, pSession);
      pOutput.writeEndElement();
    }
    @Override public void updateEntity(ISynchInput pInput, ICSynchSessionUpdate pSession) throws XMLStreamException {
      pInput.nextTag(); // its end tag
      fEvents.add("updated " + fObjectId);
      // Reporting a need here is what makes the session fetch b on a further round trip and later
      // call retryValidateUpdate on this entity.
      if (fNeeds != null) pSession.needEntity(new Entity(fNeeds, null));
    }
    @Override public boolean retryValidateUpdate(ICSynchSessionUpdate pSession) {
      fEvents.add("retried " + fObjectId);
      return true;
    }
    @Override public void commitEntity(ISynchOutput pOutput, ICSynchSessionCommit pSession) throws XMLStreamException {
      pOutput.writeEmptyElement("e");
      pOutput.writeAttribute("objId", fObjectId);
    }
    @Override public void setNewServerStampAfterCommit(long pStamp, ISynchInput pInput, ICSynchSessionUpdate pSession) {
    }
  }

  /** A response: the root pRoot holding one empty entry per id (the entity of id "c" needs the one of id "b"). */
  static byte[] response(String pRoot, String... pIds) throws Exception {
    // The entries are written with the same SynchOutput the client uses, so the session parses
    // them in the format it expects. Each entry is an empty e element carrying only objId.
    ByteArrayOutputStream vBytes = new ByteArrayOutputStream();
    SynchOutput vOut = new SynchOutput();
    vOut.setOutputStream(vBytes);
    vOut.writeStartDocument();
    vOut.writeStartElement(pRoot);
    for (String vId : pIds) {
      vOut.writeStartElement("e");
      vOut.writeAttribute("objId", vId);
      vOut.writeEndElement();
    }
    vOut.writeEndElement();
    vOut.writeEndDocument();
    vOut.close();
    return vBytes.toByteArray();
  }

  ICSynchRoundTrip roundTrip() {
    // The response is taken from the queue here, when the round trip is created, not when
    // getInput() is called. The output goes to a buffer that nothing reads.
    byte[] vResponse = fResponses.removeFirst();
    return new ICSynchRoundTrip() {
      final SynchOutput fOut = new SynchOutput();
      { fOut.setOutputStream(new ByteArrayOutputStream()); }
      @Override public ISynchOutput getOutput() { return fOut; }
      @Override public ISynchInput getInput() {
        SynchInput vIn = new SynchInput();
        vIn.setInputStream(new ByteArrayInputStream(vResponse));
        return vIn;
      }
    };
  }

  ICSynchEngine engine() {
    ISynchObjectFactory vFactory = (ISynchObjectFactory) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ISynchObjectFactory.class },
        (p, m, a) -> {
          // The handler answers every factory call the same way, reading objId from the input
          // positioned on an entry. Only id c gets a need (for b), so only a c entry triggers the
          // extra round trip.
          String vId = ((ISynchInput) a[0]).getAttributeValue("", "objId");
          return new Entity(vId, vId.equals("c") ? "b" : null);
        });
    // Only newRoundTrip is answered; any other connection method returns null.
    ICSynchConnection vConnection = (ICSynchConnection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ICSynchConnection.class },
        (p, m, a) -> m.getName().equals("newRoundTrip") ? roundTrip() : null);
    return (ICSynchEngine) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ICSynchEngine.class },
        (p, m, a) -> m.getName().equals("getObjectFactory") ? vFactory : m.getName().equals("getConnection") ? vConnection : null);
  }

  @Test
  void entityNeededDuringAnUpdateIsFetchedThenTheWaitingEntityRetried() throws Exception {
    fResponses.add(response("updateResp", "c"));
    fResponses.add(response("updateResp", "b"));
    // The roundTrip() passed here consumes the c response; the session's own newRoundTrip then
    // consumes the b response.
    new CSynchUpdateSession(engine()).update(Collections.<ICSynchObject>singletonList(new Entity("c", null)), roundTrip());
    assertEquals(List.of("c", "b"), fRequestedIds);
    // Trace: c is written and updated, and needs b. The next round trip writes b, and b is updated
    // without needs. Only after that is c retried, once.
    assertEquals(List.of("updated c", "updated b", "retried c"), fEvents);
  }

  @Test
  void entityNeededDuringACommitIsFetchedThenTheWaitingEntityRetried() throws Exception {
    fResponses.add(response("commitResp", "c")); // c: an update entry, not the committed entity
    fResponses.add(response("updateResp", "b"));
    // Entity a is only committed, through commitEntity, which logs nothing, so a never appears in
    // fRequestedIds. The c entry of the commit response is handled as an update, which leads to
    // the same fetch of b and retry of c as in the update test.
    new CSynchCommitSession(engine()).commit(Collections.<ICSynchObject>singletonList(new Entity("a", null)), roundTrip());
    assertEquals(List.of("b"), fRequestedIds);
    assertEquals(List.of("updated c", "updated b", "retried c"), fEvents);
  }
}
