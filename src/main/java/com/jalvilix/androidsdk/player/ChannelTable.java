/*
 * Keeps an ordered list of channel number and language pairs and searches it linearly in either
 * direction; when entries repeat, the first one added wins.
 */
package com.jalvilix.androidsdk.player;

import java.util.ArrayList;
import java.util.Iterator;

public class ChannelTable {

    private ArrayList<ChannelEntry> entries = new ArrayList<>();

    public ChannelTable() {
    }

    /**
     * Returns 0 when nothing matches; entries with a null language never match.
     */
    public int findNumber(String language) {
        Iterator<ChannelEntry> iterator = entries.iterator();
        while (iterator.hasNext()) {
            ChannelEntry channelEntry = iterator.next();
            if (channelEntry.language != null && channelEntry.language.equals(language))
                return channelEntry.number;
        }
        return 0;
    }

    /**
     * Returns null when no entry has this number.
     */
    public String findLanguage(int code) {
        Iterator<ChannelEntry> iterator = entries.iterator();
        while (iterator.hasNext()) {
            ChannelEntry channelEntry = iterator.next();
            if (channelEntry.number == code)
                return channelEntry.language;
        }
        return null;
    }

    /**
     * Returns the list itself, so changes made through it affect later lookups.
     */
    protected ArrayList<ChannelEntry> getEntries() {
        return entries;
    }

    protected void addEntry(int channel, String language) {
        entries.add(new ChannelEntry(channel, language));
    }

    protected class ChannelEntry {

        public int number;
        public String language;

        public ChannelEntry(int code, String lang) {
            number = code;
            language = lang;
        }
    }
}
