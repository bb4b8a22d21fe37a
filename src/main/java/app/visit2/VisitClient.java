/*
 * Sends a visit request and reports the outcome as a KeyValue: -43 with no body when context or
 * payload is null, -4 when sending throws or yields nothing, and 0 with the response text
 * otherwise.
 */
package app.visit2;

import api.KeyValue;
import api.Logger2;

import android.content.Context;

import org.json.JSONObject;

public class VisitClient {

  private Context context;

  public VisitClient(Context context) {
    this.context = context;
  }

  private KeyValue requestFromServer(JSONObject jObject) {
    String response;
    SignedRequestSender req = new SignedRequestSender();
    try {
      Logger2.debug("VisitRequest", "request: " + jObject.toString());
      response = req.postSignedVisit(jObject);
    } catch (Exception e) {
      Logger2.debug("VisitRequest", "getFromServer: " + e.getMessage());
      response = null;
    }
    if (response == null) {
      return new KeyValue(null, -4L);
    }
    return new KeyValue(response, 0L);
  }

  public KeyValue fetchVisit(JSONObject jObject) {
    if (context == null || jObject == null) {
      return new KeyValue(null, -43L);
    }
    return requestFromServer(jObject);
  }
}
