/*
 * Declares a synchronised domain which, given the client's last server stamp and its requested
 * subdomains, supplies the entities to send back and the domain's new server stamp.
 */
package eu.velvevo.wspodb.synch.server;

import eu.velvevo.wspodb.synch.ISynchObject;

import java.util.Iterator;
import java.util.List;

public interface ISSynchDomain extends ISynchObject {

   IUpdatesToClient getNewUpdatesToClient(long pLastServerStamp, List<ISSynchDomain> pSubDomains);

   public interface IUpdatesToClient {

      public Iterator<ISSynchEntity> getEntitiesToUpdate();

      public long getNewServerStamp();
   }
}
