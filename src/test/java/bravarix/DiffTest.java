/*
 * Checks block matching over single-character lines, the line and mark counts of blame windows,
 * and which character pairs count as word boundaries.
 */
package bravarix;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.util.BitSet;

import org.junit.jupiter.api.Test;

class DiffTest {
    private static LineDiff diff(String original, String updated) {
        // Splitting on the empty string makes each character one line.
        return new LineDiff(original.split(""), updated.split(""));
    }

    private static BitSet marks(int... lines) {
        BitSet marks = new BitSet();
        for (int line : lines) {
            marks.set(line);
        }
        return marks;
    }

    @Test
    void findBlock() {
        BlockMatch match = DiffMatcher.DEFAULT.findBlock(diff("abcdefgh", "abcDefgH"), 3, 0, 0, 3);
        // Over the seven lines abcdefg against abcDefg, six match and only d against D differs,
        // giving 6/7; the last pair, h against H, is left out of the block.
        assertEquals(6.0 / 7, match.score, 1e-9);
        assertArrayEquals("abcdefg".split(""), match.diff.getOriginalLines());
        assertArrayEquals("abcDefg".split(""), match.diff.getUpdatedLines());

        assertNull(DiffMatcher.DEFAULT.findBlock(diff("abc", "XYc"), 0, 0, 0, 0));
        assertNull(DiffMatcher.DEFAULT.findBlock(diff("abcdefgh", "abcDefgH"), 3, 4, 0, 3));
        assertEquals(2, DiffMatcher.DEFAULT.findBlock(diff("ab", "Ab"), 0, 0, 0, 0).diff.size());
        // Of a and b against a and B only a matches, so the score is 1/2.
        assertEquals(0.5, DiffMatcher.DEFAULT.findBlock(diff("ab", "aB"), 1, 0, 0, 1).score, 1e-9);
        LineDiff withGap = new LineDiff(new String[] { "a", null, "c" }, new String[] { "a", "b", "c" });
        assertEquals(3, DiffMatcher.DEFAULT.findBlock(withGap, 1, 0, 0, 1).diff.size());
        LineDiff blankRow = new LineDiff(new String[] { "a", null, "c" }, new String[] { "a", null, "c" });
        // The timeout fails the test instead of letting it hang if matching does not end on a row
        // that is null on both sides.
        assertEquals(3, assertTimeoutPreemptively(Duration.ofSeconds(5),
                () -> DiffMatcher.DEFAULT.findBlock(blankRow, 1, 0, 0, 1)).diff.size());
    }

    @Test
    void windowCounts() {
        BlameWindow bounded = new BlameWindow(0, 10, 20, 4, marks(1, 2), marks(10, 13, 14), line -> line + 10);
        assertEquals(4, bounded.getLength());
        assertEquals(2, bounded.getMarkedCount());
        assertEquals(10, bounded.getTargetStart());
        assertEquals(2, bounded.getTargetMarkedCount());
        assertEquals(4, bounded.getTargetLength());

        BlameWindow centred = new BlameWindow(8, 10, 12, 4, marks(9), marks(10, 11), line -> 3 * line - 16);
        assertEquals(2, centred.getLength());
        assertEquals(9, centred.getTargetStart());
        assertEquals(3, centred.getTargetLength());
        assertEquals(2, centred.getTargetMarkedCount());
    }

    @Test
    void wordBoundaries() {
        WordBoundaryRule rule = new WordBoundaryRule();
        assertTrue(rule.isWordBoundary('a', 'B', false));
        assertTrue(rule.isWordBoundary('a', 'b', false));
        // A letter next to a digit is a boundary only when the flag is set, and a hyphen next to a
        // letter is no boundary here even with it set.
        assertFalse(rule.isWordBoundary('x', '1', false));
        assertTrue(rule.isWordBoundary('x', '1', true));
        assertTrue(rule.isWordBoundary('A', 'B', false));
        assertFalse(rule.isWordBoundary('A', 'b', true));
        assertFalse(rule.isWordBoundary('A', '1', false));
        assertTrue(rule.isWordBoundary('A', '1', true));
        assertFalse(rule.isWordBoundary('a', '-', true));
        assertFalse(rule.isWordBoundary('-', 'a', true));
    }
}
