// Stand-in for the streaming-quality analytics SDK's com.conviva.api.player.PlayerStateManager (the analytics
// service is not part of this build). It keeps the player's reported state, bitrate and seek, and hands each
// change to the session it is attached to, which records it.
package com.conviva.api.player;

import com.conviva.api.ConvivaException;

public class PlayerStateManager {

  public enum PlayerState {
    STOPPED,
    PLAYING,
    BUFFERING,
    PAUSED,
    UNKNOWN
  }

  /** Where the state changes go: the session the manager is attached to. */
  public interface Listener {
    void onPlayerStateChange(String what, Object value);
  }

  private IClientMeasureInterface measureInterface;
  private String playerType;
  private String playerVersion;
  private PlayerState playerState = PlayerState.UNKNOWN;
  private int bitrateKbps = -1;
  private int seekStart = -1;
  private boolean released;
  private Listener listener;

  public void setClientMeasureInterface(IClientMeasureInterface measureInterface) throws ConvivaException {
    checkLive();
    this.measureInterface = measureInterface;
  }

  public void setPlayerType(String playerType) throws ConvivaException {
    checkLive();
    this.playerType = playerType;
  }

  public void setPlayerVersion(String playerVersion) throws ConvivaException {
    checkLive();
    this.playerVersion = playerVersion;
  }

  public void setPlayerState(PlayerState state) throws ConvivaException {
    checkLive();
    if (state != null && state != playerState) {
      playerState = state;
      notifyListener("playerState", state);
    }
  }

  public void setBitrateKbps(int bitrateKbps) throws ConvivaException {
    checkLive();
    if (bitrateKbps != this.bitrateKbps) {
      this.bitrateKbps = bitrateKbps;
      notifyListener("bitrate", bitrateKbps);
    }
  }

  public void setPlayerSeekStart(int seekToPositionMs) throws ConvivaException {
    checkLive();
    seekStart = seekToPositionMs;
    notifyListener("seekStart", seekToPositionMs);
  }

  public void setPlayerSeekEnd() throws ConvivaException {
    checkLive();
    seekStart = -1;
    notifyListener("seekEnd", null);
  }

  private void checkLive() throws ConvivaException {
    if (released) {
      throw new ConvivaException("player state manager was released");
    }
  }

  private void notifyListener(String what, Object value) {
    Listener l = listener;
    if (l != null) {
      l.onPlayerStateChange(what, value);
    }
  }

  /** Used by the client when it attaches or detaches the manager. */
  public void setListener(Listener listener) {
    this.listener = listener;
  }

  /** Used by the client when it releases the manager. */
  public void release() {
    released = true;
    listener = null;
  }

  public IClientMeasureInterface getClientMeasureInterface() {
    return measureInterface;
  }

  public String getPlayerType() {
    return playerType;
  }

  public String getPlayerVersion() {
    return playerVersion;
  }

  public PlayerState getPlayerState() {
    return playerState;
  }

  public int getBitrateKbps() {
    return bitrateKbps;
  }

  public boolean isSeeking() {
    return seekStart >= 0;
  }

  public boolean isReleased() {
    return released;
  }
}
