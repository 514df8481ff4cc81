package jeus.servlet.engine.mapper;

/**
 * Extension 매핑에 사용되는 Mapper 클래스 구현으로서 
 * ServletMappingDescriptor 의 urlPattern 중에 *.xxx 형태로만 사용된 것만 처리한다.
 *
 * @param <T> 매핑에 사용될 타겟 객체
 */

public class ExtensionMapper<T> extends UrlPathMapper<T>{

	
	/**
	 * 경로에 대해 Url matching이 이루어지기 위해 사용되는 메서드
	 */
	public MapperResult<T> match(String path) {
		T wrapper = null;
		String pattern = null;
		
		// The key is "*" plus everything from the last dot: "/x/y.jsp" looks up "*.jsp". A path
		// with no dot never matches.
		int i = path.lastIndexOf('.');
		if (i >= 0) {
            String ext = path.substring(i);
            pattern = "*" + ext;
            wrapper = servletMap.get(pattern);
        }
		if (wrapper != null) {
			return new MapperResult<>(wrapper, path, null, pattern);
		} else {
			return null;
		}
	}

}
