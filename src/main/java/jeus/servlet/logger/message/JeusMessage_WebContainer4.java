/*
 * Holds pairs of constants for web container log messages: an int code whose value equals the
 * digits in its name, and the java.util.logging Level it is logged at, kept in the field with the
 * same name plus _LEVEL. The 42 codes fall into two ascending runs, 4005 to 4036 and 4501 to 4605,
 * and use only the FINE, WARNING and SEVERE levels: 20 FINE, 8 WARNING and 14 SEVERE.
 */
package jeus.servlet.logger.message;

import java.util.logging.Level;

/**
 * Message codes of the web container, set 4, each with the level it is logged at.
 * The texts are not part of this source: JeusMessageBundles formats a code with its arguments.
 */
public final class JeusMessage_WebContainer4 {

	/**
	 * The first run holds 29 codes, 12 FINE, 8 WARNING and 9 SEVERE, with the levels mixed in no
	 * numeric order.
	 */
	public static final int _4005 = 4005;
	public static final Level _4005_LEVEL = Level.FINE;
	public static final int _4008 = 4008;
	public static final Level _4008_LEVEL = Level.WARNING;
	public static final int _4009 = 4009;
	public static final Level _4009_LEVEL = Level.FINE;
	public static final int _4010 = 4010;
	public static final Level _4010_LEVEL = Level.FINE;
	public static final int _4011 = 4011;
	public static final Level _4011_LEVEL = Level.FINE;
	public static final int _4012 = 4012;
	/**
	 * 4012 and 4013 are the first SEVERE codes of this class; SEVERE is the highest standard
	 * java.util.logging level.
	 */
	public static final Level _4012_LEVEL = Level.SEVERE;
	public static final int _4013 = 4013;
	public static final Level _4013_LEVEL = Level.SEVERE;
	public static final int _4014 = 4014;
	public static final Level _4014_LEVEL = Level.FINE;
	public static final int _4016 = 4016;
	public static final Level _4016_LEVEL = Level.WARNING;
	public static final int _4017 = 4017;
	public static final Level _4017_LEVEL = Level.WARNING;
	public static final int _4018 = 4018;
	public static final Level _4018_LEVEL = Level.FINE;
	public static final int _4019 = 4019;
	public static final Level _4019_LEVEL = Level.WARNING;
	public static final int _4020 = 4020;
	public static final Level _4020_LEVEL = Level.SEVERE;
	public static final int _4021 = 4021;
	public static final Level _4021_LEVEL = Level.WARNING;
	public static final int _4022 = 4022;
	public static final Level _4022_LEVEL = Level.FINE;
	public static final int _4023 = 4023;
	public static final Level _4023_LEVEL = Level.SEVERE;
	public static final int _4024 = 4024;
	public static final Level _4024_LEVEL = Level.FINE;
	public static final int _4025 = 4025;
	public static final Level _4025_LEVEL = Level.WARNING;
	public static final int _4026 = 4026;
	public static final Level _4026_LEVEL = Level.WARNING;
	public static final int _4027 = 4027;
	public static final Level _4027_LEVEL = Level.FINE;
	public static final int _4028 = 4028;
	public static final Level _4028_LEVEL = Level.SEVERE;
	/**
	 * 4028 to 4030 are the longest stretch of consecutive SEVERE codes in the first run; 4031
	 * after them is WARNING.
	 */
	public static final int _4029 = 4029;
	public static final Level _4029_LEVEL = Level.SEVERE;
	public static final int _4030 = 4030;
	public static final Level _4030_LEVEL = Level.SEVERE;
	public static final int _4031 = 4031;
	public static final Level _4031_LEVEL = Level.WARNING;
	public static final int _4032 = 4032;
	public static final Level _4032_LEVEL = Level.SEVERE;
	public static final int _4033 = 4033;
	public static final Level _4033_LEVEL = Level.SEVERE;
	public static final int _4034 = 4034;
	public static final Level _4034_LEVEL = Level.FINE;
	public static final int _4035 = 4035;
	public static final Level _4035_LEVEL = Level.FINE;
	public static final int _4036 = 4036;
	public static final Level _4036_LEVEL = Level.FINE;
	/**
	 * The second run starts here; its 13 codes are 8 FINE and 5 SEVERE, and none of them is
	 * WARNING.
	 */
	public static final int _4501 = 4501;
	public static final Level _4501_LEVEL = Level.FINE;
	public static final int _4502 = 4502;
	public static final Level _4502_LEVEL = Level.FINE;
	public static final int _4503 = 4503;
	public static final Level _4503_LEVEL = Level.FINE;
	public static final int _4504 = 4504;
	public static final Level _4504_LEVEL = Level.FINE;
	public static final int _4505 = 4505;
	public static final Level _4505_LEVEL = Level.FINE;
	public static final int _4507 = 4507;
	public static final Level _4507_LEVEL = Level.FINE;
	public static final int _4508 = 4508;
	public static final Level _4508_LEVEL = Level.FINE;
	/**
	 * 4599 to 4602 are all SEVERE, then 4604 is FINE and 4605 SEVERE again, so each code's level
	 * has to be read from its own _LEVEL field, not from its neighbours.
	 */
	public static final int _4599 = 4599;
	public static final Level _4599_LEVEL = Level.SEVERE;
	public static final int _4600 = 4600;
	public static final Level _4600_LEVEL = Level.SEVERE;
	public static final int _4601 = 4601;
	public static final Level _4601_LEVEL = Level.SEVERE;
	public static final int _4602 = 4602;
	public static final Level _4602_LEVEL = Level.SEVERE;
	public static final int _4604 = 4604;
	public static final Level _4604_LEVEL = Level.FINE;
	public static final int _4605 = 4605;
	public static final Level _4605_LEVEL = Level.SEVERE;

	/**
	 * Private, so the class serves only as a holder of its constants.
	 */
	private JeusMessage_WebContainer4() {
	}
}
