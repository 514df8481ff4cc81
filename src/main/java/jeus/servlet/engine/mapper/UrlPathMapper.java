package jeus.servlet.engine.mapper;

import java.util.Map;
import java.util.Set;

import jeus.util.collections.CopyOnWriteHashMap;

/**
 * {@link WebContainer}의 {@link WebApp}안에서 {@link Servlet}의 URL 패턴별
 * 타입에 따라 객체를 매핑시킬 때 공통적으로 사용하기 위해 만들어진 클래스.
 * 실질적인 mapping을 위한 로직이 구현되지 않았으므로 실제적으로 이를 상속받아
 * 각각의 객체를 관리하기 위한 구체적인 클래스를 작성하여한다.
 *
 * @param <T> 매핑 대상이 될 객체
 */
public abstract class UrlPathMapper<T> implements Mapper<T>{

	/** URL와 T 객체의 Mapping 등록하기 위해 사용되는 Map 객체 */
	protected Map<String, T> servletMap = new CopyOnWriteHashMap<String, T>();

	/**
	 * urlPattern과 object wrapper를 매핑한다.
	 */
	public void put(String urlPattern, T wrapper) {
        // A pattern that is already registered is replaced by the new wrapper.
        servletMap.put(urlPattern, wrapper);
    }
	
	/**
	 * 이미 매핑된 urlPattern과 object wrapper를 가져온다.
	 */
	public T get(String urlPattern) {
        return servletMap.get(urlPattern);
    }
	
	/**
	 * 이미 등록된 객체에 매핑된 항목을 모두 삭제한다.
	 */
	public void remove(T wrapper){
		if(servletMap.containsValue(wrapper)){
		        // Every pattern mapped to this wrapper is removed, so a wrapper registered under
		        // several patterns ends up fully unmapped.
		        for (Map.Entry<String, T> entry : servletMap.entrySet()) {
		            if(entry.getValue().equals(wrapper)){
		                servletMap.remove(entry.getKey());
		            }
		        }
	           
		}
	}
	
	/**
	 * 이미 매핑된 urlPattern이 존재하는지 검사
	 */
	public boolean isExist(String urlPattern){
		return servletMap.containsKey(urlPattern);
	}
	
	/**
	 * 매핑된 목록을 반환한다
	 */
	public Set<Map.Entry<String, T>> entrySet() {
		return servletMap.entrySet();
	}
}
