// Stand-in for the Baidu map SDK's map status change: the stand-in map draws no tiles, so it holds nothing.
package com.baidu.mapapi.map;

public class MapStatusUpdate {
}
