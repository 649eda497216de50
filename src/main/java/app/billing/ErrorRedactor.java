/*
 * Builds short error strings for logs and reports. describe joins an exception's simple class name
 * and message, and describeWithDetail appends a reason after "; ". Both pass the result through
 * redact, which rewrites sensitive patterns into markers in a fixed order before filtering
 * characters.
 */
package app.billing;

import java.util.regex.Pattern;

public abstract class ErrorRedactor {
  public static String describeWithDetail(Exception failure, String reason) {
    String base = ErrorRedactor.describe(failure);
    if (reason == null || reason.trim().isEmpty()) {
      return base;
    }
    // The joined text is redacted again so the reason is covered and the combined length is
    // capped. For example, "IOException: x" with "timeout" gives "IOException: x; timeout".
    return ErrorRedactor.redact((base + "; " + reason));
  }

  public static String describe(Exception failure) {
      String simpleName = failure.getClass().getSimpleName();
      String message = failure.getMessage();
      String info;
    // A null message yields no ": " separator, e.g. just "NullPointerException".
    if (message == null) {
        info = "";
      } else {
        info = failure.getMessage();
      }
    return redact((simpleName+(info.isEmpty() ? "" : ": ")+info));
  }

  // Strips profile links, credentials and UUIDs, limits the charset and caps the length at 240
  public static String redact(String text) {
    // Links are replaced first, so their query parameters are not partly rewritten by the
    // parameter pattern. The character filter runs last, so JSON quotes are still present when
    // jsonSecretPattern looks for them.
    text = tunnelUriPattern.matcher(text).replaceAll("profile_redacted");
    // The whole key=value pair is replaced: "token=abc&x=1" becomes "redacted&x=1", and the filter
    // later turns '&' into '_'.
    text = secretParamPattern.matcher(text).replaceAll("redacted");
    // Groups 1 and 2 keep the key and the quotes: "password": "p" becomes "password": "redacted",
    // and the quotes become underscores afterwards.
    text = jsonSecretPattern.matcher(text).replaceAll("$1redacted$2");
    text = uuidPattern.matcher(text).replaceAll("uuid_redacted");
    text = unsafeCharPattern.matcher(text).replaceAll("_");
    if (text.length() > 240) {
      text = text.substring(0, 240);
    }
    String trimmed = text.trim();
    // Text that is blank after the cut returns the fallback marker; otherwise the untrimmed text
    // is returned.
    return trimmed.isEmpty() ? "xray_startup_failed" : text;
  }

  static {
    tunnelUriPattern = Pattern.compile("(?i)\\b(?:vless|trojan)://[^\\s]+");
    secretParamPattern = Pattern.compile("(?i)\\b(?:id|pbk|sid|publickey|privatekey|password|token)=([^&\\s,}]+)");
    jsonSecretPattern = Pattern.compile("(?i)(\\\"(?:id|publickey|shortid|privatekey|password|token)\\\"\\s*:\\s*\\\")[^\\\"]*(\\\")");
    uuidPattern = Pattern.compile("(?i)\\b[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}\\b");
    unsafeCharPattern = Pattern.compile("[^A-Za-z0-9 .,:;_()\\[\\]{}=\\-]");
  }

  public static final Pattern tunnelUriPattern;

  public static final Pattern secretParamPattern;

  public static final Pattern jsonSecretPattern;

  public static final Pattern uuidPattern;

  public static final Pattern unsafeCharPattern;
}
