/*
 * Gives synch code access to the repository and to the factory that builds synch objects.
 */
package eu.velvevo.wspodb.synch;

import eu.velvevo.wsp.repos.IRepository;

public interface ISynchEngine {

  IRepository getRepository();

	ISynchObjectFactory getObjectFactory();
}
