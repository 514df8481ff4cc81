/*
 * An annotated listener that adds AnnListen to the listeners attribute.
 */
package deploy;

import javax.servlet.annotation.WebListener;

@WebListener
public class AnnListen extends Listen {
}
