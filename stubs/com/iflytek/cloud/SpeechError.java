// Stand-in for the iFlytek MSC SDK (not served here): the type of an engine error, no members are called.
package com.iflytek.cloud;

public class SpeechError {
}
