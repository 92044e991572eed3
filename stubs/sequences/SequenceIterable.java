// Stand-in for the Kotlin standard library (not served here under these names), in plain JDK code.
package sequences;

import java.util.Iterator;

import ranges.IndexRange;

import text.RangeIterator;
import text.RangeSequence;

public final class SequenceIterable implements Iterable<IndexRange> {
    public final RangeSequence sequence;

    public SequenceIterable(RangeSequence sequence) {
        this.sequence = sequence;
    }

    @Override
    public Iterator<IndexRange> iterator() {
        return new RangeIterator(this.sequence);
    }
}
