/*
 * Holds pairs of constants for web container log messages: an int code whose value equals the
 * digits in its name, and the java.util.logging Level it is logged at, kept in the field with the
 * same name plus _LEVEL. The 26 codes are listed in ascending order.
 */
package jeus.servlet.logger.message;

import java.util.logging.Level;

/**
 * Message codes of the web container, set 1, each with the level it is logged at.
 * The texts are not part of this source: JeusMessageBundles formats a code with its arguments.
 */
public final class JeusMessage_WebContainer1 {

	/**
	 * Each code here is followed by its _LEVEL field; of the 26 codes, 15 are FINE, 6 WARNING, 3
	 * SEVERE, and one each FINER and FINEST.
	 */
	public static final int _2054 = 2054;
	public static final Level _2054_LEVEL = Level.FINE;
	public static final int _2204 = 2204;
	/**
	 * SEVERE, the highest standard level, is used in this set only for 2204, 2421 and 2451.
	 */
	public static final Level _2204_LEVEL = Level.SEVERE;
	public static final int _2205 = 2205;
	public static final Level _2205_LEVEL = Level.WARNING;
	public static final int _2209 = 2209;
	/**
	 * The only FINER code in this set; FINE, FINER and FINEST all lie below INFO, the level
	 * java.util.logging's default configuration logs at.
	 */
	public static final Level _2209_LEVEL = Level.FINER;
	public static final int _2210 = 2210;
	public static final Level _2210_LEVEL = Level.FINE;
	public static final int _2401 = 2401;
	/**
	 * The only FINEST code, the lowest level used in this class.
	 */
	public static final Level _2401_LEVEL = Level.FINEST;
	public static final int _2404 = 2404;
	public static final Level _2404_LEVEL = Level.FINE;
	public static final int _2405 = 2405;
	public static final Level _2405_LEVEL = Level.FINE;
	public static final int _2407 = 2407;
	public static final Level _2407_LEVEL = Level.WARNING;
	public static final int _2408 = 2408;
	public static final Level _2408_LEVEL = Level.WARNING;
	public static final int _2409 = 2409;
	public static final Level _2409_LEVEL = Level.FINE;
	public static final int _2410 = 2410;
	public static final Level _2410_LEVEL = Level.WARNING;
	public static final int _2411 = 2411;
	public static final Level _2411_LEVEL = Level.FINE;
	public static final int _2412 = 2412;
	public static final Level _2412_LEVEL = Level.FINE;
	public static final int _2413 = 2413;
	public static final Level _2413_LEVEL = Level.FINE;
	public static final int _2414 = 2414;
	public static final Level _2414_LEVEL = Level.WARNING;
	public static final int _2415 = 2415;
	public static final Level _2415_LEVEL = Level.FINE;
	public static final int _2416 = 2416;
	public static final Level _2416_LEVEL = Level.FINE;
	public static final int _2417 = 2417;
	public static final Level _2417_LEVEL = Level.FINE;
	public static final int _2418 = 2418;
	public static final Level _2418_LEVEL = Level.FINE;
	public static final int _2419 = 2419;
	public static final Level _2419_LEVEL = Level.FINE;
	public static final int _2420 = 2420;
	public static final Level _2420_LEVEL = Level.WARNING;
	public static final int _2421 = 2421;
	public static final Level _2421_LEVEL = Level.SEVERE;
	public static final int _2451 = 2451;
	public static final Level _2451_LEVEL = Level.SEVERE;
	public static final int _2600 = 2600;
	public static final Level _2600_LEVEL = Level.FINE;
	public static final int _2601 = 2601;
	public static final Level _2601_LEVEL = Level.FINE;

	/**
	 * Private, so the class serves only as a holder of its constants.
	 */
	private JeusMessage_WebContainer1() {
	}
}
