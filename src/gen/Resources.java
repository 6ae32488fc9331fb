// Builds the game's resources into the build output (run by the build, generate-resources phase):
// the font and text file "r" from text.txt, the frame files (.ani) and image banks (.bgs) of the
// sprite sheets, the HUD bank, the level pictures and backgrounds, the splash and the "more games"
// pages, and the four music tracks. All art is placeholder: flat-coloured rectangles of the sizes
// the game lays out with; the tracks are silent.
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;

public class Resources {
    static final String CHARS = " ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789.,:!?+-'/";
    // Blocks copied into the composed dialog text 89, which appends glyph set 1 digits to them.
    static final int[] SET1 = {69, 70, 72, 86, 88, 89, 90, 92, 93, 94, 97, 99, 100, 106, 107, 110};
    static final int BLOCKS = 115;
    static File out;

    public static void main(String[] args) throws Exception {
        out = new File(args[1]);
        out.mkdirs();
        writeText(new File(args[0]));
        // backgroundLayer: 0/1 walls, 2 top bar, 3 bottom bar, 4-7 scrollbar, 8 progress frame,
        // 9 menu background, 10 lock tile, 11/12 side decorations, 13 board HUD bar.
        sheet("bg", new Object[][] {
            {rect(16, 8, 0x6a4fa0)}, {rect(16, 8, 0x6a4fa0)}, {rect(176, 8, 0x3b2a6e)},
            {rect(176, 20, 0x3b2a6e), 0, -20}, {rect(5, 4, 0xb0b0b0)}, {rect(5, 12, 0x404040)},
            {rect(5, 3, 0x808080)}, {rect(5, 3, 0x808080)}, {frame(153, 12, 0x202020)},
            {rect(176, 208, 0xc8d8f0)}, {rect(8, 12, 0x909090)}, {rect(20, 40, 0x8fa8d8)},
            {rect(20, 40, 0x8fa8d8), -20, 0}, {rect(128, 22, 0xd8c8a0), 0, -22}});
        // overlayLayer: 0 title, 1 selected row, 2/4 text box caps, 3 row.
        sheet("ov", new Object[][] {
            {rect(120, 28, 0xf0c040)}, {rect(140, 18, 0xf8e080)}, {rect(166, 4, 0x707070)},
            {rect(140, 18, 0xe8ecf4)}, {rect(166, 4, 0x707070)}});
        // Balls: 0-5 colours, 6-15 specials, 16 hammer, 17 blast, 18 pop.
        int[] colours = {0xe02020, 0x20b020, 0x2040e0, 0xe0d020, 0xc020c0, 0x20c0c0};
        List<Object[]> balls = new ArrayList<>();
        for (int c : colours) balls.add(new Object[] {rect(9, 9, c)});
        for (int i = 0; i < 10; i++) balls.add(new Object[] {frame(9, 9, 0x101010 + i * 0x101010)});
        balls.add(new Object[] {rect(9, 9, 0x604020), rect(9, 9, 0x806040)});
        balls.add(new Object[] {rect(15, 15, 0xff8000), rect(15, 15, 0xffc000), rect(15, 15, 0xffff80)});
        balls.add(new Object[] {rect(9, 9, 0xffffff), rect(5, 5, 0xffffff)});
        sheet("balls", balls.toArray(new Object[0][]));
        // Board sprites: 0/2 corners, 1 aim dot, 3/17 indicators, 4 launcher, 5 slot, 6 dialog
        // tail, 7-14 dialog border, 15 corner icon, 16 ceiling, 18-25 box border, 26 aim end,
        // 27/28 mode icons.
        Object[][] gi = new Object[29][];
        int[] tiles = {7, 8, 9, 10, 11, 12, 13, 14, 18, 19, 20, 21, 22, 23, 24, 25};
        for (int t : tiles) gi[t] = new Object[] {rect(4, 4, 0x303060)};
        gi[0] = new Object[] {rect(16, 16, 0x8070b0)};
        gi[2] = new Object[] {rect(16, 16, 0x8070b0)};
        gi[1] = new Object[] {rect(3, 3, 0x0000ff)};
        gi[26] = new Object[] {rect(5, 5, 0x0000ff)};
        gi[3] = new Object[] {rect(6, 6, 0x202020)};
        gi[17] = new Object[] {rect(6, 6, 0x202020)};
        gi[4] = new Object[] {rect(24, 20, 0x806040)};
        gi[5] = new Object[] {rect(13, 11, 0x402010)};
        gi[6] = new Object[] {rect(10, 6, 0x303060)};
        gi[15] = new Object[] {rect(10, 10, 0xf0a000), rect(10, 10, 0xf0c000), rect(10, 10, 0xf0e000), rect(10, 10, 0xf0c000)};
        gi[16] = new Object[] {rect(128, 100, 0x505050)};
        gi[27] = new Object[] {rect(12, 10, 0x20a0a0)};
        gi[28] = new Object[] {rect(12, 10, 0xa02020)};
        sheet("gi", gi);
        // HUD: 0 back, 1 no, 2 send, 3 left, 4 select, 5 menu, 6 right, 7 down, 8 up, 9 pause.
        int[] hudWidths = {34, 34, 34, 9, 34, 34, 9, 9, 9, 34};
        List<BufferedImage> hudImages = new ArrayList<>();
        for (int w : hudWidths) hudImages.add(rect(w, 14, 0xf0f0f0));
        bank("hud.bgs", hudImages);
        for (int i = 0; i < 9; i++) {
            png("/" + i, rect(176, 208, 0x3060a0 + i * 0x101808));
            png("/" + i + "a", rect(128, 128, 0xa0c0e0 - i * 0x080808));
        }
        List<BufferedImage> more = new ArrayList<>();
        for (int i = 1; i <= 3; i++) more.add(rect(100, 60, 0x60a060 + i * 0x202000));
        bank("more.bgs", more);
        splash();
        // Music tracks 0 (menus) to 3 (in game): one empty track each.
        for (int i = 0; i < 4; i++) {
            Sequence silence = new Sequence(Sequence.PPQ, 24);
            silence.createTrack();
            MidiSystem.write(silence, 0, new File(out, i + ".mid"));
        }
    }

    static BufferedImage rect(int w, int h, int rgb) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return image;
    }

    // A rectangle outline, clear inside.
    static BufferedImage frame(int w, int h, int rgb) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.drawRect(0, 0, w - 1, h - 1);
        g.drawRect(1, 1, w - 3, h - 3);
        g.dispose();
        return image;
    }

    static byte[] pngBytes(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    static void png(String name, BufferedImage image) throws IOException {
        Files.write(new File(out, name).toPath(), pngBytes(image));
    }

    // Image bank: int count, then per image int length and the PNG bytes.
    static void bank(String name, List<BufferedImage> images) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeInt(images.size());
        for (BufferedImage image : images) {
            byte[] png = pngBytes(image);
            data.writeInt(png.length);
            data.write(png);
        }
        Files.write(new File(out, name).toPath(), bytes.toByteArray());
    }

    // A sprite sheet: each animation is {image, image, ...} or {image, dx, dy}; every sub-frame
    // gets its own image in the bank, drawn at (x + dx, y + dy).
    static void sheet(String name, Object[][] animations) throws IOException {
        List<BufferedImage> images = new ArrayList<>();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeShort(animations.length);
        for (Object[] animation : animations) {
            boolean offset = animation.length == 3 && animation[1] instanceof Integer;
            int subs = offset ? 1 : animation.length;
            data.writeShort(subs);
            for (int s = 0; s < subs; s++) {
                data.writeShort(images.size());
                images.add((BufferedImage) animation[s]);
                data.writeShort(offset ? (Integer) animation[1] : 0);
                data.writeShort(offset ? (Integer) animation[2] : 0);
            }
        }
        Files.write(new File(out, name + ".ani").toPath(), bytes.toByteArray());
        bank(name + ".bgs", images);
    }

    // Splash: the images, then the frames (delay, colour, sprites at positions scaled by 128).
    static void splash() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        byte[] logo = pngBytes(rect(120, 40, 0xf0c040));
        data.writeInt(1);
        data.writeInt(logo.length);
        data.write(logo);
        data.writeShort(0);
        data.writeShort(2);
        data.writeShort(0);
        int[][] frames = {{1000, 0, 0, 64}, {1000, 32, 64, 160}};
        for (int[] f : frames) {
            data.writeShort(f[0]);
            data.writeShort(f[1]);
            data.writeShort(f[2]);
            data.writeShort(f[3]);
            data.writeShort(1);
            for (int v : new int[] {0, 64, 0, 64, 0, 3}) data.writeShort(v);
        }
        Files.write(new File(out, "splash").toPath(), bytes.toByteArray());
    }

    // "r": header with the page offsets, two glyph sets drawn from the JDK's default font, their
    // character maps, the language labels, then one page of text blocks per language.
    static void writeText(File source) throws IOException {
        List<String> names = new ArrayList<>();
        List<String[][]> blocks = new ArrayList<>();
        for (String line : Files.readAllLines(source.toPath(), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] cols = line.split("\t", -1);
            if (cols[0].equals("lang")) {
                for (int l = 1; l < cols.length; l++) {
                    names.add(cols[l]);
                    blocks.add(new String[BLOCKS][]);
                }
                continue;
            }
            for (int l = 1; l < cols.length; l++)
                blocks.get(l - 1)[Integer.parseInt(cols[0])] = cols[l].isEmpty() ? new String[0] : cols[l].split("\\|", -1);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(body);
        data.writeByte(2);
        for (int set = 0; set < 2; set++) glyphSet(data, new Font(Font.DIALOG, set == 0 ? Font.PLAIN : Font.BOLD, 10));
        for (int set = 0; set < 2; set++) {
            data.writeInt(CHARS.length());
            for (int i = 0; i < CHARS.length(); i++) data.writeChar(CHARS.charAt(i) ^ i);
            data.writeByte(0);
        }
        data.writeByte(names.size());
        for (String name : names) {
            data.writeUTF(name);
            runs(data, 0, new String[] {name});
        }
        int[] offsets = new int[names.size() + 1];
        for (int l = 0; l < names.size(); l++) {
            offsets[l] = data.size();
            data.writeUTF(names.get(l));
            data.writeInt(BLOCKS);
            for (int b = 0; b < BLOCKS; b++) {
                String[] block = blocks.get(l)[b];
                runs(data, isSet1(b) ? 1 : 0, block == null ? new String[0] : block);
            }
        }
        offsets[names.size()] = data.size();
        DataOutputStream file = new DataOutputStream(new FileOutputStream(new File(out, "r")));
        file.writeByte(0);
        file.writeByte(names.size());
        for (int offset : offsets) file.writeInt(offset);
        body.writeTo(file);
        file.close();
    }

    static boolean isSet1(int block) {
        for (int b : SET1) if (b == block) return true;
        return false;
    }

    // A compressed block: code (glyph set + 2), spacing 1, then each run as glyph indices.
    static void runs(DataOutputStream data, int set, String[] lines) throws IOException {
        data.writeByte(set + 2);
        data.writeByte(1);
        data.writeInt(lines.length);
        for (String line : lines) {
            data.writeInt(line.length());
            for (char c : line.toCharArray()) {
                if (CHARS.indexOf(c) < 0) throw new IOException("character not in the font: '" + c + "' in " + line);
                data.writeByte(CHARS.indexOf(c));
            }
        }
    }

    // Glyph count, height, palette (0 clear, 1 ink), widths, then one palette index a pixel.
    static void glyphSet(DataOutputStream data, Font font) throws IOException {
        BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        FontMetrics m = scratch.createGraphics().getFontMetrics(font);
        int height = m.getAscent() + m.getDescent();
        data.writeShort(CHARS.length());
        data.writeByte(height);
        data.writeShort(6);
        for (char c : CHARS.toCharArray()) data.writeByte(m.charWidth(c) + 1);
        data.write(new byte[] {(byte) 255, 0, (byte) 255, 0, 0, 0});
        for (char c : CHARS.toCharArray()) {
            int w = m.charWidth(c) + 1;
            BufferedImage glyph = new BufferedImage(w, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = glyph.createGraphics();
            g.setFont(font);
            g.setColor(Color.WHITE);
            g.drawString(String.valueOf(c), 0, m.getAscent());
            g.dispose();
            for (int y = 0; y < height; y++)
                for (int x = 0; x < w; x++) data.writeByte((glyph.getRGB(x, y) & 0xff) > 127 ? 1 : 0);
        }
        data.writeShort(0);
    }
}
