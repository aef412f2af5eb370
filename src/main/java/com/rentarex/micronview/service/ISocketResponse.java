/*
 * Receives each chunk from the command port, as text, on Client's reader thread.
 */
package com.rentarex.micronview.service;

public interface ISocketResponse {
    void onSocketResponse(String txt);
}
