package com.ralverio.mobile2ndscreen.activity;

import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The device's speech engine for the tests: Robolectric's, which also takes the pitch and rate the
 * app sets before each utterance, coming up with English.
 */
@Implements(TextToSpeech.class)
public class SpeechEngine extends ShadowTextToSpeech {
    /**
     * Pitch and rate are accepted and dropped; returning SUCCESS keeps the app's calls before each
     * utterance from reading as failures.
     */
    @Implementation
    protected int setPitch(float pitch) {
        return TextToSpeech.SUCCESS;
    }

    @Implementation
    protected int setSpeechRate(float speechRate) {
        return TextToSpeech.SUCCESS;
    }

    /** The engine the app created is ready; returns what it has spoken. */
    static ShadowTextToSpeech start() {
        // English is registered before onInit, so a language check made from the init callback
        // already finds it.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        // The last instance is the one the app created, so start() has to run after the app has
        // made its engine.
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return engine;
    }
}
