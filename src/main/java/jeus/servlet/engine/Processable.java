package jeus.servlet.engine;

/**
 * Provides a processor and processes it.
 */

public interface Processable
{
    Processor getProcessor();

    void process();
}
