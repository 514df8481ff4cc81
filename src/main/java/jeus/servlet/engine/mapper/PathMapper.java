package jeus.servlet.engine.mapper;

/**
 * path와 전부 매칭되는 ServletMappingDescriptor의 urlPattern의 객체만 처리한다
 *
 * @param <T> 매핑에 사용될 타겟 객체
 */

public class PathMapper<T> extends UrlPathMapper<T>{

	/**
	 * 경로에 대해 Url matching이 이루어지기 위해 사용되는 메서드
	 * 전부 매칭되는 urlPattern만 사용 가능한다
	 */
	public MapperResult<T> match(String path) {
		T wrapper = null;
		
		// Exact lookup: the path must equal a registered pattern character for character.
		// servletPath is then the whole path and pathInfo is null.
		wrapper = super.servletMap.get(path); 
		if (wrapper != null) {
			return new MapperResult<T>(wrapper, path, null, path);
		} else {
			return null;
		}
	}

}
