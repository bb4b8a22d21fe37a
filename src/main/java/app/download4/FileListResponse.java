/*
 * Parses a server JSON response into two lists at construction time: download_list entries become
 * DownloadItem objects and file_list entries become FileItem objects. The getters return those
 * lists as built.
 */
package app.download4;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileListResponse {
	private JSONObject json;
	private List fileList;
	private List downloadList;

	public FileListResponse(JSONObject json) {
		this.json = json;
		this.downloadList = parseDownloadList();
		this.fileList = parseFileList();
	}

	/**
	 * A missing file_list gives an empty list; a JSONException part way through stops parsing and
	 * keeps the items already added. Only hash may be null.
	 */
	private List parseFileList()
	{
		List files = new ArrayList();
		try{
			JSONArray fileArray = json.getJSONArray("file_list");
			int size = fileArray.length();
			for(int i = 0; i < size; i++){
				JSONObject fileObj = fileArray.getJSONObject(i);
				String fileName = fileObj.getString("name");
				String hash = null;
				if (!fileObj.isNull("hash"))
					hash = fileObj.getString("hash");
				String type = fileObj.getString("type");
				files.add(new FileItem(fileName, hash, type));
			}
		}catch (JSONException jsonException){
			jsonException.printStackTrace();
		}
		return files;
	}

	private List parseDownloadList()
	{
		List downloads = new ArrayList();
		try{
			JSONArray downloadArray = json.getJSONArray("download_list");
			int size = downloadArray.length();
			for(int i = 0; i < size; i++){
				JSONObject downloadObj = downloadArray.getJSONObject(i);
				String name = downloadObj.getString("name");
				String path = downloadObj.getString("path");
				int version = downloadObj.getInt("version");
				// Stays -1 when target is absent or JSON null.
				int target = -1;
				if (!downloadObj.isNull("target"))
					target = downloadObj.getInt("target");
				String type = downloadObj.getString("type");
				downloads.add(new DownloadItem(name, path, version, target, type));
			}
		}catch (JSONException jsonException){
			jsonException.printStackTrace();
		}
		return downloads;
	}

	public List getFileList(){
		return fileList;
	}

	public List getDownloadList(){
		return downloadList;
	}
}
