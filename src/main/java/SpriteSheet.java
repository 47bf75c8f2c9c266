import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteSheet
{
    Image image;
    int frameCountX;
    int frameCountY;
    private int frameWidth;
    private int frameHeight;
    private int frameIndexX;
    private int frameIndexY;

    public final void load(String name, int frameWidth, int frameHeight)
    {
        this.image = ResourceLoader.loadImage(name);
        
        if (this.image != null)
        {
            this.frameWidth = frameWidth;
            this.frameHeight = frameHeight;
            
            // Integer division drops leftover pixels; a 100 px wide image with 32 px frames gives
            // 3 columns.
            this.frameCountX = this.image.getWidth() / this.frameWidth;
            this.frameCountY = this.image.getHeight() / this.frameHeight;
            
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
        // The caller's clip is saved here and restored below so later drawing is not cut to this
        // frame.
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        
        graphics.setClip(x, y, frameCountX, frameCountY);
        // Shifts the whole image so the selected cell lands at (x, y) inside the clip.
        graphics.drawImage(this.image, x - (frameIndexX * frameCountX), y - (frameIndexY * frameCountY), Graphics.LEFT | Graphics.TOP);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public SpriteSheet() {}

    // Draws one of four vertically stacked strips; a non-zero flag draws it flipped vertically.
    public static void drawStrip(Graphics graphics, int x, int y, int frameWidth, int frameHeight, int imageX, int imageY, Image image, int direct)
    {
        int width = image.getWidth();
        // Strips are a quarter of the image height, so imageY runs from 0 to 3.
        int height = image.getHeight() / 4;
        
        graphics.setClip(x, y, width, height);
        
        if (direct == 0)
        {
            graphics.drawImage(image, x - (0 * width), y - (imageY * height), Graphics.LEFT | Graphics.TOP);
            return;
        }
        
        DirectGraphics dg;
        dg = DirectUtils.getDirectGraphics(graphics);
        // Flipping mirrors the strip order, so strip imageY starts at height - (imageY+1)*strip;
        // with an 80 px image, strip 1 starts 40 px down.
        dg.drawImage(image, x - (0 * width), y - (image.getHeight() - (imageY * height) - height), Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_VERTICAL);
    }
}
