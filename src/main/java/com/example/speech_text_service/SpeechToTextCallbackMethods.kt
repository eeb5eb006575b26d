/*
 * Enumerates five callback identifiers; name() returns each constant exactly as written, including
 * its mixed case.
 */
package com.example.speech_text_service

enum class SpeechToTextCallbackMethods {
    STT_RecognizerInfo,
    notifyStatus,
    notifyError,
    STT_RecognizerBuffer,
    STT_RecognizerFinish;
}
