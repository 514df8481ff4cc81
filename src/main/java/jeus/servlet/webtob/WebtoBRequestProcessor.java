/*
 * A Runnable whose run method returns at once without doing anything.
 */
package jeus.servlet.webtob;

public class WebtoBRequestProcessor implements Runnable {

    @Override
    public void run() {
    }
}
