// Stand-in for the maker's messaging library, which no registry serves.
package com.bridalio.messaging.client;

import java.util.LinkedHashMap;
import java.util.Map;

public class RequestHelper<T> {
    final Class<T> replyType;
    final String method;
    final Map<String, Object> params;

    RequestHelper(Class<T> replyType, String method, Map<String, Object> params) {
        this.replyType = replyType;
        this.method = method;
        this.params = params;
    }

    public RequestHelper<T> withParam(String name, Object value) {
        return withParams(name, value);
    }

    public RequestHelper<T> withParams(Object... namesAndValues) {
        Map<String, Object> merged = new LinkedHashMap<>(params);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            merged.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return new RequestHelper<>(replyType, method, merged);
    }
}
