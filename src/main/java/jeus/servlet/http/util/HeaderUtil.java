package jeus.servlet.http.util;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public class HeaderUtil {
    /**
     * Header로부터 올 수 있는 값을 Set으로 만들어 돌려줍니다.
     * 예를 들어, "gzip, deflate" -> ["gzip", "deflate"]
     *
     * @param values Header 값 목록
     * @return 헤더 값을 ','를 기준으로 나누어 Set으로 돌려줍니다.
     */
    public static Set<String> getHeaderValueSet(List<String> values) {
        return getHeaderValueSet(values, false);
    }

    /**
     * Input must not be null. Tokens from all values keep first-seen order, and duplicates
     * collapse, e.g. ["gzip, deflate", "GZIP"] with toLowerCase gives [gzip, deflate].
     * StringTokenizer skips empty segments, but a segment of only spaces still adds "".
     */
    public static Set<String> getHeaderValueSet(List<String> values, boolean toLowerCase) {
        Set<String> valueSet = new LinkedHashSet<>();
        for (String value : values) {
            StringTokenizer tokenizer = new StringTokenizer(value, ",");
            while (tokenizer.hasMoreElements()) {
                String token = tokenizer.nextToken().trim();
                if (toLowerCase) {
                    token = token.toLowerCase();
                }
                valueSet.add(token);
            }

        }
        return valueSet;
    }
}
