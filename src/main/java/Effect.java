/*
 * Plays one short animation tied to a board cell, or for kind 3 to a pixel position. start arms it
 * with a kind, a duration and a per-tick step. update then advances frame on each tick and ends
 * kinds 0 to 2 once frame reaches duration + step, while kind 3 counts frame down to zero. render
 * draws the current frame, converting cell coordinates to screen pixels through PuzzleScreen's
 * scroll offset and cell size. For kind 2, render also moves through the two strokes and can end
 * the effect itself. state 0 means idle and 1 means active, and subState tracks kind 2's stages.
 */
import javax.microedition.lcdui.Graphics;

public final class Effect {
    public byte state = 0;
    public byte subState = 0;
    private int worldX;
    private int worldY;
    private int screenX;
    private int screenY;
    private byte kind = 0;
    private int step = 1;
    private int duration = 50;
    /**
     * start does not reset frame; update sets it to zero when kinds 0 to 2 finish, and kind 2 sets
     * it to zero between its two strokes.
     */
    public int frame = 0;

    public Effect() {
    }

    public final void stop() {
        this.state = 0;
    }

    public final void startWithFrame(int x, int y, byte type, int duration, int step, int startFrame) {
        this.start( x, y, type, duration, step);
        // Presets frame after start; kind 3 counts down from this value, and a frame already at 0
        // or below ends it on the next update.
        this.frame = startFrame;
    }

    public final void start(int x, int y, byte type, int duration, int step) {
        this.worldX = x;
        this.worldY = y;
        this.kind = type;
        this.duration = duration;
        this.step = step;
        this.subState = 0;
        this.state = 1;
    }

    /**
     * Turns cell coordinates into the screen pixel of the cell's top-left corner by splitting the
     * view's scroll position into whole cells and a pixel remainder. With cellWidth 10 and viewX
     * 25, cell column 4 lands at boardX + 15.
     */
    private void computeScreenPos() {
        int cellX = PuzzleScreen.viewX / PuzzleScreen.cellWidth;
        int cellY = PuzzleScreen.viewY / PuzzleScreen.cellHeight;
        int offsetX = PuzzleScreen.viewX % PuzzleScreen.cellWidth;
        int offsetY = PuzzleScreen.viewY % PuzzleScreen.cellHeight;
        this.screenX = PuzzleScreen.boardX + (this.worldX - cellX) * PuzzleScreen.cellWidth - offsetX;
        this.screenY = PuzzleScreen.boardY + (this.worldY - cellY) * PuzzleScreen.cellHeight - offsetY;
    }

    public final void update() {
        switch (this.state) {
            case 0:
                return;
            case 1:
                switch (this.kind) {
                    case 0:
                    case 1:
                    case 2:
                        this.frame += this.step;
                        // Ends one step past duration so that frame equal to duration still gets
                        // drawn; for example duration 50 and step 5 end when frame reaches 55.
                        if (this.frame >= this.duration + this.step) {
                            this.frame = 0;
                            this.state = 0;
                        }
                        return;
                    case 3:
                        this.frame -= this.step;
                        if (this.frame <= 0) {
                            this.state = 0;
                        }
                        return;
                }
        }
    }

    public final void render(Graphics g) {
        switch (this.state) {
            case 0:
                return;
            case 1:
                switch (this.kind) {
                    case 0: {
                        this.computeScreenPos();
                        // Fixed point with 8 fraction bits: the cross shrinks linearly from three
                        // cells wide to one cell as frame goes from 0 to duration. With cellWidth
                        // 10 and duration 50, delta is 102 and frame 25 gives size 20.
                        int delta = toFixed(PuzzleScreen.cellWidth * 3 - PuzzleScreen.cellWidth) / this.duration;
                        int size = fromFixed(toFixed(PuzzleScreen.cellWidth * 3) - delta * this.frame);
                        int shrink = PuzzleScreen.cellWidth / 3;
                        // Two diagonal quadrilaterals, with thickness set by shrink, form an X;
                        // sets 3 and 4 are one pixel larger and are drawn first in black as an
                        // outline.
                        int[] xs1 = new int[]{shrink, size, size - shrink, 0};
                        int[] ys1 = new int[]{0, size - shrink, size, shrink};
                        int[] xs2 = new int[]{size - shrink, 0, shrink, size};
                        int[] ys2 = new int[]{0, size - shrink, size, shrink};
                        int[] xs3 = new int[]{shrink, size + 1, size - shrink, -1};
                        int[] ys3 = new int[]{-1, size - shrink, size + 1, shrink};
                        int[] xs4 = new int[]{size - shrink, -1, shrink, size + 1};
                        int[] ys4 = new int[]{-1, size - shrink, size + 1, shrink};
                        // Centres the X, which is size pixels across, on the cell.
                        int offsetX = this.screenX - (size >> 1) + (PuzzleScreen.cellWidth >> 1);
                        int offsetY = this.screenY - (size >> 1) + (PuzzleScreen.cellHeight >> 1);
                        g.setColor(0);
                        PuzzleGame.fillPolygons(g, xs3, offsetX, ys3, offsetY);
                        PuzzleGame.fillPolygons(g, xs4, offsetX, ys4, offsetY);
                        g.setColor(PuzzleScreen.crossColor);
                        PuzzleGame.fillPolygons(g, xs1, offsetX, ys1, offsetY);
                        PuzzleGame.fillPolygons(g, xs2, offsetX, ys2, offsetY);
                        return;
                    }
                    
                    case 1: {
                        this.computeScreenPos();
                        // Same shrinking scheme, from two cells down to one; tileImages is indexed
                        // by the current pixel size.
                        int delta = toFixed(PuzzleScreen.cellWidth * 2 - PuzzleScreen.cellWidth) / this.duration;
                        int size = fromFixed(toFixed(PuzzleScreen.cellWidth * 2) - delta * this.frame);
                        // Overwrites screenX and screenY with the centred position;
                        // computeScreenPos recomputes them on every render.
                        this.screenX = this.screenX - (size >> 1) + (PuzzleScreen.cellWidth >> 1);
                        this.screenY = this.screenY - (size >> 1) + (PuzzleScreen.cellHeight >> 1);
                        g.drawImage(PuzzleScreen.tileImages[size], this.screenX + 1, this.screenY + 1, Graphics.LEFT | Graphics.TOP);
                        return;
                    }
                    
                    case 2: {
                        this.computeScreenPos();
                        // Kind 2 first fills the cell inset with the current theme colour, then
                        // strokes a cross one diagonal at a time.
                        int x1 = this.screenX + 2;
                        int y1 = this.screenY + 2;
                        int x2 = this.screenX + PuzzleScreen.cellWidth - 2;
                        g.setColor(PuzzleScreen.THEME_COLORS[PuzzleScreen.themeIndex][PuzzleScreen.themeColorFrame]);
                        g.fillRect(x1, y1, PuzzleScreen.cellWidth - 2, PuzzleScreen.cellHeight - 2);
                        int size = 0;
                        int x2Draw = 0;
                        int y2Draw = 0;
                        // Stroke length grows from 0 by cellWidth over duration frames in 8-bit
                        // fixed point; with cellWidth 10 and duration 50 the step is 51, and the
                        // stroke reaches its cap of 6 pixels at frame 31.
                        int sizeDelta = toFixed(PuzzleScreen.cellWidth) / this.duration;
                        size = fromFixed(sizeDelta * this.frame);
                        x2Draw = size;
                        y2Draw = size;
                        switch (this.subState) {
                            case 0:
                                // When the first diagonal reaches cellWidth - 4, frame restarts at
                                // 0 and stage 1 begins, so both strokes share one timer.
                                if (size >= PuzzleScreen.cellWidth - 4) {
                                    size = PuzzleScreen.cellWidth - 4;
                                    x2Draw = size;
                                    y2Draw = size;
                                    this.frame = 0;
                                    this.subState = 1;
                                }
                                
                                g.setColor(PuzzleScreen.crossColor);
                                g.drawLine(x1, y1, x1 + size, y1 + y2Draw);
                                return;
                                
                            case 1:
                                // Finishing the second diagonal ends the effect here in render,
                                // not in update.
                                if (size >= PuzzleScreen.cellWidth - 4) {
                                    size = PuzzleScreen.cellWidth - 4;
                                    x2Draw = size;
                                    y2Draw = size;
                                    this.subState = 0;
                                    this.state = 0;
                                }
                                
                                g.setColor(PuzzleScreen.crossColor);
                                // Stage 1 keeps the first diagonal complete and grows the second
                                // one from the top-right corner toward the bottom-left.
                                g.drawLine(x1, y1, x1 + PuzzleScreen.cellWidth - 4, y1 + PuzzleScreen.cellHeight - 4);
                                g.drawLine(x2, y1, x2 - x2Draw, y1 + y2Draw);
                        }

                        return;
                    }
                    
                    case 3: {
                        // Kind 3 uses worldX and worldY directly as pixel coordinates and draws a
                        // black square, frame pixels wide, centred there; it shrinks as update
                        // counts frame down.
                        int size = this.frame;
                        g.setColor(0);
                        g.fillRect(this.worldX - size / 2, this.worldY - size / 2, size, size);
                        return;
                    }
                }
        }
    }

    /**
     * Converts to fixed point with 8 fraction bits; fromFixed truncates back to whole pixels.
     */
    private static int toFixed(int value) {
        return value << 8;
    }

    private static int fromFixed(int value) {
        return value >> 8;
    }
}
