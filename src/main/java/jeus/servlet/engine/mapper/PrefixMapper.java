package jeus.servlet.engine.mapper;

import jeus.servlet.servlets.JspServlet;

/**
 * path와 전부 매칭되거나  ServletMappingDescriptor의 urlPattern이 /*형식인 객체만 처리한다
 *
 * @param <T>매핑에 사용될 타겟 객체
 */
public class PrefixMapper<T> extends UrlPathMapper<T>{
	
	/**
	 * 경로에 대해 Url matching이 이루어지기 위해 사용되는 메서드
	 * prefix 확장 중 전부 매칭되거나 /*패턴 매칭
	 */
	public MapperResult<T> match(String path) {
		T wrapper = null;
		String servletPath = null;
		String pathInfo = null;
		String urlPattern = null;

		String subPath = path;
		if (!subPath.endsWith("/") && !subPath.endsWith("*")) {
            subPath = subPath + "/";
        }
		
		while (!subPath.isEmpty()) {
			urlPattern = subPath;
			if (!subPath.endsWith("*")) {
                urlPattern = urlPattern + "*";
            }

			wrapper = super.servletMap.get(urlPattern);
			if (wrapper == null) {
				// Next candidate
				subPath = getSubPath(subPath);
			} else {
				if (subPath.equals("/")) {
                    servletPath = "";
                    pathInfo = path;
                } else if (subPath.endsWith("/")) {
                    servletPath = path.substring(0, subPath.length() - 1);
                    pathInfo = path.substring(subPath.length() - 1);
                    if (pathInfo.isEmpty()) {
                        pathInfo = null;
                    }
                }
				// mainSerlvet은 urlPattern이 jsp/* 루트아래 모든 jsp라고 하더라도, servletPath, pathInfo 셋팅이 안되기 때문에
	        	// 여기서 servletPath = path 로 세팅해 준다.
	            if(wrapper instanceof JspServlet) {
	                servletPath = path;
	                pathInfo = null;
	            }
				break;
			}
		}
		if (wrapper != null) {
			return new MapperResult<T>(wrapper, servletPath, pathInfo, urlPattern);
		} else {
			return null;
		}
	}
	
	/**
	 * 입력된 하위 path를 가공하여 반환
	 */
	private String getSubPath(String path) {
		String subPath;
		// cut off the last '/' and everything behind
		// so "/aaa/bbb/ccc" at last become "/aaa/bbb"
		// then add a trailing slash back
		// so that the same code processes patterns of
		// context root
		subPath = path.substring(0, path.length() - 1);
		int index = subPath.lastIndexOf('/');
		
		if (index != -1) {
			subPath = subPath.substring(0, index + 1);
		} else {
			subPath = "";
		}
		return subPath;
	}

}
