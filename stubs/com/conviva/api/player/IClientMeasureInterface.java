// Stand-in for the streaming-quality analytics SDK's com.conviva.api.player.IClientMeasureInterface (the analytics
// service is not part of this build): the player side that a player state manager may measure. The code calls
// nothing on it, so it holds no members here.
package com.conviva.api.player;

/**
 * Declares no methods, unlike the real interface, through which the player reports its
 * measurements.
 */
public interface IClientMeasureInterface {
}
