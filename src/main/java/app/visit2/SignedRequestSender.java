/*
 * Sends a JSON body as an HTTPS POST signed in the AWS Signature Version 4 style for the
 * execute-api service in ap-northeast-1. postSignedVisit hashes the body, builds a canonical
 * request and a string to sign, derives a signing key through a chain of HMAC-SHA256 steps, and
 * puts the result in an Authorization header beside an API key. It then writes the body, reads the
 * response or error stream, unzipping it when the server reports gzip, and returns the text.
 */
package app.visit2;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.zip.GZIPInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class SignedRequestSender {

  /**
   * Returns null for null input; otherwise formats each byte in order.
   */
  private static String toHex(byte[] bytes) {
    if (bytes == null) {
      return null;
    }
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < bytes.length; i++) {
      // Masking with 0xff turns a signed byte such as -1 into 255 before formatting.
      builder.append(String.format("", bytes[i] & 0xff));
    }
    return builder.toString();
  }

  /**
   * The data is encoded as UTF-8, and the key may be the raw output of an earlier HMAC step.
   */
  private static byte[] hmacSha256(String stringData, byte[] key)
      throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(key, "HmacSHA256"));
    return mac.doFinal(stringData.getBytes("UTF8"));
  }

  private static String sha256Hex(String data) {
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      // Unlike hmacSha256, this encodes with the platform default charset; any failure is printed
      // and null is returned.
      md.update(data.getBytes());
      byte[] mdbytes = md.digest();
      StringBuilder sb = new StringBuilder(mdbytes.length * 2);
      for (byte mdbyte : mdbytes) {
        sb.append(String.format("", mdbyte & 0xff));
      }
      return sb.toString();
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  public String postSignedVisit(JSONObject jSON)
      throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {
    URL endpointUrl;
    try {
      // A malformed endpoint becomes an unchecked RuntimeException; the checked exceptions
      // declared here come only from the HMAC steps below.
      endpointUrl = new URL(ApiEndpoints.endpointUrl());
    } catch (Exception e) {
      throw new RuntimeException("Unable to parse service endpoint: " + e.getMessage());
    }

    // One Date feeds both the timestamp and the date stamp, so the two cannot straddle a day
    // boundary.
    Date now = new Date();
    DateFormat dateFormat;
    dateFormat = new SimpleDateFormat("", Locale.US);
    dateFormat.setTimeZone(new SimpleTimeZone(0, "UTC"));
    String xAmzDate = dateFormat.format(now);

    // The hash is taken from jSON.toString(), the same text later written as the request body.
    String hashedRequestPayload = sha256Hex(jSON.toString());

    // The lines are the method, the path, an empty query string, the headers and the signed header
    // list, then the payload hash.
    String canonicalRequest = ""
        + "POST\n"
        + ApiEndpoints.visitPath()
        + "\n\n"
        + "content-type"
        + ":"
        + "application/json"
        + "\n"
        + "host"
        + ":"
        + ApiEndpoints.apiHost()
        + ""
        + xAmzDate
        + "\n\n"
        + "content-type"
        + ";"
        + "host"
        + ";"
        + "x-amz-date"
        + "\n"
        + hashedRequestPayload;

    DateFormat dateFormat2 = new SimpleDateFormat("", Locale.US);
    dateFormat2.setTimeZone(new SimpleTimeZone(0, "UTC"));
    String dateStamp = dateFormat2.format(now);
    // The credential scope is the date stamp, region, service and the terminator aws4_request,
    // joined by slashes.
    String scope =
        dateStamp
            + "/"
            + "ap-northeast-1"
            + "/"
            + "execute-api"
            + "/"
            + "aws4_request";
    String stringToSign = ""
        + "AWS4-HMAC-SHA256\n"
        + xAmzDate
        + "\n"
        + scope
        + "\n"
        + sha256Hex(canonicalRequest);

    // Signing key derivation: date, region, service, request type
    byte[] kDate = hmacSha256(dateStamp, ("" + ApiEndpoints.secretSeed()).getBytes());
    // Each output keys the next HMAC, so reordering these calls changes the final key.
    byte[] kRegion = hmacSha256("" + "ap-northeast-1", kDate);
    byte[] kService = hmacSha256("" + "execute-api", kRegion);
    byte[] kSigning = hmacSha256("" + "aws4_request", kService);
    byte[] signature = hmacSha256(stringToSign, kSigning);

    // The Credential part reuses scope, so it names the same scope that was signed.
    String credentialsAuthorizationHeader = "Credential=" + ApiEndpoints.accessKeyId() + "/" + scope;
    String signedHeadersAuthorizationHeader = "SignedHeaders=" + "content-type;host;x-amz-date";
    String signatureAuthorizationHeader = "Signature=" + toHex(signature);
    String authorizationHeader = "AWS4-HMAC-SHA256 "
        + credentialsAuthorizationHeader
        + ", "
        + signedHeadersAuthorizationHeader
        + ", "
        + signatureAuthorizationHeader;
    Map<String, String> headers = new HashMap<String, String>();
    headers.put("", xAmzDate);
    headers.put("Host", ApiEndpoints.apiHost());
    headers.put("Authorization", authorizationHeader);
    headers.put("Content-Type", "application/json");
    headers.put("Accept-Encoding", "gzip");
    headers.put("x-api-key", ApiEndpoints.apiKey());
    HttpURLConnection connection = null;

    String responseBody;
    try {
      try {
        connection = (HttpURLConnection) endpointUrl.openConnection();
        connection.setRequestMethod("POST");
        Iterator headerIterator = headers.keySet().iterator();

        while (headerIterator.hasNext()) {
          String headerKey = (String) headerIterator.next();
          connection.setRequestProperty(headerKey, headers.get(headerKey));
        }

        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.setDoOutput(true);
        DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
        wr.write(jSON.toString().getBytes("UTF-8"));
        InputStream inputStream = null;

        try {
          // getInputStream throws for error statuses; falling back to the error stream returns the
          // server's error body as the result instead of failing.
          inputStream = connection.getInputStream();
        } catch (IOException e) {
          inputStream = connection.getErrorStream();
        }
        // Asking for gzip by header turns off the connection's own decompression.
        if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
          inputStream = new GZIPInputStream(inputStream);
        }

        BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));
        StringBuffer response = new StringBuffer();

        String line;
        // readLine drops line terminators, so each line is followed by a single carriage return.
        while ((line = rd.readLine()) != null) {
          response.append(line);
          response.append('\r');
        }

        rd.close();
        responseBody = response.toString();
      } catch (Exception e) {
        throw new RuntimeException("Error: " + e.getMessage(), e);
      }
    } finally {
      // The connection is released whether the exchange succeeded or threw.
      if (connection != null) {
        connection.disconnect();
      }
    }

    return responseBody;
  }
}
