package com.meltario.freewaysdk.android;

import android.os.Handler;

/**
 * The Result dispatcher associated with a Handler or equivalent.<br>
 * Please implement callback methods in this class and pass the new instance when make api requests.<br><br>
 *
 * Callback methods definitions:<pre><br>
 * * {@link #onSuccess(int responseCode, ResponseObject)} : for successful server-side responses.
 * * {@link #onFail(int responseCode, ErrorType type, ResponseObject)} : for failures responses returned by server-side Api or Proxy.
 * * {@link #onError(int responseCode, Exception error)} : for client-side errors when failures to call Api or Proxy happened.
 * * {@link #onProgress()} : when complete one level of Api request.
 * * {@link #onCancel()} : when cancel the request.
 * * {@link #onRetry(int responseCode)} : when failures happened with network related issues.
 */
public abstract class ResultDispatcher {
    /**
     * This method could be called on any thread
     */
    final void dispatch(ApiResponse result) {
        if (result == null)
            return;

        switch (result.status) {
            case SUCCESS:
                onSuccess(result.httpStatus, result.body);
                break;
            case FAIL:
                onFail(result.httpStatus, (ErrorType) result.error, result.body);
                break;
            case CANCEL:
                onCancel();
                break;
            case RETRY:
                onRetry(result.httpStatus);
                break;
            case PROGRESS:
                onProgress();
                break;
            default:
                onError(result.httpStatus, (Exception) result.error);
                break;
        }
    }

    /**
     * This method could be called on any thread
     */
    final void post(ApiResponse result) {
        if (handler != null) {
            handler.post(new DispatchTask(this, result));
        } else {
            dispatch(result);
        }
    }

    /**
     * Handler on whose thread the callbacks are run.<br>
     * When {@code null}, the callbacks are run on the calling thread.
     */
    private final android.os.Handler handler;

    /**
     * @param handler specify the handler, the callbacks will be called on the thread the handler running on.
     *                The preference is for the Android Handler type
     */
    public ResultDispatcher(android.os.Handler handler) {
        this.handler = handler;
    }

    /**
     * Callback for handle success events when the request to the server completed.<br>
     * This method would be called in the thread where the {@link #handler} belongs.<br><br>
     * Please note the response body maybe {@code null} associate with response code
     *
     * @param code     successful http response code
     * @param response the response body
     */
    protected abstract void onSuccess(int code, ResponseObject response);

    /**
     * Callback for handler failures for the incomplete request.<br>
     * This method would be called in the thread where the {@link #handler} belongs.<br><br>
     * Please note the response body maybe {@code null} associate with response code
     *
     * @param code  http response code
     * @param error the error type
     * @param response the response body
     */
    protected abstract boolean onFail(int code, ErrorType error, ResponseObject response);

    /**
     * Notify an error when the request create failure.<br>
     * This method would be called in the thread where the {@link #handler} belongs.
     *
     * @param code  status code
     * @param cause cause of exception
     */
    protected abstract boolean onError(int code, Exception cause);

    /**
     * Callback for complete single api request.<br>
     * This method would be called in the thread where the {@link #handler} belongs.
     */
    protected abstract void onProgress();

    /**
     * Callback for handle cancel operation after the request being cancelled.<br>
     * This method would be called in the thread where the {@link #handler} belongs.
     */
    protected abstract void onCancel();


    /**
     * Callback for handle when the request failed with network exceptions.<br>
     * This method would be called in the thread where the {@link #handler} belongs.<br><br>
     *
     * @param retries retries count to retry
     */
    protected abstract void onRetry(int retries);

    /**
     * Notify the user of whether to attempt to retry.
     *
     * @return True to continue to retry, false to stop
     */
    protected abstract boolean canRetry();

}
