package com.alnevo.btbut;

import ads.AdmanActivity;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.widget.Toast;

import com.google.gson.Gson;
import com.alnevo.btbutfree.BuildConfig;
import com.alnevo.btbutfree.R;

import ext.tasker.intent.api.TaskerRequest;

import handlers.MediaButtonReceiver;
import handlers.VolumeButtonObserver;
import handlers.ScreenStateReceiver;

import headset.HeadsetService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import pelmeto.NLService;
import pelmeto.MenuGroup;

import albezo.TtsRequests;

import state.GlobalState;
import state.MenuPathType;

import tts.TTSService;
import tts.TtsRequest;

import torvilin.Action;

import wired.HeadsetStateBroadcastReceiver;

public class MainHandlerService extends Service implements
	AudioManager.OnAudioFocusChangeListener, TextToSpeech.OnInitListener
{
	private Context serviceContext;
	private MediaPlayer beepOn;
	private MediaPlayer beepOff;
	/**
	 * True from startSbhMenu until stopSbh; start_sbh reads it to decide whether to resume the
	 * menu where it was or rebuild it.
	 */
	private boolean sbhActive;
	
	/**
	 * While set, media-session key presses are only reported as "welcomeInitData" local broadcasts
	 * and never start a command.
	 */
	private boolean testMode;

	//Text-To-Speech
	private TextToSpeech tts;
	boolean ttsReady = false;
	/**
	 * Holds at most one text awaiting engine initialisation; a newer request overwrites it and
	 * onInit speaks it once ready.
	 */
	String pendingSpeech = "";

	/**
	 * The current command; speak and the utterance listener read it after onStartCommand has
	 * returned, so it must be set before either runs.
	 */
	String todo;
	String caller;
	String textToSpeak;
	AudioManager audioManager;
	int keyCode;
	GlobalState globalState;
	private PowerManager powerManager;
	private PowerManager.WakeLock wakeLock;
	ScreenStateReceiver screenReceiver;
	long wakeLockStartMillis;
	VolumeButtonObserver volumeObserver;
	MenuGroup startMenu;
	MenuGroup modMenu;
	MenuGroup currentMenu;
	Action currentItem;
	Action modItem;
	/**
	 * Index into currentMenu.children, ranging from 0 to children.size(); the value equal to size
	 * is an extra slot that announces going back or exiting instead of naming an item.
	 */
	int menuPosition;
	/**
	 * Stack of child indexes leading from startMenu to currentMenu, saved to preferences as JSON
	 * on each push or pop so the position can be restored later.
	 */
	ArrayList<Integer> menuPath;
	/**
	 * When 1, a play or pause key cancels autoplay instead of selecting the current menu item.
	 */
	int autoplayState;
	/**
	 * Bit flags returned by the menu actions; while bit 1 is set, prev and next move through the
	 * menu, otherwise they go to the current item's own prev and next.
	 */
	int sbhState;
	String lastTodo;
	MediaSession mediaSession;
	boolean modMode;

	// registers the receivers for media buttons
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void registerMediaButton()
	{
		//receiver may be already registered, unregister first
		unregisterMediaButton();
		{
			// Lollipop and later use a media session; older releases register the
			// MediaButtonReceiver component with the AudioManager.
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				{
					// play a silent clip before activating the media session
					final MediaPlayer silentPlayer = MediaPlayer.create (this, R.raw.silent_sound);
					if(silentPlayer != null) {
						//this should be called when media file ends
						silentPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mPlayer) {
								// Releasing in the completion callback frees the player only after
								// the clip has finished playing.
								silentPlayer.release();
							}
						});
						silentPlayer.start();
					}
				}

				String sessionId="btBut";
				mediaSession = new MediaSession(getApplicationContext(),sessionId);
				// Without FLAG_HANDLES_MEDIA_BUTTONS the session would not be offered the key
				// events that the callback below turns into commands.
				mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS |
						MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);

				mediaSession.setCallback(new MediaSession.Callback() {
					@Override
					public boolean onMediaButtonEvent(Intent mediaButtonIntent)
					{
						KeyEvent event=mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
						Intent i = new Intent(getApplicationContext(), MainHandlerService.class);
						// Only key releases act, so a single press, which delivers both a down and
						// an up event, produces exactly one command.
						if (event.getAction()==KeyEvent.ACTION_UP)
						{
							int pressedKey=event.getKeyCode();
							if (KeyEvent.KEYCODE_MEDIA_PLAY==pressedKey)
							{
								if(testMode)
								{
									LocalBroadcastManager.getInstance(serviceContext).sendBroadcast(new Intent("welcomeInitData")
											.putExtra("type","button").putExtra("data","play"));
								}
								else
								{
									// Play and pause behave the same: with autoplay pending the
									// press cancels it and clears the flag here, otherwise it
									// selects the current item.
									if (autoplayState==1)
									{
										i.putExtra("todo","cancel_autoplay");
										autoplayState=0;
									}
									else
										i.putExtra("todo","choose_sbh");
									getApplicationContext().startService(i);
								}
								
							}
							if (KeyEvent.KEYCODE_MEDIA_PAUSE==pressedKey)
							{
								if(testMode)
								{
									LocalBroadcastManager.getInstance(serviceContext).sendBroadcast(new Intent("welcomeInitData")
											.putExtra("type","button").putExtra("data","pause"));
								}
								else
								{
									if (autoplayState==1)
									{
										i.putExtra("todo", "cancel_autoplay");
										autoplayState=0;
									}
									else
										i.putExtra("todo", "choose_sbh");
									getApplicationContext().startService(i);
								}
								
							}
							if (KeyEvent.KEYCODE_MEDIA_PREVIOUS==pressedKey)
							{
								if (testMode)
								{
									LocalBroadcastManager.getInstance(serviceContext).sendBroadcast(new Intent("welcomeInitData")
											.putExtra("type","button").putExtra("data","prev"));
								}
								else
								{
									// By default the previous key moves forward through the menu
									// and the next key moves backward; the reverse navigation
									// setting swaps them back.
									if (globalState.isReverseNavDir())
										i.putExtra("todo", "prev_sbh");
									else
										i.putExtra("todo", "next_sbh");
									getApplicationContext().startService(i);
								}
								
							}
							if (KeyEvent.KEYCODE_MEDIA_NEXT==pressedKey)
							{
								if (testMode)
								{
									LocalBroadcastManager.getInstance(serviceContext).sendBroadcast(new Intent("welcomeInitData")
											.putExtra("type","button").putExtra("data","next"));
								}
								else
								{
									// Mirror of the previous-key branch: next_sbh is sent only
									// when the reverse navigation setting is on.
									if (globalState.isReverseNavDir())
										i.putExtra("todo", "next_sbh");
									else
										i.putExtra("todo", "prev_sbh");
									getApplicationContext().startService(i);
								}
								
							}
						}
						return false;
					}
				});
				// The session reports itself as playing so it stays a candidate for media button
				// routing while the menu is in use.
				PlaybackState state=new PlaybackState.Builder()
						.setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE |
								PlaybackState.ACTION_PLAY_PAUSE).setState(PlaybackState.STATE_PLAYING, 0,1.0f).build();
				mediaSession.setPlaybackState(state);
				mediaSession.setActive(true);
			}
			else
			{
				ComponentName receiver=new ComponentName(getPackageName(), MediaButtonReceiver.class.getName());
				audioManager.registerMediaButtonEventReceiver(receiver);
			}
		}
	}
	
	private void performCurrentItem(int from_short_press)
	{
		// An empty menu does nothing, leaving currentItem as it was.
		if (currentMenu.children.size() > 0)
		{
			try
			{
				currentItem = currentMenu.children.get(menuPosition);
			}
			catch (Exception e)
			{
				// Falls back to the first child when menuPosition is out of range, for example
				// when it sits on the back or exit slot equal to children.size() or a restored
				// position exceeds the list.
				currentItem = currentMenu.children.get(0);
			}
			// Bits are tested in order: 1 without 4 only announces the name, 4 runs action with
			// mode 5, and 2 alone calls next. For example type 3 (1 and 2) is only announced,
			// while type 5 (1 and 4) runs its action.
			if (((currentItem.type&1)==1) && ((currentItem.type&4)==0)) // audio cue
				TtsRequests.sendRequest(this, currentItem.tts_id, currentItem.name, from_short_press);
			else if ((currentItem.type&4)==4) // audio cue plus selectable
				sbhState=currentItem.action(getApplicationContext(),5);
			else if ((currentItem.type&2)==2) // only selectable
				sbhState=currentItem.next(getApplicationContext());
		}
	}
	
	private void speak(String text)
	{
		// Each call made before the engine is ready starts a TextToSpeech instance, except while
		// stopping, and shuts down the one before it. Only the latest text is kept as pending.
		if (!ttsReady && !"stop".equals(todo))
		{
			if (tts!=null)
				tts.shutdown();
			// The service itself is the OnInitListener, so onInit runs later and sets ttsReady
			// before pendingSpeech is spoken.
			tts = new TextToSpeech(this,this);
		}
		
		if (ttsReady)
		{
			HashMap<String, String> speechParams = new HashMap<>();
			// This utterance ID is the one the progress listener in onInit matches before touching
			// audio focus.
			speechParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, 
					"SmartBluetoothHeadsetTTS");
			
			requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
			
			// QUEUE_FLUSH drops anything still queued or speaking, so a newer request cuts off the
			// current one.
			tts.speak(text,TextToSpeech.QUEUE_FLUSH,speechParams);
			pendingSpeech = "";
		}
		else
		{
			//save text and let tts be initialized by onInit
			pendingSpeech = text;
		}
	}
	
	@Override
	public void onInit(int status)
	{
		//TTS service started ok
		if(status==TextToSpeech.SUCCESS)
		{
			// The engine is always set to English, matching the English time phrases built in
			// speakTime.
			tts.setLanguage(Locale.ENGLISH);
			
			
			tts.setOnUtteranceProgressListener(new UtteranceProgressListener()
			{
				@Override
				public void onDone(String utteranceId)
				{
					if ("SmartBluetoothHeadsetTTS".equals(utteranceId))
					{
						// During a menu session focus is kept after the utterance ends so button
						// navigation continues; for every other command it is given back.
						if ("start_sbh".equals(todo))
						{
							if (!"".equals(lastTodo))
							{
								currentMenu.children.get(menuPosition);
							}
						}
						else
						{
							abandonAudioFocus();
						}
					}
				}
	
				@Override
				public void onError(String utteranceId)
				{
					if ("SmartBluetoothHeadsetTTS".equals(utteranceId))
					{
						abandonAudioFocus();
					}	
				}
	
				@Override
				public void onStart(String utteranceId)
				{
					if ("SmartBluetoothHeadsetTTS".equals(utteranceId))
					{
						requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
					}
				} 
			});
			
				
			// Set before flushing pendingSpeech so the speak call below takes the ready branch and
			// does not create another engine.
			ttsReady = true;
			
			if (!"".equals(pendingSpeech))
			{
				speak(pendingSpeech);
			}
		}
		//TTS service failed to start
		else if(status==TextToSpeech.ERROR)
		{
			// The engine stays not ready, so the next speak call creates a fresh instance and
			// tries again.
			ttsReady = false;
				
			Toast.makeText(this, getString(R.string.tts_failed),
				Toast.LENGTH_LONG).show();
			
			return;
		}
	}

	private void sendMediaKey(String name, int action)
	{
		// Both events share one timestamp; a down event followed by an up event is delivered as
		// one complete key press.
		long eventTime = SystemClock.uptimeMillis(); 
		Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON,null);
		Intent upIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
		KeyEvent downEvent = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, action, 0); 
		KeyEvent upEvent = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP, action, 0);
		// The name "system" leaves the intents without a package so any media button receiver may
		// get them; otherwise only the chosen player's package receives them.
		if (!"system".equals(name))
		{
			downIntent.setPackage(name);
			upIntent.setPackage(name);
		}
		
		downIntent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent);
		
		// The down broadcast is sent before the up broadcast, the order a receiver needs to see a
		// full key press.
		sendOrderedBroadcast(downIntent,null);
		upIntent.putExtra(Intent.EXTRA_KEY_EVENT,upEvent);
		sendOrderedBroadcast(upIntent,null);
	}
	
	private void unregisterMediaButton()
	{
		ComponentName receiver=new ComponentName(getPackageName(), 
		MediaButtonReceiver.class.getName());
		
		try
		{
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
			{
				// Releasing the session removes it from media button routing; if no session exists
				// yet, the exception is caught and ignored.
				mediaSession.release();
			}
			else
			{
				audioManager.unregisterMediaButtonEventReceiver(receiver);
			}
		}
		catch(Exception e)
		{
		}
	}

	@Override
	public IBinder onBind(Intent intent){return null;}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		new BtServiceController(this);

		//copy these to members for use by doActions later
		todo = intent.getStringExtra("todo");
		if (todo==null)
			todo="";

		
				
		caller=intent.getStringExtra("caller");
		if (caller==null)
			caller="";
		
		globalState = (GlobalState)getApplicationContext();
		audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		String appToControl;
		
		// play_pause, play, rewind and fast_forward all need a player package from settings; with
		// none chosen they only show a toast asking the user to pick one.
		if ("play_pause".equals(todo))
		{
			appToControl = globalState.getAppToControl();
			if (!appToControl.equals(""))
			{
				// If the player cannot be launched the command stops here and no key is sent.
				if (globalState.isStartApp())
				{
					try
					{
						Intent i=getPackageManager().getLaunchIntentForPackage(appToControl);
						startActivity(i);
					}
					catch (Exception e)
					{
						Toast.makeText(this, getString(R.string.player_not_found),
							Toast.LENGTH_LONG).show();
						
						return Service.START_NOT_STICKY;
					}
				}
				// With toggling disabled, a separate play or pause key is chosen from the stored
				// play state and the state is flipped: a stored true sends PAUSE and stores false,
				// a stored false sends PLAY and stores true.
				if (!globalState.getSharedPreferences("PreferencesFileKey",MODE_PRIVATE).getBoolean("ToggleDisable",false))
					keyCode=KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
				else
				{
					if (globalState.getSharedPreferences("PreferencesFileKey",MODE_PRIVATE).getBoolean("PlayState",false))
					{
						keyCode=KeyEvent.KEYCODE_MEDIA_PAUSE;
						globalState.setPlayState(false);
					}
					else
					{
						keyCode=KeyEvent.KEYCODE_MEDIA_PLAY;
						globalState.setPlayState(true);
					}
				}
				sendMediaKey(appToControl,keyCode);
			}
			else
			{
				Toast.makeText(this, getString(R.string.choose_player),
					Toast.LENGTH_LONG).show();
			}
		}
		else if ("play".equals(todo))
		{
			appToControl = globalState.getAppToControl();
			if (!appToControl.equals(""))
			{
				if (globalState.isStartApp())
				{
					try
					{
						Intent i=getPackageManager().getLaunchIntentForPackage(appToControl);
						startActivity(i);
					}
					catch (Exception e)
					{
						Toast.makeText(this, getString(R.string.player_not_found),
							Toast.LENGTH_LONG).show();
						
						return Service.START_NOT_STICKY;
					}
				}
				keyCode=KeyEvent.KEYCODE_MEDIA_PLAY;
				sendMediaKey(appToControl,keyCode);
			}
			else
			{
				Toast.makeText(this, getString(R.string.choose_player),
					Toast.LENGTH_LONG).show();
			}
		}
		else if ("rewind".equals(todo))
		{
			appToControl = globalState.getAppToControl();
			// When speaking the time is enabled and no music is playing, the key speaks the time
			// instead of skipping a track.
			if (globalState.isTTSTime()&& !audioManager.isMusicActive())
			{
				speakTime();
			}
			else if (!appToControl.equals(""))
			{
				keyCode=KeyEvent.KEYCODE_MEDIA_PREVIOUS;
				sendMediaKey(appToControl,keyCode);
			}
			else
			{
				Toast.makeText(this, getString(R.string.choose_player),
					Toast.LENGTH_LONG).show();
			}
		}
		else if ("fast_forward".equals(todo))
		{
			appToControl = globalState.getAppToControl();
			if (globalState.isTTSTime()&& !audioManager.isMusicActive())
			{
				speakTime();
			}
			else if (!appToControl.equals(""))
			{
				keyCode=KeyEvent.KEYCODE_MEDIA_NEXT;
				sendMediaKey(appToControl,keyCode);
			}
			else
			{
				Toast.makeText(this, getString(R.string.choose_player),
					Toast.LENGTH_LONG).show();
			}
		}
		else if ("say_time_tts".equals(todo))
		{
			speakTime();
		}
		else if ("speak_tts".equals(todo))
		{
			//text to speak is put here
			this.textToSpeak = intent.getStringExtra("tospeak");
			speak(this.textToSpeak);
		}
		else if ("start_voice_assi".equals(todo))
		{
			// The default assistant setting applies when remapping is off and the remap setting
			// when it is on; an empty setting for the active mode shows a toast and starts
			// nothing.
			if (globalState.getDefaultSpeechRec().equals("")
					&&!globalState.isButtonRemapping())
			{
				Toast.makeText(this, getString(R.string.voice_assi),
					Toast.LENGTH_LONG).show();
			}
			else
			if (globalState.getRemapSpeechRec().equals("")
				&&globalState.isButtonRemapping())
			{
				Toast.makeText(this, getString(R.string.voice_assi),
					Toast.LENGTH_LONG).show();
			}
			else
			{	
				//REMAP if button remapping flag is set use different voice assi
				if (globalState.isButtonRemapping())
				{
					Intent i = new Intent("android.intent.action.VOICE_COMMAND");
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// The value "compat" selects a fixed activity class, any other value is used
					// as the package that handles the voice command.
					if (globalState.getRemapSpeechRec().equals("compat"))
						i.setClassName("com.google.android.googlequicksearchbox",
							"com.google.android.googlequicksearchbox.VoiceSearchActivity");
					else
						i.setPackage(globalState.getRemapSpeechRec());
					try
					{
						startActivity(i);
					}
					catch (Exception e)
					{
					}
				}
				else
				{
					Intent i = new Intent("android.intent.action.VOICE_COMMAND");
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					if (globalState.getDefaultSpeechRec().equals("compat"))
						i.setClassName("com.google.android.googlequicksearchbox",
							"com.google.android.googlequicksearchbox.VoiceSearchActivity");
					else
						i.setPackage(globalState.getDefaultSpeechRec());
					try
					{
						startActivity(i);
					}
					catch (Exception e)
					{
					}
				}
			}
		}
		else if ("tts_startup".equals(todo)) //text to speak during startup
		{
			//REMAP: Inform user button remapping is on
			if (globalState.isButtonRemapping())
			{
				speak(getString(R.string.remap_active));
			}
		}
		else if ("show_ad".equals(todo))
		{
			// The ad screen opens only in the devel build flavor; other flavors ignore show_ad.
			if ("devel".equals(BuildConfig.FLAVOR))
			{
				Toast.makeText(this, getString(R.string.tolerate_ads),
					Toast.LENGTH_LONG).show();
				Intent ad = new Intent(this,AdmanActivity.class);
				ad.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(ad);
			}
		}
		else if ("exe_tasker_task1".equals(todo) ||
			"exe_tasker_task2".equals(todo))
		{
			// The request is sent only when the status check returns OK; the other statuses show a
			// toast, and a blocked status also opens the access settings screen.
			TaskerRequest.Status status = TaskerRequest.checkStatus(this);
			if (status.equals(TaskerRequest.Status.OK))
			{
				if ("exe_tasker_task1".equals(todo))
					sendBroadcast(new TaskerRequest(
						globalState.getTaskerTask1()));
				else if ("exe_tasker_task2".equals(todo))
					sendBroadcast(new TaskerRequest(
						globalState.getTaskerTask2()));
			}
			else if (status.equals(TaskerRequest.Status.NotEnabled))
				Toast.makeText(this, getString(R.string.tasker_is_dis),
					Toast.LENGTH_LONG).show();
			else if (status.equals(TaskerRequest.Status.NotInstalled))
				Toast.makeText(this, getString(R.string.tasker_is_notinst),
					Toast.LENGTH_LONG).show();
			else if (status.equals(TaskerRequest.Status.AccessBlocked))
			{
				// FLAG_ACTIVITY_NEW_TASK is needed because a service has no activity task to start
				// the settings screen in.
				Intent i=new Intent(TaskerRequest.accessSettingsIntent());
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				
				Toast.makeText(this, getString(R.string.ext_access),
					Toast.LENGTH_LONG).show();
			}
		}
		else if ("stop".equals(todo))
		{
			// The menu is closed before stopSelf so the session, observer and highlight are
			// cleared while the service still runs.
			stopSbh();
			stopSelf();
		}
		else if ("reg_rec".equals(todo))
		{
			try
			{
				// One receiver instance is registered for three screen actions, so the single
				// unregisterReceiver call in unregisterScreenReceiver removes all of them.
				screenReceiver=new ScreenStateReceiver();
				registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
				registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
				registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
			}
			catch (Exception e){}
		}
		else if ("unreg_rec".equals(todo))
		{
			unregisterScreenReceiver();
		}
		else if ("reg_mb_rec".equals(todo))
		{
			registerMediaButton();
		}
		else if ("unreg_mb_rec".equals(todo))
		{
			unregisterMediaButton();
		}
		else if ("acquire_wakelock".equals(todo))
		{	
			try
			{
				// The start time is recorded even when no lock is taken, and releaseWakeLock
				// measures its three second guard from it.
				wakeLockStartMillis=System.currentTimeMillis();
				powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

				// only acquire a wakelock while the screen is off
				// isInteractive is available from API 20 on
				boolean screenOff = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) ?
						!powerManager.isInteractive() : !powerManager.isScreenOn();
				if (screenOff)
				{
					// The lock is created once and reused; the isHeld check stops a second acquire
					// from stacking on the one already held.
					if (wakeLock == null)
						wakeLock = powerManager.newWakeLock(
								PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "btBut");
					if (!wakeLock.isHeld())
						wakeLock.acquire();
				}
			}
			catch(Exception e){}
		}
		else if ("release_wakelock".equals(todo))
		{
			releaseWakeLock();
		}
		else if ("remove_audiofocus".equals(todo))
		{
			abandonAudioFocus();
		}
		else if ("request_audiofocus".equals(todo))
		{
			requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
		}
		else if ("start_sbh".equals(todo))
		{
			modMode=false;
			boolean useRedialVoiceCommandSHA = globalState.getSharedPreferences("PreferencesFileKey",
					MODE_PRIVATE).getBoolean("UseRedialVoiceCommandSHA",false);
			// With the redial preference on and a session still active, the session is renewed and
			// the item at the current position is selected, instead of the menu being rebuilt from
			// the start.
			if (useRedialVoiceCommandSHA && sbhActive)
			{
				//start sbh again in the same place
				startSbhSession();
				selectSbhItem();
			}
			else
			{
				startSbhMenu();
			}
		}
		else if ("start_mod".equals(todo))
		{
			modMode=true;
			// A caller of "CallHandler" uses the module's first child, any other caller uses the
			// second.
			int position=0;
			if ("CallHandler".equals(caller))
				position=0;
			else
				position=1;
			
			// The ad counter is updated first so a due ad can suppress the module action below.
			handleAdsCount();
			
			modMenu=globalState.getSingleModule();
			modItem=modMenu.children.get(position);
			
			if (!globalState.isShowingAd())
			{
				if ((modItem.type&2)==2) // selectable
				{	
					boolean gotAudioFocus = requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
					
					// The module is only bound to the media and volume buttons when focus is
					// granted; without focus a selectable module does nothing.
					if (gotAudioFocus)
					{
						registerMediaButton();

						if (globalState.isEnableVolumeRemap()){
							volumeObserver = VolumeButtonObserver.getInstance();
							volumeObserver.setContextMode(this,0);
							volumeObserver.register();
							}
			
						modItem.action(this,5);
					}
				}
				else //send just audio cue
					modItem.action(this,5);
			}
		}
		else if ("choose_sbh".equals(todo))
		{
			lastTodo=todo;

			try
			{
				if (modMode)
				{
					// In module mode every press goes to modItem through dispatchModAction;
					// otherwise the current menu entry is selected.
					dispatchModAction("action");
				}
				else
				{
					selectSbhItem();
				}
			}
			catch(Exception e)
			{
			}
		}
		else if ("prev_sbh".equals(todo))
		{
			try
			{
				if (modMode)
				{
					dispatchModAction("prev");
				}
				else
				{
					handleAdsCount();

					if (!globalState.isShowingAd())
					{
						if ((sbhState & 1) == 1) //audio cue
						{
							// Moving back from index 0 lands on the back or exit slot at
							// children.size() and announces it. With three children, prev from 0
							// goes to 3, and the next prev goes to 2.
							if (menuPosition > 0)
							{
								menuPosition--;
								performCurrentItem(0);
							}
							else
							{
								menuPosition = currentMenu.children.size();
								if (globalState.findParentIn(currentMenu, startMenu) != null)
									TtsRequests.sendRequest(this, TtsRequest.PROMPT_ID, getString(R.string.menu_go_back), 0);
								else
									TtsRequests.sendRequest(this, TtsRequest.PROMPT_ID, getString(R.string.menu_exit), 0);
							}
							// The new position is saved and the UI told to show currentMenu from
							// its first item, then to highlight menuPosition; the same pair of
							// broadcasts follows each menu move.
							globalState.setMenuPos(menuPosition);
							globalState.menuRoot = currentMenu;
							LocalBroadcastManager.getInstance(serviceContext).sendBroadcast(new Intent(
									"menuHighlightReceiver").putExtra("type", "navigate").putExtra("navigateItem", 0));
							LocalBroadcastManager.getInstance(serviceContext).sendBroadcast(new Intent(
									"menuHighlightReceiver").putExtra("type", "highlight").putExtra("highlightItem", menuPosition));
						}
						else
						{
							// When the state has no audio cue bit, the button steps inside the
							// current item and the item returns the new state.
							sbhState = currentItem.prev(getApplicationContext());
						}
					}
				}
			}
			catch (Exception e)
			{
			}
		}
		else if ("next_sbh".equals(todo))
		{
			try
			{
				if (modMode)
				{
					dispatchModAction("next");
				}
				else
				{
					handleAdsCount();

					if (!globalState.isShowingAd())
					{
						if ((sbhState & 1) == 1) // audio cue
						{
							// With three children, next moves 0 to 1 to 2, from 2 to the back or
							// exit slot 3 with a spoken prompt, and from 3 wraps to 0.
							if (menuPosition < currentMenu.children.size() - 1)
							{
								menuPosition++;
								performCurrentItem(0);
							}
							else if (menuPosition == currentMenu.children.size() - 1)
							{
								menuPosition = currentMenu.children.size();
								if (globalState.findParentIn(currentMenu, startMenu) != null)
									TtsRequests.sendRequest(this, TtsRequest.PROMPT_ID, getString(R.string.menu_go_back), 0);
								else
									TtsRequests.sendRequest(this, TtsRequest.PROMPT_ID, getString(R.string.menu_exit), 0);
							}
							else
							{
								menuPosition = 0;
								performCurrentItem(0);
							}
							globalState.setMenuPos(menuPosition);
							globalState.menuRoot = currentMenu;
							LocalBroadcastManager.getInstance(serviceContext).sendBroadcast(new Intent(
									"menuHighlightReceiver").putExtra("type", "navigate").putExtra("navigateItem", 0));
							LocalBroadcastManager.getInstance(serviceContext).sendBroadcast(new Intent(
									"menuHighlightReceiver").putExtra("type", "highlight").putExtra("highlightItem", menuPosition));
						}
						else
						{
							sbhState = currentItem.next(getApplicationContext());
						}
					}
				}
			}
			catch (Exception e)
			{
			}
		}
		else if ("cancel_autoplay".equals(todo))
		{
			// Unregistering the media button ends the session, so later media keys no longer reach
			// this service.
			Toast.makeText(this, "Cancelled autoplay.",
				Toast.LENGTH_LONG).show();

			unregisterMediaButton();
		}
		else if ("showing_ad".equals(todo))
		{
			globalState.setShowingAd(true);
		}
		else if ("done_showing_ad".equals(todo))
		{
			globalState.setShowingAd(false);
		}
		else if ("enable_test_mode".equals(todo))
		{
			testMode=true;
			// Test mode registers the media session so key presses can be reported even when no
			// menu is open.
			registerMediaButton();
		}
		else if ("disable_test_mode".equals(todo))
		{
			testMode=false;
			unregisterMediaButton();
		}

		return Service.START_NOT_STICKY;
	}
	
	// always requests focus on the music stream with the given duration hint
	private boolean requestAudioFocus(int durationHint)
	{
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		// The result is true only when the platform grants focus immediately; any other result
		// returns false. audioManager is refreshed here so the field is set even when this runs
		// first.
		int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
			durationHint);
		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
			return true;
		else
			return false;
	}

	/**
	 * Focus changes are ignored, so losing focus to another app does not close the menu or stop
	 * speech.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) { }

	private void unregisterScreenReceiver()
	{
		try
		{
			// Fails without effect when the receiver was never registered or is already removed,
			// so callers may call this at any time.
			unregisterReceiver(screenReceiver);
		}
		catch (Exception e){}
	}

	private void releaseVolumeObserver()
	{
		try
		{
			volumeObserver.unregister();
		}
		catch (Exception e){}
	}
	
	private void releaseWakeLock()
	{
		// A release within three seconds of the last acquire request is ignored. For example, a
		// release 1200 ms after acquire_wakelock leaves the lock held until a later release or
		// onDestroy.
		if (System.currentTimeMillis()-wakeLockStartMillis>3000)
		{
			try
			{
				if ((wakeLock!=null) && wakeLock.isHeld())
					wakeLock.release();
			}
			catch (Exception e){}
		}
	}
	
	private boolean abandonAudioFocus()
	{
		// Uses the audioManager field set in onStartCommand or requestAudioFocus, so it needs one
		// of those to have run first.
		int result = audioManager.abandonAudioFocus(this);
		
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result;
	}
	
	@Override
	public void onDestroy()
	{
		if (tts!=null)
		{
			// stop ends any speech in progress before shutdown frees the engine.
			tts.stop();
			tts.shutdown();
		}
		
		releaseVolumeObserver();
		
		unregisterScreenReceiver(); 
		
		unregisterMediaButton();
		
		// Zero lets the release pass the 3000 ms guard, so the lock never outlives the service.
		wakeLockStartMillis=0;
		releaseWakeLock();
		
		// Each beep player is released only if its creation succeeded, since MediaPlayer.create
		// can return null.
		if (beepOn!=null)
			beepOn.release();
		if (beepOff!=null)
			beepOff.release();
		
		super.onDestroy();
	}
	
	private void speakTime()
	{
		String timeToSpeak;
		
		Calendar cal = Calendar.getInstance();
		int minutes = cal.get(Calendar.MINUTE);
		boolean use24 = globalState.getSharedPreferences("PreferencesFileKey",
			MODE_PRIVATE).getBoolean("t24Format",false);
		
		if (use24)
		{
			// Minutes are not zero-padded, so 14:05 in 24-hour form becomes "It's 14 5."
			int hours = cal.get(Calendar.HOUR_OF_DAY);
			timeToSpeak="It's "+Integer.toString(hours)+" "+Integer.toString(minutes)+".";
		}
		else
		{
			int hours = cal.get(Calendar.HOUR);
			// Calendar.HOUR is 0 for twelve o'clock
			if (hours == 0)
				hours = 12;
			int amPm = cal.get(Calendar.AM_PM);
			String str = (amPm == Calendar.AM) ? "A M": "P M";
			timeToSpeak="It's "+Integer.toString(hours)+" "+Integer.toString(minutes)+" "+str+".";
		}
		
		speak(timeToSpeak);
	}

	///////////////////////////////////////////////////////////////////////////////
	/////////////////////////////  SBH stuff  /////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////
	private void startSbhMenu()
	{
		// Opening the menu clears autoplay, sets the audio cue bit so buttons navigate the menu,
		// and clears any ad flag from a previous session.
		autoplayState=0;
		
		sbhState=1;
		
		globalState.setShowingAd(false);
		
		sbhActive=true; 
		
		startSbhSession();
		
		startMenu=globalState.getMenuData();
		
		String path=globalState.getSharedPreferences("PreferencesFileKey",MODE_PRIVATE).getString("GroupPosition","");
		// An empty stored path means the top level; otherwise the JSON list of indexes is parsed
		// into menuPath.
		menuPath= (path.equals("")) ? new ArrayList<Integer>() :
			(new Gson()).fromJson(path, new MenuPathType(globalState).getType());
		
		currentMenu = startMenu;
		if (globalState.getSharedPreferences("PreferencesFileKey",MODE_PRIVATE).getBoolean("RememberPosition",false))
		{
			menuPosition=globalState.getSharedPreferences("PreferencesFileKey",MODE_PRIVATE).getInt("MenuPos",0);
			try
			{
				// Walks the saved indexes from the top menu. A path of [2, 0] opens child 2 and
				// then its child 0; if an index is out of range or not a group, the walk stops at
				// the last group it reached.
				for (Integer p : menuPath)
					currentMenu = (MenuGroup)currentMenu.children.get(p);
			}
			catch(Exception e){}
		}
		else
		{
			menuPosition=0;
		}
		// Clearing lastTodo marks that no item has been chosen yet in this session.
		lastTodo="";
		// The item at the restored position is announced right away, so the user hears where the
		// menu opened.
		performCurrentItem(0);
		globalState.menuRoot = currentMenu;
		LocalBroadcastManager.getInstance(serviceContext).sendBroadcast(new Intent(
				"menuHighlightReceiver").putExtra("type","navigate").putExtra("navigateItem",0));
		LocalBroadcastManager.getInstance(serviceContext).sendBroadcast(new Intent(
				"menuHighlightReceiver").putExtra("type","highlight").putExtra("highlightItem", menuPosition));
	}

	private void startSbhSession()
	{
		// Unlike the transient focus used for speech, this requests full focus for the whole menu
		// session.
		requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN);
			
		registerMediaButton(); 
		
		if (globalState.isEnableVolumeRemap()){
			volumeObserver = VolumeButtonObserver.getInstance();
			volumeObserver.setContextMode(this,0);
			volumeObserver.register();
		}
			
	}

	private void selectSbhItem()
	{
		// While an ad is showing, selection does nothing.
		if (!globalState.isShowingAd())
		{
			// The slot equal to children.size() goes up one level when currentMenu has a parent,
			// and exits the menu at the top level.
			if (menuPosition==currentMenu.children.size())
			{
				if (globalState.findParentIn(currentMenu,startMenu)!=null)
				{
					MenuGroup t = currentMenu;
					currentMenu=(MenuGroup)globalState.findParentIn(currentMenu,startMenu);
					// The parent's position is set to the group just left, so going back lands on
					// the entry the user came from.
					menuPosition=currentMenu.children.indexOf(t);
					globalState.setMenuPos(menuPosition);
					// Popping the last index keeps menuPath matching currentMenu; it must run
					// before the path is saved.
					menuPath.remove(menuPath.size() - 1);
					globalState.setGroupPosition(menuPath);
					beepOff.start();
					if (!currentMenu.name.equals(""))
						TtsRequests.sendRequest(this,TtsRequest.PROMPT_ID,getString(R.string.menu_going_back)+currentMenu.name,0);
					else
						TtsRequests.sendRequest(this,TtsRequest.PROMPT_ID,getString(R.string.menu_going_back)+getString(R.string.menu_main_menu),0);
					performCurrentItem(1);
					globalState.menuRoot = currentMenu;
					LocalBroadcastManager.getInstance(serviceContext).sendBroadcast(new Intent(
							"menuHighlightReceiver").putExtra("type","navigate").putExtra("navigateItem",0));
					LocalBroadcastManager.getInstance(serviceContext).sendBroadcast(new Intent(
							"menuHighlightReceiver").putExtra("type","highlight").putExtra("highlightItem", menuPosition));
				}
				else
				{
					beepOff.start();
					TtsRequests.sendRequest(this,TtsRequest.PROMPT_ID,getString(R.string.menu_exiting),0);
					// Exiting clears the stored path and position, so the next start opens at the
					// top.
					menuPath.clear();
					globalState.setGroupPosition(menuPath);
					globalState.setMenuPos(0);
					stopSbh();
				}
			}
			else
			{
				// A child group is entered at its first item and its index pushed onto menuPath;
				// any other child is run as an action.
				if (currentMenu.children.get(menuPosition) instanceof MenuGroup)
				{
					menuPath.add(menuPosition);
					globalState.setGroupPosition(menuPath);
					currentMenu=(MenuGroup)currentMenu.children.get(menuPosition);
					menuPosition=0;
					globalState.setMenuPos(menuPosition);
					beepOn.start();
					TtsRequests.sendRequest(this,TtsRequest.PROMPT_ID,getString(R.string.menu_enter)+currentMenu.name,0);
					performCurrentItem(1);
					globalState.menuRoot = currentMenu;
					LocalBroadcastManager.getInstance(serviceContext).sendBroadcast(new Intent(
							"menuHighlightReceiver").putExtra("type","navigate").putExtra("navigateItem",0));
					LocalBroadcastManager.getInstance(serviceContext).sendBroadcast(new Intent(
							"menuHighlightReceiver").putExtra("type","highlight").putExtra("highlightItem", menuPosition));
				}
				else
				{
					currentItem = currentMenu.children.get(menuPosition);
					// if the action is selectable, it returns the new state
					beepOn.start();
					
					// The action mode follows the current state: 1 while navigating the menu, 2
					// while inside a selectable item. The result becomes the new state.
					if ((sbhState&1)==1)
						sbhState=currentItem.action(getApplicationContext(),1);
					else if ((sbhState&2)==2)
						sbhState=currentItem.action(getApplicationContext(),2);
					
					// A result with the audio cue bit set and bit 4 clear closes the menu; for
					// example a result of 1 stops it, while 5 keeps it open.
					if (((sbhState&1)==1) && ((sbhState&4)==0))
						stopSbh();
				}
			}
		}
	}

	private void stopSbh()
	{
		sbhActive=false;
		
		releaseVolumeObserver();
		
		globalState.menuRoot = currentMenu;
		LocalBroadcastManager.getInstance(serviceContext).sendBroadcast(new Intent(
				"menuHighlightReceiver").putExtra("type","navigate").putExtra("navigateItem",0));
		// A highlight index of -1 removes the highlight, since no item is current once the menu
		// closes.
		LocalBroadcastManager.getInstance(serviceContext).sendBroadcast(new Intent(
				"menuHighlightReceiver").putExtra("type","highlight").putExtra("highlightItem", -1));
		unregisterMediaButton();
	}

	private void handleAdsCount()
	{
		int adsCount = globalState.getSharedPreferences("PreferencesFileKey",MODE_PRIVATE).getInt("AdsCount",0);
		// When ads are not due the counter is reset, so counting starts over once they become due.
		if (globalState.isAdsDue())
		{
			String log = "adsCount="+Integer.toString(adsCount)+
						 " maxCount=" + Integer.toString(globalState.getAdsCountMax());
			
			// With a maximum of 7, a stored count of 6 becomes 7 on this call, and the next call
			// reaches the limit, resets the count to 0, sets the maximum to 7 and starts or stops
			// the ad.
			if (adsCount>=globalState.getAdsCountMax())
			{
				globalState.setAdsCountMax(7);
				globalState.setAdsCount(0);
				if (globalState.isShowingAd())
				{
					// A second limit hit while an ad is showing clears the flag and tells the ad
					// screen to stop.
					globalState.setShowingAd(false);
					LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(
							"open_ad").putExtra("command","stop"));
				}
				else
				{
					globalState.setShowingAd(true);
					TtsRequests.sendRequest(this, TtsRequest.PROMPT_ID,
							getString(R.string.please_tolerate_ads), 0);

					boolean gotAudioFocus = requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN);
					if (gotAudioFocus)
					{
						Intent i = new Intent();
						i.setClass(this,AdmanActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(i);
					}
					else
					{
						// Without audio focus the ad is not opened, and the flag is cleared so
						// navigation is not held back.
						globalState.setShowingAd(false);
					}
				}
			}
			else 
			{
				globalState.setAdsCount(++adsCount);
			}
		}
		else 
		{
			globalState.setAdsCount(0);
		}
	}

	private void dispatchModAction(String cmd)
	{
		handleAdsCount();
		if (!globalState.isShowingAd())
		{
			switch (cmd)
			{
				case "action":
					// A result of 5 from the module action ends the module session by releasing
					// the volume observer and the media button session.
					if (modItem.action(this, 2) == 5)
					{
						releaseVolumeObserver();
						unregisterMediaButton();
					}
					break;
				case "next":
					modItem.next(getApplicationContext());
					break;
				case "prev":
					modItem.prev(getApplicationContext());
					break;
			}
		}
	}

	@Override
    public void onCreate()
    {
    	// Zero lets the first release request pass the three second guard.
    	wakeLockStartMillis=0;
		
		globalState = (GlobalState)getApplicationContext();
        // The ad flag is cleared on creation so a flag left over from a previous run does not
        // block menu input.
        globalState.setShowingAd(false);
		
		modMode=false;
		
		sbhActive=false;
		serviceContext=this;
		
		// The two beeps mark entering or choosing an entry and going back or exiting; they are
		// created once here and released in onDestroy.
		beepOn = MediaPlayer.create(this, R.raw.beep_short_on);
		beepOff = MediaPlayer.create(this, R.raw.beep_short_off);
		
		// Only the sbh2 flavor starts the speech, notification and headset helper services
		// alongside this one.
		if ("sbh2".equals(BuildConfig.FLAVOR))
		{
			Intent tts = new Intent(this, TTSService.class);
			startService(tts);
			Intent notif = new Intent(this, NLService.class);
			startService(notif);
			Intent heads = new Intent(this, HeadsetService.class);
			startService(heads);
		}
		
		new HeadsetStateBroadcastReceiver()
				.register(getApplicationContext());

		// notification channels are required from Android O on
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationManager mNotificationManager =
					(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			CharSequence name = getString(R.string.app_name);
			String description = getString(R.string.notification_channel_descr);
			// Low importance with lights and vibration off keeps notifications on this channel
			// quiet.
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel mChannel =
					new NotificationChannel("sbh_notification_channel", name, importance);

			// Configure the notification channel.
			mChannel.setDescription(description);

			mChannel.enableLights(false);
			mChannel.enableVibration(false);

			mNotificationManager.createNotificationChannel(mChannel);
		}
    }
}
