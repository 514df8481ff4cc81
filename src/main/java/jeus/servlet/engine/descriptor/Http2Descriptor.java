package jeus.servlet.engine.descriptor;

import java.io.Serializable;

/**
 * The HTTP/2 settings a listener announces in its SETTINGS frame, and how long it waits for their
 * acknowledgement (milliseconds). The defaults are those of the protocol.
 */
public class Http2Descriptor implements Serializable {
  private boolean settingsEnablePush = true;
  private int settingsMaxConcurrentStreams = 100;
  private int settingsMaxFrameSize = 16384;
  private int settingsTimeout = 5000;

  public boolean isSettingsEnablePush() {
    return settingsEnablePush;
  }

  public void setSettingsEnablePush(boolean settingsEnablePush) {
    this.settingsEnablePush = settingsEnablePush;
  }

  public int getSettingsMaxConcurrentStreams() {
    return settingsMaxConcurrentStreams;
  }

  public void setSettingsMaxConcurrentStreams(int settingsMaxConcurrentStreams) {
    this.settingsMaxConcurrentStreams = settingsMaxConcurrentStreams;
  }

  public int getSettingsMaxFrameSize() {
    return settingsMaxFrameSize;
  }

  /**
   * The protocol allows 16384 to 16777215; a value outside is brought into that range.
   */
  public void setSettingsMaxFrameSize(int settingsMaxFrameSize) {
    this.settingsMaxFrameSize = Math.min(Math.max(settingsMaxFrameSize, 16384), 16777215);
  }

  public int getSettingsTimeout() {
    return settingsTimeout;
  }

  public void setSettingsTimeout(int settingsTimeout) {
    this.settingsTimeout = settingsTimeout;
  }

  @Override
  public String toString() {
    return "http2[push=" + settingsEnablePush + ", maxConcurrentStreams=" + settingsMaxConcurrentStreams
        + ", maxFrameSize=" + settingsMaxFrameSize + ", ackTimeout=" + settingsTimeout + "]";
  }
}
