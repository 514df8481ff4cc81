/*
 * Maps a Case to one of its registered Rules, or null when none fits.
 */
package jeus.servlet.executor;

public interface Judge {
    public void addRule(Rule rule);

    public void removeRule(Rule rule);

    public Rule sentence(Case c);
}
