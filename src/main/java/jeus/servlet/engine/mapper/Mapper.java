package jeus.servlet.engine.mapper;

/**
 * Maps a lookup path to a target by one kind of URL pattern.
 *
 * @param <T> the mapped target
 */
public interface Mapper<T> {
	/**
	 * Returns the target with the servlet path and path info the pattern splits the path into, or
	 * null when no pattern of this kind matches.
	 */
	MapperResult<T> match(String path);
}
