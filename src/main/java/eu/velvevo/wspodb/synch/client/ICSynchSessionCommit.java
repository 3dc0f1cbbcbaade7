/*
 * Commit session type; it adds no members to the update session it extends.
 */
package eu.velvevo.wspodb.synch.client;

public interface ICSynchSessionCommit extends ICSynchSessionUpdate {

}
