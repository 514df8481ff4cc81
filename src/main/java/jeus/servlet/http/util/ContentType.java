package jeus.servlet.http.util;

public class ContentType {
    /**
     * Content-Type 헤더로부터 charset을 추출합니다.
     *
     * @param contentType Content-Type 헤더
     * @return 지정된 charset, 지정되지 않았다면 null
     */
    public static String getCharset(String contentType) {
        if (contentType == null) {
            return null;
        }
        // The match ignores case and takes the first occurrence, so "Charset=" is found as well.
        int charsetLocation = indexOfCharset(contentType);
        if (charsetLocation == -1) {
            return null;
        }
        // 8 is the length of "charset=", so "text/html; charset=UTF-8" leaves "UTF-8" for the next
        // steps.
        String afterCharset = contentType.substring(charsetLocation + 8);
        int end = afterCharset.indexOf(';');
        if (end >= 0) {
            afterCharset = afterCharset.substring(0, end);
        }
        // An empty value such as "text/html; charset=" returns "" rather than null.
        String encoding = afterCharset.trim();
        // 인용부호로 감싸진 경우 인용부호 제거
        if (encoding.length() >= 2 && encoding.startsWith("\"") && encoding.endsWith("\"")) {
            encoding = encoding.substring(1, encoding.length() - 1);
        }
        return encoding;
    }

    private static int indexOfCharset(String s) {
        for (int i = 0; i + 8 <= s.length(); i++) {
            if (s.regionMatches(true, i, "charset=", 0, 8)) {
                return i;
            }
        }
        return -1;
    }
}
