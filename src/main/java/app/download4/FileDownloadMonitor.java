/*
 * Keeps the active character's scenario files in step with the server file list. onListReceived
 * rebuilds the shared serverFileRepository and starts a DataDownloader with this object as
 * callback. onDownloadFinished hands the downloaded entries to versionManager and removes the
 * download directory. onDownloadCompleted applies the first scenario item of a parsed response to
 * the active character and then broadcasts a local intent. Character and version changes are
 * pushed to eventBus as bundles, and register must run before any of these callbacks are wired up;
 * unregister detaches the same three listeners.
 */
package app.download4;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.character.CharacterLoadException;
import app.character.ScenarioConfig;
import app.device.ZipDecryptor;
import app.device2.LorroDorManager;
import app.download2.DataDownloader;
import app.download2.DownloadCallback;
import app.download2.DownloadRequest;
import app.environment.listener.ListListener;
import app.util.DebugLog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;

import jp.co.welrirel.android.emopar.brain.character.CharacterRepositoryProvider;
import jp.co.welrirel.android.emopar.brain.character.CharacterStore;

import java.io.File;
import java.util.List;

import jp.co.welrirel.android.environment.db.data.ServerFileData;

public class FileDownloadMonitor
  implements ListListener, DownloadCallback, CharacterStore.CharacterListener, FileDownloadManager.FileDownloadListener
{
  private Context context;
  private LorroDorManager eventBus;
  private Handler handler;
  private CharacterStore characterManager;
  private FileDownloadManager versionManager;
  /**
   * Shared between onListReceived, which refills it, startDownloads, which reads its requests, and
   * onDownloadFinished, which reads its list and path, so it always reflects the last received
   * server list.
   */
  private DownloadFileUnit serverFileRepository;
  
	public FileDownloadMonitor(Context context, LorroDorManager eventBus)
	{
		this.context = context;
		this.eventBus = eventBus;
		serverFileRepository = new DownloadFileUnit(context);
		characterManager = CharacterRepositoryProvider.getInstance(context);
		versionManager = FileDownloadManager.getInstance(context);
		// Bound to the Looper of the thread that constructs the monitor; register hands it to
		// eventBus together with this listener.
		handler = new Handler();
	}

  /**
   * A fresh DataDownloader is created per call with this monitor as its callback; an empty request
   * array only logs and starts nothing.
   */
  private void startDownloads()
  {
    DownloadRequest[] requests = serverFileRepository.getDownloadParams();
    if (requests.length != 0)
      new DataDownloader(context, this).start(requests);
    else
      DebugLog.debugLog("FileDownloadMonitor", "There is no file which needs update.");
  }

  /**
   * The same bundle goes to both the ServerFile and News events. ScenarioVersion is only added
   * when versionManager knows the file: for package "abc" the key is "scenario-abc", and a result
   * of -1 leaves the key out.
   */
  private void notifyFileMonitor(String characterPackage, boolean checkImmediately)
  {
    Bundle bundle = new Bundle();
    bundle.putString("ActiveCharacter", characterPackage);
    int version = versionManager.getVersion("scenario-" + characterPackage);
    if (version != -1)
      bundle.putInt("ScenarioVersion", version);
    bundle.putBoolean("CheckImmediately", checkImmediately);
    eventBus.sendEvent("ServerFile", "FileDownloadMonitor", bundle);
    eventBus.sendEvent("News", "FileDownloadMonitor", bundle);
  }

  /**
   * Unlike notifyFileMonitor, the version is put even when it is -1 and only the ServerFile event
   * is sent; a null current package gives the key "scenario-null" by string concatenation.
   */
  private void sendScenarioVersion()
  {
    Bundle bundle = new Bundle();
    String currentPackage = characterManager.getCurrentPackage();
    bundle.putInt("ScenarioVersion", versionManager.getVersion("scenario-" + currentPackage));
    eventBus.sendEvent("ServerFile", "FileDownloadMonitor", bundle);
  }

  private void updateScenario(DownloadItem downloadItem, List fileList)
  {
    String currentPackage = characterManager.getCurrentPackage();
    DebugLog.debugLog("FileDownloadMonitor", "updateScenario(" + currentPackage + ")");
    // Matching is by substring: an item named "scenario-abc" matches current package "abc". On a
    // mismatch the monitor re-announces the active character without immediate checking; with no
    // active character nothing is sent.
    if (currentPackage == null || !downloadItem.getName().contains(currentPackage))
    {
      DebugLog.debugLog("FileDownloadMonitor", downloadItem.getName() + " character and ActiveChar are not match!");
      if (currentPackage != null)
        notifyFileMonitor(currentPackage, false);
      return;
    }
    // Types other than overwrite, delta and bulk_delta fall through both branches and change
    // nothing.
    if (downloadItem.getDownloadType().equals("overwrite"))
    {
      // Reload every scenario file of the active character
      characterManager.release();
      List scenarioPaths = characterManager.getScenarios(currentPackage);
      for (String scenarioPath : (List<String>) scenarioPaths) {
          try {
                // Keeps only the part after the last slash, so "/x/y/s1.json" becomes "s1.json"; a
                // path with no slash gives lastIndexOf -1 and the whole string is kept.
                String fileName = scenarioPath.substring(1 + scenarioPath.lastIndexOf("/"));
                characterManager.updateScenario(currentPackage, fileName);
          } catch (CharacterLoadException e){
              // A file that fails to load is logged and the loop goes on with the remaining
              // scenarios.
              e.printStackTrace();
          }
      }
    }
    else if ((downloadItem.getDownloadType().equals("delta")) || (downloadItem.getDownloadType().equals("bulk_delta")))
    {
        // Apply only the listed file changes
        for (FileItem fileItem : (List<FileItem>) fileList) {
            String type = fileItem.getType();
            // File entries whose type is not add, update or delete are ignored.
            switch (type) {
                case "add":
                case "update":
                    try {
                        characterManager.updateScenario(currentPackage, fileItem.getName());
                    } catch (CharacterLoadException e) {
                        e.printStackTrace();
                    }
                    break;
                case "delete":
                    // saveCharacter throws nothing (CharacterStore), so no catch here.
                    characterManager.saveCharacter(currentPackage, fileItem.getName());
                    break;
            }
        }
    }
  }

  @Override
  public void onDownloadFinished(SparseArray results)
  {
	  DebugLog.debugLog("FileDownloadMonitor", "onExecuteComplete()");
	  // onDownloadFinished works from the repository's whole download list and one shared download
	  // path rather than from the results array.
	  String downloadPath = serverFileRepository.getDownloadPath();
	  for (DownloadFileInfo downloadFileInfo : (List<DownloadFileInfo>) serverFileRepository.getDownloadList()) {
		  versionManager.updateDownloadFile(downloadFileInfo, downloadPath);
	  }
	  // Runs after the loop so the files are still present while versionManager receives their
	  // path.
	  ZipDecryptor.deleteRecursively(new File(downloadPath));
  }

  @Override
  public void onDownloadCompleted(FileListResponse response)
  {
    // Only the first item whose name contains "scenario" is handled; the break skips any later
    // ones. The broadcast is sent even when updateScenario returned early on a package mismatch.
    for (DownloadItem downloadItem : (List<DownloadItem>) response.getDownloadList()) {
    	if (downloadItem.getName().contains("scenario"))
    	{
    		updateScenario(downloadItem, response.getFileList());
    		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
    		Intent intent = new Intent("jp.co.welrirel.android.emopa.action.SCENARIO_UPDATED");
    		broadcastManager.sendBroadcast(intent);
    		break;
    	}
    }
  }

  @Override
  public void onListReceived(List serverFiles)
  {
	  DebugLog.debugLog("FileDownloadMonitor", "onServerFileListChange()");
	  // Cleared first so entries from an earlier list never linger into the new download requests.
	  serverFileRepository.clear();
	  for (ServerFileData serverFileData : (List<ServerFileData>) serverFiles) {
		  serverFileRepository.add(new DownloadFileInfo(serverFileData.getType(), serverFileData.getHash(), serverFileData.getVersion(), serverFileData.getUrl(), serverFileData.getSize()));
	  }

	  startDownloads();
  }

  @Override
  public void onScenarioChanged(CharacterStore.ScenarioChange change, String packageName, String scenarioId)
  {
  }

  @Override
  public void onCharacterChanged(CharacterStore.CharacterChange change, ScenarioConfig scenario)
  {
      // Only Change events are acted on; the scenario's name is used as the package and the
      // notification asks for an immediate check.
      if (change == CharacterStore.CharacterChange.Change)
      {
          DebugLog.debugLog("FileDownloadMonitor", "onCharStateChanged(CharEvent.Change)");
          notifyFileMonitor(scenario.getName(), true);
      }
  }

  @Override
  public void onUpdated()
  {
  }

  @Override
  public void onVersionChanged(String fileId)
  {
      // Only file ids containing "scenario" trigger a new ScenarioVersion event; other version
      // changes are ignored.
      if (fileId.contains("scenario"))
      {
          DebugLog.debugLog("FileDownloadMonitor", "onFileVersionChanged(" + fileId + ")");
          sendScenarioVersion();
      }
  }

  public void register()
  {
    // Listening on eventBus starts first, then the current character is announced once, and only
    // then are the character and version listeners attached.
    eventBus.registerListener(this, handler);
    notifyFileMonitor(characterManager.getCurrentPackage(), false);
    characterManager.addListener(this);
    versionManager.addListener(this);
  }

  public void unregister()
  {
    eventBus.unregisterListener(this);
    characterManager.removeListener(this);
    versionManager.removeListener(this);
  }
}
