/*
 * Connects to a companion server through a bound session service: it waits for server data, sets
 * up a session, optionally asks for a PIN or passcode, sends a game boot request, then returns the
 * outcome to the caller through setResult. Service events arrive in onEvent, which turns them into
 * messages on messageHandler. handleMessage passes each message to a state-specific method, and
 * those methods also arm and cancel delayed timeout messages on the same handler. The int
 * connectionState gates many steps, and -1 marks the activity as finished so that late messages
 * and repeated finish paths do nothing.
 */
package com.ralverio.companionutil;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements EventListener so the session service can push events; it is registered in
 * onServiceConnected and removed on disconnect or destroy.
 */
public class CompanionUtilConnectingActivity extends StatusBarActivity implements EventListener {

	private static final String		LOG_TAG				= CompanionUtilConnectingActivity.class.getSimpleName();


	/**
	 * Holds only a weak reference back to this activity, so queued delayed messages don't keep it
	 * alive; every timer in this class is a message on this handler.
	 */
	private final MessageHandler	messageHandler		= new MessageHandler( this );

	/**
	 * Read from the start_mode extra in onCreate. 0 begins with startConnection once the service
	 * binds; any other value goes straight to bootGame.
	 */
	private int						startMode;
	private ServerRegistry			sessionService;

	// -1 finished, 0 waiting for the server, 1 failed, 2 connecting the session,
	// 3 waiting for code entry, 4 waiting for the boot result, 5 booted
	private int						connectionState;
	/**
	 * Set from the service in onServiceConnected and replaced by copies in onServerDataUpdate and
	 * onServerDataRefresh. Most UI and connection methods dereference it directly, so they only
	 * run after it has been set.
	 */
	private CompanionUtilServerData	serverData			= null;
	private AlertDialog				connectionErrorDialog;
	private AlertDialog				sessionErrorDialog;
	private AlertDialog				confirmCloseDialog;
	/**
	 * Converted error code saved when an error dialog is built; the dialog's OK and cancel
	 * handlers read it back as errorDetail for finishWithResult.
	 */
	private int						errorCode;

	/**
	 * String resource ids for the status and progress lines; -1 means the line shows empty text.
	 */
	private int						statusTextRes		= -1;
	private int						progressTextRes		= -1;
	private String					displayName			= "";
	private CompanionUtilProgressView	progressView;

	/**
	 * Filled from an ObstructionMessage boot result. It is passed into the next boot request and
	 * used by sendCancelRequest, which sends nothing while it is 0.
	 */
	private int						accountId			= 0;
	private String					gameName			= null;
	private String					gameName2			= null;
	private String					connectableTitleId	= null;
	private String					runningAppName		= null;
	/**
	 * App names from query 25 at bind time; they are sent with every boot request and searched by
	 * findMatchingAppName.
	 */
	private ArrayList<String>		appNames			= null;
	private int						confirmType			= 0;
	/**
	 * Holds an activity result that arrived before the service was bound; onServiceConnected
	 * replays it instead of starting a new connection.
	 */
	PendingResult					pendingResult		= null;

	private final ServiceConnection	serviceConnection	= new ServiceConnection() {
															@Override
															public void onServiceConnected(ComponentName name, IBinder service) {
																// Registers for events, then picks the first step. A
																// stored activity result wins; otherwise startMode
																// chooses a fresh connection or a direct boot.
																// Without server data there is nothing to connect
																// to, so the activity finishes with result code 3.
																CompanionLog.debug( LOG_TAG, "onServiceConnected" );
																sessionService = ((CompanionUtilSessionService.SessionServiceBinder)service).getService();
																if ( sessionService == null ) {
																	CompanionLog.error( LOG_TAG, "getService() is failed" );
																	return;
																}
																sessionService.addListener( CompanionUtilConnectingActivity.this );
																serverData = sessionService
																		.getServerData();
																if ( serverData != null ) {
																	CompanionLog.info( LOG_TAG, "guid = " + serverData.getGuid() );
																	CompanionLog.info( LOG_TAG, "addr = " + serverData.getAddress() );
																	CompanionLog.info( LOG_TAG, "name = " + serverData.getName() );
																	CompanionLog.info( LOG_TAG, "port = " + serverData.getPort() );
																	CompanionLog.info( LOG_TAG, "status = " + serverData.getStatus() );

																	// Query 25 runs before any boot because bootGame
																	// sends appNames in its request.
																	String[] result = sessionService.queryStrings(
																			25,
																			null );
																	appNames = new StringList( result ).getValues();
																	if ( pendingResult != null ) {
																		onActivityResult(
																				pendingResult.requestCode,
																				pendingResult.resultCode,
																				pendingResult.data
																		);
																	}
																	else {
																		if ( startMode == 0 ) {
																			startConnection();
																		}
																		else {
																			bootGame();
																		}
																	}
																}
																else {
																	CompanionLog.error( LOG_TAG, "fail to get ServerData" );
																	finishWithResult(
																			3,
																			-2131228415
																	);
																}
															}


															@Override
															public void onServiceDisconnected(ComponentName name) {
																// Only drops the listener and the reference;
																// connectionState and pending timers are left as
																// they are.
																CompanionLog.debug( LOG_TAG, "onServiceDisconnected" );
																if ( sessionService != null ) {
																	sessionService.removeListener( CompanionUtilConnectingActivity.this );
																	sessionService = null;
																}
															}
														};


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged( newConfig );
		CompanionLog.debug( LOG_TAG, "onConfigurationChanged" );
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The bind callback arrives asynchronously, so initViews has built the views by the time
		// onServiceConnected updates them.
		super.onCreate( savedInstanceState );
		applyStatusBarDefault();
		startMode = getIntent().getIntExtra( "start_mode", 0 );

		// Must come before setContentView, which initViews calls below.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		bindService(
				new Intent( this, CompanionUtilSessionService.class ),
				serviceConnection,
				Service.BIND_AUTO_CREATE
		);
		initViews();
	}


	@Override
	protected void onDestroy() {
		// Tears down in reverse of setup. It stops animations, sends query 22 and unregisters
		// before unbinding, removes every message kind so no timer fires against a destroyed
		// activity, and dismisses any dialog still showing.
		super.onDestroy();

		if ( progressView != null ) {
			progressView.hideAndStop();
		}

		if ( sessionService != null ) {
			sessionService.queryStrings( 22, null );
			sessionService.removeListener( this );
			unbindService( serviceConnection );
			sessionService = null;
		}

		messageHandler.removeMessages( MessageHandler.WHAT_CONNECT_RESULT );
		messageHandler.removeMessages( MessageHandler.WHAT_BOOT_RESULT );
		messageHandler.removeMessages( MessageHandler.WHAT_BOOT_DELAY );
		messageHandler.removeMessages( MessageHandler.WHAT_CONNECT_TIMEOUT );
		messageHandler.removeMessages( MessageHandler.WHAT_BOOT_TIMEOUT );
		messageHandler.removeMessages( MessageHandler.WHAT_WAKE_TIMEOUT );
		messageHandler.removeMessages( MessageHandler.WHAT_SERVER_RESTING );
		messageHandler.removeMessages( MessageHandler.WHAT_SERVER_DATA_UPDATE_NOTIFY );
		messageHandler.removeMessages( MessageHandler.WHAT_SERVER_DATA_REFRESH );

		dismissErrorDialog();
		dismissSessionErrorDialog();
		dismissConfirmDialog();
	}


	@Override
	protected void onStart() {
		super.onStart();
		if ( progressView != null )
			progressView.startAnimations();
	}


	@Override
	protected void onStop() {
		super.onStop();
		if ( progressView != null )
			progressView.stopAnimations();
	}


	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back on key-down is consumed and turned into a cancel result, the same as the cancel
		// button.
		if ( (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK) ) {
			closeWithCode( Activity.RESULT_CANCELED );
			return true;
		}
		return super.dispatchKeyEvent( event );
	}


	@Override
	public void finish() {
		// Covers finishes that bypass finishWithResult: if the state isn't -1 yet, it becomes -1
		// and query 5 is sent. finishWithResult sets -1 before calling finish(), so that path
		// doesn't send query 5 a second time here.
		if ( connectionState != -1 ) {
			connectionState = -1;
			if ( sessionService != null ) {
				sessionService.queryStrings( 5, null );
			}
		}
		super.finish();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles the return from the PIN screen (request 0) or the passcode screen (request 1).
		// The state is set to 2 before either branch. On success the boot proceeds exactly as
		// after a zero connect result; otherwise the code screen's result code and its errorDetail
		// extra are passed straight through.
		CompanionLog.debug( LOG_TAG, "onActivityResult requestCode[" + requestCode + "],resultCode[" + resultCode + "]" );

		// The service may not be bound yet, for example right after onCreate; the result is parked
		// and replayed from onServiceConnected.
		if ( sessionService == null ) {
			pendingResult = new PendingResult( requestCode, resultCode, data );
			return;
		}
		pendingResult = null;

		switch( requestCode ) {
			case 0:
			case 1:
				connectionState = 2;
				if ( resultCode == Activity.RESULT_OK ) {
					updateServerData();
					bootGame();
				}
				else {
					finishWithResult( resultCode, data.getExtras().getInt( "errorDetail" ) );
				}
				break;
			default:
				CompanionLog.error( LOG_TAG, "onActivityResult default" );
		}
	}


	public void onButtonCancelClick(View v) {
		closeWithCode( Activity.RESULT_CANCELED );
	}


	// ================================================================================
	// private methods
	// ================================================================================

	private void initViews() {
		// Fills the texts from the saved resource ids and displayName. At creation these are still
		// -1 and empty, so the status, progress and name lines all start blank.
		setContentView( getLayoutResId( "companionutil_layout_activity_connecting" ) );

		final Toolbar toolbar = (Toolbar)findViewById( getIdResId( "com_ralverio_companionutil_toolbar" ) );
		if ( toolbar != null ) {
			setSupportActionBar( toolbar );
			// The toolbar's navigation button cancels the same way as back.
			toolbar.setNavigationOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onButtonCancelClick( null );
				}
			} );
		}

		TextView statusTextView = (TextView)findViewById( getIdResId( "com_ralverio_companionutil_id_connecting_status_text" ) );
		statusTextView.setText( ( statusTextRes != -1 ) ? getResources().getString( statusTextRes ) : "" );
		statusTextView.setText( ( statusTextRes != -1 ) ? getResources().getString( statusTextRes ) : "" );

		progressView = (CompanionUtilProgressView)findViewById( getIdResId( "com_ralverio_companionutil_id_phone_loading_image_view" ) );
		if ( progressView != null )
			progressView.startAnimations();
		TextView progressTextView = (TextView)findViewById( getIdResId( "com_ralverio_companionutil_id_connecting_progress_text" ) );
		progressTextView.setText( ( progressTextRes != -1 ) ? getResources().getString( progressTextRes ) : "" );

		TextView nameTextView = (TextView)findViewById( getIdResId( "com_ralverio_companionutil_id_connecting_name_text" ) );
		nameTextView.setText( displayName );
	}


	private String findMatchingAppName(String npTitleId) {
		// Returns the first app name that starts with the first 9 characters of the given id. It
		// returns null when the list or the id is null, when the id is shorter than 9 characters,
		// or when nothing matches. For example, a 12-character id matches any entry sharing its
		// first 9 characters, whatever its last 3 are.
		if ( ( appNames != null ) && ( npTitleId != null ) ) {
			if ( npTitleId.length() >= 9 ) {

				for ( int i = 0; i < appNames.size(); i++ ) {
					String app_name = appNames.get( i );
					if ( app_name.startsWith( npTitleId.substring( 0, 9 ) ) ) {
						return app_name;
					}
				}
			}
		}
		return null;
	}


	private void closeWithCode(int resultCode) {
		// Cancel and plain close paths report errorDetail 0.
		finishWithResult( resultCode, 0 );
	}


	private void finishWithResult(int resultCode, int errorCode) {
		// Runs at most once, because the -1 guard turns every later call into a no-op. Query 5 is
		// sent only if the service is bound and the flow stopped in state 0 or 2, or if the result
		// code is 101. On RESULT_OK the bundle also carries the server data, the running app name
		// and the app name matching the connectable title id; other results carry only
		// errorDetail.
		if ( connectionState != -1 ) {
			if ( ( sessionService != null )
					&& ( ( connectionState == 0 ) || ( connectionState == 2 ) || ( resultCode == 101 ) ) ) {
				sessionService.queryStrings( 5, null );
			}
			connectionState = -1;
			CompanionLog.warning( LOG_TAG, "finishResult" );

			Intent resultIntent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putInt( "errorDetail", errorCode );
			if ( resultCode == Activity.RESULT_OK ) {
				bundle.putSerializable( "ServerData", serverData );
				bundle.putString( "runningAppName", runningAppName );
				bundle.putString( "connectableGameNpTitleId", findMatchingAppName( connectableTitleId ) );

			}
			resultIntent.putExtras( bundle );
			setResult( resultCode, resultIntent );

			finish();
		}
	}


	private void updateServerData() {
		// Copies only the standby-mode support flag from the service's current server data into
		// the local copy; every other local field is kept.
		if ( ( sessionService != null ) && ( serverData != null ) ) {

			CompanionUtilServerData remoteServer = sessionService.getServerData();
			if ( remoteServer != null ) {
				serverData.setSupportStandbyMode( remoteServer.isSupportStandbyMode() );
			}
		}
	}


	private void updateStatusText() {
		// Status 1 shows the running message, 2 the rest message, and anything else clears the
		// line. statusTextRes is kept so initViews can restore the same text.
		statusTextRes = -1;
		if ( serverData.getStatus() == 1 ) {
			statusTextRes = getStringResId( "com_ralverio_companionutil_msg_comp_running" );
		}
		else if ( serverData.getStatus() == 2 ) {
			statusTextRes = getStringResId( "com_ralverio_companionutil_msg_comp_rest" );
		}
		TextView statusTextView = (TextView)findViewById( getIdResId( "com_ralverio_companionutil_id_connecting_status_text" ) );
		statusTextView.setText( ( statusTextRes != -1 ) ? getResources().getString( statusTextRes ) : "" );
	}


	private void dismissErrorDialog() {
		if ( connectionErrorDialog != null ) {
			connectionErrorDialog.dismiss();
			connectionErrorDialog = null;
		}
	}


	private void dismissSessionErrorDialog() {
		if ( sessionErrorDialog != null ) {
			sessionErrorDialog.dismiss();
			sessionErrorDialog = null;
		}
	}


	private void dismissConfirmDialog() {
		if ( confirmCloseDialog != null ) {
			confirmCloseDialog.dismiss();
			confirmCloseDialog = null;
		}
	}


	private void clearSessionPrefs() {
		// Resets client info and empties the stored access token and user id, so each connection
		// attempt starts without credentials from an earlier session.
		ConnectionChecker.initClientInfo( getApplicationContext() );
		CompanionSessionState manager = CompanionSessionState.getInstance();
		manager.setAccessToken( "" );
		manager.setUserId( "" );
	}


	private void handleError(int what) {
		// Acts only while waiting for the server (state 0); a late timer in any other state is
		// ignored. Connect, wake and resting timeouts fail with message 2050, and unlisted kinds
		// fail with 2051. Both paths set state 1, send query 22 and cancel the three waiting
		// timers. An update notification instead cancels the connect timeout and moves on to
		// session setup.
		if ( connectionState != 0 ) {
			return;
		}
		int messageId;
		switch( what ) {
			case MessageHandler.WHAT_BOOT_DELAY:
			case MessageHandler.WHAT_BOOT_TIMEOUT:
			case MessageHandler.WHAT_SERVER_DATA_REFRESH:
				return;
			case MessageHandler.WHAT_CONNECT_TIMEOUT:
			case MessageHandler.WHAT_WAKE_TIMEOUT:
			case MessageHandler.WHAT_SERVER_RESTING:
				connectionState = 1;
				sessionService.queryStrings( 22, null );
				messageHandler.removeMessages( MessageHandler.WHAT_CONNECT_TIMEOUT );
				messageHandler.removeMessages( MessageHandler.WHAT_WAKE_TIMEOUT );
				messageHandler.removeMessages( MessageHandler.WHAT_SERVER_RESTING );
				messageId = 2050;
				break;
			case MessageHandler.WHAT_SERVER_DATA_UPDATE_NOTIFY:
				messageHandler.removeMessages( MessageHandler.WHAT_CONNECT_TIMEOUT );
				startSessionConnection();
				return;
			default:
				connectionState = 1;
				sessionService.queryStrings( 22, null );
				messageHandler.removeMessages( MessageHandler.WHAT_CONNECT_TIMEOUT );
				messageHandler.removeMessages( MessageHandler.WHAT_WAKE_TIMEOUT );
				messageHandler.removeMessages( MessageHandler.WHAT_SERVER_RESTING );
				messageId = 2051;
				break;
		}

		showErrorDialog( messageId );
	}


	private void onServerDataUpdate(Object object) {
		// Ignores anything that isn't server data for the same guid as the current server.
		if ( ( object == null ) || ( object instanceof CompanionUtilServerData == false ) ) {
			return;
		}
		CompanionUtilServerData updateData = (CompanionUtilServerData)object;

		if ( serverData.getGuid().equals( updateData.getGuid() ) ) {
			serverData = updateData.copy();

			// A resting server gets its wake timeout restarted at 180000 ms; the notification then
			// goes through handleError, which starts the session only in state 0.
			if ( serverData.getStatus() == 2 ) {
				messageHandler.removeMessages( MessageHandler.WHAT_WAKE_TIMEOUT );
				messageHandler.sendMessageDelayed(
						messageHandler.obtainMessage( MessageHandler.WHAT_WAKE_TIMEOUT ),
						180000L
				);
			}
			handleError( MessageHandler.WHAT_SERVER_DATA_UPDATE_NOTIFY );
		}
	}


	private void onServerDataRefresh(Object object) {
		// Uses the same guid filter as onServerDataUpdate, but a resting status fails fast. The
		// wake timeout is cancelled and SERVER_RESTING is posted at once, which ends in
		// handleError in state 0 and in a synthetic connect failure in state 2.
		if ( ( object == null ) || ( object instanceof CompanionUtilServerData == false ) ) {
			return;
		}
		CompanionUtilServerData updateData = (CompanionUtilServerData)object;

		if ( serverData.getGuid().equals( updateData.getGuid() ) ) {
			serverData = updateData.copy();

			if ( serverData.getStatus() == 2 ) {
				messageHandler.removeMessages( MessageHandler.WHAT_WAKE_TIMEOUT );
				messageHandler.sendMessage( messageHandler.obtainMessage( MessageHandler.WHAT_SERVER_RESTING ) );
			}
			updateStatusText();
		}
	}


	private void startConnection() {
		// Begins a fresh attempt: it sends queries 22 and 21 and arms a 3-second connect timeout
		// and a 60-second wake timeout. If no matching update notification arrives within 3 s, the
		// connect timeout fails the attempt through handleError with message 2050.
		sessionService.queryStrings( 22, null );
		sessionService.queryStrings( 21, null );

		messageHandler.removeMessages( MessageHandler.WHAT_CONNECT_TIMEOUT );
		messageHandler.sendMessageDelayed(
				messageHandler.obtainMessage( MessageHandler.WHAT_CONNECT_TIMEOUT ),
				3000L
		);
		messageHandler.removeMessages( MessageHandler.WHAT_WAKE_TIMEOUT );
		messageHandler.sendMessageDelayed(
				messageHandler.obtainMessage( MessageHandler.WHAT_WAKE_TIMEOUT ),
				60 * 1000
		);

		dismissErrorDialog();

		TextView nameTextView = (TextView)findViewById( getIdResId( "com_ralverio_companionutil_id_connecting_name_text" ) );
		displayName = serverData.getAddress();
		nameTextView.setText( displayName );

		updateStatusText();

		progressTextRes = getStringResId( "com_ralverio_companionutil_msg_comp_connecting" );
		TextView progressTextView = (TextView)findViewById( getIdResId( "com_ralverio_companionutil_id_connecting_progress_text" ) );
		progressTextView.setText( getResources().getString( progressTextRes ) );

		clearSessionPrefs();

		// State 0 is what lets handleError react to the timers and to the update notification.
		connectionState = 0;
	}


	private void startSessionConnection() {
		// Refreshes the UI and clears stored credentials the same way startConnection does. It
		// then sends query 3 with the server data stored in a map under the key ServerData.
		dismissErrorDialog();

		TextView nameTextView = (TextView)findViewById( getIdResId( "com_ralverio_companionutil_id_connecting_name_text" ) );
		displayName = serverData.getAddress();
		nameTextView.setText( displayName );

		updateStatusText();

		progressTextRes = getStringResId( "com_ralverio_companionutil_msg_comp_connecting" );
		TextView progressTextView = (TextView)findViewById( getIdResId( "com_ralverio_companionutil_id_connecting_progress_text" ) );
		progressTextView.setText( getResources().getString( progressTextRes ) );

		clearSessionPrefs();

		Map<String, CompanionUtilServerData> aData = new ConcurrentHashMap<String, CompanionUtilServerData>();
		aData.put( "ServerData", serverData );
		sessionService.queryStrings( 3, aData );
		// In state 2 the connect result, or a wake or resting timeout standing in for it, is
		// handled by handleBootResponse.
		connectionState = 2;
	}


	private void bootGame() {
		// Shows the starting message, sends the boot request (query 24) with accountId and
		// appNames, and waits in state 4 for the boot result. A first result value of 3, or any
		// exception, shows the session error instead. The confirm dialog also reruns this method,
		// and then accountId holds the value from the previous boot result.
		TextView nameTextView = (TextView)findViewById( getIdResId( "com_ralverio_companionutil_id_connecting_name_text" ) );
		displayName = serverData.getAddress();
		nameTextView.setText( displayName );

		TextView statusTextView = (TextView)findViewById( getIdResId( "com_ralverio_companionutil_id_connecting_status_text" ) );
		statusTextRes = getStringResId( "com_ralverio_companionutil_msg_comp_connected" );
		statusTextView.setText( getResources().getString( statusTextRes ) );

		progressTextRes = getStringResId( "com_ralverio_companionutil_msg_comp_app_starting" );
		TextView progressTextView = (TextView)findViewById( getIdResId( "com_ralverio_companionutil_id_connecting_progress_text" ) );
		progressTextView.setText( getResources().getString( progressTextRes ) );

		messageHandler.removeMessages( MessageHandler.WHAT_BOOT_DELAY );
		messageHandler.removeMessages( MessageHandler.WHAT_BOOT_TIMEOUT );
		messageHandler.removeMessages( MessageHandler.WHAT_WAKE_TIMEOUT );
		// The boot delay keeps this screen up for at least 2 s. If success arrives at 0.5 s, the
		// state becomes 5 but nothing closes; at 2 s the BOOT_DELAY message sees state 5 and
		// closes with RESULT_OK. The 600-second boot timeout covers a boot result that never
		// arrives.
		messageHandler.sendMessageDelayed(
				messageHandler.obtainMessage( MessageHandler.WHAT_BOOT_DELAY ),
				2000
		);
		messageHandler.sendMessageDelayed(
				messageHandler.obtainMessage( MessageHandler.WHAT_BOOT_TIMEOUT ),
				600000L
		);

		try {
			TitleIdsWithFlagsRequest request = new TitleIdsWithFlagsRequest(
					accountId,
					0,
					appNames
			);
			String[] result = sessionService.queryStrings(
					24,
					request
			);
			StringList resultList = new StringList( result );

			CompanionLog.warning( LOG_TAG, "serviceCommand(SERVICE_COMMAND_GAME_BOOT2[" + resultList.getIntAt( 0 ) + "]" );
			if ( resultList.getIntAt( 0 ) == 3 ) {
				CompanionLog.notice( LOG_TAG, "ERROR_SESSION_FAILED" );
				showSessionError( -2131228415 );
			}
			else {
				connectionState = 4;
			}
		}
		catch ( Exception e ) {
			CompanionLog.error( LOG_TAG, "Exception:" + e.getClass() );
			CompanionLog.notice( LOG_TAG, "ERROR_SESSION_FAILED" );
			showSessionError( -2131228415 );
		}
	}


	private void handleBootResponse(Object object) {
		// Handles the session connect result only in state 2. Result 0 goes straight to bootGame.
		// Result 20 opens the PIN screen and 22 opens the passcode screen, and the state stays 3
		// until onActivityResult. Any other value is shown as a connection error.
		if ( connectionState != 2 ) {
			return;
		}
		int result = ((ResultOptionMessage)object).getResult();
		// Cancels both timers that could otherwise inject a synthetic failure after this real
		// result.
		messageHandler.removeMessages( MessageHandler.WHAT_WAKE_TIMEOUT );
		messageHandler.removeMessages( MessageHandler.WHAT_SERVER_RESTING );
		if ( result != 0 ) {
			Intent intent;
			int requestCode;
			if ( result == 20 ) {
				intent = new Intent( this, CompanionUtilPinCodeActivity.class );
				intent.setFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION );
				requestCode = 0;
			}
			else if ( result == 22 ) {
				intent = new Intent( this, CompanionUtilPassCodeActivity.class );
				intent.setFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION );
				requestCode = 1;
			}
			else {
				showErrorDialog( result );
				return;
			}
			startActivityForResult( intent, requestCode );
			connectionState = 3;
			return;
		}
		updateServerData();
		bootGame();
	}


	private void onBootResult(Object object) {
		// Handles a boot result only in state 4. An ObstructionMessage supplies the game names,
		// confirm type, account id, title id and running app name used by the confirm dialog and
		// the final result. Any other result object clears those fields.
		if ( connectionState != 4 ) {
			return;
		}
		int errorCode;
		if ( object instanceof ObstructionMessage ) {
			CompanionLog.debug( LOG_TAG, "recv CompanionUtilPacketBootResult2" );
			ObstructionMessage resultOption2 = (ObstructionMessage)object;
			errorCode = resultOption2.getResult();
			gameName = resultOption2.getTitleName();
			gameName2 = resultOption2.getTitleName2();
			confirmType = resultOption2.getType();
			accountId = resultOption2.getDialogId();
			connectableTitleId = resultOption2.getShortTitleName();
			runningAppName = resultOption2.getDialogText();
		}
		else {
			CompanionLog.debug( LOG_TAG, "recv CompanionUtilPacketBootResult" );
			ResultMessage resultOption = (ResultMessage)object;
			errorCode = resultOption.getResult();

			gameName = null;
			gameName2 = null;
			confirmType = 0;
			accountId = 0;
			connectableTitleId = null;
			runningAppName = null;
		}

		// Results 0 and 10 succeed, 31 asks the user to confirm before the boot goes ahead, and
		// any other value shows the session error.
		switch( errorCode ) {
			case 0:
			case 10:
				connectionState = 5;
				// If the boot delay has already fired, the activity closes now; otherwise the
				// pending BOOT_DELAY message closes it when it sees state 5.
				if ( messageHandler.hasMessages( MessageHandler.WHAT_BOOT_DELAY ) == false ) {
					closeWithCode( Activity.RESULT_OK );
				}
				break;
			case 31:
				showConfirmDialog();
				break;
			default:
				showSessionError( errorCode );
				break;
		}
	}


	private void showErrorDialog(int errorCode) {
		// Shows at most one connection error dialog; while one exists, later calls do nothing and
		// its stored code is kept. OK and back-cancel both dismiss it and finish with result 3 and
		// the converted code. The dialog isn't shown once the activity is finishing.
		String errorMessage = ErrorMessages.getErrorMessage( this, errorCode );

		if ( connectionErrorDialog == null ) {

			this.errorCode = ErrorCodeConverter.convertErrorCode( errorCode );

			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder( this, R.style.CompanionUtil_Theme_DialogAlert );
			dlgBuilder.setMessage( errorMessage );
			dlgBuilder.setPositiveButton(
					getResources().getString( getStringResId( "com_ralverio_companionutil_msg_ok" ) ),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dismissErrorDialog();
							finishWithResult( 3, CompanionUtilConnectingActivity.this.errorCode );
						}
					}
			);
			dlgBuilder.setOnCancelListener( new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dismissErrorDialog();
					finishWithResult( 3, CompanionUtilConnectingActivity.this.errorCode );
				}
			} );
			if ( isFinishing() == false ) {
				connectionErrorDialog = dlgBuilder.show();
			}
		}
	}


	private void showSessionError(int errorCode) {
		// Follows the same pattern as showErrorDialog with the detailed message, but first cancels
		// the boot timeout, wake timeout and boot delay so none of them fires behind the dialog.
		String errorMessage = ErrorMessages.getDetailedErrorMessage( this, errorCode );

		if ( sessionErrorDialog == null ) {

			this.errorCode = ErrorCodeConverter.convertErrorCode( errorCode );

			messageHandler.removeMessages( MessageHandler.WHAT_BOOT_TIMEOUT );
			messageHandler.removeMessages( MessageHandler.WHAT_WAKE_TIMEOUT );
			messageHandler.removeMessages( MessageHandler.WHAT_BOOT_DELAY );

			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder( this, R.style.CompanionUtil_Theme_DialogAlert );
			dlgBuilder.setMessage( errorMessage );
			dlgBuilder.setPositiveButton(
					getResources().getString( getStringResId( "com_ralverio_companionutil_msg_ok" ) ),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dismissSessionErrorDialog();
							finishWithResult( 3, CompanionUtilConnectingActivity.this.errorCode );
						}
					}
			);
			dlgBuilder.setOnCancelListener( new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dismissSessionErrorDialog();
					finishWithResult( 3, CompanionUtilConnectingActivity.this.errorCode );
				}
			} );
			if ( isFinishing() == false ) {
				sessionErrorDialog = dlgBuilder.show();
			}
		}
	}


	private void showConfirmDialog() {
		// Shows at most one confirm dialog at a time, after cancelling the boot timers. Types 2
		// and 3 each have their own message. Otherwise the plural message and the two-name layout
		// are used only when both game names are present, and the single form is used when either
		// is null.
		if ( confirmCloseDialog != null )
			return;
		messageHandler.removeMessages( MessageHandler.WHAT_BOOT_TIMEOUT );
		messageHandler.removeMessages( MessageHandler.WHAT_WAKE_TIMEOUT );
		messageHandler.removeMessages( MessageHandler.WHAT_BOOT_DELAY );
		{
			String dialogMessage;
			if ( confirmType == 2 ) {
				dialogMessage = getString( getStringResId( "com_ralverio_companionutil_msg_app_close_and_start_again" ) );
			}
			else if ( confirmType == 3 ) {
				dialogMessage = getString( getStringResId( "com_ralverio_companionutil_msg_suspend_application_conf" ) );
			}
			else {
				dialogMessage = getString( getStringResId( ( gameName != null ) && ( gameName2 != null ) ? "com_ralverio_companionutil_msg_close_following_application_plural_st"
						: "com_ralverio_companionutil_msg_close_following_application_st" ) );
			}

			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder( this, R.style.CompanionUtil_Theme_DialogAlert );
			int layoutId = ( ( ( gameName != null ) && ( gameName2 != null ) ) ? R.layout.companionutil_layout_alert_dialog_game2_confirm
					: R.layout.companionutil_layout_alert_dialog_game_confirm );
			LayoutInflater layoutInflater = (LayoutInflater)this.getSystemService( LAYOUT_INFLATER_SERVICE );
			View dialogView = layoutInflater.inflate( layoutId, null );

			TextView messageTextView = (TextView)dialogView.findViewById( getIdResId( "com_ralverio_companionutil_id_alert_confirm_message_text" ) );
			if ( messageTextView != null ) {
				messageTextView.setText( dialogMessage );
			}
			TextView appTextView = (TextView)dialogView.findViewById( getIdResId( "com_ralverio_companionutil_id_alert_confirm_game_name_text" ) );
			if ( appTextView != null ) {
				appTextView.setText( gameName );
			}
			TextView app2TextView = (TextView)dialogView.findViewById( getIdResId( "com_ralverio_companionutil_id_alert_confirm_game_name2_text" ) );
			if ( app2TextView != null ) {
				app2TextView.setText( gameName2 );
			}
			Button okButton = (Button)dialogView.findViewById( R.id.dialog_permission_positive );
			if ( okButton != null ) {
				okButton.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The isFinishing guard stops a late tap from rerunning the boot after the
						// activity has started to finish.
						if ( isFinishing() == false ) {
							dismissConfirmDialog();
							bootGame();
						}
					}
				} );
			}
			Button cancelButton = (Button)dialogView.findViewById( R.id.dialog_permission_negative );
			if ( cancelButton != null ) {
				cancelButton.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Cancelling notifies the server through sendCancelRequest before the
						// cancel result is returned; back-cancel does the same.
						if ( isFinishing() == false ) {
							dismissConfirmDialog();
							sendCancelRequest();
							closeWithCode( Activity.RESULT_CANCELED );
						}
					}
				} );
			}
			dlgBuilder.setOnCancelListener( new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dismissConfirmDialog();
					sendCancelRequest();
					closeWithCode( Activity.RESULT_CANCELED );
				}
			} );
			dlgBuilder.setView( dialogView );
			confirmCloseDialog = dlgBuilder.show();
		}
	}


	private void sendCancelRequest() {
		// Sends query 29 for the account id from the last boot result. When accountId is 0,
		// because a plain result arrived or there was no result yet, nothing is sent.
		if ( accountId != 0 ) {
			RequestPacket requestPacket = new RequestPacket( accountId );
			sessionService.queryStrings( 29, requestPacket );
		}
	}


	// ================================================================================
	// implements EventListener
	// ================================================================================

	@Override
	public void onEvent(int tag, Object object) {
		// Maps service event tags to handler message kinds: 9 is an update notify, 11 a refresh, 0
		// a connect result, and 1 and 13 boot results. Tag 20 cancels at once without queueing,
		// and other tags are dropped. Posting runs the work on the handler's looper and lets
		// handleMessage apply its finishing and state checks.
		CompanionLog.warning( LOG_TAG, "onResultReady recv[" + tag + "]" );
		Message message = messageHandler.obtainMessage();

		switch( tag ) {
			case 9:
				message.what = MessageHandler.WHAT_SERVER_DATA_UPDATE_NOTIFY;
				break;
			case 11:
				message.what = MessageHandler.WHAT_SERVER_DATA_REFRESH;
				break;
			case 0:
				message.what = MessageHandler.WHAT_CONNECT_RESULT;
				break;
			case 1:
				message.what = MessageHandler.WHAT_BOOT_RESULT;
				break;
			case 13:
				message.what = MessageHandler.WHAT_BOOT_RESULT;
				break;
			case 20:
				closeWithCode( Activity.RESULT_CANCELED );
				return;
			default:
				return;
		}

		message.obj = object;
		messageHandler.sendMessage( message );
	}


	/**
	 * Plain holder for an onActivityResult call that is deferred until the service binds.
	 */
	private static class PendingResult {

		PendingResult(int requestCode, int resultCode, Intent data) {
			this.requestCode = requestCode;
			this.resultCode = resultCode;
			this.data = data;
		}

		int		requestCode;
		int		resultCode;
		Intent	data;
	}


	/**
	 * Dispatches queued events and timers. Every message is dropped if the activity has been
	 * collected, is finishing, or is in state -1.
	 */
	private static class MessageHandler extends Handler {
		/**
		 * Message kinds. The three timeouts and the boot delay are sent delayed and cancelled by
		 * kind with removeMessages.
		 */
		private static final int						WHAT_CONNECT_RESULT					= 1;
		private static final int						WHAT_BOOT_RESULT					= 2;
		private static final int						WHAT_BOOT_DELAY						= 3;
		private static final int						WHAT_CONNECT_TIMEOUT				= 4;
		private static final int						WHAT_BOOT_TIMEOUT					= 5;
		private static final int						WHAT_WAKE_TIMEOUT					= 6;
		private static final int						WHAT_SERVER_RESTING					= 7;
		private static final int						WHAT_SERVER_DATA_UPDATE_NOTIFY		= 8;
		private static final int						WHAT_SERVER_DATA_REFRESH			= 9;

		private final WeakReference<CompanionUtilConnectingActivity>	activityRef;


		public MessageHandler(CompanionUtilConnectingActivity activity) {
			this.activityRef = new WeakReference<CompanionUtilConnectingActivity>( activity );
		}


		@Override
		public void handleMessage(Message message) {
			CompanionLog.warning( LOG_TAG, "what[" + message.what + "]" );
			CompanionUtilConnectingActivity activity = activityRef.get();
			if ( activity == null ) {
				return;
			}

			if ( activity.isFinishing() ) {
				return;
			}

			if ( activity.connectionState == -1 ) {
				return;
			}

			ResultOptionMessage resultOption;
			switch( message.what ) {
				// Connect results fall through to handleBootResponse after the switch, as do the
				// synthetic failures built for the wake and resting cases.
				case WHAT_CONNECT_RESULT:
					break;
				case WHAT_BOOT_RESULT:
					activity.onBootResult( message.obj );
					return;
				case WHAT_BOOT_DELAY:
					if ( activity.connectionState == 5 ) {
						activity.closeWithCode( Activity.RESULT_OK );
						return;
					}
					return;
				case WHAT_CONNECT_TIMEOUT:
					activity.handleError( message.what );
					return;
				case WHAT_BOOT_TIMEOUT:
					// On boot timeout in state 4, this sends query 16 and discards any queued boot
					// result. It then feeds a synthetic ObstructionMessage built from 2050 into
					// onBootResult, so the normal result path reports the failure.
					if ( activity.connectionState == 4 ) {
						activity.sessionService.queryStrings( 16, null );
						activity.messageHandler.removeMessages( WHAT_BOOT_RESULT );
						message.obj = new ObstructionMessage( 2050 );
						activity.onBootResult( message.obj );
						return;
					}
					return;
				case WHAT_WAKE_TIMEOUT:
					// While waiting for the server, this is an ordinary timeout error.
					if ( activity.connectionState == 0 ) {
						activity.handleError( message.what );
						return;
					}
					// During session setup, this sends query 5, drops any queued connect result
					// and substitutes a ResultOptionMessage built from 2051 for
					// handleBootResponse.
					if ( activity.connectionState == 2 ) {
						activity.sessionService.queryStrings( 5, null );
						activity.messageHandler.removeMessages( WHAT_CONNECT_RESULT );
						resultOption = new ResultOptionMessage( 2051, 0 );
						message.obj = resultOption;
						break;
					}
					return;
				case WHAT_SERVER_RESTING:
					if ( activity.connectionState == 0 ) {
						activity.handleError( message.what );
						return;
					}
					// Same as the wake timeout during session setup, but the substituted
					// ResultOptionMessage is built from 2050.
					if ( activity.connectionState == 2 ) {
						activity.sessionService.queryStrings( 5, null );
						activity.messageHandler.removeMessages( WHAT_CONNECT_RESULT );
						resultOption = new ResultOptionMessage( 2050, 0 );
						message.obj = resultOption;
						break;
					}
					return;
				case WHAT_SERVER_DATA_UPDATE_NOTIFY:
					activity.onServerDataUpdate( message.obj );
					return;
				case WHAT_SERVER_DATA_REFRESH:
					activity.onServerDataRefresh( message.obj );
					return;
				default:
					return;
			}
			activity.handleBootResponse( message.obj );
		}
	}

}
