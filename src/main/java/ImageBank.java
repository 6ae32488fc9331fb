import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class ImageBank
{

    // An image bank is an int count, then per image an int length and that many PNG bytes
    // (a length of 0 or less leaves the image null).
    public ImageBank(MIDlet midlet, String name, int i, Object obj, boolean flag)
    {
        try
        {
            DataInputStream in = new DataInputStream(midlet.getClass().getResourceAsStream(name));
            int count = in.readInt();
            images = new Image[count];
            imageSteps = count;
            progress = 0;
            for(int j = 0; j < count; j++)
            {
                int length = in.readInt();
                if(length > 0)
                {
                    byte bytes[] = new byte[length];
                    in.readFully(bytes);
                    images[j] = Image.createImage(bytes, 0, length);
                }
                progress++;
            }
            in.close();
        }
        catch(Exception e) { }
    }

    public Image images[];
    public static boolean busy;
    public static boolean loadingSprites;
    // Images read so far of the bank being loaded, and its image count.
    public static int progress;
    public static int imageSteps;
    // Steps of a single-image load: fadeStep goes from 0 to fadeMax when the image is in.
    public static int fadeStep;
    public static int fadeMax = 1;
}
