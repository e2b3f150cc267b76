/*
 * Speaks queued text aloud through the platform TextToSpeech engine, one utterance at a time.
 * getInstance builds one shared instance, and its constructor starts creating the engine.
 * InitListener then marks the manager ready, attaches the progress listener, applies the stored
 * locale and posts the first MSG_VOICE_NEXT. It also reports readiness to the StatusCallback.
 * enqueue adds text and calls scheduleNext, which speaks the next item only when the engine is
 * ready and idle. While text remains, scheduleNext re-posts itself every INTERVAL_MSEC, and
 * ProgressListener also pulls the next item when an utterance ends. After shutdown nulls tts,
 * stop, enqueue, cancelScheduled and requestSpeak do nothing, and setLanguage returns false.
 */
package com.ralverio.mobile2ndscreen.image;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.ralverio.mobile2ndscreen.log.DebugLog;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;

public class TextToSpeechManager {
    private static final String TAG = "n";

    /**
     * Delay in milliseconds between scheduleNext retries while text remains, so a busy engine is
     * checked once a second.
     */
    private static final int INTERVAL_MSEC = 1000;

    private static final Float defaultSpeechRate = 1.0f;

    private static final Float defaultPitch = 1.0f;

    /**
     * Static, so it is shared by the class rather than held per instance; suspend sets it,
     * isSuspended reads it and shutdown resets it.
     */
    private static boolean suspended;

    private TextToSpeech tts;

    private Locale locale;

    /**
     * Becomes true only in onInit on SUCCESS. speakQueued and setLanguage refuse to act before
     * that, so text enqueued earlier waits in the queue.
     */
    private boolean ready = false;

    private MessageQueue queue;

    private MessageHandler handler;

    private StatusCallback listener;

    /**
     * Handles MSG_VOICE_NEXT on the Looper of the thread that built the manager. The weak
     * reference lets the manager be collected while messages are pending, and such messages are
     * then dropped.
     */
    private static class MessageHandler extends Handler {

        private static final int MSG_VOICE_NEXT = 1;

        private final WeakReference<TextToSpeechManager> managerRef;

        private MessageHandler(TextToSpeechManager manager) {
            this.managerRef = new WeakReference<>(manager);
        }

        @Override
        public void handleMessage(Message msg) {

            TextToSpeechManager manager = managerRef.get();
            if (manager == null) {
                return;
            }

            switch (msg.what) {
                case MSG_VOICE_NEXT: {
                    manager.scheduleNext();
                    break;
                }
                default:break;
            }
        }
    }

    public interface StatusCallback {

        void onStatusChanged(boolean ready);
    }

    private static TextToSpeechManager instance = null;

    /**
     * Creates the instance lazily. context and listener are used only on the first call; later
     * calls return the existing instance and ignore both until shutdown clears it.
     */
    public static TextToSpeechManager getInstance(Context context,
                                                  StatusCallback listener) {

        if(instance == null) {
            instance = new TextToSpeechManager(context, listener);
        }
        return instance;
    }

    private TextToSpeechManager(Context context, StatusCallback listener) {

        this.listener = listener;
        initialize(context);
    }

    private void initialize(Context context) {
        setUpComponents(context, Locale.getDefault());
    }

    private void setUpComponents(Context context, Locale locale) {

        this.locale = Locale.getDefault();
        // The handler and queue are created before the engine because InitListener.onInit posts to
        // the handler.
        handler = new MessageHandler(this);
        queue = new MessageQueue();
        tts = new TextToSpeech(context, new InitListener());
    }

    /**
     * QUEUE_FLUSH drops anything the engine still holds, and audio goes to the music stream. The
     * utterance id is what ProgressListener receives back; two calls in the same millisecond get
     * the same id.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void speakUtterance(TextToSpeech speechObj, String message) {

        if (speechObj == null) {
            return;
        }

        // Set utterance id
        final String utterId = "time:" + System.currentTimeMillis();

        // The Bundle overload of speak exists from API 21; older releases use the HashMap form
        // with the same keys.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // LOLLIPOP+

            // Set Audio stream type
            final Bundle speechData = new Bundle();
            speechData.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utterId);
            speechData.putString(TextToSpeech.Engine.KEY_PARAM_STREAM,
                    String.valueOf(AudioManager.STREAM_MUSIC));
            // Speak
            speechObj.speak(message,
                    // Queue flush mode
                    TextToSpeech.QUEUE_FLUSH,
                    // Parameter
                    speechData,
                    // utterance id
                    utterId);
        } else {

            final HashMap<String, String> speechData = new HashMap<>();

            // Set utterance id
            speechData.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utterId);
            // Set Audio stream type
            speechData.put(TextToSpeech.Engine.KEY_PARAM_STREAM,
                    String.valueOf(AudioManager.STREAM_MUSIC));

            // Speak
            speechObj.speak(message, TextToSpeech.QUEUE_FLUSH, speechData);
        }
    }

    /**
     * Stops any current speech first, then speaks only non-empty text with pitch and rate reset to
     * 1.0. Engine exceptions are logged, not thrown.
     */
    private void speakText(String textSpeak) {

        if (tts == null) {
            return;
        }

        try {
            stopSpeaking();

            if (textSpeak.length() > 0) {

                tts.setPitch(defaultPitch);
                tts.setSpeechRate(defaultSpeechRate);

                speakUtterance(tts, textSpeak);
              }
        } catch (final Exception ignored) {
            DebugLog.logError(TAG, ignored);
        }
    }

    /**
     * Tries to speak the next item. If text remains, it replaces this path's pending
     * MSG_VOICE_NEXT with one due in INTERVAL_MSEC. Example: three items enqueued while idle gives
     * the first spoken now; each retry 1000 ms later finds the engine busy and re-posts, until
     * onDone or a retry takes the next item.
     */
    private void scheduleNext() {
        if (tts == null) {
            return;
        }

        speakQueued();

        if (queue.size() > 0) {
            handler.removeMessages(MessageHandler.MSG_VOICE_NEXT);
            handler.sendMessageDelayed(handler.obtainMessage(MessageHandler.MSG_VOICE_NEXT),
                    INTERVAL_MSEC);
        }
    }

    private void speakQueued() {

        if (tts == null) {
            return;
        }
        final String text;

        // Polls only when ready and idle, so a busy engine keeps the text queued instead of having
        // it cut off by the flush in speakText. Because && short-circuits, the poll runs last.
        if (ready && !isSpeaking() && ((text = queue.poll()) != null)) {
            speakText(text);
        }
    }

    private void stopSpeaking() {

        if (tts == null) {
            return;
        }

        try {
            if (isSpeaking()) {
                tts.stop();
            }
        } catch (final Exception ignored) {
            DebugLog.logError(TAG, ignored);
        }
    }

    /**
     * Any engine exception counts as not speaking.
     */
    private boolean isSpeaking() {

        if (tts == null) {
            return false;
        }

        try {
            return tts.isSpeaking();
        } catch (final Exception ignored) {
            DebugLog.logError(TAG, ignored);
        }

        return false;
    }

    private void setProgressListener() {
        if (tts == null) {
            return;
        }

        tts.setOnUtteranceProgressListener(new ProgressListener());
    }

    private class InitListener implements TextToSpeech.OnInitListener {

        @Override
        public void onInit(int status) {

            DebugLog.logInfo(TAG, "status:" + status);

            // On SUCCESS, ready is set before configuring so that setLanguage(locale) can apply
            // the locale saved earlier. The MSG_VOICE_NEXT posted afterwards drains text enqueued
            // before init. The listener hears the outcome on success and failure alike.
            if (status == TextToSpeech.SUCCESS) {
                if (tts != null) {
                    ready = true;
                    try {
                        DebugLog.logInfo(TAG, "getDefaultEngine:" + tts.getDefaultEngine());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            DebugLog.logInfo(TAG, "getDefaultLocale:" + tts.getVoice().getLocale());
                        } else {

                            DebugLog.logInfo(TAG, "getDefaultLocale:" + tts.getLanguage());
                        }
                    } catch (final Exception ignored) {
                        DebugLog.logError(TAG, ignored);
                    }
                    setProgressListener();
                    setLanguage(locale);
                    handler.sendMessage(handler.obtainMessage(MessageHandler.MSG_VOICE_NEXT));
                } else {
                    DebugLog.logErrorText(TAG, "tts object is null.");
                }
            } else {
                DebugLog.logErrorText(TAG, "Could not initialize TextToSpeech.");
            }

            if (listener != null) {
                listener.onStatusChanged(ready);
            }
        }
    }

    /**
     * Each finished or failed utterance pulls the next queued text, so the queue drains without
     * waiting for the timed retry.
     */
    private class ProgressListener extends UtteranceProgressListener {

        @Override
        public void onDone(String utteranceId) {

            DebugLog.logInfo(TAG, "utteranceId:" + utteranceId);
            speakQueued();
        }

        @Override
        public void onError(String utteranceId) {

            DebugLog.logInfo(TAG, "utteranceId:" + utteranceId);
            speakQueued();
        }

        @Override
        public void onStart(String utteranceId) {

            DebugLog.logInfo(TAG, "utteranceId:" + utteranceId);
        }

    }

    /**
     * Cuts off current speech, discards queued text and cancels pending retries; the instance
     * stays usable.
     */
    public void stop() {

        if (tts != null) {
            stopSpeaking();
            queue.clear();
            handler.removeMessages(MessageHandler.MSG_VOICE_NEXT);
        }
    }

    /**
     * Before the engine is ready, the text stays queued and scheduleNext keeps retrying every
     * INTERVAL_MSEC.
     */
    public void enqueue(String message) {
        if (tts != null) {
            queue.enqueue(message);
            scheduleNext();
        }
    }

    /**
     * Stores the locale even when not ready so onInit can apply it later. It stops current speech
     * first. Returns true only if isLanguageAvailable gives LANG_AVAILABLE or a higher match code
     * and setLanguage reports neither missing data nor not supported.
     */
    public boolean setLanguage(Locale locale) {

        DebugLog.logDebug(TAG, "called");

        if (tts == null) {
            return false;
        }

        if (locale == null) {
            return false;
        }

        this.locale = locale;

        if (!ready) {
            DebugLog.logErrorText(TAG, "tts is not ready");
            return false;
        }

        try {
            stopSpeaking();

            int errorLocale = tts.isLanguageAvailable(locale);

            if (errorLocale >= TextToSpeech.LANG_AVAILABLE) {
                int setLanguage = tts.setLanguage(locale);

                if (setLanguage == TextToSpeech.LANG_MISSING_DATA ||
                        setLanguage == TextToSpeech.LANG_NOT_SUPPORTED) {
                    DebugLog.logErrorText(TAG, "Language is not available: " + setLanguage);
                    return false;
                } else {
                    return true;
                }
            } else {

                DebugLog.logErrorText(TAG, "Error SetLocale: " + errorLocale);
            }
        } catch (Exception ignored) {

            DebugLog.logError(TAG, ignored);
        }

        return false;
    }

    /**
     * Cancels pending retries but keeps queued text; requestSpeak or enqueue restarts draining.
     */
    public void cancelScheduled() {

        if (tts != null) {
            handler.removeMessages(MessageHandler.MSG_VOICE_NEXT);
        }
    }

    public void requestSpeak() {

        if (tts != null) {
            handler.sendMessage(handler.obtainMessage(MessageHandler.MSG_VOICE_NEXT));
        }
    }

    /**
     * Releases the engine and clears the shared instance so the next getInstance builds a new one.
     * tts is nulled in finally even if the engine's shutdown throws.
     */
    public void shutdown() {

        handler.removeMessages(MessageHandler.MSG_VOICE_NEXT);

        if (tts != null) {
            try {
                stop();
                tts.shutdown();
            } catch (final Exception ignored) {
                DebugLog.logError(TAG, ignored);
            } finally {

                tts = null;
            }
        }

        if (queue != null) {
            queue.clear();
        }

        if (instance != null) {
            instance = null;
        }

        if (suspended) {
            suspended = false;
        }
    }

    public void suspend() {
        suspended = true;
    }

    public boolean isSuspended() {
        return suspended;
    }

    public boolean isReady() {
        return ready;
    }
}
