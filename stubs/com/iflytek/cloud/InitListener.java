// Stand-in for the iFlytek MSC SDK (not served here): told when a recognizer is ready, 0 meaning success.
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
