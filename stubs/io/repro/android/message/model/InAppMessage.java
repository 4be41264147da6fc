// Stand-in for the Repro SDK's in-app message: its id, kind, update time, the URL of its markup and, for a
// Silver Egg message, the URL of its recommendation API (null for other messages).
package io.repro.android.message.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class InAppMessage {
  public enum Kind { HTML, NATIVE }

  private final String mId;
  private final Kind mKind;
  private final String mUpdatedAt;
  private final String mMarkupUrl;
  private final String mSilverEggUrl;

  public InAppMessage(String id, Kind kind, String updatedAt, String markupUrl, String silverEggUrl) {
    mId = id;
    mKind = kind;
    mUpdatedAt = updatedAt;
    mMarkupUrl = markupUrl;
    mSilverEggUrl = silverEggUrl;
  }

  public String getId() {
    return mId;
  }

  public Kind getKind() {
    return mKind;
  }

  public boolean isHtmlMessage() {
    return mKind == Kind.HTML;
  }

  /** Format yyyy-MM-dd'T'HH:mm:ss.SSS'Z', as the markup cache stores it. */
  public String getUpdatedAt() {
    return mUpdatedAt;
  }

  /** Null when the time is missing or unreadable. */
  public Date getUpdatedAtAsDate() {
    try {
      return mUpdatedAt == null ? null : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).parse(mUpdatedAt);
    } catch (ParseException e) {
      return null;
    }
  }

  public String getMarkupUrl() {
    return mMarkupUrl;
  }

  public String getSilverEggUrl() {
    return mSilverEggUrl;
  }
}
