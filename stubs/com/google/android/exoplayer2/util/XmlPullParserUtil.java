// Stand-in for ExoPlayer's com.google.android.exoplayer2.util.XmlPullParserUtil (the media player library is not part of this build): tests of the parser's current tag
package com.google.android.exoplayer2.util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class XmlPullParserUtil {

  private XmlPullParserUtil() {}

  public static boolean isStartTag(XmlPullParser xpp, String name) throws XmlPullParserException {
    // A null name throws here, where ExoPlayer compares xpp.getName().equals(name) and gives
    // false.
    return xpp.getEventType() == XmlPullParser.START_TAG && name.equals(xpp.getName());
  }

  public static boolean isEndTag(XmlPullParser xpp, String name) throws XmlPullParserException {
    return xpp.getEventType() == XmlPullParser.END_TAG && name.equals(xpp.getName());
  }
}
