package media.player.sdk.plugins.analytics.cvashared;

import java.util.Arrays;
import java.util.BitSet;

/**
 * PlaybackState contains the record of which portions of the media resource have been
 * played.  These records are represented in a BitSet.
 */
public class PlaybackState {

    /**
     * Bits 0..103 each stand for one percent slot of the media; only 0..99 are reached by
     * markRange.
     */
    private BitSet previous; // stores the "bits from the last ping"
    private BitSet played; // stores the bits of the session "so far"
    private BitSet current; // stores the difference between the "last ping" and seen

    public PlaybackState() {
        this.initBitSets();
    }

    private void initBitSets() {
        this.previous = new BitSet(104);
        this.played = new BitSet(104);
        this.current = new BitSet(104);

        this.previous.clear();
        this.played.clear();
        this.current.clear();
    }

    /**
     * Sets current to the slots played since the last call (previous XOR played), then snapshots
     * played. Always returns false.
     */
    public Boolean advance() {
        Boolean wasReset = false;

        // process our current state relative to what we have seen
        current = (BitSet) previous.clone();
        current.xor(played);

        // store the current representation of time as the last ping
        previous = (BitSet) played.clone();

        return wasReset;
    }

    /**
     * Indicate that time range has been played back by the viewer.
     *
     * @param p_start playback position
     * @param p_end   total duration
     */
    public void markRange(long p_start, long p_end) {
        // Zero or negative positions or durations mark nothing, which also avoids dividing by
        // zero.
        if (p_start > 0 && p_end > 0) {
            // calculate percentage of the range
            int start = (int) (((p_start - 1) * 100) / p_end);
            int end = (int) (((p_start) * 100) / p_end - 1);

            if (start < 0) {
                start = 0;
            }

            // A short range can make end fall below start; at least one slot is then marked.
            if (end <= start) {
                end = start;
            }

            for (int i = start; i <= end; i++) {
                played.set(i);
            }
        }
    }

    /**
     * Return the current representation of media usage, packed into
     * bytes and encoded as a string.
     *
     * @return encoded playback state
     */
    public String toEncodedString() {
        // 13 bytes hold exactly 104 bits, most significant bit first within each byte.
        byte[] buff = new byte[13];

        Arrays.fill(buff, (byte) 0);

        for (int i = 0; i < 104; i++) {
            if (current.get(i)) {
                buff[i / 8] |= (1 << (7 - i % 8));
            }
        }

        return ByteEncoder.encode(buff);
    }

    /**
     * Returns the first 100 bits of the current playback delta
     * as a string of "1" and "0" characters.
     *
     * @return bit string for this playback indicator
     */
    public String toBitString() {
        // Only the first 100 slots are emitted; slots 100..103 are left out here though encoded
        // above.
        String result = "";
        for (int i = 0; i < 100; i++)
            result += current.get(i) ? "1" : "0";

        return result;
    }
}
