/*
 * Presents bytes that still live in a buffer's segment arrays as one byte string, without copying
 * them. The constructor walks the buffer twice. The first pass counts segments. The second records
 * each array, its start position and the running end offset in directory, and marks each source
 * segment shared. Single-byte reads, range comparisons, hashing and write work straight from
 * segments and directory. The one-letter conversions, substring and toString instead delegate to a
 * contiguous copy built by toByteString.
 */
package app.io;

import java.util.Arrays;

/**
 * A byte string that composes multiple arrays. It is implemented as an array of segments,
 * plus an index to the head and tail of each segment.
 *
 * <p>The underlying byte arrays are shared with the source buffer, whose segments are
 * marked as shared while this byte string exists.
 *
 * <p>Note that this implementation is not synchronized.
 */
final class SegmentedByteString extends ByteString {
  final transient byte[][] segments;
  /**
   * The first half holds the cumulative length of the byte arrays in {@link #segments}:
   * directory[i] is the total length of {@code i+1} leading segments, so
   * directory[segments.length - 1] is the length of this byte string. The second half holds
   * the start position of each segment within its byte array.
   */
  final transient int[] directory;

  /** Snapshots the first {@code byteCount} bytes of {@code buffer}. */
  SegmentedByteString(Buffer buffer, int byteCount) {
    // Passes null because the bytes are read through segments and directory rather than a single
    // array.
    super(null);
    // Checks byteCount against buffer.size so both walks below stop within the buffer's linked
    // segments.
    Util.checkOffsetAndCount(buffer.size, 0, byteCount);

    // Walk through the buffer to count how many segments we'll need.
    int offset = 0;
    int segmentCount = 0;
    // Counts segments until the running total reaches byteCount; the last one counted may hold
    // more bytes than are needed.
    for (Segment s = buffer.head; offset < byteCount; s = s.next) {
      if (s.limit == s.pos) {
        throw new AssertionError("s.limit == s.pos"); // Empty segment. Should never happen!
      }
      offset += (s.limit - s.pos);
      segmentCount++;
    }

    // Walk through the buffer again to assign segments and build the directory.
    this.segments = new byte[segmentCount][];
    // Sized at twice the segment count: running end offsets in the first half, start positions in
    // the second.
    this.directory = new int[segmentCount * 2];
    offset = 0;
    int segmentIndex = 0;
    for (Segment s = buffer.head; offset < byteCount; s = s.next) {
      segments[segmentIndex] = s.data;
      offset += (s.limit - s.pos);
      // Clamps the last running end so a partly used final segment contributes only the needed
      // bytes. Example: two 8-byte segments with byteCount 10 give ends 8 and 10.
      if (offset > byteCount) {
        offset = byteCount;
      }
      directory[segmentIndex] = offset;
      directory[segments.length + segmentIndex] = s.pos;
      // Marks the source segment shared because this string keeps a reference to its array.
      s.shared = true;
      segmentIndex++;
    }
  }

  /** Returns the index of the segment that contains the byte at pos. */
  private int segmentIndex(int pos) {
    // Searches for pos + 1 because each end is exclusive. With ends 8 and 10, pos 7 finds 8 at
    // index 0. Pos 8 misses, and ~i turns the insertion point into index 1.
    int i = Arrays.binarySearch(directory, 0, segments.length, pos + 1);
    return i >= 0 ? i : ~i;
  }

  private ByteString toByteString() {
    return new ByteString(toByteArray());
  }

  @Override public String a() {
    return toByteString().a();
  }

  @Override public String b() {
    return toByteString().b();
  }

  @Override public String j() {
    return toByteString().j();
  }

  @Override public ByteString c() {
    return toByteString().c();
  }

  @Override public ByteString e() {
    return toByteString().e();
  }

  @Override public ByteString g() {
    return toByteString().g();
  }

  @Override public ByteString substring(int beginIndex, int endIndex) {
    return toByteString().substring(beginIndex, endIndex);
  }

  @Override public byte getByte(int pos) {
    Util.checkOffsetAndCount(directory[segments.length - 1], pos, 1);
    int segment = segmentIndex(pos);
    // Converts the logical position to an array index. With ends 8 and 10, and the second segment
    // starting at 3, pos 9 gives 9 - 8 + 3 = 12.
    int segmentOffset = segment == 0 ? 0 : directory[segment - 1];
    int segmentPos = directory[segments.length + segment];
    return segments[segment][pos - segmentOffset + segmentPos];
  }

  @Override public int size() {
    return directory[segments.length - 1]; // total size stored in last position
  }

  @Override public byte[] toByteArray() {
    byte[] result = new byte[directory[segments.length - 1]];
    int resultPos = 0;
    for (int s = 0, segmentCount = segments.length; s < segmentCount; s++) {
      int pos = directory[segmentCount + s];
      int limit = directory[s];
      // limit - resultPos is this segment's length, because resultPos holds the previous segment's
      // running end.
      System.arraycopy(segments[s], pos, result, resultPos, limit - resultPos);
      resultPos = limit;
    }
    return result;
  }

  @Override void write(Buffer buffer) {
    int pos = 0;
    for (int s = 0, segmentCount = segments.length; s < segmentCount; s++) {
      int segPos = directory[segmentCount + s];
      int segLimit = directory[s];
      int byteCount = segLimit - pos;

      // Wraps each array as a shared segment so the target buffer reads the same bytes without
      // copying them.
      Segment segment = new Segment(segments[s], segPos, segPos + byteCount,
          true /* shared */, false);
      // An empty buffer gets a one-element circular list whose prev and next point to itself;
      // otherwise the segment is pushed after the current tail, head.prev.
      if (buffer.head == null) {
        buffer.head = segment.prev = segment.next = segment;
      } else {
        buffer.head.prev.push(segment);
      }

      pos = segLimit;
    }
    // Adds the total length once, after all segments are linked.
    buffer.size += pos;
  }

  @Override public boolean rangeEquals(
      int offset, ByteString other, int otherOffset, int byteCount) {
    // Out-of-range requests return false rather than throwing.
    if (offset < 0 || offset > size() - byteCount) {
      return false;
    }

    // Go segment-by-segment through the range we need to match.
    int s = segmentIndex(offset);
    while (byteCount > 0) {
      int segmentOffset = (s == 0) ? 0 : directory[s - 1];
      int segmentLimit = directory[s];
      // The step is the smaller of the bytes still to match and the bytes from offset to this
      // segment's end, so each pass finishes one segment.
      int stepSize = Math.min(byteCount, segmentLimit - segmentOffset + segmentOffset - offset);
      int position = directory[segments.length + s] + offset - segmentOffset;

      // Lets the other string compare itself against this segment's array slice.
      if (!other.rangeEquals(otherOffset, segments[s], position, stepSize)) {
        return false;
      }

      offset += stepSize;
      otherOffset += stepSize;
      byteCount -= stepSize;
      s++;
    }

    return true;
  }

  @Override public boolean rangeEquals(int offset, byte[] other, int otherOffset, int byteCount) {
    // Also bounds the array side, so every per-segment comparison stays inside other.
    if (offset < 0 || offset > size() - byteCount
        || otherOffset < 0 || otherOffset > other.length - byteCount) {
      return false;
    }

    // Go segment-by-segment through the range we need to match.
    int s = segmentIndex(offset);
    while (byteCount > 0) {
      int segmentOffset = (s == 0) ? 0 : directory[s - 1];
      int segmentLimit = directory[s];
      int stepSize = Math.min(byteCount, segmentLimit - segmentOffset + segmentOffset - offset);
      int position = directory[segments.length + s] + offset - segmentOffset;

      if (!Util.arrayRangeEquals(segments[s], position, other, otherOffset, stepSize)) {
        return false;
      }

      offset += stepSize;
      otherOffset += stepSize;
      byteCount -= stepSize;
      s++;
    }

    return true;
  }

  @Override public boolean equals(Object o) {
    // Compares sizes first so rangeEquals only runs when the lengths match.
    return o == this
        || o instanceof ByteString
        && ((ByteString) o).size() == size()
        && rangeEquals(0, (ByteString) o, 0, size());
  }

  @Override public int hashCode() {
    // A cached hash of zero looks unset, so strings whose hash is zero recompute it on every call.
    int result = this.hashCode;
    if (result != 0) return result;

    int c = 1;
    int segmentOffset = 0;
    for (int s = 0, segmentCount = segments.length; s < segmentCount; s++) {
      byte[] segment = segments[s];
      int pos = directory[segmentCount + s];
      int limit = directory[s];
      // Hashes each segment's slice in order. limit - segmentOffset is the slice length, and
      // adding pos makes it an array index.
      for (int i = pos, end = limit - segmentOffset + pos; i < end; i++) {
        c = 31 * c + segment[i];
      }
      segmentOffset = limit;
    }
    this.hashCode = c;
    return c;
  }

  @Override public String toString() {
    // Builds a contiguous copy first, so every call copies all the bytes.
    return toByteString().toString();
  }
}
