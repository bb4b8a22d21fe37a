/*
 * Posts a JSON request to the ID-issue endpoint and returns a KeyValue holding either the issued
 * id with code 0 or null with an error code. issueId checks the context, requestId builds the body
 * and sends it through CertHttpClient, reads the whole reply, and parseId extracts the id when
 * resultCode is "E0000000". Codes: -43 for no context or a body that could not be built, a nonzero
 * getLength value passed through as is, -23 when reading the reply fails, and -4 when no id comes
 * back.
 */
package app.valbelor;

import api.CertHttpClient;
import api.KeyValue;
import api.Logger2;
import api.StreamData;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class IdIssueRequest {
  private Context context;
  
  public IdIssueRequest(Context context) {
    this.context = context;
  }

  /**
   * Returns null for null input, any resultCode other than "E0000000", or a JSON error, which
   * getString also raises when a key is missing.
   */
  private String parseId(String data) {
    String id = null;
    if(data == null) {
      Logger2.debug("ValbeLorRequest", "data is null");
      return null;
    }
    
    try {
      JSONObject root = new JSONObject(data);
      String res = root.getString("resultCode");

      if ("E0000000".equals(res)) {
        id = root.getString("id");
        Logger2.debug("ValbeLorRequest", "ID : " + id);
        
      } else {
        Logger2.debug("ValbeLorRequest", "parseId : " + res);
      }
    } catch (JSONException e) {
      Logger2.error("ValbeLorRequest", "parseId : parse Error");
    }
    
    return id;
  }
  
  private KeyValue requestId(String IncompleteId) {
    // With no base id (null or empty), the body is just an empty JSON object.
    String postData = "{}";
    if (IncompleteId != null && !IncompleteId.isEmpty()) {
      try {
        JSONObject root = new JSONObject();
        root.put("baseid", IncompleteId);
        
        postData = root.toString();
      } catch (JSONException e) {
        Logger2.error("ValbeLorRequest", "error : " + e.getClass().getName());
        return new KeyValue(null, -43L);
      } 
    }

    StreamData data = CertHttpClient.requestUrlWithAgent(context, IdIssueEndpoint.idIssueUrl(), postData, "EmoPar/");
    // A nonzero getLength is treated as a failure and returned as the code itself.
    if(data.getLength() != 0) {
      Logger2.error("ValbeLorRequest", "error : " + data.getLength());
      return new KeyValue(null, data.getLength());
    }

    // 全部取得
    BufferedReader in = new BufferedReader(new InputStreamReader(data.getStream()));
    StringBuilder builder = new StringBuilder();
    String line;
    try {
      while((line = in.readLine()) != null) {
        // A newline follows each line, so the text ends with one; JSONObject accepts the trailing
        // whitespace.
        builder.append(line + "\n");
      }

      in.close();
      data.getStream().close();

    } catch (IOException e) {
      e.printStackTrace();
      // Close both streams on failure as well, ignoring errors, before returning -23.
      try {
        in.close();
        data.getStream().close();
      } catch (IOException ignored) {
      }
      return new KeyValue(null, -23L);
    }
    
    String id = parseId(builder.toString());
    
    if (id != null) {
      return new KeyValue(id, 0);
    
    } else {
      return new KeyValue(null, -4L);
    }
  }

  public KeyValue issueId(String IncompleteId) {
    // A null context returns -43 without making any request.
    if(context == null) {
      return new KeyValue(null, -43L);
    }

    return requestId(IncompleteId);
  }
}
