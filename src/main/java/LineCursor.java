/**
 * Iterates every SolverLine in PuzzleGame.rowLines and then every one in columnLines, using phase
 * 0 for rows and 1 for columns. hasNext turns false only after the last column. The count comes
 * from gridSize at the time the cursor is built.
 */
public final class LineCursor {
    private int phase;
    private int index;
    private int limit;

    public LineCursor() {
        this.limit = PuzzleGame.gridSize;
        this.reset();
    }

    private void reset() {
        this.phase = 0;
        this.index = 0;
    }

    public final boolean hasNext() {
        if (this.phase == 1 && this.index == this.limit) {
            return false;
        }
        return true;
    }

    public final SolverLine next() {
        SolverLine result;
        if (this.phase == 0) {
            result = PuzzleGame.rowLines[this.index];
            ++this.index;
            if (this.index == this.limit) {
                this.index = 0;
                this.phase = 1;
            }
        } else {
            result = PuzzleGame.columnLines[this.index++];
        }
        return result;
    }
}
