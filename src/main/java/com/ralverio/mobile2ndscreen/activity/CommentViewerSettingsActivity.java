/*
 * Lets the user toggle two comment-viewer options, text-to-speech and keeping the screen on, and
 * stores each in the private "prefer_comment_viewer" preferences file. onCreate inflates the
 * layout and wires the rows and switches. It then reads the "locale" extra and obtains the TTS
 * manager. Each switch is first set from its stored value and only then given its change listener,
 * and later changes are saved with apply(). Turning TTS on with a locale the manager rejects shows
 * a language dialog and suspends the manager.
 */
package com.ralverio.mobile2ndscreen.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;

import com.ralverio.mobile2ndscreen.R;
import com.ralverio.mobile2ndscreen.image.TextToSpeechManager;
import com.ralverio.mobile2ndscreen.support.DeviceUtil;

import java.util.Locale;

public class CommentViewerSettingsActivity extends DialogBaseActivity {

    /**
     * Assigned in onCreate. The TTS switch listener reads it whenever that switch is turned on.
     */
    private TextToSpeechManager ttsController;
    /**
     * Taken from the launching intent's "locale" extra. It stays null when the intent has no
     * extras.
     */
    private Locale locale;

    /**
     * Sets TTS in shared preferences
     * @param ttsEnabled true if enabled, false if TTS disabled
     */
    private void saveTtsEnabled(boolean ttsEnabled) {
        // When preferences are null because there is no application context, the setting is not
        // saved.
        SharedPreferences sharedPref = getPreferences();
        if (sharedPref == null) {
            return;
        }
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("enable_tty", ttsEnabled);
        editor.apply();
    }

    /**
     * Restores the switch state from the stored preferences
     * @param buttonId id of the switch
     */
    private void restoreSwitchState(int buttonId ) {
        // Each case reads its own preference key. An unknown id changes nothing.
        switch (buttonId)
        {
            case R.id.settings_item_text_to_speech_on_device_switch :
                ((SwitchCompat) findViewById(buttonId)).setChecked(isTtsEnabled());
                break;
            case R.id.settings_item_keep_on_screen_switch:
                ((SwitchCompat) findViewById(buttonId)).setChecked(isKeepScreenOnEnabled());
                break;
            default:
                break;
        }
    }

    /**
     * Saves Keep Screen On preferences and action
     *
     * @param checked true if enabled, false if disabled
     */
    private void saveKeepScreenOn(boolean checked) {

        // Keep the screen on if enabled
        if (checked)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Store keep screen on preference
        SharedPreferences sharedPref = getPreferences();
        // The window flag is already applied at this point, so it takes effect even when
        // preferences are unavailable and nothing is stored.
        if (sharedPref == null) {
            return;
        }
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("enable_keep_screen_on", checked);
        editor.apply();
    }

    /**
     * Sets the checked change listener.
     * @param buttonId id of the button
     */
    private void setSwitchListener(int buttonId) {

        ((SwitchCompat)findViewById(buttonId)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switch (buttonView.getId()) {
                    case R.id.settings_item_text_to_speech_on_device_switch: {
                        saveTtsEnabled(isChecked);

                        // The dialog appears only when all three hold: the switch went on,
                        // setLanguage reports failure for the locale, and the manager is not
                        // already suspended. Suspending afterwards means a later toggle with the
                        // same result skips the dialog while the manager stays suspended.
                        if (isChecked && !ttsController.setLanguage(locale) && !ttsController.isSuspended()) {
                            showSupportLanguageDialog();
                            ttsController.suspend();
                        }
                        return;
                    }
                    case R.id.settings_item_keep_on_screen_switch:
                        // Proceed with keep screen on logic
                        saveKeepScreenOn(isChecked);
                        return;

                    default:
                        return;
                }
            }
        });
    }

    /**
     * Wires the screen. Tapping either whole row toggles its switch, so a row tap and a switch tap
     * go through the same listener. The back button runs the normal back handling.
     */
    private void scheduleFinish() {
        findViewById(R.id.settings_item_text_to_speech_on_device).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SwitchCompat) findViewById(R.id.settings_item_text_to_speech_on_device_switch)).toggle();
            }
        });

        findViewById(R.id.settings_item_keep_on_screen).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((SwitchCompat) findViewById(R.id.settings_item_keep_on_screen_switch)).toggle();
            }
        });

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // States are restored before listeners are attached, so these setChecked calls neither
        // save the values again nor add or clear FLAG_KEEP_SCREEN_ON.
        restoreSwitchState(R.id.settings_item_text_to_speech_on_device_switch);
        restoreSwitchState(R.id.settings_item_keep_on_screen_switch);
        setSwitchListener(R.id.settings_item_text_to_speech_on_device_switch);
        setSwitchListener(R.id.settings_item_keep_on_screen_switch);
    }

    /**
     * Retrieves TTS from shared preferences
     * @return true if TTS enabled
     */
    private boolean isTtsEnabled() {
        SharedPreferences sharedPref = getPreferences();
        // TTS counts as off when no value is stored or when preferences are unavailable.
        return sharedPref != null && sharedPref.getBoolean("enable_tty", false);
    }

    /**
     * Retrieves Keep Screen On from shared preferences
     * @return true if Keep Screen On preference enabled
     */
    private boolean isKeepScreenOnEnabled() {
        SharedPreferences sharedPref = getPreferences();
        // Keep-screen-on defaults to true when nothing is stored, but reads as false when
        // preferences are unavailable.
        return sharedPref != null && sharedPref.getBoolean("enable_keep_screen_on", true);
    }

    /**
     * Retrieves preferences object
     * @return preferences
     */
    private SharedPreferences getPreferences() {
        Context context = getApplicationContext();
        if (context == null) {
            return null;
        }
        return context.getSharedPreferences("prefer_comment_viewer", Context.MODE_PRIVATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_comment_viewer_settings);
        scheduleFinish();
        DeviceUtil.setFullscreen(this, true);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            locale = (Locale)extras.getSerializable("locale");
        }

        // The callback ignores availability changes, so the switch state does not follow the TTS
        // engine status.
        ttsController = TextToSpeechManager.getInstance(this, new TextToSpeechManager.StatusCallback() {
            @Override
            public void onStatusChanged(boolean ttsAvailable)
            {
                // Unused
            }
        });
        handler = new Handler();
    }
}
