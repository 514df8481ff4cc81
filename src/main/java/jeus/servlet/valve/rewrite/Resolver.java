package jeus.servlet.valve.rewrite;

import java.nio.charset.Charset;

public abstract class Resolver {

    /**
     * resolve a value in the substitution
     *
     * @param rewriteEnv value in substitution
     * @return resolved value
     */
    public abstract String resolve(String rewriteEnv);

    /**
     * return value of system property
     *
     * @param key key
     * @return value mapped with key
     */
    public String resolveEnv(String key) {
        return System.getProperty(key);
    }

    /**
     * return certificate info of SSL
     *
     * @param key key
     * @return value mapped with key
     */
    public abstract String resolveSsl(String key);

    /**
     * return request info of HTTP
     *
     * @param key key
     * @return value mapped with key
     */
    public abstract String resolveHttp(String key);

    /**
     * resolve resource existence
     *
     * @param testType resource test type
     * @param value request path
     * @return value mapped with key;
     */
    public abstract boolean resolveResource(int testType, String value);

    /**
     * get URI charset property
     *
     * @return charset
     */
    public abstract Charset getUriCharset();

    /**
     * set URI charset property
     */
    public abstract void setUriCharset(Charset charset);
}
