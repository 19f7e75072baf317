package com.valvafen.net.api;

/**
 * A request's outcome: 1 success, 2 failure, or the code a request reports with its message.
 */
public class ApiResponse {

    private final int code;
    private final String message;

    public ApiResponse(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
