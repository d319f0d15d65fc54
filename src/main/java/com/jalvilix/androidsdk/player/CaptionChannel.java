/*
 * Holds the caption state of one channel: the decoder's cursor row, mode, roll-up count,
 * repeat-command memory and a pair of 15-row character grids. Each CaptionBuffer keeps its
 * characters in its own cells and, while its visible flag is set, copies each changed row to the
 * shared TextViews through Activity.runOnUiThread. The decoder writes into one buffer or the other
 * and may exchange them. setActive and setVisible decide which grid reaches the screen, and a
 * buffer that becomes visible repaints all 15 rows from its cells.
 */
package com.jalvilix.androidsdk.player;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CaptionChannel {
    /**
     * The last control pair the decoder acted on; an identical pair arriving next is dropped and
     * both fields are reset to 0.
     */
    protected int lastCommand;
    protected int lastCommandSecondByte;
    /**
     * When set, the decoder drops printable pairs; first bytes 15 through 31 clear it again.
     */
    protected boolean suppressed;
    /**
     * Number of rows a carriage return shifts in roll-up mode: 2, 3 or 4.
     */
    protected int rollUpRows;
    /**
     * Set by the decoder: 0 until the first mode command, so printable pairs are dropped; 2 routes
     * every write to hiddenBuffer, any other value to visibleBuffer; 1 enables roll-up.
     */
    protected int mode;
    /**
     * Cursor row, 0 to 14, that every write goes to.
     */
    protected int row;
    private int channelNumber;
    protected CaptionBuffer visibleBuffer;
    protected CaptionBuffer hiddenBuffer;
    /**
     * Scratch builder shared by both buffers of this channel; pushRow refills it for each row it
     * pushes.
     */
    private StringBuilder textBuffer;

    public CaptionChannel(Activity rootActivity, int channel, LinearLayout rootLayout,
                    RelativeLayout[] rowLayouts, TextView[] textViewArray) {
        // Starts in mode 0 with the cursor on the bottom row, 14.
        mode = 0;
        row = 14;
        channelNumber = channel;
        // Both buffers receive the same row views and layouts, so whichever has its visible flag
        // set overwrites what the other drew.
        visibleBuffer = new CaptionBuffer(rootActivity, rootLayout, rowLayouts, textViewArray, true);
        hiddenBuffer = new CaptionBuffer(rootActivity, rootLayout, rowLayouts, textViewArray, false);
        textBuffer = new StringBuilder();
    }

    public int getChannelNumber() {
        return channelNumber;
    }

    /**
     * Only the visible buffer of the active channel draws; the hidden one never shows, even while
     * this channel is active. The hidden one is hidden first, as hiding blanks the shared row views
     * that the visible one then draws.
     */
    public void setActive(boolean flag) {
        hiddenBuffer.setVisible(false);
        visibleBuffer.setVisible(flag);
    }

    protected class CaptionBuffer {

        /**
         * 15 rows of 129 cells; a zero cell is unwritten, and writeText appends at the first zero
         * cell of a row.
         */
        private char[][] cells;
        private LinearLayout layout;
        /**
         * Trimmed text of each row as last pushed or cleared; rollUpRow copies from here rather
         * than from the cells.
         */
        private String[] rowText;
        private TextView[] rowViews;
        private RelativeLayout[] rowLayouts;
        private Activity activity;
        /**
         * Layout weight per row: 2 while the row is hidden, 0 while it is shown at its own height.
         */
        private float[] rowWeights;
        private boolean visible;

        protected CaptionBuffer(Activity activity, LinearLayout linearLayout, RelativeLayout[] rowLayouts,
                                TextView[] textViewArray, boolean visible) {
            // Starts with every row layout hidden at equal weight; unlike resetViews, this layout
            // pass runs on the calling thread.
            cells = new char[15][129];
            rowText = new String[15];
            rowWeights = new float[15];
            this.activity = activity;
            layout = linearLayout;
            rowViews = textViewArray;
            this.rowLayouts = rowLayouts;
            this.visible = visible;
            for (int i = 0; i < 15; ++i) {
                rowText[i] = "";
                rowLayouts[i].setVisibility(View.INVISIBLE);
                rowWeights[i] = 2.0f;
            }
            layoutRows();
        }

        /**
         * Blanks and hides all rows on the UI thread but leaves cells and rowText alone, so a
         * later setVisible(true) redraws the same content.
         */
        private void resetViews() {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < 15; ++i) {
                        CaptionBuffer.this.rowViews[i].setText("");
                        CaptionBuffer.this.rowLayouts[i].setVisibility(View.INVISIBLE);
                        CaptionBuffer.this.rowWeights[i] = 2.0f;
                    }
                    CaptionBuffer.this.layoutRows();
                }
            });
        }

        /**
         * With all 15 rows hidden the weight sum is 30 and each row gets a fifteenth of the
         * height. Showing one row drops the sum to 28: that row takes its text height and the 14
         * hidden rows share the rest evenly, acting as spacers that keep text rows in their order.
         */
        private void layoutRows() {
            float f = 0.0f;
            for (int i = 0; i < 15; ++i) {
                LinearLayout.LayoutParams layoutparams = (LinearLayout.LayoutParams) this.rowLayouts[i].getLayoutParams();
                layoutparams.height = 0;
                layoutparams.weight = rowWeights[i];
                if (rowWeights[i] == 0.0F) {
                    // -2 is LayoutParams.WRAP_CONTENT, so a shown row sizes to its text instead of
                    // sharing by weight.
                    layoutparams.height = -2;
                }
                f += rowWeights[i];
                this.rowLayouts[i].setLayoutParams(layoutparams);
            }

            this.layout.setWeightSum(f);
            this.layout.invalidate();
        }

        /**
         * Zero cells are appended as '\0', and String.trim strips them together with spaces at
         * both ends, while zero cells between text stay in the string; for example cells " HI"
         * followed by zeros give "HI".
         */
        private void pushRow(final int finalRow) {
            if (textBuffer.length() > 0) {
                // The buffer is emptied, so the new row text does not start with the previous one.
                textBuffer.setLength(0);
            }
            char[] chars = cells[finalRow];
            int charsLen = chars.length;
            for (int i = 0; i < charsLen; ++i) {
                if (chars[i] == 0) {
                    textBuffer.append('\000');
                } else {
                    textBuffer.append(chars[i]);
                }
            }
            final String str = CaptionChannel.this.textBuffer.toString().trim();
            rowText[finalRow] = str;
            // The row's text is always set, but the layout is only recomputed when the row
            // switches between empty and non-empty; otherwise the runnable returns early.
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CaptionBuffer.this.rowViews[finalRow].setText(str);
                    if (str.length() == 0 && CaptionBuffer.this.rowLayouts[finalRow].getVisibility() != View.INVISIBLE) {
                        CaptionBuffer.this.rowLayouts[finalRow].setVisibility(View.INVISIBLE);
                        CaptionBuffer.this.rowWeights[finalRow] = 2.0F;
                    } else if (str.length() != 0 && CaptionBuffer.this.rowLayouts[finalRow].getVisibility() != View.VISIBLE) {
                        CaptionBuffer.this.rowLayouts[finalRow].setVisibility(View.VISIBLE);
                        CaptionBuffer.this.rowWeights[finalRow] = 0.0F;
                    } else {
                        return;
                    }
                    CaptionBuffer.this.layoutRows();
                }
            });
        }

        protected void clearAll() {
            for (int i = 0; i < 15; ++i) {
                clearRow(i);
            }
        }

        /**
         * rowText is reset even while hidden, but the views only change when this buffer is
         * visible.
         */
        protected void clearRow(int row) {
            char[] cells = this.cells[row];
            int cellsLen = cells.length;
            for (int i = 0; i < cellsLen; ++i) {
                cells[i] = 0;
            }
            this.rowText[row] = "";
            if (visible) {
                pushRow(row);
            }
        }

        /**
         * There are no bounds checks: row must be 0 to 14 and index 0 to 128, or an
         * ArrayIndexOutOfBoundsException is thrown.
         */
        protected void setCharAt(int row, int index, char ch) {
            cells[row][index] = ch;
            if (visible) {
                pushRow(row);
            }
        }

        /**
         * If cells "HI" are followed by a zero at cell 2, the text goes in from cell 2. Characters
         * that would pass cell 128 are cut off, and a row with no zero cell is left unchanged.
         */
        protected void writeText(int row, String text) {
            char[] chars = cells[row];
            int textLen = text.length();
            for (int i = 0; i < chars.length; ++i) {
                if (chars[i] != 0) {
                    continue;
                }
                for (int j = 0; j < textLen && i + j < chars.length; ++j) {
                    chars[i + j] = text.charAt(j);
                }
                break;
            }
            if (visible) {
                pushRow(row);
            }
        }

        /**
         * Showing pushes all 15 rows from the cells; hiding posts resetViews, which blanks the
         * shared views without touching the cells.
         */
        protected void setVisible(boolean flag) {
            visible = flag;
            if (flag) {
                for (int i = 0; i < 15; ++i) {
                    pushRow(i);
                }
            } else {
                resetViews();
            }
        }

        /**
         * row must be 1 to 14. Row row-1 is replaced by the pushed text of row; row itself is left
         * for the caller to clear.
         */
        protected void rollUpRow(int row) {
            int fromRow = row - 1;
            clearRow(fromRow);
            writeText(fromRow, rowText[row]);
        }
    }
}
