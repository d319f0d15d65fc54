/*
 * Fetches a TTML document from a URI, parses it with DTD declarations refused and entity expansion
 * off, and turns each p element into a metadata event. Each p element, in document order, yields
 * one bundle with its begin and end times in milliseconds and its flattened text, dispatched
 * through PlayerSdk. A null URI or a null fetch result dispatches nothing. A parse failure prints
 * its stack trace and dispatches nothing after the failing point.
 */
package com.jalvilix.androidsdk.player;

import android.os.Bundle;

import com.jalvilix.androidsdk.util.BackgroundFetcher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import app.jalvilix.player.PlayerSdk;
import app.analytics.PlayerConstants;

public class TtmlMetadataParser {
    
    public static void parseTtml(String ttmlUri) {
        if (ttmlUri != null) {
            String xml = BackgroundFetcher.fetchText(ttmlUri, 5000);
            if (xml != null) {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = null;
                try {
                    // Refuse DTDs and entity expansion in fetched documents
                    try {
                        // If the factory does not support this feature, the exception is swallowed
                        // and parsing goes on with only entity expansion turned off.
                        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    } catch (ParserConfigurationException ignored) {
                    }
                    dbf.setExpandEntityReferences(false);
                    db = dbf.newDocumentBuilder();
                    org.w3c.dom.Document document = db.parse(new ByteArrayInputStream(xml.getBytes()));
                    final String tag = "p";
                    NodeList replaceList = document.getElementsByTagName(tag);
                    for (int i = 0; i < replaceList.getLength(); i++) {
                        Element p = (Element) replaceList.item(i);
                        long beginTime = parseTime(p.getAttribute("begin"));
                        long endTime = parseTime(p.getAttribute("end"));
                        // Trimming comes first and inner newlines are then deleted rather than
                        // turned into spaces, so text split over two lines is joined with no gap.
                        String text = p.getTextContent().trim().replace("\n", "");
                        Bundle data = new Bundle();
                        data.putLong("beginTime",beginTime);
                        data.putLong("endTime",endTime);
                        data.putString("text",text);
                        PlayerSdk.dispatch(PlayerConstants.EventType.EVENT_NEW_METADATA_TTML,data);                                                
                    }
                } catch (ParserConfigurationException|SAXException|IOException e) {
                    e.printStackTrace();
                }
            }
          }
    }
    
    /**
     * Turns a clock value into milliseconds by parsing it as a UTC time on 1970-01-01. With a dot,
     * the fraction is padded or cut to three digits, so "00:00:01.5" becomes "00:00:01.500" and
     * gives 1500. Without a dot the first pattern fails and the ss:SS form is tried, so
     * "00:00:01:20" gives 1020. A value that neither pattern accepts returns -1.
     */
    private static long parseTime(String time) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            int dot = time.lastIndexOf('.');
            String clock = dot < 0 ? time
                    : time.substring(0, dot + 1) + (time.substring(dot + 1) + "000").substring(0, 3);
            Date date = dateFormat.parse("1970-01-01 " + clock);
            return date.getTime();
        } catch (ParseException e) {
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss:SS", Locale.ENGLISH);
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date = dateFormat.parse("1970-01-01 " + time);
                return date.getTime();
            } catch (ParseException e2) {
                return -1;
            }
        }
    }
}
