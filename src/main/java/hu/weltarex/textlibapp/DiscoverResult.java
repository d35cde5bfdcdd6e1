/*
 * Callback that receives a server's discover reply, which is either its capabilities or the error.
 */
package hu.weltarex.textlibapp;

public interface DiscoverResult {
    void onServerReply(AsyncResult<ServerCapabilities> result);
}
