/*
 * Draws a rectangular region of an Image, either as is or mirrored. Images come from raw bytes or
 * from a PuzzleGame resource. Further Sprites are cut from one with splitGrid or splitByWidth, or
 * copied with another transform. All of these share the source Image and differ only in region
 * offset, size and transform index.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    private Image image;
    /**
     * Index 0 draws as is and 1 draws mirrored; transformIndex must stay within these two values.
     */
    private int[] transforms;
    private int transformIndex;
    private int regionX;
    private int regionY;
    public short width;
    public short height;

    public Sprite(byte[] data) {
        this.transforms = new int[]{
            javax.microedition.lcdui.game.Sprite.TRANS_NONE, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR
        };
        this.loadImage(data);
    }

    public Sprite(int resourceId) {
        this.transforms = new int[]{
            javax.microedition.lcdui.game.Sprite.TRANS_NONE, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR
        };
        this.loadImage(PuzzleGame.loadResource(resourceId));
    }

    private void loadImage(byte[] data) {
        // If decoding fails, the exception is dropped, leaving image null and width and height at
        // 0.
        try {
            this.image = Image.createImage(data, 0, data.length);
            this.width = (short) this.image.getWidth();
            this.height = (short) this.image.getHeight();
        } catch (Exception cause) {
        }

    }

    public Sprite(Sprite source, int regionX, int regionY, int regionWidth, int regionHeight) {
        this.transforms = new int[]{
            javax.microedition.lcdui.game.Sprite.TRANS_NONE, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR
        };
        this.width = (short) regionWidth;
        this.height = (short) regionHeight;
        this.image = source.image;
        this.regionX = regionX;
        this.regionY = regionY;
    }

    public final Sprite[] splitByWidth(int count) {
        // Splits a horizontal strip into count equal frames, each the full height of the image.
        return this.splitGrid(this.width / count, this.height);
    }

    public final Sprite[] splitGrid(int cellWidth, int cellHeight) {
        // Frames are cut in row-major order, and leftover pixels at the right and bottom are
        // dropped; for example a 100-pixel-wide image with 33-pixel cells gives three columns.
        int columns = this.width / cellWidth;
        int rows = this.height / cellHeight;
        Sprite[] frames = new Sprite[rows * columns];
        int index = 0;
        for (int y = 0; y < rows; ++y) {
            for (int x = 0; x < columns; ++x) {
                frames[index++] = new Sprite(this, x * cellWidth, y * cellHeight, cellWidth, cellHeight);
            }
        }
        return frames;
    }

    public Sprite(Sprite source, int transformIndex) {
        this.transforms = new int[]{
            javax.microedition.lcdui.game.Sprite.TRANS_NONE, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR
        };
        this.width = source.width;
        this.height = source.height;
        this.regionX = source.regionX;
        this.regionY = source.regionY;
        this.image = source.image;
        // Keeps the source's region and size and changes only the transform.
        this.transformIndex = transformIndex;
    }

    public final void draw(Graphics g, int x, int y) {
        // The transform is applied to the region, which is then placed with its top-left corner at
        // x, y.
        g.drawRegion(this.image, this.regionX, this.regionY, this.width, this.height, this.transforms[this.transformIndex], x, y, Graphics.LEFT | Graphics.TOP);
    }

    public final void drawAnchored(Graphics g, int x, int y) {
        // Draws the whole image, shifted so the region's top-left corner lands at x, y; it neither
        // clips to the region nor applies the transform.
        g.drawImage(this.image, x - this.regionX, y - this.regionY, Graphics.LEFT | Graphics.TOP);
    }
}
