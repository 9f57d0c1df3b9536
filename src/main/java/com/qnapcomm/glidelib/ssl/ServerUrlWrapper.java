package com.qnapcomm.glidelib.ssl;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.Headers;
import com.bumptech.glide.load.model.LazyHeaders;

import java.util.Map;

/**
 * An image address on a server, as a Glide model: the address, the request headers to send and
 * the key the image is cached under. Addresses carry the session id, so with a cache key the
 * cached image is found again in later sessions; without one the address is the key.
 */
public class ServerUrlWrapper extends GlideUrl {

    private final String mServerUniqueId;
    private final String mCacheKey;

    public ServerUrlWrapper(String serverUniqueId, String url, String cacheKey, Map<String, String> headers) {
        super(url, buildHeaders(headers));
        mServerUniqueId = (serverUniqueId != null) ? serverUniqueId : "";
        mCacheKey = (cacheKey != null) ? cacheKey : "";
    }

    @Override
    public String getCacheKey() {
        if (mCacheKey.isEmpty()) {
            return super.getCacheKey();
        }
        return mServerUniqueId + "/" + mCacheKey;
    }

    private static Headers buildHeaders(Map<String, String> headers) {
        if (headers == null || headers.isEmpty()) {
            return Headers.DEFAULT;
        }
        LazyHeaders.Builder builder = new LazyHeaders.Builder();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (header.getKey() != null && header.getValue() != null) {
                builder.addHeader(header.getKey(), header.getValue());
            }
        }
        return builder.build();
    }
}
