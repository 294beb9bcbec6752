/*
 * Declares a single-method callback that reports whether an asynchronous operation succeeded.
 */
package cn.fenretor.ifans;

public interface CommonCallback
{
    void onComplete(boolean isSuccess);
}
