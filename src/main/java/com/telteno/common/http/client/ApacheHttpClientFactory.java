package com.telteno.common.http.client;

import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public abstract class ApacheHttpClientFactory {

    /**
     * A builder whose clients share connections through a pooling connection manager.
     */
    public static HttpClientBuilder createPoolingHttpClient() {
        // Each call makes its own pool, and closing a client built on it shuts that pool down.
        return HttpClients.custom().setConnectionManager(new PoolingHttpClientConnectionManager());
    }
}
