/*
 * Builds one fixed page of picker entries as a static array of Emojicon objects made from Unicode
 * code points.
 */
package com.albetra.emojicon.emoji;

public class Page1 {

    /**
     * 21 entries: 20 code points, then a last entry built from code point 0. Order here is the
     * display order.
     */
    public static final Emojicon[] DATA = new Emojicon[]{
	    Emojicon.fromCodePoint(0x1f614),
	    Emojicon.fromCodePoint(0x1f61c),
	    Emojicon.fromCodePoint(0x1f61d),
	    Emojicon.fromCodePoint(0x1f62d),
	    Emojicon.fromCodePoint(0x1f601),
	    Emojicon.fromCodePoint(0x1f602),
	    Emojicon.fromCodePoint(0x1f606),
	    Emojicon.fromCodePoint(0x1f609),
	    Emojicon.fromCodePoint(0x1f612),
	    Emojicon.fromCodePoint(0x1f618),
	    Emojicon.fromCodePoint(0x1f619),
	    Emojicon.fromCodePoint(0x1f620),
	    Emojicon.fromCodePoint(0x1f621),
	    Emojicon.fromCodePoint(0x1f622),
	    Emojicon.fromCodePoint(0x1f623),
	    Emojicon.fromCodePoint(0x1f624),
	    Emojicon.fromCodePoint(0x1f627),
	    Emojicon.fromCodePoint(0x1f628),
	    Emojicon.fromCodePoint(0x1f629),
	    Emojicon.fromCodePoint(0x1f630),
	    Emojicon.fromCodePoint(0),
    };
}
