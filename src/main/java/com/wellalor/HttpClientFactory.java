/*
 * Lazily builds one DefaultHttpClient backed by a thread-safe connection manager and returns that
 * same instance on every later call.
 */
package com.wellalor;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

/**
 * Factory for creating a shared thread-safe HttpClient.
 */
public class HttpClientFactory {

    private static DefaultHttpClient client;

    /**
     * Synchronized so two concurrent first calls cannot each build a client.
     */
    public synchronized static DefaultHttpClient getThreadSafeClient() {

        if (client != null) {
            return client;
        } else {
    	    client = new DefaultHttpClient();
    	    
        	// This first client only supplies default params and the scheme registry for the
        	// pooled client that replaces it.
        	ClientConnectionManager mgr = client.getConnectionManager();
        	HttpParams params = client.getParams();
        	client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry()), params);
        	return client;
        }
    }
}
