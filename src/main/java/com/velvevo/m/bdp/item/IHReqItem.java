/*
 * Marker interface for item requests; its sub-interfaces add the setters for the criteria.
 */
package com.velvevo.m.bdp.item;

public interface IHReqItem
{

   
}
