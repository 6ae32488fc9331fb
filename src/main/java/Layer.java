import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Layer
{

    // The frames file is a short animation count, then per animation a short sub-frame count and
    // per sub-frame three shorts: image index, x and y offset from the drawing point. The
    // pictures come from the image bank imageFile.
    public Layer(MIDlet midlet, String frameFile, String imageFile, Object obj, boolean flag, int screenWidth, int screenHeight)
    {
        images = new ImageBank(midlet, imageFile, 0, null, false).images;
        try
        {
            DataInputStream in = new DataInputStream(midlet.getClass().getResourceAsStream(frameFile));
            frames = new short[in.readShort()][][];
            for(int f = 0; f < frames.length; f++)
            {
                frames[f] = new short[in.readShort()][3];
                for(int s = 0; s < frames[f].length; s++)
                    for(int k = 0; k < 3; k++)
                        frames[f][s][k] = in.readShort();
            }
            in.close();
        }
        catch(Exception e) { }
    }

    public final void draw(int frame, int sub, int x, int y, int anchor, Graphics g)
    {
        short part[] = frames[frame][sub];
        g.drawImage(images[part[0]], x + part[1], y + part[2], anchor);
    }

    public final int width(int frame, int sub)
    {
        return images[frames[frame][sub][0]].getWidth();
    }

    public final int height(int frame, int sub)
    {
        return images[frames[frame][sub][0]].getHeight();
    }

    // The sub-frame after sub in animation frame, going back to loopStart after the last.
    public final byte nextFrame(int frame, int sub, int loopStart)
    {
        if(sub + 1 >= frames[frame].length)
            return (byte)loopStart;
        return (byte)(sub + 1);
    }

    // Builds an image from one palette index a pixel, row by row; pixels of the transparent
    // index are left clear.
    public static Image createImage(int width, int height, byte transparent, byte pixels[], byte palette[][], byte flags[])
    {
        int argb[] = new int[width * height];
        for(int i = 0; i < argb.length; i++)
        {
            byte rgb[] = palette[pixels[i] & 0xff];
            if(pixels[i] != transparent)
                argb[i] = 0xff000000 | (rgb[0] & 0xff) << 16 | (rgb[1] & 0xff) << 8 | rgb[2] & 0xff;
        }
        return Image.createRGBImage(argb, width, height, true);
    }

    public short frames[][][];
    public Image images[];
}
