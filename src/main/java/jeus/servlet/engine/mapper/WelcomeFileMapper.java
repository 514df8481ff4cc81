package jeus.servlet.engine.mapper;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import jeus.servlet.engine.Context;
import jeus.servlet.engine.ExecutionWrapper;
import jeus.servlet.engine.WelcomeFileExecutionWrapper;
import jeus.servlet.servlets.ResourceServlet;

/**
 * path에 대한 welcome file 셋팅이 있는 경우에 welcome file을 반환하기 위해 사용되는 클래스
 *
 */
public class WelcomeFileMapper implements Mapper<ExecutionWrapper>{

	private final Context context;

    private final ResourceServlet resourceServlet;

    private final PathMapper<ExecutionWrapper> pathMapper;

    private final PrefixMapper<ExecutionWrapper> prefixMapper;

    private final ExtensionMapper<ExecutionWrapper> extensionMapper;

    private List<String> welcomeFiles;
	
	public WelcomeFileMapper(Context context,ResourceServlet resourceServlet,
	        PathMapper<ExecutionWrapper> pathMapper, PrefixMapper<ExecutionWrapper> prefixMapper,
	        ExtensionMapper<ExecutionWrapper> extensionMapper){
		this.context = context;
		this.resourceServlet = resourceServlet;
		this.pathMapper = pathMapper;
		this.prefixMapper = prefixMapper;
		this.extensionMapper = extensionMapper;
		this.welcomeFiles = new ArrayList<String>();
	}
	
	/**
	 * 경로에 대해 welcome에 매칭되는 파일이나 path(slash = /)인 경우에만 Url matching이 이루어지기 위해 사용되는 메서드
	 */
	@Override
	public MapperResult<ExecutionWrapper> match(String path) {
		// Only paths ending in "/" get welcome handling. Other paths return null and are left to
		// the other mappers.
		if (!path.endsWith("/")) {
            return null;
        }

		MapperResult<ExecutionWrapper> result = null;
		
		// First choice is a welcome file that exists on disk in the directory. It is mapped by
		// exact path, then by extension, and otherwise served by resourceServlet.
		String welcomePath = checkWelcomeFileFromStatic(path);
		if(welcomePath != null) {
			result =  pathMapper.match(welcomePath);
			if (result == null) {
                result = extensionMapper.match(welcomePath);
            }
			if (result == null) {
                result = new MapperResult<ExecutionWrapper>(resourceServlet, welcomePath, null);
            }
		}
		
		if (result != null) {
			// Every hit is wrapped, with the welcome path as servletPath and no pathInfo.
			result = new MapperResult<ExecutionWrapper>(new WelcomeFileExecutionWrapper(result.wrapper()), welcomePath, null);
			return result;
		}
		
		// Fallback: a servlet mapped to directory plus welcome name, even when no such file
		// exists.
		result = matchServlet(path);
		
		return result;
	}
	
	/**
	 *  welcome file 리스트에 파일명을 추가하기 위해 사용되는 메서드
	 */
	public void setWelcomeFile(List<String> files) {
        // An empty list is ignored and the current entries are kept. A non-empty list replaces
        // them in the given order.
        if (!files.isEmpty()) {
            welcomeFiles.clear();
            welcomeFiles.addAll(files);
        }
    }
	
	/**
	 *  welcome file this bean base 내부에 같은 경로로 존재하는지 검사를 진행하기 위한 메서드
	 */
	public String checkWelcomeFileFromStatic(String lookupPath){
		if (lookupPath == null) return null;
		
		URL url;	
		
		try {
			// Any failure in the resource lookup counts as "no welcome file".
			url = context.getResource(lookupPath);
		} catch (Exception exception) {
			//@TODO LOG
			return null;
		}

		// only if mapping to same base.
		if (url != null && url.getProtocol().equalsIgnoreCase("file")) {
			File lookupPathFile = new File(URLDecoder.decode(url.getFile().replace("+", "%2B"), StandardCharsets.UTF_8));
			
			if (lookupPathFile.isDirectory()) {
				// List order sets priority, and the first existing file wins. For example,
				// "/docs/" plus "index.html" returns "/docs/index.html".
				for (String fileName : welcomeFiles) {
					File welcomeFile = new File(lookupPathFile, fileName);

                    if (welcomeFile.exists()) {
                        return lookupPath + fileName;
                    }
				}
			}
		}
		
		return null;
	}
	
	
	/**
	 *  등록된 welcome file 리스트를 기반으로 매핑된 파일이 존재하는지 검사를 진행하기 위한 메서드
	 * @return MapperResult
	 */
	private MapperResult<ExecutionWrapper> matchServlet(String lookupPath){
		MapperResult<ExecutionWrapper> result = null;
		
		for (String fileName : welcomeFiles) {
			result = pathMapper.match(lookupPath + fileName);
			if (result == null) {
                result = extensionMapper.match(lookupPath + fileName);
            }
			if (result == null) {
                continue;
            }
			
			URL fileUrl = null;
			try {
				fileUrl = context.getResource(lookupPath + fileName);
			} catch (Exception exception) {
				// A failed resource lookup counts as a missing file.
			}
			int pos = fileName.lastIndexOf(".");
			// ext is the text after the last dot, or the whole name when there is no dot.
			String ext = fileName.substring(pos + 1);
			
			// A JSP name is skipped when this file check fails. Non-JSP names are accepted on
			// their mapping alone.
			if(fileUrl == null && ext.equalsIgnoreCase("jsp")){
				result = null;
				continue;
			}
			
			result = new MapperResult<ExecutionWrapper>(new WelcomeFileExecutionWrapper(result.wrapper()), lookupPath+ fileName, null);
			break;
		}
		
		return result;
	}
	
	/**
	 *  매핑된 welcome file 리스트가 empty 상태인지를 판단하기 위한 메서드
	 * @return boolean
	 */
	public boolean isEmptyWelcomeFileList(){
		if(welcomeFiles.isEmpty()){
			return true;
		}
		return false;
	}
}
