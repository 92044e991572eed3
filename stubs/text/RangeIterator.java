// Stand-in for the Kotlin standard library (not served here under these names), in plain JDK code.
package text;

import java.util.Iterator;
import java.util.NoSuchElementException;

import ranges.IndexRange;

/**
 * Walks a RangeSequence: each range ends before a delimiter, the last one at the text's end. An
 * empty delimiter matches between every two characters.
 */
public final class RangeIterator implements Iterator<IndexRange> {
    public final RangeSequence sequence;
    private int start;
    private int searchFrom;
    private boolean done;

    public RangeIterator(RangeSequence sequence) {
        this.sequence = sequence;
    }

    @Override
    public boolean hasNext() {
        return !this.done;
    }

    @Override
    public IndexRange next() {
        if (this.done) {
            throw new NoSuchElementException();
        }
        int[] match = this.sequence.matcher.find(this.sequence.text, this.searchFrom);
        if (match == null) {
            this.done = true;
            return new IndexRange(this.start, this.sequence.text.length() - 1);
        }
        IndexRange range = new IndexRange(this.start, match[0] - 1);
        this.start = match[0] + match[1];
        this.searchFrom = this.start + (match[1] == 0 ? 1 : 0);
        return range;
    }
}
