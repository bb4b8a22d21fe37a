/*
 * Builds a TextToSpeech that is bound to one of three in-app services when the engine name ends
 * with Female, Male or Child, and otherwise uses the public constructors. For the in-app case, it
 * creates an instance through a reflected constructor with a no-op listener and an empty engine,
 * then builds the framework's internal connection object and swaps in the caller's listener. It
 * then binds the service itself and writes the connection and engine name into private fields. Any
 * reflection failure or failed bind falls back to new TextToSpeech(context, listener, engineName).
 */
package app.tts;

import app.util.DebugLog;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.speech.tts.TextToSpeech;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

import jp.co.welrirel.android.emopar.tts.SHTtsServiceFemale;
import jp.co.welrirel.android.emopar.tts.SHTtsServiceMale;
import jp.co.welrirel.android.emopar.tts.ShTtsServiceChild;

/**
 * A factory class used to create a TextToSpeech object for the given engine.
 */
public abstract class TtsEngineFactory {
	
	public static TextToSpeech createTextToSpeech(final Context context, final TextToSpeech.OnInitListener listener,
			final String engineName) {
		
		
		if (engineName == null) {
			// A null name uses the default-engine constructor.
			return new TextToSpeech(context, listener);
		}
		final Intent intent;
		// "Female" is tested before "Male", which every name ending in "Female" also ends with;
		// for example, "voiceFemale" picks the Female service.
		if (engineName.endsWith("Female")) {
			intent = new Intent(context, SHTtsServiceFemale.class);
		} else if (engineName.endsWith("Male")) {
			intent = new Intent(context, SHTtsServiceMale.class);
		} else if (engineName.endsWith("Child")) {
			intent = new Intent(context, ShTtsServiceChild.class);
		} else {
			return new TextToSpeech(context, listener, engineName);
		}
		intent.setAction(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);

		final Constructor<TextToSpeech> constructor;
		final TextToSpeech tts;
		try {
			final Class<?>[] classes = new Class<?>[] { Context.class, TextToSpeech.OnInitListener.class,
					String.class, String.class, boolean.class };
			constructor = TextToSpeech.class.getConstructor(classes);
			constructor.setAccessible(true);
			// Calls new TextToSpeech(context, <no-op listener>, "", null, false)
			tts = constructor.newInstance(context, (TextToSpeech.OnInitListener) status -> {
				ignoreInitStatus(status);
			}, "", null, false);
		} catch (final NoSuchMethodException e) {
			e.printStackTrace();
			return new TextToSpeech(context, listener, engineName);
		} catch (final InvocationTargetException e) {
			e.printStackTrace();
			return new TextToSpeech(context, listener, engineName);
		} catch (final InstantiationException e) {
			e.printStackTrace();
			return new TextToSpeech(context, listener, engineName);
		} catch (final IllegalAccessException e) {
			e.printStackTrace();
			return new TextToSpeech(context, listener, engineName);
		}

		final Constructor<?> conConstructor;
        final ServiceConnection serviceConnection;
        final Field connectionField;
        final Field enginePackageNameField;
		try {
			final Class<?> connectionClass;
			// From API level 31 the inner connection class is SystemConnection, and before that it
			// is Connection; both take the TextToSpeech instance as their only constructor
			// argument.
			if (Build.VERSION.SDK_INT >= 31) {
                connectionClass = Class.forName("android.speech.tts.TextToSpeech$SystemConnection");
            } else {
                connectionClass = Class.forName("android.speech.tts.TextToSpeech$Connection");
            }
			conConstructor = connectionClass.getDeclaredConstructor(TextToSpeech.class);
			conConstructor.setAccessible(true);
			serviceConnection = (ServiceConnection) conConstructor.newInstance(tts);

			connectionField = TextToSpeech.class.getDeclaredField("mConnectingServiceConnection");
			connectionField.setAccessible(true);
			enginePackageNameField = TextToSpeech.class.getDeclaredField("mCurrentEngine");
			enginePackageNameField.setAccessible(true);

			final Field listenerField = TextToSpeech.class.getDeclaredField("mInitListener");
			listenerField.setAccessible(true);
			listenerField.set(tts, listener);
		} catch (final ClassNotFoundException e) {
			e.printStackTrace();
			return new TextToSpeech(context, listener, engineName);
		} catch (final NoSuchMethodException e) {
			e.printStackTrace();
			return new TextToSpeech(context, listener, engineName);
		} catch (final InstantiationException e) {
			e.printStackTrace();
			return new TextToSpeech(context, listener, engineName);
		} catch (final IllegalAccessException e) {
			e.printStackTrace();
			return new TextToSpeech(context, listener, engineName);
		} catch (final InvocationTargetException e) {
			e.printStackTrace();
			return new TextToSpeech(context, listener, engineName);
		} catch (final NoSuchFieldException e) {
			e.printStackTrace();
			return new TextToSpeech(context, listener, engineName);
		}
        
        // Bind to the engine service directly, then hand the connection and engine name to the instance.
        boolean bound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        // If the bind fails, the reflected instance is dropped and a public-constructor instance
        // is returned instead.
        if (!bound) {
            DebugLog.logError("InternalTtsEnabler", "Failed to bind to " + engineName);
            return new TextToSpeech(context, listener, engineName);
        } else {
            DebugLog.logInfo("InternalTtsEnabler", "Sucessfully bound to " + engineName);
        }
        
        try {
            // Failures to set either field are only printed, and tts is still returned.
            connectionField.set(tts, serviceConnection);
        } catch (final IllegalAccessException e) {
            e.printStackTrace();
        }
        
        try {
            enginePackageNameField.set(tts, engineName);
        } catch (final IllegalAccessException e) {
            e.printStackTrace();
        }
		return tts;
	}

	/**
	 * Receives the init status from the temporary listener and discards it.
	 */
	private static void ignoreInitStatus(final int status) {
	}
}
