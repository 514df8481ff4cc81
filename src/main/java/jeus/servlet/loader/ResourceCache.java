package jeus.servlet.loader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import jeus.servlet.deployment.descriptor.FileCachingDescriptor;

/**
 * Keeps the contents of static files of a context's caching directories in memory, within the
 * configured memory (in megabytes; unset means no limit). A file is read again when it changed
 * on disk; entries not used for the configured idle time (in milliseconds) are dropped.
 */
public class ResourceCache {
	private final long maxMemoryBytes;
	private final long maxIdleTime;
	private final List<String> cachingDirectories;
	private final Map<String, Entry> entries = new ConcurrentHashMap<>();
	private final AtomicLong usedBytes = new AtomicLong();

	private static final class Entry {
		final byte[] content;
		final long lastModified;
		volatile long lastAccess;

		Entry(byte[] content, long lastModified, long lastAccess) {
			this.content = content;
			this.lastModified = lastModified;
			this.lastAccess = lastAccess;
		}
	}

	public ResourceCache(FileCachingDescriptor descriptor) {
		int megabytes = descriptor.getMaxCacheMemory();
		this.maxMemoryBytes = megabytes < 0 ? -1 : megabytes * 1024L * 1024L;
		this.maxIdleTime = descriptor.getMaxIdleTime();
		this.cachingDirectories = descriptor.getCachingDirectory();
	}

	/**
	 * True when the context-relative path lies in a caching directory (all paths when none is
	 * configured).
	 */
	private boolean isCachable(String path) {
		if (cachingDirectories == null || cachingDirectories.isEmpty()) {
			return true;
		}
		for (String dir : cachingDirectories) {
			if (path.startsWith(dir)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the file's content from the cache, reading it into the cache first when needed, or
	 * null when the path is not cachable or the file does not fit into the remaining memory.
	 */
	public byte[] getContent(String path, File file) throws IOException {
		if (!isCachable(path)) {
			return null;
		}
		long now = System.currentTimeMillis();
		long lastModified = file.lastModified();
		Entry entry = entries.get(path);
		if (entry != null && entry.lastModified == lastModified) {
			entry.lastAccess = now;
			return entry.content;
		}
		removeIdleEntries(now);
		if (entry != null && entries.remove(path, entry)) {
			usedBytes.addAndGet(-entry.content.length);
		}
		long size = file.length();
		if (maxMemoryBytes >= 0 && usedBytes.get() + size > maxMemoryBytes) {
			return null;
		}
		byte[] content = Files.readAllBytes(file.toPath());
		Entry previous = entries.put(path, new Entry(content, lastModified, now));
		usedBytes.addAndGet(content.length - (previous == null ? 0 : previous.content.length));
		return content;
	}

	private void removeIdleEntries(long now) {
		if (maxIdleTime < 0) {
			return;
		}
		for (Iterator<Map.Entry<String, Entry>> it = entries.entrySet().iterator(); it.hasNext();) {
			Entry entry = it.next().getValue();
			if (now - entry.lastAccess > maxIdleTime) {
				it.remove();
				usedBytes.addAndGet(-entry.content.length);
			}
		}
	}
}
