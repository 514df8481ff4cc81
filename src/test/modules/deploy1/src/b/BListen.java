/*
 * An annotated listener that adds BListen to the listeners attribute.
 */
package b;

import javax.servlet.annotation.WebListener;

@WebListener
public class BListen extends deploy.Listen {
}
