/*
 * States of the auto-open exchange estimate, which YqbActivity.onDestroy maps to a close type.
 */
package com.evnotec.yqbsdk;

enum EstimateState {
	INSUFFICIENT, SUFFICIENT, FINISH
}
