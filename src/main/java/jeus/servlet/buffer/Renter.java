/*
 * Declares one query that reports a room size as an int.
 */
package jeus.servlet.buffer;

public interface Renter {
  int roomSize();
}
