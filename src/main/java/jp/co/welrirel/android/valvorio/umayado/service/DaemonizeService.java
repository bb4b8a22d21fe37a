/*
 * Starts and controls a native launcherd process kept under files/ValvoRio. onCreate loads TTS
 * settings from preferences and derives a build type from Build.ID, and onStartCommand turns these
 * into the launcherd command line. The service decides whether launcherd is running from
 * ValvoRio/pid and /proc/<pid>/cmdline. It sends "exit", "mimi_enabled" or "mimi_disabled" as one
 * line each to the same pipe file. PackageRemovedReceiver stops the daemon when this app's own
 * package is removed.
 */
package jp.co.welrirel.android.valvorio.umayado.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;

import app.device2.Logger2;

/**
 * Short-lived service that starts, stops or signals the launcherd process under files/ValvoRio.
 * Each handled action ends with stopSelf and START_NOT_STICKY, so a killed service does not get
 * its intent again.
 */
public class DaemonizeService extends Service {
	static final String tag = DaemonizeService.class.getSimpleName();
	/**
	 * Callers must use these exact strings as the intent action. Any other action reaches the base
	 * class without stopSelf.
	 */
	public static final String startDaemonAction = DaemonizeService.class.getName() + ".START_DAEMON";
	public static final String stopDaemonAction = DaemonizeService.class.getName() + ".STOP_DAEMON";
	public static final String enableMimiAction = DaemonizeService.class.getName() + ".ENABLE_MIMI";
	public static final String disableMimiAction = DaemonizeService.class.getName() + ".DISABLE_MIMI";

	/**
	 * Defaults used when a preference key is missing. All of them are passed to launcherd as
	 * arguments.
	 */
	private String ttsPackage = "jp.co.welrirel.tts"; 
	private String emotion = "Normal";
	private String pitch = "100";
	private String speed = "100";
	private String device = "unknown";
	private String buildType = "user";

	@Override
	public void onCreate(){
		Logger2.info(tag, "onCreate");
		Logger2.record(this, "DaemonizeService#onCreate", 0);

		// The same preferences file that PackageRemovedReceiver writes isInstalled into.
		SharedPreferences pref = getSharedPreferences("jp.co.welrirel.android.valvorio.umayado.ui_preferences", MODE_PRIVATE);
		ttsPackage = pref.getString("ttspackage_list", ttsPackage);
		emotion = getSharedPreferences("jp.co.welrirel.android.valvorio.umayado.ui_preferences", MODE_PRIVATE).getString("emotion_list", emotion);
		pitch = getSharedPreferences("jp.co.welrirel.android.valvorio.umayado.ui_preferences", MODE_PRIVATE).getString("pitch", pitch);
		speed = getSharedPreferences("jp.co.welrirel.android.valvorio.umayado.ui_preferences", MODE_PRIVATE).getString("speed", speed);
		device = Build.DEVICE;
		// The build type is "debug" when Build.ID starts with A, "debug2" when it starts with R,
		// and "user" otherwise.
		String id = Build.ID;
		if (id.startsWith("A")) {
			buildType = "debug";
			Logger2.info(tag, "buildType=" + buildType);
		} else if (id.startsWith("R")) {
			buildType = "debug2";
			Logger2.info(tag, "buildType=" + buildType);
		} else {
			Logger2.info(tag, "buildType=" + buildType);
		}
		
	}
	
	@Override
	public void onDestroy() {
		Logger2.info(tag, "onDestroy");
		Logger2.record(this, "DaemonizeService#onDestroy", 0);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int startFlags, int startId) {
		Logger2.info(tag, "onStartCommand Received start id " + startId + ": " + intent);
		Logger2.record(this, "DaemonizeService#onStartCommand", 0);
		// A null intent carries no action, so it goes to the default handling without stopping the
		// service.
		if (intent == null){
			return super.onStartCommand(intent, startFlags, startId);
		}
		
		String action = intent.getAction();
		// The intent must carry an action, because a null action throws here.
		if(action.equals(startDaemonAction)){
			
			// A running launcherd is first told to exit, and the 1.5 s sleep gives it time to end
			// before a new one starts. An interrupt shortens the wait.
			if(isValvoRioAlive(this)){
				killLauncherDaemon(this);

				try{Thread.sleep(1500);}catch(InterruptedException e){}
			}
			
			boolean asrdDebugEnabled = intent.getBooleanExtra("ASRD_DEBUG_ENABLED", false);
			boolean withValvoRioConnector = intent.getBooleanExtra("WITH_VALVORIO_CONNECTOR", false);
			// Read only when WITH_VALVORIO_CONNECTOR is true, and it must then be non-null for the
			// isEmpty check.
			String producerAddress = intent.getStringExtra("PRODUCER_ADDRESS");

			try{
				// For example, the result is launcherd -r <files>/ValvoRio -ttspackage
				// jp.co.welrirel.tts -emotion Normal -pitch 100 -speed 100 -D <device> -b user,
				// then -d and -vpf <address> when requested.
				ArrayList<String> cmd = new ArrayList<String>();
				cmd.add(new File(getFilesDir().getPath(), "ValvoRio/launcherd").getAbsolutePath());
				cmd.add("-r"); cmd.add(new File(getFilesDir().getPath(), "ValvoRio").getAbsolutePath());
				cmd.add("-ttspackage"); cmd.add(ttsPackage);
				cmd.add("-emotion"); cmd.add(emotion);
				cmd.add("-pitch"); cmd.add(pitch);
				cmd.add("-speed"); cmd.add(speed);
				cmd.add("-D"); cmd.add(this.device);
				cmd.add("-b"); cmd.add(this.buildType);
				if(asrdDebugEnabled) {
					cmd.add("-d");
				}
				if(withValvoRioConnector && !producerAddress.isEmpty()) {
					cmd.add("-vpf"); cmd.add(producerAddress);
				}
				ProcessBuilder pb = new ProcessBuilder().command(cmd);
				// The process is started without waiting for it or reading its output. An
				// IOException is swallowed, and then no "start daemons" record is written but the
				// service still stops.
				pb.start();
				Logger2.record(this, "DaemonizeService : start daemons", 0);
				Logger2.info(tag, "start daemons");
			}catch(final IOException e){}
			
			stopSelf();
			
			return Service.START_NOT_STICKY;
			
		}else if(action.equals(stopDaemonAction)){
			
			if(isValvoRioAlive(this)){
				killLauncherDaemon(this);
			}
			
			// This is recorded even when no daemon was running.
			Logger2.record(this, "DaemonizeService : kill daemons", 0);
			Logger2.info(tag, "kill daemons");
			
			stopSelf();

			return Service.START_NOT_STICKY;
			
		}else if(action.equals(enableMimiAction)){
			
			// If launcherd is not running, the command is dropped and the service still stops.
			if(isValvoRioAlive(this)){
				enableMimi(this);
			}

			stopSelf();
			
			return Service.START_NOT_STICKY;
			
		}else if(action.equals(disableMimiAction)){
			
			if(isValvoRioAlive(this)){
				disableMimi(this);
			}
			
			stopSelf();

			return Service.START_NOT_STICKY;
			
		}

		return super.onStartCommand(intent, startFlags, startId);
	}


	@Override
	public IBinder onBind(Intent intent) {
		// The service can only be started, not bound.
		return null;
	}
	
	/**
	 * Reads the pid from the first line of ValvoRio/pid, then the first line of
	 * /proc/<pid>/cmdline. It returns true only when that line starts with the launcherd path. A
	 * missing file, an empty file or a read error gives false.
	 */
	private static final boolean isValvoRioAlive(Context context){
		File pidFile = new File(context.getFilesDir().getPath(), "ValvoRio/pid");
		if(!pidFile.exists()){
			return false;
		}
		
		String launcher_pid = null;
		try{
			BufferedReader br = new BufferedReader(new FileReader(pidFile));
			launcher_pid = br.readLine();
			br.close();
			if(launcher_pid == null) {
				return false;
			}
		}catch(final IOException e){
			return false;
		}
		
		File launcherCmdlineFile = new File("/proc/" + launcher_pid + "/cmdline");
		String launcherCmdlineStr = null;
		try{
			BufferedReader br = new BufferedReader(new FileReader(launcherCmdlineFile));
			launcherCmdlineStr = br.readLine();
			br.close();
			if(launcherCmdlineStr == null) {
				return false;
			}
		}catch(final IOException e){
			return false;
		}
		
		Logger2.info(tag, "launcherd cmdline : " + launcherCmdlineStr);
		
		String launcherd_path = context.getFilesDir().getPath() + "/ValvoRio/launcherd";
		Logger2.info(tag, "launcherd path : " + launcherd_path);
		
		// The NUL-separated cmdline reads as one line, and the executable comes first, so a prefix
		// match at index 0 is enough.
		if(0 == launcherCmdlineStr.indexOf(launcherd_path)){
			Logger2.info(tag, "isValvoRioAlive true");
			return true;
		}else{
			try {
				// Both paths are compared again after resolving them to canonical form, so that
				// different spellings of the same directory still match. If resolving fails, the
				// stack trace is printed and the string is compared as it was.
				launcherCmdlineStr = new File(launcherCmdlineStr).getCanonicalPath();
				Logger2.info(tag, "launcherd cmdline cano-path : " + launcherCmdlineStr);
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				launcherd_path = new File(launcherd_path).getCanonicalPath();
				Logger2.info(tag, "launcherd cano-path : " + launcherd_path);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(0 == launcherCmdlineStr.indexOf(launcherd_path)){
				Logger2.info(tag, "isValvoRioAlive true");
				return true;
			}else{
				Logger2.info(tag, "isValvoRioAlive false");
				return false;
			}
		}

	}
	/**
	 * Asks launcherd to stop by writing "exit" to its pipe. It does not check that the process
	 * actually ends.
	 */
	private static final void killLauncherDaemon(Context context){
		
		Logger2.info(tag, "killLauncherDaemon start");
		PrintStream ps = openExitPipe(context);
		if(null == ps){
			Logger2.info(tag, "killLauncherDaemon fail");
			return;
		}
		
		ps.println("exit");
		ps.close();
		
	}

	/**
	 * Opens the single command channel that kill, enable and disable all share. It returns null
	 * when the file cannot be opened, and each caller closes the stream after writing one line.
	 */
	private static final PrintStream openExitPipe(Context context){
		File pipeFile = new File(context.getFilesDir().getPath(), "ValvoRio/launcherd_exit_pipe.pipe");
		FileOutputStream fos;
		try{
			fos = new FileOutputStream(pipeFile);
		}catch(final IOException e){
			e.printStackTrace();
			return null;
		}

		return new PrintStream(fos);
	}
	
	/**
	 * Acts only on ACTION_PACKAGE_REMOVED for this app's own package, whose data has the form
	 * "package:<name>", and skips it when that package is the installer.
	 */
	public static final class PackageRemovedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			String dataString = intent.getDataString();
			
			if(Intent.ACTION_PACKAGE_REMOVED.equals(action)){
				if((("package:" + context.getPackageName()).equals(dataString))){
					
					if(!("package:jp.co.welrirel.android.voicepfinstaller".equals(dataString))){
						
						// isInstalled is set to false only when a running daemon was found and
						// told to exit.
						if(isValvoRioAlive(context)){
							killLauncherDaemon(context);
							
							Logger2.info(tag, "kill launcher daemon");

							SharedPreferences sharedPreferences = context.getSharedPreferences(
									"jp.co.welrirel.android.valvorio.umayado.ui_preferences", 0 );
							SharedPreferences.Editor edit = sharedPreferences.edit();
							edit.putBoolean("isInstalled", false);
							edit.apply();
							sharedPreferences.edit();
						}

					}

				}
			}

		}
	}
	
	
	/**
	 * Sends "mimi_enabled" over the same pipe that killLauncherDaemon uses.
	 */
	private static final void enableMimi(Context context){
		
		Logger2.debug(tag, "enableMIMI start");
		PrintStream ps = openExitPipe(context);
		if(null == ps){
			Logger2.info(tag, "enableMIMI fail");
			return;
		}
		
		ps.println("mimi_enabled");
		ps.close();
		
		Logger2.debug(tag, "enableMIMI done");

	}
	
	
	/**
	 * Sends "mimi_disabled" over the same pipe that killLauncherDaemon uses.
	 */
	private static final void disableMimi(Context context){
		
		Logger2.debug(tag, "disableMIMI start");
		PrintStream ps = openExitPipe(context);
		if(null == ps){
			Logger2.info(tag, "disableMIMI fail");
			return;
		}

		ps.println("mimi_disabled");
		ps.close();

		Logger2.debug(tag, "disableMIMI done");

	}

}
