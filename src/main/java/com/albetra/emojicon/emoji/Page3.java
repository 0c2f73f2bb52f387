/*
 * Builds a third fixed page of picker entries as a static array of Emojicon objects made from
 * Unicode values.
 */
package com.albetra.emojicon.emoji;

public class Page3 {

    /**
     * 21 entries: 20 symbols (one of them through fromChar), then a last entry built from code
     * point 0.
     */
    public static final Emojicon[] DATA = new Emojicon[]{
	    Emojicon.fromCodePoint(0x1f3a4),
	    Emojicon.fromCodePoint(0x1f3c6),
	    Emojicon.fromCodePoint(0x1f4a2),
	    Emojicon.fromCodePoint(0x1f4a3),
	    Emojicon.fromCodePoint(0x1f4a6),
	    Emojicon.fromCodePoint(0x1f4a9),
	    Emojicon.fromCodePoint(0x1f4af),
	    Emojicon.fromCodePoint(0x1f4b0),
	    Emojicon.fromCodePoint(0x1f48b),
		Emojicon.fromCodePoint(0x1f004),
		Emojicon.fromCodePoint(0x1f339),
		Emojicon.fromCodePoint(0x1f37b),
		Emojicon.fromCodePoint(0x1f382),
		Emojicon.fromCodePoint(0x1F3CA),
		Emojicon.fromCodePoint(0x1f463),
		Emojicon.fromCodePoint(0x1f494),
		Emojicon.fromCodePoint(0x1f525),
		Emojicon.fromChar((char)0x2708),
		Emojicon.fromCodePoint(0x1f697),
		Emojicon.fromCodePoint(0x1f684),
		Emojicon.fromCodePoint(0),
    };
}
