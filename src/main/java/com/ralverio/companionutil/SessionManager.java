/*
 * Runs a socket session as four cooperating threads around two queues. Callers put numbered
 * Commands into commandQueue through the request methods, and CommandThread broadcasts each to
 * every registered Process handler. DispatcherThread reads raw packets from the SocketManager,
 * wraps each by its type field and queues it in packetQueue. SendThread passes each queued packet
 * to every handler's onPacket, and PollingThread queues a client-status command every ten seconds.
 * setSessionInfo should come before startSession, since the callback is read when the threads
 * start and reports a failed connect.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 非同期機能を持った状態遷移制御クラス
 */
public class SessionManager {
	
	/**
	 * Worker threads are recreated on every startSession; these fields hold the latest set.
	 */
	private DispatcherThread	dispatcherThread	= null;
	private SendThread			sendThread			= null;
	private PollingThread		pollingThread		= null;
	private CommandThread		commandThread		= null;
	
	private PacketHandler	sessionInfo;
	
	/**
	 * Shared running flag checked at the top of every thread loop; the same object is given to the
	 * SocketManager before the workers start.
	 */
	private final SocketState		sessionState		= new SocketState();
	
	private final Process		loginProcessor	= new ProcLogin();
	private final Process		gameBootProcessor	= new ProcGameBoot();
	private final Process		oskProcessor		= new ProcOsk();
	private final Process		statusProcessor	= new ProcStatus();
	private final ProcStandby	standbyProcessor	= new ProcStandby();
	private final ProcRemoteControl		remoteControlProcessor	= new ProcRemoteControl();
	private final ProcSecondScreen		secondScreenProcessor	= new ProcSecondScreen();
	private final ProcCommentViewer		commentViewerProcessor	= new ProcCommentViewer();
	private final ProcPAccs		paccsProcessor	= new ProcPAccs();
	
	/**
	 * Fixed handler order; every command and packet is offered to each handler in this order, and
	 * each handler also receives this list as its siblings.
	 */
	private ArrayList<Process>	handlers;
	/**
	 * Settings read from the callback when CommandThread starts; stays null if no callback was
	 * set, and is passed to the connection either way.
	 */
	private EncryptSettings loginResult = null;
	
	private SocketManager	connection				= null;
	/**
	 * Received packets waiting for SendThread; capped at 100, so the dispatcher's put blocks when
	 * the consumer falls behind, while commandQueue has no cap.
	 */
	private LinkedBlockingQueue<PacketBase>	packetQueue				= new LinkedBlockingQueue<PacketBase>(100);
	private LinkedBlockingQueue<Command>	commandQueue			= new LinkedBlockingQueue<Command>();

	/**
	 * コンストラクタ
	 * 
	 */
	SessionManager( String ip_str, int port ) {
		sessionState.init();
		handlers	= new ArrayList<Process>();
		handlers.add(loginProcessor);
		handlers.add(gameBootProcessor);
		handlers.add(oskProcessor);
		handlers.add(statusProcessor);
		handlers.add(standbyProcessor);
		handlers.add(remoteControlProcessor);
		handlers.add(secondScreenProcessor);
		handlers.add(commentViewerProcessor);
		handlers.add(paccsProcessor);
		connection	= new SocketManager( ip_str, port );
		// Each handler is first sent command -1 with null data, then wired to the shared list and
		// connection; the connection gets the same list as its processors.
		for ( Process handler : handlers ) {
			handler.onCommand( -1, null );
			handler.siblings	= handlers;
			handler.connection	= connection;
		}
		connection.processors	= handlers;
	}

	/**
	 * スレッド処理開始要求
	 * 
	 */
	void startSession() {
		// Closes any previous connection, discards commands queued before this call, including a
		// pending stop, and starts a fresh CommandThread that brings up the other threads;
		// failures are only logged.
		try {
			/* スレッド処理を全て停止させる（connectを持つスレッドをスレッド終了で代用） */
			DebugLog.logInfo("startSession start");
			connection.close(null);
			commandQueue.clear();
			commandThread	= new CommandThread();
			commandThread.start();
		} 
		catch ( Exception e ) {
			DebugLog.logError( e.getClass() + " : " + e.getMessage() );
		}
	}
	/**
	 * 処理停止要求
	 * 
	 */
	void requestStopSession() {
		try {
			DebugLog.logInfo("stopSession start");
			// Every handler sees code 301 first; CommandThread then shuts output and closes the
			// connection.
			commandQueue.put( new Command( 301, null ) );
		}
		catch ( Exception e ) {
			DebugLog.logError( e.getClass() + " : " + e.getMessage() );
		}
	}
	
	/**
	 * スタンバイ要求
	 * 
	 */
	void requestStandby(long value) {
		try {
			DebugLog.logInfo("standbyRequest start");
			// The long is boxed as the payload; CommandThread waits 500 ms after broadcasting it
			// when positive, so requestStandby(1) pauses the command loop and requestStandby(0)
			// does not.
			commandQueue.put( new Command( 600, value ) );
		}
		catch ( Exception e ) {
			DebugLog.logError( e.getClass() + " : " + e.getMessage() );
		}
	}
	
	/**
	 * コールバックを各処理と接続に設定する
	 */
	void setSessionInfo( PacketHandler session_info ) {
		/* コールバックを呼び出し用インターフェースに保持する */
		this.sessionInfo	= session_info;
		// A later call replaces the callback for the handlers and the connection, but loginResult
		// is only read when CommandThread starts.
		for (Process handler : handlers) {
			handler.callback	= sessionInfo;
		}
		connection.setConnectionListener(sessionInfo);
	}

	/**
	 * ゲームブート2要求
	 * 
	 */
	void requestGameBoot2( Object data ) {
		try {
			DebugLog.logInfo("gameBoot2 start");
			commandQueue.put( new Command( 201, data ) );
		}
		catch ( Exception e ) {
			DebugLog.logError( e.getClass() + " : " + e.getMessage() );
		}
	}

	/**
	 * ゲームブート要求
	 * 
	 */
	void requestGameBoot( ArrayList<String> data ) {
		// Like every request method, this only queues a Command; the work happens on CommandThread
		// as each handler sees the code, and an interrupted put is logged and the request lost.
		try {
			DebugLog.logInfo("gameBoot start");
			commandQueue.put( new Command( 200, data ) );
		}
		catch ( Exception e ) {
			DebugLog.logError( e.getClass() + " : " + e.getMessage() );
		}
	}
	
	/**
	 * ログインのリトライ要求
	 * 
	 */
	void requestRetryLogin() {
		try {
			DebugLog.logInfo("retryLogin start");
			commandQueue.put( new Command( 303, null ) );
		}
		catch ( Exception e ) {
			DebugLog.logError( e.getClass() + " : " + e.getMessage() );
		}
	}

	/**
	 * 文言変更要求
	 * 
	 */
	void requestOskChangeString( Object data ) {
		try {
			DebugLog.logInfo("oskChgStr start");
			commandQueue.put( new Command( 401, data ) );
		}
		catch ( Exception e ) {
			DebugLog.logError( e.getClass() + " : " + e.getMessage() );
		}
	}

	/**
	 * ログアウト要求
	 * 
	 */
	void requestLogout() {
		try {
			DebugLog.logInfo("logout start");
			commandQueue.put( new Command( 304, null ) );
		}
		catch ( Exception e ) {
			DebugLog.logError( e.getClass() + " : " + e.getMessage() );
		}
	}

	/**
	 * OSK操作要求
	 * 
	 */
	void requestOskControl( Object data) {
		try {
			DebugLog.logInfo("oskControl start");
			commandQueue.put( new Command( 402, data ) );
		}
		catch ( Exception e ) {
			DebugLog.logError( e.getClass() + " : " + e.getMessage() );
		}
	}
	
	/**
	 * リモートコントロール要求
	 * 
	 */
	void requestRemoteControl( Object data) {
		try {
			DebugLog.logInfo("remoteControlRequest start");
			commandQueue.put( new Command( 500, data ) );
		}
		catch ( Exception e ) {
			DebugLog.logError( e.getClass() + " : " + e.getMessage() );
		}
	}
	
	/**
	 * ゲームブートリセット要求
	 * 
	 */
	void requestGameBootReset() {
		try {
			DebugLog.logInfo("gameBootReset start");
			commandQueue.put( new Command( 203, null ) );
		}
		catch ( Exception e ) {
			DebugLog.logError( e.getClass() + " : " + e.getMessage() );
		}
	}

	/**
	 * ブートダイアログキャンセル2要求
	 * 
	 */
	void requestBootDialogCancel2( Object data ) {
		try {
			DebugLog.logInfo("bootDialogCancel2 start");
			commandQueue.put( new Command( 204, data ) );
		}
		catch ( Exception e ) {
			DebugLog.logError( e.getClass() + " : " + e.getMessage() );
		}
	}

	/**
	 * OSK開始要求
	 * 
	 */
	void requestOskStart() {
		try {
			DebugLog.logInfo("oskStart start");
			commandQueue.put( new Command( 400, null ) );
		}
		catch ( Exception e ) {
			DebugLog.logError( e.getClass() + " : " + e.getMessage() );
		}
	}

	/**
	 * コメントビューワ開始要求
	 * 
	 */
	void requestCommentViewerStart( Object data ) {
		try {
			DebugLog.logInfo("commentViewerStartRequest start");
			commandQueue.put( new Command( 100, data ) );
		}
		catch ( Exception e ) {
			DebugLog.logError( e.getClass() + " : " + e.getMessage() );
		}
	}
	
	/**
	 * スタンバイリセット要求
	 * 
	 */
	void requestStandbyReset() {
		try {
			DebugLog.logInfo("standbyResetRequest start");
			commandQueue.put( new Command( 601, null ) );
		}
		catch ( Exception e ) {
			DebugLog.logError( e.getClass() + " : " + e.getMessage() );
		}
	}
	
	/**
	 * コメントビューワイベント
	 * 
	 */
	void requestCommentViewerEvent( Object data ) {
		try {
			DebugLog.logInfo("commentViewerEvent start");
			commandQueue.put( new Command( 101, data ) );
		}
		catch ( Exception e ) {
			DebugLog.logError( e.getClass() + " : " + e.getMessage() );
		}
	}

	/**
	 * クライアントステータス送信
	 * 
	 */
	void requestClientStatus() {
		try {
			DebugLog.logInfo("sendClientStatus start");
			// PollingThread calls this every ten seconds, so command 10 shows up in the queue
			// periodically while the session runs.
			commandQueue.put( new Command( 10, null ) );
		}
		catch ( Exception e ) {
			DebugLog.logError( e.getClass() + " : " + e.getMessage() );
		}
	}
	
	/**
	 * コメントビューワ送信コメント
	 * 
	 */
	void requestCommentViewerSendComment( Object data ) {
		try {
			DebugLog.logInfo("commentViewerSendComment start");
			commandQueue.put( new Command( 102, data ) );
		}
		catch ( Exception e ) {
			DebugLog.logError( e.getClass() + " : " + e.getMessage() );
		}
	}
	
	/**
	 * PAccsサービス開始
	 * 
	 */
	void requestPAccsStart( Object data ) {
		try {
			DebugLog.logInfo("pAccsStartRequest start");
			commandQueue.put( new Command( 700, data ) );
		}
		catch ( Exception e ) {
			DebugLog.logError( e.getClass() + " : " + e.getMessage() );
		}
	}
	
	/**
	 * セッションの接続状態を返す
	 * 
	 */
	boolean isSessionActive() {
		// Asks the connection, not sessionState.
		return connection.isAlive();
	}
	
	/**
	 * PAccsイベント
	 * 
	 */
	void requestPAccsEvent( Object data ) {
		try {
			DebugLog.logInfo("pAccsEvent start");
			commandQueue.put( new Command( 701, data ) );
		}
		catch ( Exception e ) {
			DebugLog.logError( e.getClass() + " : " + e.getMessage() );
		}
	}
	
	/**
	 * PAccs送信コメント
	 * 
	 */
	void requestPAccsSendComment( Object data ) {
		try {
			DebugLog.logInfo("pAccsSendCommentRequest start");
			commandQueue.put( new Command( 702, data ) );
		}
		catch ( Exception e ) {
			DebugLog.logError( e.getClass() + " : " + e.getMessage() );
		}
	}

	/**
	 * CommandThread
	 * 
	 */
	final class CommandThread extends Thread {
		
		@Override
		public final void run() {
			DebugLog.logInfo("CommandThread start");
			try {
				/* 第二画面アプリセットアップ（サーバからの送信情報を通知しながら各スレッドをスタートさせる） */
				startSessionInternal();
				
				// take blocks until a request arrives, so a change in sessionState is seen only
				// after the next command; each handler decides for itself which codes to act on.
				while ( sessionState.isRunning() == true ) {
					Command command_item = commandQueue.take();
					int command_id = command_item.getCode();
					Object command_data = command_item.getPayload();
					DebugLog.logDebug( "CommandThread take command[" + command_id + "]" );
					for ( Process handler : handlers ) {
						handler.onCommand( command_id, command_data );
					}
					
					// Handlers have already seen 301; when the connection is alive, output is shut
					// down and the thread waits 200 ms before the close.
					if ( command_id == 301 ) {
						/* セッション終了(アプリ終了等) */
						if ( connection.isAlive() == true ) {
							connection.shutdownOutput();
							sleep(200);
						}
						connection.close(this);
					}
					else if ( command_id == 600 ) {
						/* スタンバイ発行 */
						if ( command_data != null && command_data instanceof Long ) {
							// A non-Long payload skips the wait, though the handlers have already
							// received it.
							long deadline = (Long)command_data;
							if ( deadline > 0 ) {
								/* デッドライン指定時は500ms待つ */
								sleep(500);
							}
						}
					}
				}
			}
			catch ( InterruptedException e ) {
				DebugLog.logInfo("CommandThread InterruptedException = "+e.getMessage());
			}
			catch ( Exception e ) {
				DebugLog.logInfo("CommandThread "+ e.getClass()+" = " + e.getMessage());
			}
			// However the loop ends, the connection is closed with this thread as the argument.
			connection.close(this);
		}
		
		/**
		 * Login code 302 goes out only when the callback supplies settings with encryption enabled
		 * and a level other than -1; with no callback the connection receives null settings.
		 */
		private void startSessionInternal() {
			DebugLog.logInfo("startSessionInternal start");
			if ( sessionInfo != null ) {
				loginResult = sessionInfo.getListener();
				//暗号化が有効でかつ設定が反映されている場合にはログインを実行する
				if ( loginResult != null && loginResult.isEncryptEnabled() && loginResult.getLevel() != -1 ) {
					loginProcessor.onCommand(302, loginResult.getLevel());	
				}
			}
			//connectの前にSocketManagerに暗号化フラグを送る
			connection.setEncryptSettings(loginResult);
			connection.setSocketState(sessionState);
			
			dispatcherThread	= new DispatcherThread();
			sendThread			= new SendThread();
			pollingThread		= new PollingThread();

			// The running CommandThread is included, so the connection is given all four session
			// threads.
			ArrayList<Thread> threads = new ArrayList<Thread>();
			threads.add(dispatcherThread);
			threads.add(sendThread);
			threads.add(pollingThread);
			threads.add(commandThread);
			connection.setThreads(threads);
			
			dispatcherThread.start();
			sendThread.start();
			pollingThread.start();
		}
	}

	/**
	 * PollingThread
	 * 
	 */
	final class PollingThread extends Thread {
		@Override
		public final void run() {
			// The first status command is queued at once, then every 10 s; an interrupted sleep
			// ends the thread, otherwise it stops only when isRunning is false at the loop top.
			while ( sessionState.isRunning() == true ) {
				try {
					requestClientStatus();
					sleep(10000);
				}
				catch ( InterruptedException e ) {
					DebugLog.logInfo("PolingThread Exception = " + e + "[" + e.getMessage() + "]");
					break;
				}
			}
		}
	}

	/**
	 * DispatcherThread
	 * 
	 */
	final class DispatcherThread extends Thread {

		@Override
		public final void run() {
			DebugLog.logInfo("start DispatcherThread");
			
			// Fixed 5 KB receive buffer reused for every read; a negative count from receive ends
			// the loop.
			byte[] recv_bytes	= new byte[5 * 1024];
			
			if ( connection.connect() ) {
				while(sessionState.isRunning() == true) {
					try {
						PacketBase recv_packet	= null;
						int check_size	= connection.receive(recv_bytes);
						if ( check_size < 0 ) {
							break;
						}
						DebugLog.logInfo( "Recv: packet any" );

						// Each read is treated as one whole packet and copied into a new buffer of
						// exactly check_size, so the reused receive buffer is never shared; a read
						// shorter than the 8-byte length-and-type header ends the loop.
						if (check_size >= 8) {
							ByteBuffer recv_data = ByteBuffer.allocate(check_size);
							recv_data.put(ByteBuffer.wrap(recv_bytes, 0, check_size));
							recv_data.order(ByteOrder.LITTLE_ENDIAN);

							// The int at offset 4 picks the wrapper class; e.g. 12 bytes with type
							// 18 become a ServerStatusPacket. Types 3 and 9 are only logged and
							// unknown types are dropped.
							int type = recv_data.getInt(4);
							switch (type) {
							case 7:
								DebugLog.logInfo( "Recv: packet LoginResult" );
								recv_packet = new ResultOptionMessage(recv_data);
								break;
							case 11:
								DebugLog.logInfo( "Recv: packet BootResult" );
								recv_packet = new ResultMessage(recv_data);
								break;
							case 43:
								DebugLog.logInfo( "Recv: packet CommentViewerStartResult" );
								recv_packet = new ResultInfoMessage(recv_data);
								break;
							case 35:
								DebugLog.logInfo( "Recv: packet LogoutResult" );
								recv_packet = new IdRequest(recv_data);
								break;
							case 13:
								DebugLog.logInfo( "Recv: packet PacketOSKStartResult" );
								recv_packet = new TextInputResponse(recv_data);
								break;
							case 24:
								DebugLog.logInfo( "Recv: packet ScreenStatus" );
								recv_packet = new StatusMessage(recv_data);
								break;
							case 14:
								DebugLog.logInfo( "Recv: packet PacketOSKChangeStrings" );
								recv_packet = new TextEditMessage(recv_data);
								break;
							case 46:
								DebugLog.logInfo( "Recv: packet CommentViewerNewComment2" );
								recv_packet = new CommentInfoResponse(recv_data);
								break;
							case 44:
								DebugLog.logInfo( "Recv: packet commentViewerNewComment" );
								recv_packet = new CommentInfo(recv_data);
								break;
							case 54:
								DebugLog.logInfo( "Recv: packet PAccsNewComment" );
								recv_packet = new OnlineUserInfo(recv_data);
								break;
							case 56:
								DebugLog.logInfo( "Recv: packet PAccsEvent" );
								recv_packet = new TypeInfoRequest(recv_data);
								break;
							case 59:
								DebugLog.logInfo( "Recv: packet PAccsSendCommentResult" );
								recv_packet = new ResultMsgIdMessage(recv_data);
								break;
							case 53:
								DebugLog.logInfo( "Recv: packet PAccsStartResult" );
								recv_packet = new RoomNameMessage(recv_data);
								break;
							case 18:
								DebugLog.logInfo( "Recv: packet ServerStatus" );
								recv_packet = new ServerStatusPacket(recv_data);
								break;
							case 27:
								DebugLog.logInfo( "Recv: packet StandbyResult" );
								recv_packet = new StandbyPacket(recv_data);
								break;
							case 16:
								DebugLog.logInfo( "Recv: packet OSKControl" );
								recv_packet = new TokenRequest(recv_data);
								break;
							case 48:
								DebugLog.logInfo( "Recv: packet CommentViewerEvent" );
								recv_packet = new TypeInfoMessage(recv_data);
								break;
							case 37:
								DebugLog.logInfo( "Recv: packet BootResult2" );
								recv_packet = new ObstructionMessage(recv_data);
								break;
							case 3:
								DebugLog.logInfo( "Recv: packet BufferSizeResult" );
								break;
							case 9:
								DebugLog.logInfo( "Recv: packet ScreenShotResult" );
								break;
							case 1868784496:
								DebugLog.logInfo( "Recv: packet shello" );
								recv_packet = new SerializedBufferMessage(recv_data);
								break;
							case 22:
								DebugLog.logInfo( "Recv: packet HttpdStatus" );
								recv_packet = new PortStatusMessage(recv_data);
								break;
							default:
								break;
							}
						} else {
							break;
						}
						// put blocks while 100 packets are waiting; a constructor's
						// CompanionException is caught below, so a malformed packet is skipped and
						// reading continues.
						if (recv_packet != null) {
							packetQueue.put(recv_packet);
						}
					}
					catch ( InterruptedException e ) {
						// An interrupt is only logged and the loop keeps reading.
						DebugLog.logInfo("DispatcherThread InterruptedException = " + e + "[" + e.getMessage() + "]");
					}
					catch ( CompanionException e ) {
						DebugLog.logInfo("DispatcherThread PacketCreateException");
					}
				}
			} else {
				// A failed connect is reported to the callback as a ResultOptionMessage built from
				// 2050 and 0, and the thread then closes the connection.
				sessionInfo.handle(new ResultOptionMessage(2050, 0));
			}
			connection.close(this);
		}
	}

	/**
	 * SendThread
	 * 
	 */
	final class SendThread extends Thread {

		@Override
		public final void run() {
			DebugLog.logInfo( "SendThread start" );
			try {
				// On false the method returns from inside try, so this thread never reaches the
				// close at the end of run.
				if ( connection.connect() == false ) {
					return;
				}
				// Code 300 goes to the login handler alone, before any queued packet is handled.
				loginProcessor.onCommand(300, null);
				while (sessionState.isRunning() == true) {
					// Consumes the packets DispatcherThread queued and offers each to every
					// handler's onPacket in list order.
					PacketBase send_packet = packetQueue.take();
					DebugLog.logDebug("packet take id[" + send_packet.getId() + "]");
	                for (Process handler : handlers) {
	                    handler.onPacket(send_packet);	
	                }
				}
			}
			catch ( InterruptedException e ) {
				DebugLog.logInfo("SendThread InterruptedException = " + e.getMessage());
			}
			catch ( Exception e ) {
				DebugLog.logInfo("SendThread " + e.getClass() + " = " + e.getMessage());
			}
			connection.close(this);
		}
	}
}
