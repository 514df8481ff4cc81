/*
 * Carries the result of a URL path match: the mapped target, the servlet path and path info split
 * out of the request path, and the URL pattern that matched.
 */
package jeus.servlet.engine.mapper;

/**
 * url path matching 결과를 담아 반환한다.
 *
 * @param <T> 매핑 대상이 되었던 객체
 */
public class MapperResult <T>{
	private T wrapper;
	private String servletPath;
	private String pathInfo;
	private String urlPattern;
	
	public MapperResult(T wrapper, String servletPath, String pathInfo) {
		this.wrapper = wrapper;
		this.servletPath = servletPath;
		this.pathInfo = pathInfo;
	}
	
	/**
	 * Leaves pathInfo and urlPattern null.
	 */
	public MapperResult(T wrapper, String servletPath) {
		this.wrapper = wrapper;
		this.servletPath = servletPath;
	}

	public MapperResult(T wrapper, String servletPath, String pathInfo, String urlPattern) {
        this.wrapper = wrapper;
        this.servletPath = servletPath;
        this.pathInfo = pathInfo;
        this.urlPattern = urlPattern;
    }
	
	public T wrapper() {
		return wrapper;
	}
	
	public String servletPath() {
		return servletPath;
	}
	
	public String pathInfo() {
		return pathInfo;
	}
	
	/**
	 * Lists wrapper, servletPath and pathInfo; urlPattern is not included.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("wrapper : ").append(wrapper).append(", ");
		sb.append("servletPath : ").append(servletPath).append(", ");
		sb.append("pathInfo : ").append(pathInfo);
		
		return sb.toString();
	}

	public String getUrlPattern() {
		return urlPattern;
	}

	/**
	 * Returns the same field as wrapper().
	 */
	public T getWrapper() {
		return wrapper;
	}

	

	
}
