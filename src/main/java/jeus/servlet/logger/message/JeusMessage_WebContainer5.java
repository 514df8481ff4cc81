package jeus.servlet.logger.message;

import java.util.logging.Level;

/**
 * Message codes of the web container, set 5, each with the level it is logged at.
 * The texts are not part of this source: JeusMessageBundles formats a code with its arguments.
 */
public final class JeusMessage_WebContainer5 {

	public static final int _5224 = 5224;
	public static final Level _5224_LEVEL = Level.SEVERE;
	public static final int _5225 = 5225;
	public static final Level _5225_LEVEL = Level.SEVERE;
	public static final int _5348 = 5348;
	public static final Level _5348_LEVEL = Level.FINE;
	public static final int _5349 = 5349;
	public static final Level _5349_LEVEL = Level.WARNING;
	public static final int _5350 = 5350;
	public static final Level _5350_LEVEL = Level.SEVERE;
	public static final int _5375 = 5375;
	public static final Level _5375_LEVEL = Level.SEVERE;
	public static final int _5456 = 5456;
	public static final Level _5456_LEVEL = Level.WARNING;
	public static final int _5700 = 5700;
	public static final Level _5700_LEVEL = Level.FINE;
	public static final int _5702 = 5702;
	public static final Level _5702_LEVEL = Level.FINE;
	public static final int _5703 = 5703;
	public static final Level _5703_LEVEL = Level.FINE;
	public static final int _5704 = 5704;
	public static final Level _5704_LEVEL = Level.WARNING;
	public static final int _5705 = 5705;
	public static final Level _5705_LEVEL = Level.WARNING;
	public static final int _5706 = 5706;
	public static final Level _5706_LEVEL = Level.FINE;

	private JeusMessage_WebContainer5() {
	}
}
