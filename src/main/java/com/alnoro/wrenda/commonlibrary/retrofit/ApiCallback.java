package com.alnoro.wrenda.commonlibrary.retrofit;

import io.reactivex.observers.DisposableObserver;

/**
 * Receives the result of a request made through RetrofitHelper.request: onSuccess with each
 * response, or onFailure with the error's message, then onFinish once either way.
 */
public abstract class ApiCallback<T> extends DisposableObserver<T> {

    public abstract void onSuccess(T data);

    public abstract void onFailure(String msg);

    public abstract void onFinish();

    @Override
    public void onNext(T t) {
        onSuccess(t);
    }

    @Override
    public void onError(Throwable e) {
        // A failure with no message is reported by its class name, never as null.
        String msg = e == null ? "unknown error" : e.getMessage();
        if (msg == null)
            msg = e.getClass().getSimpleName();
        onFailure(msg);
        onFinish();
    }

    @Override
    public void onComplete() {
        onFinish();
    }
}
