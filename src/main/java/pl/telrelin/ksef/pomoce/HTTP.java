/*
 * Shared HTTP helpers that turn a failed response into an exception with a readable body, build an
 * encoded query string, and name status codes. komunikat maps status codes to their standard
 * reason phrases. It is read by the error message here and by callers such as GUS. The kod
 * constants name the codes callers compare against.
 */
package pl.telrelin.ksef.pomoce;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONObject;

public class HTTP {
  
  /**
   * Always throws. The message is the request URI, status code, reason phrase and then the body,
   * pretty-printed with two-space indents when it parses as a JSON object and shown raw otherwise.
   */
  public static void bladWyniku(HttpResponse<String> odpowiedz) throws Exception {
    String odp;
    try {
      odp = new JSONObject(odpowiedz.body()).toString(2);
    }
    catch (Exception e) {
      odp = odpowiedz.body();
    }
  	throw new RuntimeException(odpowiedz.request().uri().toString() + " " + odpowiedz.statusCode() + " " + komunikat.get(odpowiedz.statusCode()) + "\n" + odp);
  }
  
  /**
   * Takes names and values alternately and returns them UTF-8 encoded as a query string starting
   * with ?; e.g. a b, 1&2, x, y gives ?a+b=1%262&x=y. At least one pair is required, and zero
   * arguments or an odd count throws ArrayIndexOutOfBoundsException.
   */
  public static String parametryUrl(String ... nazwyIWartosci) {
    StringBuilder b = new StringBuilder("?").append(
      URLEncoder.encode(nazwyIWartosci[0], StandardCharsets.UTF_8)).append('=').append(
      URLEncoder.encode(nazwyIWartosci[1], StandardCharsets.UTF_8));
    for (int i = 2; i < nazwyIWartosci.length; i += 2)
      b.append('&').append(
        URLEncoder.encode(nazwyIWartosci[i], StandardCharsets.UTF_8)).append('=').append(
        URLEncoder.encode(nazwyIWartosci[i + 1], StandardCharsets.UTF_8));
    return b.toString();
  }
  
  /**
   * Reason phrase for each listed status code; codes not listed, such as 418, give null, which
   * then appears as null in error messages.
   */
  public static HashMap<Integer, String> komunikat;
  static {
      komunikat = new HashMap<>();
      komunikat.put(100, "Continue");
      komunikat.put(101, "Switching Protocols");
      komunikat.put(103, "Early Hints");
      komunikat.put(200, "OK");
      komunikat.put(201, "Created");
      komunikat.put(202, "Accepted");
      komunikat.put(203, "Non-Authoritative Information");
      komunikat.put(204, "No Content");
      komunikat.put(205, "Reset Content");
      komunikat.put(206, "Partial Content");
      komunikat.put(300, "Multiple Choices");
      komunikat.put(301, "Moved Permanently");
      komunikat.put(302, "Found");
      komunikat.put(303, "See Other");
      komunikat.put(304, "Not Modified");
      komunikat.put(307, "Temporary Redirect");
      komunikat.put(308, "Permanent Redirect");
      komunikat.put(400, "Bad Request");
      komunikat.put(401, "Unauthorized");
      komunikat.put(402, "Payment Required");
      komunikat.put(403, "Forbidden");
      komunikat.put(404, "Not Found");
      komunikat.put(405, "Method Not Allowed");
      komunikat.put(406, "Not Acceptable");
      komunikat.put(407, "Proxy Authentication Required");
      komunikat.put(408, "Request Timeout");
      komunikat.put(409, "Conflict");
      komunikat.put(410, "Gone");
      komunikat.put(411, "Length Required");
      komunikat.put(412, "Precondition Failed");
      komunikat.put(413, "Request Too Large");
      komunikat.put(414, "Request-URI Too Long");
      komunikat.put(415, "Unsupported Media Type");
      komunikat.put(416, "Range Not Satisfiable");
      komunikat.put(417, "Expectation Failed");
      komunikat.put(500, "Internal Server Error");
      komunikat.put(501, "Not Implemented");
      komunikat.put(502, "Bad Gateway");
      komunikat.put(503, "Service Unavailable");
      komunikat.put(504, "Gateway Timeout");
      komunikat.put(505, "HTTP Version Not Supported");
      komunikat.put(511, "Network Authentication Required");
  }
  
  /**
   * Codes callers compare response statuses against; GUS accepts only kodOk.
   */
  public static final int kodOk = 200;
  public static final int kodCreated = 201;
  public static final int kodAccepted = 202;
  public static final int kodNoContent = 204;
  public static final int kodUnauthorized = 401;
  public static final int kodNotAcceptable = 406;
  
}
