/*
 * Result receiver that requests hand their parsed answer or error to.
 */
package me.brasavel.appkit.api;

/**
 * The result of a request, delivered on the main thread: onSuccess or onError, once.
 */
public interface Callback<T> {

    void onSuccess(T result);

    void onError(ErrorResponse error);
}
