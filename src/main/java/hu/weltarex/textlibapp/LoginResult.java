/*
 * Callback that receives the server token from a login or logout, or the error.
 */
package hu.weltarex.textlibapp;

public interface LoginResult {
    void onServerReply(AsyncResult<ServerToken> result);
}
