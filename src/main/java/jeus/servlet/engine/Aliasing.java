package jeus.servlet.engine;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

/**
 * Maps request paths under an alias directory name (such as "/img/") to a directory outside the
 * document base (such as "/data/img/"). The longest matching alias wins.
 */
public class Aliasing {
    private final Map<String, String> aliases;

    /**
     * @param aliases alias names in the form "/name/" mapped to absolute directory paths ending
     *                with a separator; null means no aliases
     */
    public Aliasing(Map<String, String> aliases) {
        this.aliases = (aliases == null) ? Collections.<String, String>emptyMap() : aliases;
    }

    /**
     * Returns the file system path the given context-relative path maps to through an alias, or
     * null when no alias covers it. "/img" names the alias directory itself.
     */
    public String getRealPath(String path) {
        if (path == null || aliases.isEmpty()) {
            return null;
        }
        String dirPath = path.endsWith("/") ? path : path + "/";
        String bestName = null;
        for (String name : aliases.keySet()) {
            if (dirPath.startsWith(name) && (bestName == null || name.length() > bestName.length())) {
                bestName = name;
            }
        }
        if (bestName == null) {
            return null;
        }
        String rest = path.length() > bestName.length() ? path.substring(bestName.length()) : "";
        return aliases.get(bestName) + rest.replace('/', File.separatorChar);
    }

    /**
     * Same as getRealPath, as a file URL.
     */
    public URL getRealPathAsURL(String path) throws MalformedURLException {
        String realPath = getRealPath(path);
        return (realPath == null) ? null : new File(realPath).toURI().toURL();
    }
}
