// A stand-in for the Baidu map SDK's MapPoi, for running here: the stand-in map has no points of
// interest, so none is ever tapped.
package com.baidu.mapapi.map;

public class MapPoi {
}
