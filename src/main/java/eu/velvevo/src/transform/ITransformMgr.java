/*
 * Resolves the ITransform registered for the transform type held in the given TfmParams.
 */
package eu.velvevo.src.transform;

public interface ITransformMgr {

   ITransform getTransform(TfmParams pParams);
}
