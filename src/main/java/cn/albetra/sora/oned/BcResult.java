/*
 * Plain mutable holder for the native decoder's status, type code and text.
 */
package cn.albetra.sora.oned;

public final class BcResult {
	public int bcRtnVal = 0; // enum
	public int bcType = 0; // enum
	public String bcText;
}
