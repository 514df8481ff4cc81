package jeus.servlet.logger.message;

import java.util.logging.Level;

/**
 * Message codes of the web container, set 10, each with the level it is logged at.
 * The texts are not part of this source: JeusMessageBundles formats a code with its arguments.
 */
public final class JeusMessage_WebContainer10 {

	public static final int _10501 = 10501;
	public static final Level _10501_LEVEL = Level.SEVERE;
	public static final int _10502 = 10502;
	public static final Level _10502_LEVEL = Level.SEVERE;
	public static final int _10503 = 10503;
	public static final Level _10503_LEVEL = Level.SEVERE;
	public static final int _10504 = 10504;
	public static final Level _10504_LEVEL = Level.SEVERE;
	public static final int _10505 = 10505;
	public static final Level _10505_LEVEL = Level.INFO;
	public static final int _10509 = 10509;
	public static final Level _10509_LEVEL = Level.FINE;
	public static final int _10510 = 10510;
	public static final Level _10510_LEVEL = Level.FINE;
	public static final int _10601 = 10601;
	public static final Level _10601_LEVEL = Level.SEVERE;
	public static final int _10602 = 10602;
	public static final Level _10602_LEVEL = Level.SEVERE;

	private JeusMessage_WebContainer10() {
	}
}
