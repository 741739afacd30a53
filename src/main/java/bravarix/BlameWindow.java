/*
 * Measures a window of up to windowSize lines from start on the source side, and a matching window
 * on the target side. The constructor counts the source lines and how many of them are marked,
 * then averages the mapped positions of the marked lines. It centres the target window on that
 * average without letting it begin before the mapped start line, and counts the lines and marks in
 * it. The getters only report these results.
 */
package bravarix;

import java.util.BitSet;

class BlameWindow {
    private final int end;
    private final int targetEnd;
    private final int windowSize;
    private final BitSet marks;
    private final BitSet targetMarks;
    private final LineMapping mapping;
    private int start;
    private int length;
    private int markedCount;
    private int targetStart;
    private int targetLength;
    private int targetMarkedCount;

    public BlameWindow(int start, int end, int targetEnd, int windowSize, BitSet marks, BitSet targetMarks, LineMapping mapping) {
        this.end = end;
        this.targetEnd = targetEnd;
        this.windowSize = windowSize;
        this.marks = marks;
        this.targetMarks = targetMarks;
        this.mapping = mapping;
        this.start = start;

        // Populate marked line count, mapped total for marked lines and length (total count of lines)
        int mappedTotal = 0;
        int mappedCount = 0;
        // Stops at end, so a window near the end is shorter: start 10, windowSize 4 and end 12
        // give length 2.
        for (int i = start; i < Math.min(start + windowSize, end); i++) {
            markedCount += marks.get(i) ? 1 : 0;
            if (marks.get(i)) {
                mappedTotal += mapping.map(i);
                mappedCount++;
            }
            length += 1;
        }
        // Integer division rounds down, and with no marked lines the average is 0, leaving
        // map(start) as the start whenever it is not negative.
        int mappedAverage = mappedTotal / (mappedCount > 0 ? mappedCount : 1);
        // Example: with map(start) 20, marked lines mapping to 22 and 24, and windowSize 4, the
        // average is 23 and 23 - 2 = 21, so targetStart is 21.
        this.targetStart = Math.max(mapping.map(start), mappedAverage - windowSize / 2);

        // Capped at targetEnd; when targetStart is at or past targetEnd, the target window is
        // empty.
        int targetEndEffective = Math.min(targetStart + windowSize, targetEnd);
        for (int i = targetStart; i < targetEndEffective; i++) {
            targetMarkedCount += targetMarks.get(i) ? 1 : 0;
            targetLength += 1;
        }
    }

    public int getLength() {
        return length;
    }

    public int getMarkedCount() {
        return markedCount;
    }

    public int getTargetLength() {
        return targetLength;
    }

    public int getTargetMarkedCount() {
        return targetMarkedCount;
    }

    public int getStart() {
        return start;
    }

    public int getTargetStart() {
        return targetStart;
    }
}
