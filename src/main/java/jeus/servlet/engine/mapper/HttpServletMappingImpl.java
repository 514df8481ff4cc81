/*
 * Holds one servlet mapping result, either given in full or derived from the URL pattern and the
 * request path. getMappingMatch classifies the pattern, and getMatchValue cuts the matched part
 * out of the path.
 */
package jeus.servlet.engine.mapper;

import javax.servlet.http.HttpServletMapping;
import javax.servlet.http.MappingMatch;

public class HttpServletMappingImpl implements HttpServletMapping {
	private String servletName;
	private String urlPattern;
	private String matchedValue;
	private MappingMatch mappingMatch;
	private String uriPath;
	
	public HttpServletMappingImpl( String uriPath , String servletName , String urlPattern, MappingMatch mappingMatch, String matchedValue ) {
		this.uriPath = uriPath; 
		this.servletName = servletName;
		this.urlPattern = urlPattern;
		this.mappingMatch = mappingMatch;
		this.matchedValue = matchedValue;
	}
	
	/**
	 * getMappingMatch must run before getMatchValue, because getMatchValue switches on the match
	 * type that getMappingMatch sets.
	 */
	public HttpServletMappingImpl( String uriPath , String servletName , String urlPattern ) {
		this.uriPath = uriPath; 
		this.servletName = servletName;
		this.urlPattern = urlPattern;
		this.mappingMatch = getMappingMatch();
		this.matchedValue = getMatchValue();
	}
	
	/**
	 * Examples: EXACT "/a/b" gives "a/b". EXTENSION "/a/b.jsp" gives "a/b", cut at the last dot.
	 * PATH "/a/b" gives "b". CONTEXT_ROOT and DEFAULT give "".
	 */
	public String getMatchValue() {
		// Also stores the result in matchedValue, so toString shows it afterwards.
		switch(mappingMatch) {
		case CONTEXT_ROOT:
		case DEFAULT:
			this.matchedValue = "";
			break;
		case EXACT:
			this.matchedValue = uriPath.substring( 0 + 1 );
			break;
		case EXTENSION:
			this.matchedValue = uriPath.substring( 0 + 1 , uriPath.lastIndexOf( "." ) );
			break;
		case PATH:
			this.matchedValue = uriPath.substring( uriPath.lastIndexOf( "/" ) + 1 , uriPath.length() );
			break;
		default:
			break;
		}
		return this.matchedValue;
	}
	
	/**
	 * May return "/" where null was passed in, once getMappingMatch has run.
	 */
	public String getPattern() {
		return this.urlPattern;
	}
	
	public String getServletName() {
		return this.servletName;
	}
	
	public MappingMatch getMappingMatch() {
		if (mappingMatch == null) {
			if (urlPattern == null) {
				mappingMatch = MappingMatch.DEFAULT;
				urlPattern = "/";
			} else if (urlPattern.length() == 0) {
				mappingMatch = MappingMatch.CONTEXT_ROOT;
			} else if ( urlPattern.startsWith("/") && urlPattern.endsWith("/*")) {
                mappingMatch = MappingMatch.PATH;
            } else if (urlPattern.startsWith("*.")) {
                mappingMatch = MappingMatch.EXTENSION;
            } else {
                mappingMatch = MappingMatch.EXACT;
            }
		}
		return this.mappingMatch;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Mapping Match=").append(this.mappingMatch).append(", Match Value=").append(this.matchedValue)
				.append(", URL Pattern=").append(this.urlPattern).append(", Servlet Name=").append(this.servletName);
		return builder.toString();
	}

}
