/*
 * Builds a second fixed page of picker entries as a static array of Emojicon objects made from
 * Unicode values.
 */
package com.albetra.emojicon.emoji;

public class Page2 {

    public static final Emojicon[] DATA = new Emojicon[]{
	    Emojicon.fromCodePoint(0x1f631),
	    Emojicon.fromCodePoint(0x1f632),
	    Emojicon.fromCodePoint(0x1f633),
	    Emojicon.fromCodePoint(0x1f634),
	    Emojicon.fromCodePoint(0x1f637),
	    Emojicon.fromCodePoint(0x1f4aa),
		Emojicon.fromCodePoint(0x1f44a),
		Emojicon.fromCodePoint(0x1f44c),
		Emojicon.fromCodePoint(0x1f44d),
		Emojicon.fromCodePoint(0x1f44e),
		Emojicon.fromCodePoint(0x1f44f),
		Emojicon.fromCodePoint(0x1f64f),
		Emojicon.fromCodePoint(0x1f446),
		Emojicon.fromCodePoint(0x1f447),
		Emojicon.fromCodePoint(0x1f448),
		Emojicon.fromCodePoint(0x1f449),
		Emojicon.fromCodePoint(0x1f442),
		Emojicon.fromChar((char) 0x261d),
		Emojicon.fromChar((char) 0x270b),
		Emojicon.fromChar((char) 0x270c),
		Emojicon.fromCodePoint(0),
    };
}
