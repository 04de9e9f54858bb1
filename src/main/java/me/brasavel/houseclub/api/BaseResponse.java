/*
 * Gson target for the shared success and error fields; ClubhouseErrorResponse takes its message.
 */
package me.brasavel.houseclub.api;

/**
 * What every answer of both servers carries: {"success":..., "error_message":...}.
 */
public class BaseResponse {
    public boolean success;
    public String errorMessage;
}
