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

/**
 * Reacts to server file lists, download results, character changes and version changes, and
 * republishes the active character and its scenario version as "ServerFile" and "News" events.
 * register() and unregister() attach and detach all three listener sources together.
 */
public class FileDownloadMonitor
  implements ListListener, DownloadCallback, CharacterStore.CharacterListener, FileDownloadManager.FileDownloadListener
{
  private Context context;
  private LorroDorManager eventBus;
  private Handler handler;
  private CharacterStore characterManager;
  private FileDownloadManager versionManager;
  private DownloadFileUnit serverFileRepository;
  
	public FileDownloadMonitor(Context paramContext, LorroDorManager paramLorroDorManager)
	{
		context = paramContext;
		eventBus = paramLorroDorManager;
		serverFileRepository = new DownloadFileUnit(paramContext);
		characterManager = CharacterRepositoryProvider.getInstance(paramContext);
		versionManager = FileDownloadManager.getInstance(paramContext);
		handler = new Handler();
	}

  private void startDownloads()
  {
    // An empty request array starts no download, so no download callbacks follow for this list.
    DownloadRequest[] arrayOfDownloadRequest = serverFileRepository.getDownloadParams();
    if (arrayOfDownloadRequest.length != 0)
      new DataDownloader(context, this).start(arrayOfDownloadRequest);
    else
      DebugLog.debugLog("FileDownloadMonitor", "There is no file which needs update.");
  }

  private void notifyFileMonitor(String paramString, boolean paramBoolean)
  {
    Bundle localBundle = new Bundle();
    localBundle.putString("ActiveCharacter", paramString);
    // Version keys take the form "scenario-" plus the package name. A version of -1 means the key
    // has none, and "ScenarioVersion" is then left out of the bundle.
    int i = versionManager.getVersion("scenario-" + paramString);
    if (i != -1)
      localBundle.putInt("ScenarioVersion", i);
    localBundle.putBoolean("CheckImmediately", paramBoolean);
    // The same bundle goes to both channels, so both receive identical extras.
    eventBus.sendEvent("ServerFile", "FileDownloadMonitor", localBundle);
    eventBus.sendEvent("News", "FileDownloadMonitor", localBundle);
  }

  private void sendScenarioVersion()
  {
    Bundle localBundle = new Bundle();
    String str = characterManager.getCurrentPackage();
    // Unlike notifyFileMonitor, this puts the version in unconditionally, so -1 can be sent.
    localBundle.putInt("ScenarioVersion", versionManager.getVersion("scenario-" + str));
    eventBus.sendEvent("ServerFile", "FileDownloadMonitor", localBundle);
  }

  private void updateScenario(DownloadItem paramDownloadItem, List paramList)
  {
    String str = characterManager.getCurrentPackage();
    DebugLog.debugLog("FileDownloadMonitor", "updateScenario(" + str + ")");
    // A name only has to contain the current package; an exact match is not required. On a
    // mismatch the current state is sent again instead of applying the item.
    if (str == null || !paramDownloadItem.getName().contains(str))
    {
      DebugLog.debugLog("FileDownloadMonitor", paramDownloadItem.getName() + " character and ActiveChar are not match!");
      if (str != null)
        notifyFileMonitor(str, false);
      return;
    }
    if (paramDownloadItem.getDownloadType().equals("overwrite"))
    {
      // Reload every scenario file of the active character
      characterManager.release();
      List localList = characterManager.getScenarios(str);
      for (String scenarioPath : (List<String>) localList) {
          try {
                // Only the part after the last "/" is passed on, e.g. "dir/sub/a.json" gives
                // "a.json". A path without "/" is kept whole.
                String str2 = scenarioPath.substring(1 + scenarioPath.lastIndexOf("/"));
                characterManager.updateScenario(str, str2);
          } catch (CharacterLoadException localCharacterLoadException){
              // A failure on one scenario is logged and the loop moves on to the rest.
              localCharacterLoadException.printStackTrace();
          }
      }
    }
    else if ((paramDownloadItem.getDownloadType().equals("delta")) || (paramDownloadItem.getDownloadType().equals("bulk_delta")))
    {
        // Apply only the listed file changes
        for (FileItem fileItem : (List<FileItem>) paramList) {
            String type = fileItem.getType();
            // File types other than add, update and delete are ignored.
            switch (type) {
                case "add":
                case "update":
                    try {
                        characterManager.updateScenario(str, fileItem.getName());
                    } catch (CharacterLoadException localCharacterLoadException1) {
                        localCharacterLoadException1.printStackTrace();
                    }
                    break;
                case "delete":
                    // saveCharacter throws nothing (CharacterStore), so no catch here.
                    characterManager.saveCharacter(str, fileItem.getName());
                    break;
            }
        }
    }
  }

  @Override
  public void onDownloadFinished(SparseArray paramSparseArray)
  {
	  DebugLog.debugLog("FileDownloadMonitor", "onExecuteComplete()");
	  String str = serverFileRepository.getDownloadPath();
	  // Every listed file must be handed over before the download directory is removed below,
	  // since the handover reads from that path.
	  for (DownloadFileInfo downloadFileInfo : (List<DownloadFileInfo>) serverFileRepository.getDownloadList()) {
		  versionManager.updateDownloadFile(downloadFileInfo, str);
	  }
	  ZipDecryptor.deleteRecursively(new File(str));
  }

  @Override
  public void onDownloadCompleted(FileListResponse paramFileListResponse)
  {
    for (DownloadItem downloadItem : (List<DownloadItem>) paramFileListResponse.getDownloadList()) {
    	// Only the first item whose name contains "scenario" is applied. Later scenario items in
    	// the same response are skipped.
    	if (downloadItem.getName().contains("scenario"))
    	{
    		updateScenario(downloadItem, paramFileListResponse.getFileList());
    		LocalBroadcastManager localLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
    		Intent localIntent = new Intent("jp.co.welrirel.android.emopa.action.SCENARIO_UPDATED");
    		localLocalBroadcastManager.sendBroadcast(localIntent);
    		break;
    	}
    }
  }

  @Override
  public void onListReceived(List paramList)
  {
	  DebugLog.debugLog("FileDownloadMonitor", "onServerFileListChange()");
	  // Each received list replaces the previous one completely before downloads start.
	  serverFileRepository.clear();
	  for (ServerFileData serverFileData : (List<ServerFileData>) paramList) {
		  serverFileRepository.add(new DownloadFileInfo(serverFileData.getType(), serverFileData.getHash(), serverFileData.getVersion(), serverFileData.getUrl(), serverFileData.getSize()));
	  }

	  startDownloads();
  }

  @Override
  public void onScenarioChanged(CharacterStore.ScenarioChange paramScenarioChange, String paramString1, String paramString2)
  {
  }

  @Override
  public void onCharacterChanged(CharacterStore.CharacterChange paramCharacterChange, ScenarioConfig paramScenarioConfig)
  {
      // Other character change kinds are ignored.
      if (paramCharacterChange == CharacterStore.CharacterChange.Change)
      {
          DebugLog.debugLog("FileDownloadMonitor", "onCharStateChanged(CharEvent.Change)");
          // true asks receivers to check immediately, unlike the initial notification in
          // register().
          notifyFileMonitor(paramScenarioConfig.getName(), true);
      }
  }

  @Override
  public void onUpdated()
  {
  }

  @Override
  public void onVersionChanged(String paramString)
  {
      // Only version keys containing "scenario" trigger a new scenario version event.
      if (paramString.contains("scenario"))
      {
          DebugLog.debugLog("FileDownloadMonitor", "onFileVersionChanged(" + paramString + ")");
          sendScenarioVersion();
      }
  }

  public void register()
  {
    // The listener is registered before the first notification is sent.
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
