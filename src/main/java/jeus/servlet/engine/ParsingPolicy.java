/*
 * Holds the size limits a request parser checks against: header size and count, request-line and
 * query-string length, and maximum POST body size. Each concrete subclass pairs with a Builder
 * subtype whose setters chain through self(). The protected constructor copies the builder's
 * values once, so changing the builder later does not affect a policy already built.
 */
package jeus.servlet.engine;

/**
 * Size limits applied while parsing a request.
 */

public abstract class ParsingPolicy
{
    protected int maxHeaderSize;
    protected int maxHeaderCount;
    protected int maxRequestLineSize;
    protected int maxQueryStringSize;

    protected long maxPostSize;

    protected ParsingPolicy(Builder<?> builder)
    {
        this.maxHeaderSize = builder.maxHeaderSize;
        this.maxHeaderCount = builder.maxHeaderCount;
        this.maxRequestLineSize = builder.maxRequestLineSize;
        this.maxPostSize = builder.maxPostSize;
        this.maxQueryStringSize = builder.maxQueryStringSize;
    }

    public int maxHeaderSize()
    {
        return maxHeaderSize;
    }

    public int maxHeaderCount()
    {
        return maxHeaderCount;
    }

    public int maxRequestLineSize()
    {
        return maxRequestLineSize;
    }

    public int maxQueryStringSize()
    {
        return maxQueryStringSize;
    }

    public long maxPostSize()
    {
        return maxPostSize;
    }

    public abstract static class Builder<T extends Builder<T>>
    {
        /**
         * Every limit except the request-line size starts at -1 unless its setter is called.
         */
        protected int maxHeaderSize = -1;
        protected int maxHeaderCount = -1;
        /**
         * Read from the system property jeus.servlet.http.maxRequestLineSize when the builder is
         * created, falling back to 8 * 1024 = 8192.
         */
        protected int maxRequestLineSize = Integer.getInteger(
                "jeus.servlet.http.maxRequestLineSize", 8 * 1024);
        protected int maxQueryStringSize = -1;

        protected long maxPostSize = -1L;

        protected Builder()
        {
        }

        public abstract ParsingPolicy build();

        public T maxHeaderSize(int size)
        {
            this.maxHeaderSize = size;
            return self();
        }

        public T maxHeaderCount(int count)
        {
            this.maxHeaderCount = count;
            return self();
        }

        public T maxRequestLineSize(int size)
        {
            // Non-positive sizes are ignored, so maxRequestLineSize(0) keeps 8192 or the property
            // value; the other setters store any value.
            if (size > 0)
            {
                this.maxRequestLineSize = size;
            }
            return self();
        }

        public T maxQueryStringSize(int size)
        {
            this.maxQueryStringSize = size;
            return self();
        }

        public T maxPostSize(long size)
        {
            this.maxPostSize = size;
            return self();
        }

        /**
         * Returns the concrete builder, so chained calls keep the subclass type.
         */
        protected abstract T self();
    }
}
