/**
 * Deduces cells of one row or column of the shared PuzzleGame.grid from the runs of filled cells
 * that line must hold. The constructor takes the runs from a drawing. solve() packs the runs as
 * far toward the start, and then as far toward the end, as the known cells allow. It narrows each
 * clue's bounds and writes the cells this settles back into the grid, setting PuzzleGame.dirty. A
 * contradiction is thrown as an Exception naming the line through toString(), and push() and pop()
 * forward to every clue.
 */
public final class SolverLine {
    private boolean isRow;
    private int index;
    private Clue[] clues;
    private int[] earliest;
    private int[] latest;

    // The clues are the runs of filled cells of this line of the drawing (bit j + 1 of a row is column j)
    public SolverLine(boolean isRow, int index, short[] drawing) {
        this.isRow = isRow;
        this.index = index;
        int[] runs = new int[PuzzleGame.gridSize];
        int count = 0;
        int run = 0;
        // The loop runs to gridSize inclusive, so a run touching the last cell still gets closed.
        // With filled cells 0, 1 and 3 of five, the runs become 2 and 1.
        for (int i = 0; i <= PuzzleGame.gridSize; ++i) {
            if (i < PuzzleGame.gridSize && (isRow ? PuzzleScreen.isBitSet(drawing[index], i) : PuzzleScreen.isBitSet(drawing[i], index))) {
                ++run;
            } else if (run > 0) {
                runs[count++] = run;
                run = 0;
            }
        }
        this.clues = new Clue[count];
        for (int k = 0; k < count; ++k) {
            this.clues[k] = new Clue(this, k, runs[k]);
        }
        this.earliest = new int[count];
        this.latest = new int[count];
    }

    private int cell(int i) {
        // Cell codes are the grid value with its low two bits dropped: 0 is unknown, 1 filled and
        // 2 empty, as place, fits and solve use them.
        return (this.isRow ? PuzzleGame.grid[this.index][i] : PuzzleGame.grid[i][this.index]) >> 2;
    }

    // The cell i places from the end when reversed
    private int cellFrom(int i, boolean reversed) {
        return this.cell(reversed ? PuzzleGame.gridSize - 1 - i : i);
    }

    private void setCell(int i, int value) throws Exception {
        int known = this.cell(i);
        if (known == value) {
            return;
        }
        // A cell already settled to the other code is a contradiction.
        if (known != 0) {
            throw new Exception(new StringBuffer().append(this).append(" cell ").append(i).append(" must be ").append(value).toString());
        }
        if (this.isRow) {
            PuzzleGame.grid[this.index][i] = value << 2;
        } else {
            PuzzleGame.grid[i][this.index] = value << 2;
        }
        PuzzleGame.dirty = true;
    }

    // Places clue k and the ones after it from position 'from' on, each as early as the known cells allow
    private boolean place(int k, int from, boolean reversed, int[] starts) {
        int size = PuzzleGame.gridSize;
        if (k == this.clues.length) {
            // With no clue left, a filled cell still ahead makes this arrangement fail. If from
            // has passed the end, there is nothing left to check.
            for (int i = from; i < size; ++i) {
                if (this.cellFrom(i, reversed) == 1) {
                    return false;
                }
            }
            return true;
        }
        int length = this.clues[reversed ? this.clues.length - 1 - k : k].length;
        for (int start = from; start + length <= size; ++start) {
            if (this.fits(start, length, reversed) && this.place(k + 1, start + length + 1, reversed, starts)) {
                starts[k] = start;
                return true;
            }
            if (this.cellFrom(start, reversed) == 1) {
                // a filled cell can't be left before the clue
                return false;
            }
        }
        return false;
    }

    private boolean fits(int start, int length, boolean reversed) {
        for (int i = start; i < start + length; ++i) {
            if (this.cellFrom(i, reversed) == 2) {
                return false;
            }
        }
        // The cell right after the run must not be filled, or the run would be longer than its
        // clue.
        return start + length == PuzzleGame.gridSize || this.cellFrom(start + length, reversed) != 1;
    }

    // Narrows the clues to their earliest and latest placements, fills what every placement fills
    // and empties what none reaches; throws when the line has no placement
    public final void solve() throws Exception {
        int count = this.clues.length;
        if (!this.place(0, 0, false, this.earliest) || !this.place(0, 0, true, this.latest)) {
            throw new Exception(new StringBuffer().append(this).append(" has no placement").toString());
        }
        for (int k = 0; k < count; ++k) {
            Clue clue = this.clues[k];
            // The reversed pass stores the last clue first, counted from the end. With five cells,
            // one clue of 3 and nothing known, latest[0] is 0, so end is 4.
            int end = PuzzleGame.gridSize - 1 - this.latest[count - 1 - k];
            // Bounds only narrow across calls: minStart only rises and maxEnd only falls, with -1
            // meaning not yet set.
            if (this.earliest[k] > clue.minStart) {
                clue.setMinStart(this.earliest[k]);
            }
            if (clue.maxEnd == -1 || end < clue.maxEnd) {
                clue.setMaxEnd(end);
            }
            clue.fixed = clue.minStart == clue.maxStart;
            // Fills the cells that every placement covers. When maxStart lies past minEnd, nothing
            // is filled.
            for (int i = clue.maxStart; i <= clue.minEnd; ++i) {
                this.setCell(i, 1);
            }
        }
        for (int i = 0; i < PuzzleGame.gridSize; ++i) {
            boolean reached = false;
            for (int k = 0; k < count; ++k) {
                // A cell outside every clue's minStart to maxEnd span is emptied. With no clues at
                // all, every cell is emptied.
                reached |= this.clues[k].minStart <= i && i <= this.clues[k].maxEnd;
            }
            if (!reached) {
                this.setCell(i, 2);
            }
        }
    }

    public final void push() {
        for (int k = 0; k < this.clues.length; ++k) {
            this.clues[k].push();
        }
    }

    public final void pop() {
        for (int k = 0; k < this.clues.length; ++k) {
            this.clues[k].pop();
        }
    }

    public final String toString() {
        return (this.isRow ? "row " : "column ") + this.index;
    }
}
