/*
 * Turns the annotated fields of an object into a URL-encoded query string that ends in an MD5
 * signature. Each field marked @Required or @Optional with a non-empty value adds name=value. A
 * @Required field that is null or an empty String aborts with RequestParaParseException, while
 * such @Optional fields are skipped.
 */
package com.mivabex.tang.net;

import android.text.TextUtils;

import common.annotation.Optional;
import common.annotation.Required;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RequestParaParser {

    private static final String privateKey = "YOUR_SIGN_KEY";

    public static String parse(Object obj) throws RequestParaParseException {
        StringBuilder sb = new StringBuilder();
        Class<?> cls = obj.getClass();
        Field[] fields = cls.getDeclaredFields();
        Map<String, String> paramMap = new HashMap<String, String>();
        try {
            int fCount = fields.length;
            for (int i = 0; i < fCount; i++) {
                Field f = fields[i];
                f.setAccessible(true);
                Required required = f.getAnnotation(Required.class);
                Optional notRequired = f.getAnnotation(Optional.class);
                if (required != null) {
                    Object fieldObj = f.get(obj);
                    if (fieldObj == null || ((fieldObj instanceof String) && TextUtils.isEmpty((String) fieldObj))) {
                        throw new RequestParaParseException("lose required parameter");
                    }
                    // The query uses URL-encoded values, while paramMap keeps the raw values for
                    // signing.
                    sb.append(f.getName()).append("=").append(URLEncoder.encode(f.get(obj).toString()));
                    paramMap.put(f.getName(), f.get(obj).toString());
                    // The separator depends only on declared position, so it follows every
                    // included field except the last declared field, whether or not that field is
                    // included.
                    if (i < fCount - 1) {
                        sb.append("&");
                    }
                } else if (notRequired != null) {
                    Object fieldObj = f.get(obj);
                    if (fieldObj == null || ((fieldObj instanceof String) && TextUtils.isEmpty((String) fieldObj))) {
                        continue;
                    }

                    sb.append(f.getName()).append("=").append(URLEncoder.encode(f.get(obj).toString()));
                    paramMap.put(f.getName(), f.get(obj).toString());
                    if (i < fCount - 1) {
                        sb.append("&");
                    }
                }
            }
            if (paramMap.size() > 0) {
                List<String> paList = new ArrayList<String>(paramMap.keySet());
                Collections.sort(paList);
                StringBuilder signSb = new StringBuilder();
                // Keys are sorted and the pairs are joined with no separator: name "a b" and
                // passWord "x" sign "name=a bpassWord=x" followed by the key.
                for (String key : paList) {
                    signSb.append(key).append("=").append(paramMap.get(key));
                }
                signSb.append(privateKey);
                // Adds "&" before sign only when the query does not already end with one.
                sb.append(sb.charAt(sb.length() - 1) == '&' ? "sign=" : "&sign=").append(MD5.digest(signSb.toString()));
            }

        } catch (IllegalAccessException e) {
            // After a reflection failure, the partly built string is returned as is.
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

}
