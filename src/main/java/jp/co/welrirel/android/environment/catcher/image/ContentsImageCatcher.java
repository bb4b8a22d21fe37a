/*
 * Fetches content images and keeps the image directory in step with the ImageStore records.
 * onCommand either downloads an appliance image at once through downloadImage or queues the id
 * with the ImageContents job built by createDownloader and schedules a download event. When that
 * job finishes, onComplete parses its JSON response, registers each new image and starts a
 * DataDownloader for the files. Both paths first run deleteStaleFiles, and isInImageDir keeps
 * every written or deleted name inside the image directory.
 */
package jp.co.welrirel.android.environment.catcher.image;

import app.db.ImageStore;

import app.download2.ContentDownloadJob;
import app.download2.DataDownloader;
import app.download2.DownloadCallback;
import app.download2.DownloadRequest;
import app.download2.TriggerTimes;

import app.download3.ContentsCallback;
import app.download3.ImageContents;

import app.device2.BuildCheck;
import app.device2.Logger2;

import android.os.Bundle;
import android.util.SparseArray;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.environment.catcher.AbstractContentsDownloadCatcher;
import jp.co.welrirel.android.environment.db.contact.ContentsImage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentsImageCatcher extends AbstractContentsDownloadCatcher implements
		ContentsCallback, DownloadCallback {

	/**
	 * Set only by createDownloader, so onCommand and onComplete depend on that call having already
	 * run.
	 */
	private ImageContents imageManager;

	public static String getCatcherName() {
		return "ContentsImage";
	}

	@Override
	public int onCatcherStart() {
	    // Returns 0 whatever the superclass reports.
	    super.onCatcherStart();
		return 0;
	}

	@Override
	public int onCommand(String tag, Bundle bundle) {
		Logger2.debug("ContentsImageCatcher", "setParameters: tag=" + tag);

        // Commands are ignored entirely when BuildCheck is disabled or no bundle is passed.
        if (!BuildCheck.isEnabled() || (bundle == null)) {
            return 0;
        }
        
		// コンテンツIDとカテゴリ必須
		String id = bundle.getString("ContentsId");
		String category = bundle.getString("ContentsCategory");
		// Bundle.getLong gives 0 when no limit is sent.
		long timeLimit = bundle.getLong("ContentsTimeLimit");
		boolean distributed = bundle.getBoolean("ContentsDlDistributed", false);

		if ((id != null) && (category != null)) {
			Logger2.debug("ContentsImageCatcher", "setParameters: addContents id=" + id + ", category=" + category
					+ ", limit=" + timeLimit);
			
			// アプライアンスは直接ダウンロードする
			if (category.equals("appliance")) {
				// For appliances the id itself is used as the download URL.
				downloadImage(id, category, timeLimit);
			} else {
				imageManager.addImage(id, category, timeLimit);
	
				scheduleDownload(distributed);
			}
		}
		return 0;
	}

	/**
	 * A distributed request waits for the next trigger from TriggerTimes plus 15 minutes (900000
	 * ms); any other request fires 30 seconds (30000 ms) from now.
	 */
	private void scheduleDownload(boolean distributed) {
		long timeMillis;
		long delay;

		if (distributed) {
			timeMillis = TriggerTimes.nextHourlyTrigger(0, 3, 3, "ContentsImageCatcher");
			delay = 15 * 60 * 1000L;
		} else {
			timeMillis = System.currentTimeMillis();
			delay = 30 * 1000L;
		}

		sendDownloadEvent(timeMillis + delay, "demand");
	}

	@Override
	public void onComplete(boolean isSuccess) {
		// Stale files are removed even when the download failed, before the early return.
		Logger2.debug("ContentsImageCatcher", "onCompleteDownload:" + isSuccess);

		// 不要ファイルを削除
		deleteStaleFiles();

		if (!isSuccess) {
			return;
		}

		String responseString = imageManager.getResponse();
		try {
			// A missing key or bad JSON throws JSONException and stops the loop; entries handled
			// before the bad one stay registered, and no DataDownloader is started.
			JSONObject output = new JSONObject(responseString);
			String response = output.getString("response");
			// Only this response code is handled; any other code is logged and nothing is
			// registered.
			if ("E0000000".equals(response)) {
				JSONArray images = output.getJSONArray("data");
				ArrayList<DownloadRequest> downloadList = new ArrayList<DownloadRequest>();
				for (int i = 0; i < images.length(); i++) {
					JSONObject entry = images.getJSONObject(i);

					String category = entry.getString("category");
					String id = entry.getString("id");
					String url = entry.getString("url");
					String fileName = buildFileName(url, category);

					Logger2.debug("ContentsImageCatcher", "onCompleteDownload: category=" + category + ", id=" + id
							+ ", file=" + fileName + ", url=" + url);

					// An entry is fetched only if it has a URL, its file name resolves inside the
					// image directory and no record for the same id and category exists.
					if (!url.isEmpty() && isInImageDir(fileName)
							&& !ImageStore.hasImageInCategory(getContext(), id, category)) {
						try {
							// 無ければ登録
							downloadList.add(new DownloadRequest(new URL(url),
									ContentsImage.getBackgroundDirPath(getContext()) + fileName, 100L, null));
						} catch (MalformedURLException e) {
							e.printStackTrace();
						}
						// The value kept under this id and category by the job is used as the
						// expiry time. A negative value means none was given and becomes now plus
						// 7 days (604800000 ms).
						long expiresTime = imageManager.getSize(id, category);
						
						// 指定なし（負値）の場合は1週間
						if (expiresTime < 0) {
							expiresTime = System.currentTimeMillis() + 7L * 24L * 60L * 60L * 1000L;
						}
						ImageStore.addImage(getContext(), id, category, fileName, expiresTime);
					} else {
						Logger2.debug("ContentsImageCatcher", "onCompleteDownload: url is empty or file exists!");
					}
					// Each entry is dropped from the pending list whether or not it was
					// downloaded.
					imageManager.removeImage(id, category);
				}

				// ダウンロード
				if (downloadList.size() > 0) {
					new DataDownloader(getContext(), this).start(downloadList
							.toArray(new DownloadRequest[downloadList.size()]));
				}
			} else {
				Logger2.debug("ContentsImageCatcher", "onCompleteDownload: Error! " + response);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// カテゴリ名とURL末尾（クエリを除く）からファイル名を作る
	private String buildFileName(String url, String category) {
		// Keeps the last path segment before any query and prefixes it with the category. For
		// example, "/a/b.png?x=1" in category "news" gives "news_b.png", and a URL without a slash
		// keeps the whole string.
		int pos = url.indexOf("?");
		String postfix;

		if (pos == -1) {
			postfix = url.substring(url.lastIndexOf("/") + 1);
		} else {
			String path = url.substring(0, pos);
			postfix = path.substring(path.lastIndexOf("/") + 1);
		}
		return category + "_" + postfix;
	}

	// ファイル名が画像ディレクトリ内を指しているか
	private boolean isInImageDir(String fileName) {
		String dirPath = ContentsImage.getBackgroundDirPath(getContext());
		try {
			String base = new File(dirPath).getCanonicalPath();
			String target = new File(dirPath + fileName).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * アプライアンス用の画像を直接ダウンロードする
	 *
	 * @param id 画像のURL
	 * @param category カテゴリ
	 * @param timeLimit 有効期限
	 */
	private void downloadImage(String id, String category, long timeLimit) {
		ArrayList<DownloadRequest> downloadList = new ArrayList<>();
		String fileName = buildFileName(id, category);

		Logger2.debug("ContentsImageCatcher", "downloadImage: URL is " + id + ", fileName = " + fileName);

		// まず、期限切れファイル削除
		deleteStaleFiles();

		// Existence is checked by file name here, not by id and category as in onComplete.
		if (!id.isEmpty() && isInImageDir(fileName) && !ImageStore.hasImageFile(getContext(), fileName)) {
			try {
				// 無ければ登録
				downloadList.add(new DownloadRequest(new URL(id),
						ContentsImage.getBackgroundDirPath(getContext()) + fileName, 100L, null));
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}

			Logger2.debug("ContentsImageCatcher", "downloadImage: id = " + id + ", category = "
					+ category + ", file = " + fileName + ", limit = "
					+ timeLimit);

			// The limit is stored as given, without the one-week default used in onComplete.
			ImageStore.addImage(getContext(), id, category, fileName, timeLimit);

			// ダウンロード
			if (downloadList.size() > 0) {
				new DataDownloader(getContext(), this).start(downloadList
						.toArray(new DownloadRequest[downloadList.size()]));
			}
		} else {
			// ファイルが存在→入れ替え不要！
			Logger2.debug("ContentsImageCatcher", "downloadImage: File is already exist");
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onDownloadFinished(SparseArray results) {
		Logger2.debug("ContentsImageCatcher", "onExecuteComplete");
	}

	/**
	 * Works in two passes: it first deletes expired records together with their files, then
	 * deletes any file in the directory that no record names.
	 */
	private void deleteStaleFiles() {
		List<String> ids = ImageStore.getExpiredImageIds(getContext(), System.currentTimeMillis());
		for (String id : ids) {
			String fileName = ImageStore.getImageFileName(getContext(), id);

			// ファイル削除
			File deleteFile = new File(
					ContentsImage.getBackgroundDirPath(getContext()) + fileName);
			if (isInImageDir(fileName) && deleteFile.exists()) {
				Logger2.debug("ContentsImageCatcher", "onCompleteDownload: delete " + fileName);
				deleteFile.delete();
			}

			// DB削除
			ImageStore.deleteImage(getContext(), id);
		}

		// DBにないファイルを探して削除
		File d = new File(ContentsImage.getBackgroundDirPath(getContext()));
		// listFiles returns null when the directory is missing or unreadable, and the second pass
		// is then skipped.
		File[] fileList = d.listFiles();
		if (fileList != null) {
			for (File file : fileList) {
				if (!ImageStore.hasImageFile(getContext(), file.getName())) {
					Logger2.debug("ContentsImageCatcher", "onCompleteDownload delete: " + file.getName());
					file.delete();
				}
			}
		}
	}

	@Override
	protected ContentDownloadJob createDownloader() {
		imageManager = new ImageContents(getContext(), this);
		return imageManager;
	}
}
