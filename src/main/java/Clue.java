/**
 * Tracks where one run of a given length can sit within a SolverLine. minStart..minEnd is its
 * leftmost possible span and maxStart..maxEnd its rightmost, and -1 in minStart or maxEnd means
 * that side has no bound yet. The setters only narrow these bounds. They throw an Exception naming
 * the clue and line when a value leaves the grid, would widen a bound or would cross the other
 * bound, and each successful change sets PuzzleGame.dirty. push and pop save and restore the
 * bounds and the fixed flag on a small private stack, so a caller can try a change and roll it
 * back.
 */
public final class Clue {
    public int index;
    public int length;
    public boolean fixed;
    public int minStart = -1;
    public int minEnd;
    public int maxStart;
    public int maxEnd = -1;
    public SolverLine line;
    /**
     * Holds three snapshots of five ints each; a fourth nested push runs past the end of the
     * array.
     */
    private int[] stack;
    private int stackTop;

    public Clue(SolverLine line, int index, int size) {
        this.index = index;
        this.length = size;
        this.line = line;
        this.stack = new int[15];
    }

    public final void push() {
        // fixed is stored as 1 or 0 because the stack holds only ints.
        this.stack[this.stackTop++] = (this.fixed ? 1 : 0);
        this.stack[this.stackTop++] = this.minStart;
        this.stack[this.stackTop++] = this.minEnd;
        this.stack[this.stackTop++] = this.maxStart;
        this.stack[this.stackTop++] = this.maxEnd;
    }

    /**
     * Reads the five values back in the reverse of push's order, so every pop must match an
     * earlier push.
     */
    public final void pop() {
        this.maxEnd = this.stack[--this.stackTop];
        this.maxStart = this.stack[--this.stackTop];
        this.minEnd = this.stack[--this.stackTop];
        this.minStart = this.stack[--this.stackTop];
        this.fixed = (this.stack[--this.stackTop] == 1);
    }

    /**
     * Discards all saved snapshots without restoring any of them.
     */
    public final void clearStack() {
        this.stackTop = 0;
    }

    public final void setMinStart(int value) throws Exception {
        if (this.maxEnd != -1) {
            // The start can be at most maxEnd - length + 1, the last start that still fits before
            // the right bound; for example maxEnd 7 and length 3 allow starts up to 5.
            if (value > this.maxEnd - this.length + 1) {
                throw new Exception(new StringBuffer().append("setMinStart(").append(value).append(") moves start after end size=").append(this.length)
                        .append(" ix=").append(this.index).append(" ").append(this.line).toString());
            }
        }
        // With gridSize 10 and length 3, valid starts are 0 to 7.
        if (value < 0 || value >= PuzzleGame.gridSize - this.length + 1) {
            throw new Exception(new StringBuffer().append("setMinStart(").append(value).append(") exceeded bounds size=").append(this.length)
                    .append(" ix=").append(this.index).append(" ").append(this.line).toString());
        }
        if (this.minStart != -1) {
            if (value < this.minStart) {
                throw new Exception(new StringBuffer().append("setMinStart(").append(value).append(") causes widening, size=").append(this.length)
                        .append(" ix=").append(this.index).append(" ").append(this.line).toString());
            }
        }
        this.minStart = value;
        // Keeps minEnd tied to minStart so the leftmost span is exactly length cells.
        this.minEnd = value + this.length - 1;
        PuzzleGame.dirty = true;
    }

    public final void setMaxEnd(int value) throws Exception {
        if (this.minStart != -1) {
            // The end must leave room for length cells after minStart; for example minStart 2 and
            // length 3 need an end of at least 4.
            if (value < this.minStart + this.length - 1) {
                throw new Exception(new StringBuffer().append("setMaxEnd(").append(value).append(") moves end before start size=").append(this.length)
                        .append(" ix=").append(this.index).append(" ").append(this.line).toString());
            }
        }
        // Valid ends run from length - 1 to gridSize - 1, the mirror image of the start range.
        if (value < this.length - 1 || value >= PuzzleGame.gridSize) {
            throw new Exception(new StringBuffer().append("setMaxEnd(").append(value).append(") exceeded bounds size=").append(this.length)
                    .append(" ix=").append(this.index).append(" ").append(this.line).toString());
        }
        if (this.maxEnd != -1) {
            if (value > this.maxEnd) {
                throw new Exception(new StringBuffer().append("setMaxEnd(").append(value).append(") causes widening, size=").append(this.length)
                        .append(" ix=").append(this.index).append(" ").append(this.line).toString());
            }
        }
        this.maxStart = value - this.length + 1;
        this.maxEnd = value;
        PuzzleGame.dirty = true;
    }

    /**
     * A filled cell at position that belongs to this clue means the run cannot start before
     * position - length + 1 or end after position + length - 1; bounds that are already tighter
     * are left alone. For length 3, position 5, minStart 1 and maxEnd 9, minStart becomes 3 and
     * maxEnd becomes 7.
     */
    public final void confirm(int position) throws Exception {
        if (position < this.minStart || position > this.maxEnd) {
            throw new Exception(new StringBuffer().append("confirming(").append(position).append(") is outside of bounds clue=").append(this)
                    .append(" line=").append(this.line).toString());
        }
        int startWall = position - this.length + 1;
        int endWall = position + this.length - 1;
        if (this.minStart < startWall) {
            PuzzleGame.debugLog(false, new StringBuffer().append("\t\t").append(this.line).append(" clue").append(this.index).append(" confirmed ")
                    .append(position).append(", starting later").toString());
            this.setMinStart(startWall);
        }
        if (this.maxEnd > endWall) {
            PuzzleGame.debugLog(false, new StringBuffer().append("\t\t").append(this.line).append(" clue").append(this.index).append(" confirmed ")
                    .append(position).append(", ending earlier").toString());
            this.setMaxEnd(endWall);
        }
    }

    /**
     * Fixed clues print as length!start-end, for example 3!2-4; other clues show both spans, for
     * example 3~mn=0-2_mx=5-7.
     */
    public final String toString() {
        if (this.fixed) {
            return new StringBuffer().append(this.length).append("!").append(this.minStart).append("-").append(this.minEnd).toString();
        }
        return new StringBuffer().append(this.length).append("~").append("mn=").append(this.minStart).append("-").append(this.minEnd)
                .append("_mx=").append(this.maxStart).append("-").append(this.maxEnd).toString();
    }
}
