/*
 * Carries the reply of an asynchronous server request to its callback, holding either a result or
 * an error. isSuccess checks only that the error is null, so a success can still carry a null
 * result.
 */
package hu.weltarex.textlibapp;

/**
 * The outcome of a server request: either a result or the error.
 */
public class AsyncResult<T> {
    private final T result;
    private final Exception error;

    public AsyncResult(T result) {
        this.result = result;
        this.error = null;
    }

    public AsyncResult(Exception error) {
        this.result = null;
        this.error = error;
    }

    public boolean isSuccess() {
        return error == null;
    }

    public T getResult() {
        return result;
    }

    public Exception getError() {
        return error;
    }

    public String getErrorText() {
        // Returns an empty string instead of null, both on success and when the error has no
        // message, so callers can show the text directly.
        if (error == null || error.getLocalizedMessage() == null) {
            return "";
        }
        return error.getLocalizedMessage();
    }
}
