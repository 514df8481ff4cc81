/*
 * Builds the version-2 registration message that the web tier sends to a web server, and parses
 * the server's reply. makeSessionRoutingEngineInfo must run first, so that routingName is set
 * before makeRegistrationMessage sizes and writes attribute 7. Each message is a 12-byte header
 * followed by a body. The header holds the magic 5678, version byte 2, a control byte and an int
 * body length. The body holds a 2-byte attribute count, then attributes written as id byte, type
 * byte and value, then a zero end tag. The reply reader checks the same header, walks the
 * attributes, keeps the session routing svri and fails on an error attribute.
 */
package jeus.servlet.engine;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

import jeus.servlet.ServletLoggers;
import jeus.servlet.engine.descriptor.WebtoBConnectionDescriptor;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.webtob.v2.WJPV2Constants;
import jeus.util.io.IOUtil;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

public class WJPV2Registration extends AbstractWJPRegistration implements WJPV2Constants {

	private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.threadpool.webtob");

	/**
	 * Session routing name bytes, taken from element 0 of the routing array and written as
	 * attribute 7; null until makeSessionRoutingEngineInfo runs.
	 */
	byte[] routingName;

	public WJPV2Registration(WebtoBConnectionDescriptor connection_desc, String[] sessionRoutingName,
	                         final String serverGroupName, final String serverName) {
		// Without an explicit count, attribute 8 is sent as 0.
		this(connection_desc, sessionRoutingName, serverGroupName, serverName, 0);
	}

	public WJPV2Registration(WebtoBConnectionDescriptor connection_desc, String[] sessionRoutingName,
	                         final String serverGroupName, final String serverName, final int threadCount) {
		super(connection_desc, sessionRoutingName, serverGroupName, serverName);
		this.threadCount = threadCount;
	}

	@Override
	protected byte[] makeSessionRoutingEngineInfo(String[] sessionRoutingId) {

		// The array needs at least two elements. Element 0 becomes the routing name and element
		// 1's bytes are returned, both encoded with the platform default charset.
		routingName = sessionRoutingId[0].getBytes();
		return sessionRoutingId[1].getBytes();
	}
	
	@Override
	public byte[] makeRegistrationMessage(boolean isLittleEndian, int connectionId, int svri,
			boolean needLittleEndianMessageBecauseOfWebToB4x, int pushType) {

		// Eight attributes are always written (ids 1, 3, 4, 5, 7, 8, 9, 11); the optional server
		// group (id 2) makes nine.
		int attributeNum = 8;
		// Each size below includes the id and type bytes. A short value costs 4, an int value
		// costs 6, and a string costs 4 plus its bytes; for example, a 5-byte serverName adds 9.
		int totalMessageLength = 2; /* attribute count */
		totalMessageLength += 4; /* connection slot */
		totalMessageLength += 4 + serverName.length; /* server type */
		totalMessageLength += 4 + routingId.length; /* JEUS engine name */
		totalMessageLength += 6; /* session routing svri */
		totalMessageLength += 4 + routingName.length; /* session routing name */
		totalMessageLength += 6; /* thread count */
		totalMessageLength += 6; /* version */
		totalMessageLength += 4; /* app push */
		totalMessageLength++; /* attribute END TAG */

		if (serverGroupName != null) {
			attributeNum++;
			totalMessageLength += 4 + serverGroupName.length;
		}

		// The array size adds the 12-byte header to the body; header bytes 8 to 11 are never
		// written and stay zero.
		int messageLen = 12 + totalMessageLength;

		int off = 0;
		byte[] header = new byte[messageLen];
		IOUtil.writeShort(header, off, 5678);
		off += 2;
		header[off++] = 0x02; /* version */
		header[off++] = 1; /* control information */

		// The header's length field holds only the body size, not the 12 header bytes.
		IOUtil.writeInt(header, off, totalMessageLength);
		/* the body starts after the 12-byte connection header */
		off = 12;

		/*
		 * Make Connection message which is used to check connection state between
		 * web tier and the web server
		 */
		IOUtil.writeShort(header, off, attributeNum);
		off += 2;

		/* Write connectionSlot number */
		header[off++] = 1;
		header[off++] = 2;
		IOUtil.writeShort(header, off, connectionId);
		off += 2;
		// The group attribute goes right after the connection slot, which keeps the attribute ids
		// in ascending order.
		if (serverGroupName != null) { /*Write server group name not null*/
			header[off++] = 2;
			header[off++] = 0;
			off = writeString(header, off, serverGroupName, false);
		}
		/* Write Server type */
		header[off++] = 3;
		header[off++] = 0;
		off = writeString(header, off, serverName, false);

		/* Write JEUS engine name */
		header[off++] = 4;
		header[off++] = 0;
		off = writeString(header, off, routingId, false);

		/* Write SVRI of session routing */
		header[off++] = 5;
		header[off++] = 3;
		IOUtil.writeInt(header, off, svri);
		off += 4;

		/* Write Session Routing id */
		header[off++] = 7;
		header[off++] = 0;
		off = writeString(header, off, routingName, false);

		/* Write thread count that the web tier could process concurrently */
		header[off++] = 8;
		header[off++] = 3;

		IOUtil.writeInt(header, off, threadCount);
		off += 4;
		
		/* Version */
		header[off++] = 9;
		header[off++] = 3;
		IOUtil.writeInt(header, off, 1);
		off += 4;
		
		/* Write pushType */
		header[off++] = 11;
		header[off++] = 2;
		IOUtil.writeShort(header, off, pushType);
		off += 2;

		// The zero end tag fills the last byte, which the final increment of the length count
		// reserved.
		header[off] = 0x0;

		return header;
	}

	private int writeString(byte[] b, int off, byte[] v, boolean isLittleEndian) {

		// A string is written as a 2-byte length followed by its raw bytes; every call passes
		// false, so the length is big-endian. Returns the offset just past the value.
		IOUtil.writeShort(b, off, v.length, isLittleEndian);
		off += 2;
		System.arraycopy(v, 0, b, off, v.length);
		off += v.length;
		return off;
	}
	
	private String readString(byte[] b, int off) {
		
		// Reads an unsigned 2-byte length and decodes that many following bytes with the default
		// charset; the caller range-checks before calling.
		int length = IOUtil.readUShort(b, off);
		off += 2;
		return new String(b, off, length);
	}

	private static void checkRange(byte[] b, int off, int len) throws IOException {
		// Compares off against b.length - len rather than off + len, so a large off cannot
		// overflow past the check. Any violation is reported as EOFException.
		if (len < 0 || off < 0 || off > b.length - len) {
			throw new EOFException();
		}
	}

	private static byte[] readBody(DataInputStream in, int length) throws IOException {
		// Starts with at most 8192 bytes and doubles as the buffer fills, capped at length, so
		// memory follows the data actually received. Example: length 20000 grows 8192 to 16384 to
		// 20000.
		byte[] buf = new byte[Math.min(length, 8192)];
		int read = 0;
		while (read < length) {
			if (read == buf.length) {
				buf = Arrays.copyOf(buf, (int) Math.min((long) length, buf.length * 2L));
			}
			int n = in.read(buf, read, buf.length - read);
			// If the stream ends before length bytes arrive, this throws EOFException instead of
			// returning a short body.
			if (n < 0) {
				throw new EOFException();
			}
			read += n;
		}
		return buf;
	}
	
	@Override
	public WJPRegistration.Reply readRegstrationReply(DataInputStream inputStream, byte[] headerbuf) throws IOException {
		
		// Reads exactly 12 header bytes into the caller's buffer, which must hold at least 12.
		inputStream.readFully(headerbuf, 0, 12);
		int m = IOUtil.readUShort(headerbuf, 0);
		if (5678 != m) {
			throw new IOException(JeusMessageBundles.getMessage(
					JeusMessage_WebContainer2._3361,
					new Object[]{Integer.valueOf(m)}));
		}

		m = headerbuf[2];
		if (2 != m) {
			throw new IOException(JeusMessageBundles.getMessage(
					JeusMessage_WebContainer2._3366,
					new Object[]{Byte.valueOf((byte) m)}));
		}
		int c = headerbuf[3];
		// Of the low four control bits, only bit 0 may be set; higher bits are ignored. Example:
		// 0x09 sums to 9 and is rejected, while 0x11 sums to 1 and passes.
		byte mhsk = (byte) (c & 1);
		byte whsk = (byte) (c & 2);
		byte apat = (byte) (c & 4);
		byte big = (byte) (c & 8);
		m = (byte) (mhsk + whsk + apat + big);
		if (m != 1) {
			throw new IOException(JeusMessageBundles.getMessage(
					JeusMessage_WebContainer2._3370,
					new Object[]{Byte.valueOf((byte) m)}));
		}
	
		int messageLength = IOUtil.readInt(headerbuf, 4);
		// A zero or negative body length yields a reply with svri 0.
		if (messageLength > 0) {
			byte[] byteMessageBody = readBody(inputStream, messageLength);
	
			int off = 0;
			checkRange(byteMessageBody, off, 2);
			int attrNum = IOUtil.readUShort(byteMessageBody, off);
			off += 2;
			int svri = 0;
			int connectionId = 0;

			for (int i = 0; i < attrNum; i++) {
				checkRange(byteMessageBody, off, 2);
				byte attrId = byteMessageBody[off++];
				byte attrType = byteMessageBody[off++];
				// The connection slot of attribute 1 is parsed, but only svri reaches the reply.
				switch(attrId) {
				case 1: /* connection slot */
					checkRange(byteMessageBody, off, 2);
					connectionId = IOUtil.readUShort(byteMessageBody, off);
					off += 2;
					break;
				case 5: /* session routing svri */
					checkRange(byteMessageBody, off, 4);
					svri = IOUtil.readInt(byteMessageBody, off);
					off += 4;
					break;
				case 6: /* error message */
					checkRange(byteMessageBody, off, 2);
					// Checks that the declared string length fits in the body before decoding the
					// string.
					checkRange(byteMessageBody, off + 2, IOUtil.readUShort(byteMessageBody, off));
					String error = readString(byteMessageBody, off);
					throw new IOException(JeusMessageBundles.getMessage(
							JeusMessage_WebContainer2._3371,
							new Object[]{error}));
				default:
					if (logger.isLoggable(JeusMessage_WebContainer2._3372_LEVEL)) {
						logger.log(JeusMessage_WebContainer2._3372_LEVEL, JeusMessage_WebContainer2._3372,
								Byte.valueOf(attrId));
					}
					// Unknown ids are skipped by the width of their type. A type 0 value carries a
					// 2-byte length prefix, which is skipped along with the value, and an
					// unrecognized type throws from getLengthOfAttribute.
					int len = getLengthOfAttribute(attrType);
					if (len == 0) {
						checkRange(byteMessageBody, off, 2);
						int strLen = IOUtil.readUShort(byteMessageBody, off);
						off += 2 + strLen; 
					} else {
						off += len;
					}
					break;
				}
			}
			return new WJPV2Reply(svri);
		} else {
			return new WJPV2Reply(0);
		}
	}
	
    @Override
    public int getHeaderSize() {
    	
    	// Matches the 12-byte header written by makeRegistrationMessage and read by
    	// readRegstrationReply.
    	return 12;
    }
    

	/**
	 * Maps an attribute type to its fixed value width in bytes; 0 marks a length-prefixed byte
	 * array.
	 */
	private int getLengthOfAttribute(byte attrType) throws IOException {
        switch(attrType) {
        case 0: /* byte array: length is read from the attribute */
        	return 0;
        case 1:
			return 1;
        case 2:
        	return 2;
        case 3:
        	return 4;
        case 4:
        	return 8;
        case 5:
        	return 1;
        default:
			throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3373,
					new Object[]{Byte.valueOf(attrType)}));
		}
	}
	
	/**
	 * Carries only the svri parsed from the reply.
	 */
	public class WJPV2Reply extends WJPRegistration.Reply {
		
		public WJPV2Reply(int svri) {
			super(svri);
		}
	}
}
