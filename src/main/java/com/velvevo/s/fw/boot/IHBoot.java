/*
 * Single boot entry point; WBootServices calls hBoot by reflection on a fresh instance.
 */
package com.velvevo.s.fw.boot;

public interface IHBoot {

	void hBoot() throws Throwable;

}
