// Stand-in for the iFlytek MSC SDK (not served here): an engine error.
package com.iflytek.cloud;

/**
 * Carries no error code or description in this stub, unlike the MSC SDK's SpeechError, which
 * offers getErrorCode and getErrorDescription.
 */
public class SpeechError {
}
