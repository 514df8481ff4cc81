/*
 * Settings for an HTTP listener: a server-listener reference name, the MIME types eligible for
 * compression with a non-chunked size limit, and thread pool and HTTP/2 descriptors. Unlike the
 * base class, it reports protocol upgrade as supported.
 */
package jeus.servlet.descriptor;

import java.util.ArrayList;
import java.util.List;

import jeus.servlet.engine.descriptor.Http2Descriptor;
import jeus.servlet.engine.descriptor.ThreadPoolDescriptor;
import jeus.util.StringUtil;

public class HttpListenerDescriptor extends ListenerDescriptor {

    private String serverListenerRefName;

    private int maxNonChunkedCompressSize;

    private List<String> compressMimeTypeList;

    private ThreadPoolDescriptor threadPoolDescriptor;

    private Http2Descriptor http2Descriptor;

    public void setServerListenerRefName(String name) {
        serverListenerRefName = name;
    }

    public String getServerListenerRefName() {
        return serverListenerRefName;
    }

    /**
     * Copies the input into a new list with each entry lowercased through StringUtil, so
     * "Text/HTML" is stored as "text/html" and later changes to the caller's list are not seen.
     * The argument must be non-null, because the loop iterates it directly.
     */
    public void setCompressMimeTypeList(List<String> compressMimeTypeList) {
        List<String> toLowerCaseCompressMimeTypeList = new ArrayList<String>();
        for (String compressMimeType : compressMimeTypeList) {
            toLowerCaseCompressMimeTypeList.add(StringUtil.toLowerCase(compressMimeType));
        }
        this.compressMimeTypeList = toLowerCaseCompressMimeTypeList;
    }

    /**
     * Returns null until the setter is called, and otherwise the internal list itself.
     */
    public List<String> getCompressMimeTypeList() {
        return compressMimeTypeList;
    }

    public int getMaxNonChunkedCompressSize() {
        return maxNonChunkedCompressSize;
    }

    public void setMaxNonChunkedCompressSize(int maxNonChunkedCompressSize) {
        this.maxNonChunkedCompressSize = maxNonChunkedCompressSize;
    }

    public void setHttp2Descriptor(Http2Descriptor http2Descriptor) {
        this.http2Descriptor = http2Descriptor;
    }

    public Http2Descriptor getHttp2Descriptor() {
        return http2Descriptor;
    }

    public void setThreadPoolDescriptor(ThreadPoolDescriptor threadPoolDescriptor) {
        this.threadPoolDescriptor = threadPoolDescriptor;
    }

    public ThreadPoolDescriptor getThreadPoolDescriptor() {
        return threadPoolDescriptor;
    }

    @Override
    public boolean isUpgradeSupported() {
        return true;
    }
}
