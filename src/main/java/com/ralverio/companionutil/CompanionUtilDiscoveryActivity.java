/*
 * Shows the companion servers that the bound session service reports and returns the one the user
 * taps to the calling activity. onCreate binds the session service. Once it connects, the activity
 * registers as a listener and issues query 22 and then query 21. Events 9, 10 and 11 from the
 * service are queued on ActivityHandler, which adds items to the list, removes them or refreshes
 * it. Every exit through selection, cancel or the error dialog puts a "ServerData" extra in the
 * result. The error value in that extra is -1 for a selection, 0 for a cancel and 3 for the error
 * dialog.
 */
package com.ralverio.companionutil;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

/**
 * コンパニオンアプリ探索画面のActivity
 */
public class CompanionUtilDiscoveryActivity extends StatusBarActivity implements EventListener {
    private static final String TAG = CompanionUtilDiscoveryActivity.class.getSimpleName();
    /**
     * Null until onServiceConnected gets a service instance while the network is up, and null
     * again after unbinding or disconnection, so every use checks it first.
     */
    private ServerRegistry sessionClient = null;

    /**
     * Holds the activity only weakly, so queued messages do not keep a destroyed activity alive.
     * Messages that arrive after the activity is gone or finishing are dropped.
     */
    private static class ActivityHandler extends Handler {
        static final int UPDATE = 0;
        static final int REMOVE = 1;
        static final int REFRESH = 2;

        private final WeakReference<CompanionUtilDiscoveryActivity> activityRef;

        public ActivityHandler(CompanionUtilDiscoveryActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final CompanionUtilDiscoveryActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (activity.isFinishing()) {
                return;
            }
            CompanionUtilServerData serverData;
            // msg.obj is the object onEvent received; UPDATE and REMOVE cast it to
            // CompanionUtilServerData, and REFRESH ignores it.
            switch (msg.what) {
                case REMOVE:
                    serverData = (CompanionUtilServerData) msg.obj;
                    activity.adapter.remove(serverData);
                    break;
                case UPDATE:
                    serverData = (CompanionUtilServerData) msg.obj;
                    activity.adapter.add(serverData);
                    break;
                case REFRESH:
                    activity.adapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * Created in onCreate before initViews so that the adapter is built over this list; the
     * adapter's add, remove and clear work on it.
     */
    private ArrayList<CompanionUtilServerData> serverDataList = null;
    private ServerDataAdapter adapter = null;
    private ActivityHandler handler;
    /**
     * Keeps the dialog that is showing so that dismissErrorDialog can close it before another one
     * is shown or before the activity finishes.
     */
    private AlertDialog errorDialog = null;

    /**
     * List member click
     *
     * @param list ServerList
     * @param view clicked item view
     * @param position int
     * @param id long
     */
    private void onListItemSelected(ListView list, View view, int position, long id) {
        // The clicked list item
        CompanionUtilServerData data = (CompanionUtilServerData) list.getItemAtPosition(position);

        // set companion utility error constant
        data.setError(-1);
        // Error -1 marks a real selection; CompanionUtilDummyActivity.parseResult accepts a result
        // only when the error is -1. The adapter's own item is changed in place and sent back.
        data.setDetailError(0);
        CompanionLog.warning(TAG, String.format(Locale.ENGLISH, "onListItemClick: %s", data.getName()));

        // RESULT_OK together with the chosen item; after finish, onPause unbinds from the service
        // because isFinishing is then true.
        Intent intent = new Intent();
        intent.putExtra("ServerData", data);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void initViews() {
        // The layout, toolbar and string ids are looked up by resource name through the base
        // activity's helpers.
        setContentView(getLayoutResId("companionutil_layout_activity_discovery"));

        Toolbar toolbar = (Toolbar) findViewById(getIdResId("com_ralverio_companionutil_toolbar"));
        // When the layout has no toolbar, no action bar is set; navigation then goes only through
        // the back key.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            // The toolbar's navigation button behaves exactly like the back key: it cancels and
            // returns an empty ServerData.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onButtonCancelClick(null);
                }
            });
        }

        adapter = new ServerDataAdapter(
                this, getLayoutResId("companionutil_layout_column"), serverDataList);
        ListView local = (ListView) findViewById(R.id.listView);

        // バインドしたArrayAdapterをつける
        local.setAdapter(adapter);
        local.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                onListItemSelected((ListView) parent, view, position, id);
            }
        });
        // The empty view shows while the adapter has no items, for example before the first UPDATE
        // event.
        local.setEmptyView(findViewById(R.id.emptyElement));
    }

    /**
     * The OK button and a cancel both end the same way. They return result code 3 with an empty
     * ServerData that holds error 3 and the same detail code that
     * CompanionUtilDummyActivity.finishWithErrorResult uses for request 256.
     */
    private void showErrorDialog() {
        dismissErrorDialog();
        final String msgOk = getResources().getString(getStringResId("com_ralverio_companionutil_msg_ok"));
        String msg = getResources().getString(getStringResId("com_ralverio_companionutil_msg_error_network_connection"));

        AlertDialog.Builder builder = new AlertDialog.Builder(
                this, R.style.CompanionUtil_Theme_DialogAlert);
        builder.setMessage(msg);
        builder.setPositiveButton(msgOk, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissErrorDialog();

                final CompanionUtilServerData data = new CompanionUtilServerData("", "", "", 0);
                data.setError(3);
                data.setDetailError(-2131228671);

                final Intent intent = new Intent();
                intent.putExtra("ServerData", data);
                setResult(3, intent);
                finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismissErrorDialog();

                final CompanionUtilServerData data = new CompanionUtilServerData("", "", "", 0);
                data.setError(3);
                data.setDetailError(-2131228671);

                final Intent intent = new Intent();
                intent.putExtra("ServerData", data);
                setResult(3, intent);
                finish();
            }
        });
        // No dialog is shown on a finishing activity; errorDialog then stays null.
        if (!isFinishing()) {
            this.errorDialog = builder.show();
        }
    }

    private void dismissErrorDialog() {
        if (this.errorDialog != null) {
            this.errorDialog.dismiss();
            this.errorDialog = null;
        }
    }

    /**
     * button click listener for start search screen cancel button
     *
     * @param view Button
     */
    private void onButtonCancelClick(View view) {
        // Error 0 means that no server was chosen; CompanionUtilDummyActivity.parseResult then
        // returns false and passes this empty data on to its caller.
        final CompanionUtilServerData data = new CompanionUtilServerData("", "", "", 0);
        data.setError(0);
        data.setDetailError(0);

        CompanionLog.debug(TAG, String.format(Locale.ENGLISH, "onButtonCancelClick: %s", data.getName()));
        final Intent intent = new Intent();
        intent.putExtra("ServerData", data);
        setResult(RESULT_OK, intent);

        // The same query 22 that onStop issues is sent before finishing, but only while the
        // service is still bound.
        if (sessionClient != null) {
            sessionClient.queryStrings(22, null);
        }
        finish();
    }

    /**
     * コンパニオンAppサービスコールバック
     */
    @Override
    public void onEvent(int recv, Object object) {
        // Changes to the list are not made here. They are posted to the handler, which was created
        // on the main thread in onCreate, so the adapter changes only when the message is handled
        // there.
        CompanionLog.warning(TAG, "onResultReady recv[" + recv + "]");
        switch (recv) {
            // Event 20 finishes the screen without setting a result or a ServerData extra here.
            case 20:
                finish();
                break;

            case 9:
                this.handler.sendMessage(Message.obtain(this.handler, ActivityHandler.UPDATE, object));
                break;
            case 10:
                this.handler.sendMessage(Message.obtain(this.handler, ActivityHandler.REMOVE, object));
                break;
            case 11:
                this.handler.sendMessage(Message.obtain(this.handler, ActivityHandler.REFRESH, object));
                break;
            default:
                break;
        }
    }

    /**
     * Only the key-down of BACK is consumed and turned into a cancel, so the default back
     * handling, which would finish with no ServerData, never runs.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    onButtonCancelClick(null);
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        CompanionLog.debug(TAG, "onConfigurationChanged");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The service connects asynchronously after onCreate returns, so the handler and the list
        // below exist before any listener event can arrive.
        applyStatusBarDefault();

        // service start
        Intent intent = new Intent(this, CompanionUtilSessionService.class);
        bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        this.handler = new ActivityHandler(this);

        // Must come before initViews, because requestWindowFeature throws once setContentView has
        // been called.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.serverDataList = new ArrayList<>();

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CompanionLog.debug(TAG, "onDestroy");
        // Drops queued list updates so that none run on a destroyed activity. Unbinding happens
        // here only if onPause has not already done it.
        this.handler.removeMessages(ActivityHandler.UPDATE);
        this.handler.removeMessages(ActivityHandler.REFRESH);
        this.handler.removeMessages(ActivityHandler.REMOVE);
        if (sessionClient != null) {
            sessionClient.removeListener(this);
            unbindService(this.serviceConnection);
            sessionClient = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // When the activity is finishing, the listener is removed and the service unbound already
        // at pause, so no events arrive during teardown; onDestroy then finds sessionClient null.
        if (isFinishing() && sessionClient != null) {
            sessionClient.removeListener(this);
            unbindService(this.serviceConnection);
            sessionClient = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // On the first start sessionClient is still null and onServiceConnected sends the queries.
        // On later starts the list is cleared and queries 22 and 21 are sent again, so the list is
        // rebuilt from fresh UPDATE events.
        if (sessionClient != null) {
            adapter.clear();
            sessionClient.queryStrings(22, null);
            sessionClient.queryStrings(21, null);
        }
    }

    @Override
    protected void onStop() {
        // Sends query 22 on leaving the foreground; onStart pairs it again with query 21 on
        // return.
        super.onStop();
        if (sessionClient != null) {
            sessionClient.queryStrings(22, null);
        }
    }

    /*
        connection to Session Service
    */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // When the network is down, the service stays bound but sessionClient stays null, and
            // only the error dialog is shown.
            if (ConnectionChecker.isNetworkConnected(CompanionUtilDiscoveryActivity.this)) {
                CompanionLog.debug(TAG, "onServiceConnected");
                sessionClient = ((CompanionUtilSessionService.SessionServiceBinder) service).getService();
                if (sessionClient == null) {
                    CompanionLog.error(TAG, "getService() is failed");
                    return;
                }
                sessionClient.addListener(CompanionUtilDiscoveryActivity.this);

                sessionClient.queryStrings(22, null);

                // A null answer, or a first element other than "false", keeps the listener
                // registered and returns. The answer "false" removes the listener and falls
                // through to the error dialog.
                String[] toke = sessionClient.queryStrings(21, null);
                if (toke == null || !toke[0].equals("false")) {
                    return;
                }
                sessionClient.removeListener(CompanionUtilDiscoveryActivity.this);
            }
            showErrorDialog();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            CompanionLog.debug(TAG, "onServiceDisconnected");
            if (sessionClient != null) {
                sessionClient.removeListener(CompanionUtilDiscoveryActivity.this);
                sessionClient = null;
            }
        }
    };
}
