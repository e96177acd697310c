package com.lannodex.core.feed;

/** The outcome of a server call: the parsed answer on success, else the server's status text. */
public class ApiResponse<T> {

    private final boolean success;
    private final T response;
    private final String status;

    public ApiResponse(boolean success, T response, String status) {
        this.success = success;
        this.response = response;
        this.status = status;
    }

    public boolean isSuccess() {
        return success;
    }

    public T getResponse() {
        return response;
    }

    public String getStatus() {
        return status;
    }
}
