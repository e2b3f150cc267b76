/*
 * A settings screen with two switches, device text-to-speech and keep screen on, plus a voice-type
 * choice, all stored in the "prefer_party" private SharedPreferences. setupViews lets each row
 * toggle its switch and loads switch states from the preferences before attaching listeners. It
 * also shows the saved voice name. Each switch change is saved at once. Turning text-to-speech on
 * checks the locale passed in the extras with TextToSpeechManager, and when that fails it shows a
 * language dialog and suspends the manager. On a configuration change the layout is inflated again
 * and the views are wired up and sized again.
 */
package com.ralverio.mobile2ndscreen.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.SwitchCompat;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ralverio.mobile2ndscreen.R;
import com.ralverio.mobile2ndscreen.image.TextToSpeechManager;
import com.ralverio.mobile2ndscreen.support.DeviceUtil;

import java.util.Locale;

public class PartySettingsActivity extends DialogBaseActivity {
    /**
     * Obtained in onCreate after setupViews; the switch listener uses it only when the user
     * toggles the text-to-speech switch.
     */
    private TextToSpeechManager ttsManager;
    /**
     * Taken from the "locale" extra; it stays null when the intent has no extras.
     */
    private Locale locale;

    /**
     * Index into voiceTypeNames, which onCreate builds with two entries, so 0 is the first voice
     * and 1 the second.
     */
    private int selectedVoiceType = 0;
    private String[] voiceTypeNames;

    /**
     * Does nothing when no preferences are available; apply writes the value asynchronously.
     */
    private void saveTtsEnabled(boolean enabled) {
        SharedPreferences prefs = getPrefs();
        if (null == prefs) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("party_enable_tty", enabled);
        editor.apply();
    }

    /**
     * Sets the text view's width to twice the screen width in dp minus the switcher's current
     * width as returned by getWidth. For example, a 1080 px screen at density 3.0 gives 360 dp;
     * with a switcher width of 120 the result is (360 - 120) * 2 = 480.
     */
    private void adjustTextWidth(int switcherId, int textId) {
        View switcher = findViewById(switcherId);

        float textW = switcher.getWidth();

        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();

        display.getSize(point);
        float distanceW = (pxToDp(point.x, this) - textW) * 2;
        ((TextView) findViewById(textId)).setWidth((int) distanceW);
    }

    private void setupViews() {
        findViewById(R.id.settings_item_voice_type)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showVoiceTypeDialog();
                    }
                });

        // The row click only toggles the switch; saving happens in the checked-change listener
        // that bindSwitchListener attaches.
        findViewById(R.id.settings_item_text_to_speech_on_device)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SwitchCompat switchView =
                                (SwitchCompat) findViewById(
                                        R.id.settings_item_text_to_speech_on_device_switch);
                        switchView.toggle();
                    }
                });

        findViewById(R.id.settings_item_keep_on_screen)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SwitchCompat switchView =
                                (SwitchCompat) findViewById(R.id.settings_item_keep_on_screen_switch);
                        switchView.toggle();
                    }
                });

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // States are loaded before listeners are bound, so these setChecked calls do not save
        // values back or run the text-to-speech language check; freshly inflated views carry no
        // listener yet.
        syncSwitchState(R.id.settings_item_text_to_speech_on_device_switch);
        syncSwitchState(R.id.settings_item_keep_on_screen_switch);

        bindSwitchListener(R.id.settings_item_text_to_speech_on_device_switch);
        bindSwitchListener(R.id.settings_item_keep_on_screen_switch);

        updateVoiceTypeText();
    }

    /**
     * Reloads the stored index into selectedVoiceType, so the dialog later preselects the saved
     * voice.
     */
    private void updateVoiceTypeText() {
        selectedVoiceType = loadVoiceType();
        TextView textView = (TextView) findViewById(R.id.settings_item_voice_type_result_text);
        textView.setText(voiceTypeNames[selectedVoiceType]);
    }

    /**
     * Keep-screen-on defaults to true when the key was never saved, but reads as false when there
     * are no preferences.
     */
    private boolean isKeepScreenOn() {
        boolean result = true;
        SharedPreferences prefs = getPrefs();
        if (null == prefs) {
            return false;
        }
        result = prefs.getBoolean("party_enable_keep_screen_on", true);
        return result;
    }

    /**
     * Text-to-speech defaults to false, both when the key is unset and when there are no
     * preferences.
     */
    private boolean isTtsEnabled() {
        boolean result = false;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = prefs.getBoolean("party_enable_tty", false);
        }
        return result;
    }

    private int loadVoiceType() {
        int result = 0;
        SharedPreferences prefs = getPrefs();
        if (null == prefs) {
            return 0;
        }
        result = prefs.getInt("party_voice_type", 0);
        return result;
    }

    /**
     * Returns null only when the application context is null; every caller then skips the write or
     * returns its default.
     */
    private SharedPreferences getPrefs() {
        Context context = getApplicationContext();
        if (context == null) {
            return null;
        }
        return context.getSharedPreferences(
                "prefer_party", Context.MODE_PRIVATE);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_party_settings);
        DeviceUtil.setFullscreen(this, true);

        // The order of this array fixes which index is saved for each voice name.
        voiceTypeNames = new String[] {
                getResources().getString(R.string.msg_voice_type_luke),
                getResources().getString(R.string.msg_voice_type_grace),
        };

        setupViews();

        // Runs after setupViews, so both views already come from the current layout.
        adjustTextWidth(R.id.settings_item_voice_type_result_text, R.id.settings_item_voice_type_text);
        adjustTextWidth(R.id.settings_item_text_to_speech_on_device_switch,
                R.id.settings_item_text_to_speech_on_device_text);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            locale = (Locale) bundle.getSerializable("locale");
        }

        ttsManager = TextToSpeechManager.getInstance(this, new TextToSpeechManager.StatusCallback() {
            @Override
            public void onStatusChanged(boolean bResult) {

            }
        });

        handler = new Handler();
    }

    /**
     * Ids other than the two switches are ignored and leave the switch unchanged.
     */
    private void syncSwitchState(int id) {
        SwitchCompat switchCompat = (SwitchCompat) findViewById(id);
        boolean status;
        switch (id) {
            case R.id.settings_item_text_to_speech_on_device_switch:
                status = isTtsEnabled();
                break;

            case R.id.settings_item_keep_on_screen_switch:
                status = isKeepScreenOn();
                break;

            default:
                return;
        }

        switchCompat.setChecked(status);
    }

    private void bindSwitchListener(int id) {
        SwitchCompat switchCompat = (SwitchCompat) findViewById(id);
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The text-to-speech flag is saved before the language check, so it stays enabled
                // even when the locale is unsupported. The dialog appears only when turning on,
                // setLanguage fails, the manager is not already suspended and a locale was given.
                // Suspending afterwards stops repeated toggles from showing the dialog again.
                switch (buttonView.getId()) {
                    case R.id.settings_item_text_to_speech_on_device_switch:
                        saveTtsEnabled(isChecked);
                        if (isChecked) {
                            if (!ttsManager.setLanguage(locale)) {
                                if (!ttsManager.isSuspended()) {
                                    if (locale != null) {
                                        showSupportLanguageDialog();
                                        ttsManager.suspend();
                                    }
                                }
                            }
                        }
                        break;

                    case R.id.settings_item_keep_on_screen_switch:
                        setKeepScreenOn(isChecked);
                        break;
                }
            }
        });
    }

    /**
     * Applies the window flag at once and then saves the choice; the flag is changed even when no
     * preferences are available.
     */
    private void setKeepScreenOn(boolean enabled) {
        if (enabled) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        SharedPreferences prefs = getPrefs();
        if (null == prefs) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("party_enable_keep_screen_on", enabled);
        editor.apply();
    }


    private void saveVoiceType(int voiceType) {
        SharedPreferences prefs = getPrefs();
        if (null == prefs) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("party_voice_type", voiceType);
        editor.apply();
    }

    /**
     * One tap on a voice updates the shown name, saves the index and closes the dialog.
     */
    private void showVoiceTypeDialog() {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this, R.style.VoiceTypeAlertDialogTheme);

        builder.setTitle(R.string.msg_text_to_speech_ps4)
                .setSingleChoiceItems(
                        voiceTypeNames,
                        selectedVoiceType,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                selectedVoiceType = which;
                                TextView textView =
                                        (TextView) findViewById(R.id.settings_item_voice_type_result_text);
                                textView.setText(voiceTypeNames[selectedVoiceType]);
                                saveVoiceType(selectedVoiceType);
                                dialog.dismiss();
                            }
                        }
                );
        builder.show();
    }

    /**
     * Divides pixels by the display density, for example 1080 / 3.0 = 360.
     */
    public float pxToDp(int px, Context context) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The layout is inflated again, which replaces every view, so the listeners and text
        // widths must be set up again before the superclass handles the change.
        setContentView(R.layout.layout_activity_party_settings);

        setupViews();

        adjustTextWidth(R.id.settings_item_voice_type_result_text, R.id.settings_item_voice_type_text);
        adjustTextWidth(R.id.settings_item_text_to_speech_on_device_switch,
                R.id.settings_item_text_to_speech_on_device_text);

        super.onConfigurationChanged(newConfig);
    }
}
