/*
 * Holds application-wide state that activities share and runs start-up work. onCreate prepares the
 * value formatter and starts a background task that loads the scene from assets. It also copies a
 * PDF asset into private storage once, registers for preference changes and applies the stored
 * logging preference straight away. The scene reaches getScene only after the task's onPostExecute
 * runs, so it is null until then. The ongoing measurement is read and written under the instance
 * lock.
 */
package com.soltador.tksa11;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.soltador.common.application.TksaApplication;
import com.soltador.opengllib.spatial.Node;
import com.soltador.tksa11.objects.Tksa11Report;
import com.soltador.tksa11.util.SceneSerializer;
import com.soltador.utilities.Log;
import com.soltador.utilities.ValueFormatter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.OutputStream;

public class Tksa11Application extends TksaApplication implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final boolean DEFAULT_DEBUG_MODE = true;

	private static String TAG = Tksa11Application.class.getSimpleName();

	/**
	 * Null means no measurement is in progress. The shown code reads and writes it only through
	 * the three synchronized methods below.
	 */
	private Tksa11Report mMeasurement;
	/**
	 * Stays null until LoadScene finishes, and is then assigned on the main thread in
	 * onPostExecute.
	 */
	private Node mScene;
	/**
	 * Kept on the application object, so it remains available to any activity until
	 * setStoredBundle replaces it.
	 */
	private Bundle storedBundle;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		ValueFormatter.getInstance(this);
		
		String sceneName = getString(R.string.scene);
		// Runs on a background thread and onCreate does not wait for it, so a getScene call made
		// early returns null.
		new LoadScene().execute(sceneName);
		// The asset name is also used as the file name under getFilesDir(), so once the file
		// exists the copy is skipped on later starts.
		copyFromAssetsToDirectory(getString(R.string.softfoot_pdf));
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(this);
		// force loading of correct log_level
		this.onSharedPreferenceChanged(prefs, "logging");
	}
	
	/**
	 * Reports if an ongoing measurement report exists or not.
	 * 
	 * @return true if a measurement is ongoing.
	 */
	public synchronized boolean isMeasurementOngoing() {
		return this.mMeasurement != null;
	}
	
	/**
	 * Returns the reference to the ongoing measurement
	 * report.
	 * 
	 * @return Tksa11Report
	 */
	public synchronized Tksa11Report getOngoingMeasurement() {
		return this.mMeasurement;
	}
	
	/**
	 * Sets a new measurement.
	 * 
	 * @param measurement the measurement to set.
	 */
	public synchronized void setMeasurement(Tksa11Report measurement) {
		// Passing null makes isMeasurementOngoing report false.
		this.mMeasurement = measurement;
	}

	/* Adjusts the log level when the logging preference changes */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        Log.d(TAG,"onSharedPreferenceChanged(,"+key+")");

        // Other keys are only logged. When the preference has never been stored, the default false
        // selects ERROR-level logging.
        if("logging".equals(key)) {
            boolean debug = prefs.getBoolean("logging", false);
            android.util.Log.wtf(TAG, "Is debug build: " + BuildConfig.DEBUG + ". Is in debug mode: " + debug);

            if (debug) {
                android.util.Log.i(TAG, "Settings log level to VERBOSE");
                Log.setLogLevel(android.util.Log.VERBOSE);
            } else {
                android.util.Log.i(TAG, "Settings log level to ERROR");
                Log.setLogLevel(android.util.Log.ERROR);
            }
        }
    }
	
	/**
	 * Returns the scene node that contains the scene meshes.
	 * 
	 * @return the scene.
	 */
	public Node getScene() {
		return this.mScene;
	}
	
    private void copyFromAssetsToDirectory(String assetName) {
    	Log.d(TAG,"copyFromAssetsToDirectory("+assetName+")");
        // Only presence is checked; a failed copy removes its partial file so a later start copies
        // again.
        final File dest = new File(getFilesDir(), assetName);
        if (dest.exists()) {
            return;
        }

        final AssetManager assetManager = getAssets();
        try {
            InputStream is = assetManager.open(assetName);
            OutputStream os = openFileOutput(dest.getName(),
                    Context.MODE_PRIVATE);
            copyFile(is, os);
            is.close();
            os.flush();
            os.close();
        } catch (IOException e) {
            // On failure the streams are not closed; the partial file is removed.
            e.printStackTrace();
            dest.delete();
        }
    }

    private void copyFile(InputStream is, OutputStream os) throws IOException {
        // Copies in 1024-byte chunks and writes only the count actually read, so a 2500-byte asset
        // goes out as 1024, 1024 and 452 bytes. A read result of -1 ends the loop. Closing both
        // streams is left to the caller.
        final byte[] buffer = new byte[1024];
        int read;
        while ((read = is.read(buffer)) != -1) {
            os.write(buffer, 0, read);
        }
    }
    
    private class LoadScene extends AsyncTask<String, Integer, Node> {

		@Override
		protected Node doInBackground(String... sceneFile) {
			long start = System.currentTimeMillis();
			Node scene = null;
			SceneSerializer serializer = new SceneSerializer(Tksa11Application.this);
			InputStream is = null;
			try {
				is = getResources().getAssets().open(sceneFile[0] + ".scene");
				scene = serializer.readScene(is);
				Log.i(TAG,"Found scene!");
			} catch (InvalidClassException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			Log.d(TAG,"Loaded scene in "+(System.currentTimeMillis()-start)+" ms");
			return scene;
		}
		
		@Override
		protected void onPostExecute(Node result) {
			super.onPostExecute(result);
			// A null result means a load failure above, and it is thrown as a NullPointerException
			// on the main thread, so mScene is only ever assigned a loaded scene.
			if (result == null) throw new NullPointerException("Scene is null");
			Log.d(TAG,"Starting GL view");
			Tksa11Application.this.mScene = result;
		}
    }

    public Bundle getBundleForPreviousMeasurements() {
    	return this.storedBundle;
    }

    public void setStoredBundle(Bundle data) {
       	this.storedBundle = data;
    }
}
