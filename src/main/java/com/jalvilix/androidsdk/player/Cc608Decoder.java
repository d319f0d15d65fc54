/*
 * Turns a stream of three-byte groups into on-screen caption text. decode looks for a marker byte
 * equal to the current channel's number and passes the next two bytes to handleControlPair. That
 * method either writes printable characters or dispatches on the first byte to the handlers for
 * spaces, special characters, preambles and control codes. These handlers change the channel's
 * mode, cursor row and roll-up count, and they write to its hidden buffer in mode 2 and to its
 * visible buffer otherwise. Both channels are built in the constructor, keyed by their
 * ChannelTable numbers, and selectChannel picks the one that is decoded and shown.
 */
package com.jalvilix.androidsdk.player;

import android.app.Activity;

import com.jalvilix.androidsdk.util.DeviceUtils;
import com.jalvilix.androidsdk.util.SdkLog;

import java.util.HashMap;
import java.util.Iterator;

public class Cc608Decoder {

    public static final String TAG = "c$d";

    /**
     * Indexed by the preamble row code from handlePreamble; entries are 1-based rows, and the -1
     * entry ends up clamped to row 0.
     */
    private final int[] rowByCode = new int[]{11, -1, 1, 2, 3, 4, 12, 13, 14, 15, 5, 6, 7, 8, 9, 10};
    /**
     * Indent for each preamble second byte minus 64 or 96, so the index is 0 to 31.
     */
    private final int[] columnByCode = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 4, 8, 8, 12, 12, 16, 16, 20, 20, 24, 24, 28, 28};

    private final String registeredSign = Character.toString('\u00ae');
    private final String degreeSign = Character.toString('\u00b0');
    private final String oneHalf = Character.toString('\u00bd');
    private final String inverseQuestion = Character.toString('\u00bf');
    private final String trademarkSign = Character.toString('\u2122');
    private final String centSign = Character.toString('\u00a2');
    private final String poundSign = Character.toString('\u00a3');
    private final String musicNote = Character.toString('\u266a');
    private final String aGrave = Character.toString('\u00e0');
    private final String nonBreakingSpace = Character.toString(' ');
    private final String eGrave = Character.toString('\u00e8');
    private final String aCircumflex = Character.toString('\u00e2');
    private final String eCircumflex = Character.toString('\u00ea');
    private final String iCircumflex = Character.toString('\u00ee');
    private final String oCircumflex = Character.toString('\u00f4');
    private final String uCircumflex = Character.toString('\u00fb');

    /**
     * Order matters: writeSpecialChar indexes it by the second byte minus 48.
     */
    private final String[] specialChars;
    private final int specialCharCount;

    private final String aAcute = Character.toString('\341');

    private final String eAcute = Character.toString('\351');

    private final String iAcute = Character.toString('\355');

    private final String oAcute = Character.toString('\363');

    private final String uAcute = Character.toString('\372');

    private final String cCedilla = Character.toString('\347');

    private final String nTildeUpper = Character.toString('\321');

    private final String nTildeLower = Character.toString('\361');

    private final String divideSign = Character.toString('\367');

    private final String solidBlock = Character.toString('\u2588');

    /**
     * The channel that decode feeds and that is shown; null after an unknown language is selected.
     */
    private CaptionChannel currentChannel;
    private HashMap<Integer, CaptionChannel> channelMap;
    private ChannelTable channelTable;

    /**
     * The view's context must be an Activity, or the cast throws ClassCastException. The channel
     * numbers 252 and 253 registered here are the marker bytes decode looks for.
     */
    public Cc608Decoder(JalvilixCC608UI view) {
        specialChars = new String[]{registeredSign, degreeSign, oneHalf, inverseQuestion, trademarkSign, centSign, poundSign, musicNote, aGrave, nonBreakingSpace, eGrave, aCircumflex, eCircumflex, iCircumflex, oCircumflex, uCircumflex};
        specialCharCount = specialChars.length;
        channelMap = new HashMap<>();
        channelTable = new ChannelTable();
        channelTable.addEntry(252, "en");
        channelTable.addEntry(253, "es");
        Iterator<ChannelTable.ChannelEntry> iterator = channelTable.getEntries().iterator();
        while (iterator.hasNext()) {
            ChannelTable.ChannelEntry entry = iterator.next();
            channelMap.put(entry.number, new CaptionChannel((Activity) view.getContext(), entry.number, view.getParentLayout(), view.getLayouts(), view.getRows()));
        }
        switchChannel(channelTable.findNumber("en"));
    }

    /**
     * Goes from number to language and back through selectChannel; an unregistered number gives a
     * null language, findNumber returns 0, and no channel is selected.
     */
    private void switchChannel(int channelNumber) {
        selectChannel(channelTable.findLanguage(channelNumber));
    }

    /**
     * Acts only on the current channel. The new hidden buffer is hidden before the new visible one
     * repaints, so its blanking runnable reaches the shared views first.
     */
    private void swapBuffers(CaptionChannel captionchannel) {
        if (currentChannel != captionchannel) {
            return;
        } else {
            CaptionChannel.CaptionBuffer captionBuffer = captionchannel.hiddenBuffer;
            captionchannel.hiddenBuffer = captionchannel.visibleBuffer;
            captionchannel.visibleBuffer = captionBuffer;
            captionchannel.hiddenBuffer.setVisible(false);
            captionchannel.visibleBuffer.setVisible(true);
            return;
        }
    }

    /**
     * A zero byte writes nothing, so a pair with one zero byte writes a single character. Ten
     * codes map to accented letters and symbols (42 gives aAcute); every other value is cast
     * directly to a char.
     */
    private void writeCharacter(CaptionChannel captionchannel, int i) {
        if (i == 0) {
            return;
        }
        String s;
        if (i == 42) {
            s = aAcute;
        } else if (i == 92) {
            s = eAcute;
        } else if (i == 94) {
            s = iAcute;
        } else if (i == 95) {
            s = oAcute;
        } else if (i == 96) {
            s = uAcute;
        } else if (i == 123) {
            s = cCedilla;
        } else if (i == 124) {
            s = divideSign;
        } else if (i == 125) {
            s = nTildeUpper;
        } else if (i == 126) {
            s = nTildeLower;
        } else if (i == 127) {
            s = solidBlock;
        } else {
            s = Character.toString((char) i);
        }
        if (captionchannel.mode == 2) {
            captionchannel.hiddenBuffer.writeText(captionchannel.row, s);
        } else {
            captionchannel.visibleBuffer.writeText(captionchannel.row, s);
        }
    }

    private void handleControlPair(CaptionChannel captionchannel, int i, int j) {
        // Only the low seven bits of each byte are used from here on.
        i &= 127;
        j &= 127;
        if (i == 0 && j == 0) {
            return;
        }
        if (i >= 16 && i <= 31) {
            captionchannel.suppressed = false;
        }
        // Any first byte of 32 or more makes a printable pair. Printable pairs leave lastCommand
        // alone, so a control pair repeated with text in between is still dropped.
        if ((i & 0x60) != 0) {
            writeIfVisible(captionchannel, i, j);
        } else if (captionchannel.lastCommand == i && captionchannel.lastCommandSecondByte == j) {
            captionchannel.lastCommandSecondByte = 0;
            captionchannel.lastCommand = 0;
        } else {
            captionchannel.lastCommand = i;
            captionchannel.lastCommandSecondByte = j;
            // Branch order matters: first byte 20 with a second byte of 64 or more is taken as a
            // preamble, so handleControlCode only receives second bytes below 64.
            if ((i == 17 || i == 25) && j >= 32 && j <= 47) {
                writeSpace(captionchannel, i, j);
            } else if ((i == 17 || i == 25) && j >= 48 && j <= 63) {
                writeSpecialChar(captionchannel, i, j);
            } else if (i >= 17 && i <= 31 && j >= 64 && j <= 127) {
                handlePreamble(captionchannel, i, j);
            } else if ((i == 23 || i == 31) && j >= 33 && j <= 35) {
                writeSpaces(captionchannel, i, j);
            } else if (i == 20 || i == 28 || i == 21 || i == 29) {
                handleControlCode(captionchannel, i, j);
            } else {
                // First bytes 1 to 14 suppress printable text until a first byte from 15 to 31
                // arrives.
                if (i >= 1 && i <= 14) {
                    captionchannel.suppressed = true;
                }
                if (i == 15) {
                    captionchannel.suppressed = false;
                }
            }
        }
    }

    private void handleControlCode(CaptionChannel captionchannel, int i, int j) {
        // 0: Resume Caption Loading = 0x20
        // 5: Roll - Up Captions - 2 Rows = 0x25
        // 6: Roll - Up Captions - 3 Rows = 0x26
        // 7: Roll - Up Captions - 4 Rows = 0x27
        // 9: Resume Direct Captioning = 0x29
        // 10: Text = 0x2a
        // 11: Text = 0x2b
        // 12: Erase Displayed Memory = 0x2c
        // 13: Carriage Return = 0x2d
        // 14: Erase Non - Displayed Memory = 0x2e
        // 15: End of caption - Flip Memories = 0x2f
        int index = j - 32;
        // Second bytes below 32 give a negative index and are logged here; indices 1 to 4 and 8
        // reach the unknown branch below.
        if (index < 16 && index >= 0) {
            if (index == 0) {
                // Entering mode 2 from another mode clears both buffers; repeating the command in
                // mode 2 keeps the text already loaded.
                if (captionchannel.mode != 2) {
                    captionchannel.hiddenBuffer.clearAll();
                    captionchannel.visibleBuffer.clearAll();
                }
                captionchannel.mode = 2;
                return;
            } else if (index == 5 || index == 6 || index == 7) {
                // Both buffers are cleared only on entering roll-up, while the row count is
                // updated every time.
                if (captionchannel.mode != 1) {
                    captionchannel.hiddenBuffer.clearAll();
                    captionchannel.visibleBuffer.clearAll();
                }
                captionchannel.mode = 1;
                captionchannel.rollUpRows = 2;
                if (index == 6) {
                    captionchannel.rollUpRows = 3;
                } else if (index == 7) {
                    captionchannel.rollUpRows = 4;
                }
                return;
            } else if (index == 9) {
                captionchannel.mode = 3;
                return;
            } else if (index == 10 || index == 11) {
                captionchannel.mode = 4;
                return;
            } else if (index == 12) {
                captionchannel.visibleBuffer.clearAll();
                return;
            } else if (index == 13) {
                // With rollUpRows 3, k=3 copies row 13 into 12 and clears 13, then k=2 copies 14
                // into 13 and clears 14; rows above the window are untouched.
                if (captionchannel.mode == 1) {
                    for (int k = captionchannel.rollUpRows; k > 1; k--) {
                        captionchannel.visibleBuffer.rollUpRow(15 - k + 1);
                        captionchannel.visibleBuffer.clearRow(15 - k + 1);
                    }
                }
                return;
            } else if (index == 14) {
                if (captionchannel.mode == 2) {
                    captionchannel.hiddenBuffer.clearAll();
                    return;
                } else {
                    return;
                }
            } else if (index == 15) {
                // In mode 2 the loaded hidden buffer is swapped onto the screen; from any other
                // mode both buffers are cleared instead. Either way the mode ends as 2.
                if (captionchannel.mode == 2) {
                    swapBuffers(captionchannel);
                } else {
                    captionchannel.hiddenBuffer.clearAll();
                    captionchannel.visibleBuffer.clearAll();
                }
                captionchannel.mode = 2;
                return;
            } else {
                SdkLog.logDebug(TAG, "Unknown mode");
                SdkLog.logDebug(TAG, "Unknown control code %02x %02x\n b1:" + i + " b2:" + j);
                return;
            }
        } else {
            SdkLog.logDebug(TAG, "%.3f [error-unknown bytes %02x %02x]idx:" + index + " b1:" + i + " b2:" + j);
        }
    }


    /**
     * Writes j-32 spaces: 33 gives one space and 35 gives three.
     */
    private void writeSpaces(CaptionChannel captionchannel, int i, int j) {
        for (int k = 0; k < j - 32; k++) {
            if (captionchannel.mode == 2) {
                captionchannel.hiddenBuffer.writeText(captionchannel.row, " ");
            } else {
                captionchannel.visibleBuffer.writeText(captionchannel.row, " ");
            }
        }

    }

    // Moves the cursor to the row and indent given by a preamble code
    private void handlePreamble(CaptionChannel caption, int i, int j) {
        // For i=17 and j=84: (34 & 14) | (84 >> 5 & 1) is 2 | 0 = 2, rowByCode[2] is 1, so row 0;
        // the indent is columnByCode[84-64] = 16.
        int row = rowByCode[(i << 1 & 14) | (j >> 5 & 1)] - 1;
        if (row < 0) {
            row = 0;
        }
        if (row > 14) {
            row = 14;
        }
        int indent;
        if (j >= 96) {
            indent = columnByCode[j - 96];
        } else {
            indent = columnByCode[j - 64];
        }
        // In roll-up mode the cursor always goes to the bottom row, whatever the preamble says.
        if (caption.mode == 1) {
            row = 14;
        }
        if (caption.mode == 2) {
            // The indent is filled with spaces and the cell after it is set to zero, so the next
            // text starts at column indent. Cells further right are not cleared.
            for (int k = 0; k < indent; k++) {
                caption.hiddenBuffer.setCharAt(row, k, ' ');
            }

            caption.hiddenBuffer.setCharAt(row, indent, '\000');
        } else {
            for (int l = 0; l < indent; l++) {
                caption.visibleBuffer.setCharAt(row, l, ' ');
            }

            caption.visibleBuffer.setCharAt(row, indent, '\000');
        }
        caption.row = row;
    }

    /**
     * Second bytes 48 to 63 map to indices 0 to 15; for example 55 gives musicNote.
     */
    private void writeSpecialChar(CaptionChannel captionchannel, int i, int j) {
        int k = j - 48;
        if (k >= 0 && k < specialCharCount) {
            if (captionchannel.mode == 2) {
                captionchannel.hiddenBuffer.writeText(captionchannel.row, specialChars[k]);
            } else {
                captionchannel.visibleBuffer.writeText(captionchannel.row, specialChars[k]);
            }
        }
    }

    /**
     * Writes one space for any second byte from 32 to 47.
     */
    private void writeSpace(CaptionChannel captionchannel, int i, int j) {
        if (captionchannel.mode == 2) {
            captionchannel.hiddenBuffer.writeText(captionchannel.row, " ");
        } else {
            captionchannel.visibleBuffer.writeText(captionchannel.row, " ");
        }
    }

    /**
     * In mode 0, or while suppressed, both characters are dropped.
     */
    private void writeIfVisible(CaptionChannel captionchannel, int i, int j) {
        if (captionchannel.mode != 0 && !captionchannel.suppressed) {
            writeCharacter(captionchannel, i);
            writeCharacter(captionchannel, j);
        }
    }

    /**
     * Only the visible buffer changes the screen; the hidden one has its visible flag off, so only
     * its cells are cleared.
     */
    public void clearCaptions() {
        if (currentChannel != null) {
            currentChannel.visibleBuffer.clearAll();
            currentChannel.hiddenBuffer.clearAll();
        }
    }

    public void decode(byte[] data) {
        int[] bytes = DeviceUtils.toUnsignedInts(data);
        int caption608Len = bytes.length;
        // The bound leaves room for the two data bytes after a marker: with [252, a, b] the loop
        // runs only for i=0. A marker in one of the last two positions is ignored.
        for (int i = 0; i < caption608Len - 2; i++) {
            int j = bytes[i];
            if (j != 252 && j != 253) {
                continue;
            }
            // A channel marker is followed by the two caption bytes
            if (currentChannel != null && currentChannel.getChannelNumber() == j) {
                // Both data bytes are consumed here, so they are never scanned as markers
                // themselves. The data bytes of markers for other channels are skipped as well.
                handleControlPair(currentChannel, bytes[++i], bytes[++i]);
            } else {
                i += 2;
            }
        }

    }

    /**
     * The previous channel is deactivated first. An unknown language makes findNumber return 0,
     * which has no map entry, so currentChannel becomes null, the captions go blank, decode skips
     * every group, and false is returned.
     */
    public boolean selectChannel(String language) {
        int i = channelTable.findNumber(language);
        if (currentChannel != null) {
            currentChannel.setActive(false);
        }
        currentChannel = channelMap.get(i);
        if (currentChannel != null) {
            currentChannel.setActive(true);
            return true;
        }
        return false;
    }
}
