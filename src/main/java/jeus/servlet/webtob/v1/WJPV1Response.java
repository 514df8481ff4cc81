/*
 * Builds the 96-byte ping reply header with only TM_PING_REPLY set at TYPE_OFFSET, so the magic
 * number and all other fields stay zero. The absolute putInt leaves the position at 0, so PONG is
 * a full buffer ready to be read, and one instance is shared.
 */
package jeus.servlet.webtob.v1;

import java.nio.ByteBuffer;

import jeus.servlet.webtob.WJPResponse;

public class WJPV1Response implements WJPResponse, WJPV1Constants {

  public static final ByteBuffer PONG = writePong();

  public static ByteBuffer writePong() {
    ByteBuffer buff = ByteBuffer.allocate(HEADER_SIZE);
    buff.putInt(TYPE_OFFSET, TM_PING_REPLY);
    return buff;
  }

}
