/*
 * Holds an image cut into a grid of equal frames. load reads the image and computes the frame
 * size, setFrame picks a column and row, and draw clips to one frame's rectangle and shifts the
 * image so only that frame shows, then restores the caller's clip. If load finds no image, the
 * other fields keep their old values. drawStrip is a separate static helper for images made of
 * four stacked rows.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteSheet
{
    Image image;
    int frameWidth;
    int frameHeight;
    private int frameCountX;
    private int frameCountY;
    private int frameIndexX;
    private int frameIndexY;

    public final void load(String name, int frameCountX, int frameCountY)
    {
        this.image = ResourceUtils.loadImage(name);
        
        if (this.image != null)
        {
            this.frameCountX = frameCountX;
            this.frameCountY = frameCountY;
            
            // Integer division drops leftover pixels; a 100 px wide image in 3 columns gives
            // 33 px frames.
            this.frameWidth = this.image.getWidth() / this.frameCountX;
            this.frameHeight = this.image.getHeight() / this.frameCountY;
            
            // Every successful load resets the selection to the top-left frame.
            this.frameIndexY = 0;
            this.frameIndexX = 0;
        }
    }

    public final void setFrame(int frameIndexX, int frameIndexY)
    {
        this.frameIndexX = frameIndexX;
        this.frameIndexY = frameIndexY;
    }

    public final void draw(Graphics graphics, int x, int y)
    {
        // The caller's clip is saved so it can be restored after drawing.
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        
        graphics.setClip(x, y, frameWidth, frameHeight);
        // For frame (2,1) of 33x20 frames drawn at (10,10), the image goes to (-56,-10), placing
        // its pixel (66,20) at (10,10).
        graphics.drawImage(this.image, x - (frameIndexX * frameWidth), y - (frameIndexY * frameHeight), Graphics.LEFT | Graphics.TOP);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public SpriteSheet() {}

    // Draws one of four vertically stacked strips; a non-zero flag draws it flipped vertically.
    public static void drawStrip(Graphics graphics, int x, int y, int frameWidth, int frameHeight, int imageX, int imageY, Image image, int direct)
    {
        int width = image.getWidth();
        int height = image.getHeight() / 4;
        
        // The clip is the full image width and one quarter of its height.
        graphics.setClip(x, y, width, height);
        
        if (direct == 0)
        {
            graphics.drawImage(image, x, y - (imageY * height), Graphics.LEFT | Graphics.TOP);
            return;
        }
        
        DirectGraphics dg;
        dg = DirectUtils.getDirectGraphics(graphics);
        // Flipping reverses the row order: for an 80 px image with 20 px rows and imageY 1, the
        // offset is 80-20-20=40, which puts original row 1 at the top of the clip.
        dg.drawImage(image, x, y - (image.getHeight() - (imageY * height) - height), Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_VERTICAL);
    }
}
