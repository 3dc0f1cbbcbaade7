/*
 * Predicate deciding whether a given database record is accepted.
 */
package eu.velvevo.orient.utils.collection;

import com.orientechnologies.orient.core.record.ORecord;

public interface IRecordFilter {
   boolean acceptRecord(ORecord<?> pRecord);
}
