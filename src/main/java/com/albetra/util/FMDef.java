/*
 * Groups enums for network type, update trigger and button background mode.
 */
package com.albetra.util;

public class FMDef {
	public enum ENetWorkType {
		UNKNOWN,
		E2G,
		E3G
	};
	
	public enum EUpdateType {
		EStart,
		Emore
	};
	
	/**
	 * 按钮背景图类型
	 */
	public enum  EBtnBgType{
		ENOBG,
		ESETBG
	}
	
}
