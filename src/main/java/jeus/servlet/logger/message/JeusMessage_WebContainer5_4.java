package jeus.servlet.logger.message;

import java.util.logging.Level;

/**
 * Message codes of the web container, set 5.4, each with the level it is logged at.
 * The texts are not part of this source: JeusMessageBundles formats a code with its arguments.
 * Its codes are 540000 plus the number in the name, as set 5 uses some of the same numbers.
 */
public final class JeusMessage_WebContainer5_4 {

	public static final int _5499 = 545499;
	public static final Level _5499_LEVEL = Level.FINE;
	public static final int _5570 = 545570;
	public static final Level _5570_LEVEL = Level.SEVERE;
	public static final int _5571 = 545571;
	public static final Level _5571_LEVEL = Level.SEVERE;
	public static final int _5573 = 545573;
	public static final Level _5573_LEVEL = Level.SEVERE;
	public static final int _5576 = 545576;
	public static final Level _5576_LEVEL = Level.SEVERE;
	public static final int _5577 = 545577;
	public static final Level _5577_LEVEL = Level.SEVERE;
	public static final int _5616 = 545616;
	public static final Level _5616_LEVEL = Level.FINE;
	public static final int _5617 = 545617;
	public static final Level _5617_LEVEL = Level.WARNING;
	public static final int _5620 = 545620;
	public static final Level _5620_LEVEL = Level.FINE;
	public static final int _5678 = 545678;
	public static final Level _5678_LEVEL = Level.SEVERE;
	public static final int _5681 = 545681;
	public static final Level _5681_LEVEL = Level.SEVERE;
	public static final int _5702 = 545702;
	public static final Level _5702_LEVEL = Level.FINE;
	public static final int _5703 = 545703;
	public static final Level _5703_LEVEL = Level.FINE;
	public static final int _5704 = 545704;
	public static final Level _5704_LEVEL = Level.FINE;
	public static final int _5705 = 545705;
	public static final Level _5705_LEVEL = Level.INFO;
	public static final int _5706 = 545706;
	public static final Level _5706_LEVEL = Level.WARNING;
	public static final int _5707 = 545707;
	public static final Level _5707_LEVEL = Level.WARNING;

	private JeusMessage_WebContainer5_4() {
	}
}
