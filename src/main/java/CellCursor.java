/**
 * Walks the cells of the square PuzzleGame.grid in row-major order from startIndex, stopping only
 * on cells whose value shifted right by two is zero, and makes two such passes. The constructor
 * moves to the first qualifying cell. Callers check hasNext and then call next, which fills and
 * returns the same cellInfo array every time and then advances. When the first pass runs off the
 * end of the grid, next goes back to startIndex for the second pass, and hasNext is false once
 * that pass ends.
 */
public final class CellCursor {
    public int column;
    public boolean hasNext = false;
    public int startIndex;
    public int[] cellInfo;
    public int row;
    public int pass;

    public CellCursor(int startIndex) {
        this.cellInfo = new int[4];
        this.startIndex = startIndex;
        this.pass = 0;
        this.reset();
    }

    private void reset() {
        this.column = this.startIndex % PuzzleGame.gridSize;
        this.row = this.startIndex / PuzzleGame.gridSize;
        this.hasNext = this.seekEmpty();
    }

    private boolean seekEmpty() {
        // Skips any cell with a bit set above the low two; returns false once the row runs past
        // the last row.
        while (PuzzleGame.grid[this.row][this.column] >> 2 != 0) {
            if (++this.column == PuzzleGame.gridSize) {
                this.column = 0;
                if (++this.row == PuzzleGame.gridSize) {
                    return false;
                }
                continue;
            }
        }
        return true;
    }

    public final int[] next() {
        // column, row, linear index and pass marker (1 on the first pass, 2 on the second)
        this.cellInfo[0] = this.column;
        this.cellInfo[1] = this.row;
        // Row-major index; for example gridSize 5, row 2, column 3 gives 13.
        this.cellInfo[2] = this.row * PuzzleGame.gridSize + this.column;
        this.cellInfo[3] = (this.pass == 0 ? 1 : 2);
        this.hasNext = true;
        do {
            if (++this.column == PuzzleGame.gridSize) {
                this.column = 0;
                if (++this.row == PuzzleGame.gridSize) {
                    this.hasNext = false;
                    break;
                }
                continue;
            }
        } while (PuzzleGame.grid[this.row][this.column] >> 2 != 0);
        // Only the end of the first pass triggers a reset, so running out a second time leaves
        // hasNext false.
        if (!this.hasNext && this.pass == 0) {
            this.pass = 1;
            this.reset();
        }
        return this.cellInfo;
    }
}
