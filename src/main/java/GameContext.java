import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameContext {

    private static final Random random = new Random();
    private static final String[] PLAY_MENU = {"Lưu", "Cửa hàng", "Trợ giúp", "Menu chính"};
    private static final String[] SHOP_MENU = {"80000 vàng", "30000 vàng", "Lên cấp"};
    // The feeIndex of each shop item.
    private static final int[] SHOP_FEES = {0, 1, 3};

    final GameScreen canvas;
    final GameData data = new GameData();
    Graphics graphics;

    // Records: 13 stats (location, -1 for none; money little-endian in 1..4), 12 the heroes'
    // levels, 14 party flags (bits 0..2 of [2]: who is in the party), 17 a backup.
    byte[] stats = {-1, 0, 0, 0, 0};
    byte[][] partyStats = new byte[3][1];
    byte[] partyFlags = new byte[3];
    byte[] backupRecord = new byte[5];
    int partyCount;
    int money;
    int[] paidTotals = new int[4];

    Image[] otherImages;
    Image[] itemIcons;
    String[] scoreNames;
    String caption;
    StringBuffer[] pages;
    // Where readFrames and readAnims read next in the loaded bytes.
    int loadMode;

    // Loading screen and play.
    int pendingAction = -1;
    int pendingKind;
    int returnState;
    int nextScene = -1;
    int lastTab = 127;
    int loadingProgress;
    private String[] menu = PLAY_MENU;

    // Main menu selection and the blink of the arrows.
    byte selectedIndex;
    byte firstVisible;
    int tick;

    GameContext(GameScreen canvas) {
        this.canvas = canvas;
    }

    // ---------------------------------------------------------------- records

    void readRecord(byte[] dst, int id) {
        record(dst, id, false);
    }

    void writeRecord(byte[] src, int id) {
        record(src, id, true);
    }

    void readTable(byte[][] dst, int id) {
        table(dst, id, false);
    }

    void writeTable(byte[][] src, int id) {
        table(src, id, true);
    }

    private void table(byte[][] rows, int id, boolean write) {
        int width = rows[0].length;
        byte[] all = new byte[rows.length * width];
        for (int i = 0; i < rows.length; i++) {
            System.arraycopy(rows[i], 0, all, i * width, width);
        }
        record(all, id, write);
        for (int i = 0; i < rows.length; i++) {
            System.arraycopy(all, i * width, rows[i], 0, width);
        }
    }

    // The game's record id is the record store's own; empty records fill the ids before it. A
    // missing or empty record leaves buf as it is.
    private void record(byte[] buf, int id, boolean write) {
        try {
            RecordStore rs = RecordStore.openRecordStore("rpg", true);
            while (rs.getNextRecordID() <= id) {
                rs.addRecord(null, 0, 0);
            }
            if (write) {
                rs.setRecord(id, buf, 0, buf.length);
            } else if (rs.getRecordSize(id) > 0) {
                rs.getRecord(id, buf, 0);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Play's values from the records the Continue path has read.
    void computePartyStats() {
        data.selectedSlot = stats[0];
        money = (stats[4] & 0xff) << 24 | (stats[3] & 0xff) << 16 | (stats[2] & 0xff) << 8 | (stats[1] & 0xff);
    }

    private void saveGame() {
        stats[0] = (byte) data.selectedSlot;
        for (int i = 0; i < 4; i++) {
            stats[i + 1] = (byte) (money >> 8 * i);
        }
        writeTable(partyStats, 12);
        writeRecord(stats, 13);
        writeRecord(partyFlags, 14);
        say("Đã lưu");
    }

    // ---------------------------------------------------------------- flow

    void resetView() {
        selectedIndex = 0;
        firstVisible = 0;
        canvas.showMainMenu();
    }

    // What the menus and the save preview draw before any scene exists.
    void enterLevel() {
        itemIcons = new Image[3];
        for (int i = 0; i < 3; i++) {
            itemIcons[i] = loadImage("ico/" + i + ".png");
        }
        loadMode = 0;
        StringBuffer[] names = splitLines(loadBytes("data/map.t", -1));
        scoreNames = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            scoreNames[i] = names[i].toString();
        }
        data.dialogs = otherImages;
    }

    // Returns null once dialog index can show in mode (4 enters play), else what it lacks.
    String showDialog(int index, String text, int mode) {
        if (data.dialogs[index] == null) {
            return "dialog " + index;
        }
        if (mode == 4) {
            canvas.state = 30;
        }
        return null;
    }

    // Play starts with the in-game menu closed.
    void prepareMenu() {
        data.refresh();
    }

    // Shows text on the main menu's foot for frames (0: two seconds).
    void showWarning(String text, int frames) {
        say(text);
        if (frames > 0) {
            data.pendingCount = frames;
        }
        canvas.showMainMenu();
    }

    private void say(String text) {
        data.pendingText = text;
        data.pendingCount = 33;
    }

    // ---------------------------------------------------------------- play

    void updateGame() {
        if (nextScene != -1) {
            new Scene(this, nextScene);
            nextScene = -1;
        }
        if (loadingProgress > 0 && ++loadingProgress > 10) {
            loadingProgress = 0;
            saveGame();
        }
    }

    // Called on every frame while a key is held: one action per press.
    void handleKey(int key) {
        GameScreen.keyHeld = false;
        if (loadingProgress > 0) {
            return;
        }
        if (data.state == 3) {
            data.state = 0;
        } else if (data.textLines != null) {
            if (isSelectKey(key)) {
                buy();
            } else if (key == -7) {
                data.textLines = null;
            }
        } else if (data.paused) {
            if (key == -7) {
                data.paused = menu != PLAY_MENU;
                menu = PLAY_MENU;
            } else if (isSelectKey(key)) {
                choose(data.choice);
            } else {
                data.choice = moveCursor((byte) data.choice, 0, menu.length - 1, key);
            }
        } else if (isSelectKey(key)) {
            menu = PLAY_MENU;
            data.paused = true;
            data.choice = 0;
        } else {
            walk(key == -3 ? -1 : key == -4 ? 1 : 0, isUpKey(key) ? -1 : isDownKey(key) ? 1 : 0);
        }
    }

    // Moves the hero a tile; off the left or right edge lies the previous or next location.
    private void walk(int dx, int dy) {
        int column = data.column + dx;
        int row = data.row + dy;
        if (column < 0 || column > 14) {
            int slot = data.selectedSlot + dx;
            if (slot < 0 || slot >= scoreNames.length) {
                return;
            }
            data.selectedSlot = slot;
            column = dx < 0 ? 14 : 0;
            nextScene = 3;
        }
        if (row >= 0 && row < 20) {
            data.setColumn(column);
            data.setRow(row);
        }
    }

    private void choose(int item) {
        if (menu == SHOP_MENU) {
            data.feeIndex = SHOP_FEES[item];
            data.paused = false;
            SmsOrder order = SmsOrder.getInstance(canvas.midlet, this);
            order.sendOrder(order.channelCodes[data.feeIndex][0], data.feeTable[data.feeIndex][1] * 10);
        } else if (item == 0) {
            data.paused = false;
            loadingProgress = 1;
        } else if (item == 1) {
            menu = SHOP_MENU;
            data.choice = 0;
        } else if (item == 2) {
            canvas.showAbout(true);
        } else {
            // The main menu needs the opening's pictures again.
            canvas.loadLevel();
            readRecord(stats, 13);
            resetView();
        }
    }

    // Sends the current message; after the last one the purchase takes effect.
    private void buy() {
        SmsOrder order = SmsOrder.getInstance(canvas.midlet, this);
        int[] fee = data.feeTable[data.feeIndex];
        if (!order.sendSms()) {
            data.textLines = null;
            data.state = 3;
            return;
        }
        // Fees are in fen, totals in tenths of a yuan.
        paidTotals[fee[2]] += order.fees[order.sendIndex] / 10;
        if (++order.sendIndex < order.numbers.length) {
            order.updateText();
            return;
        }
        paidTotals[fee[2]] = 0;
        data.textLines = null;
        if (data.feeIndex == 3) {
            for (int i = 0; i < 3; i++) {
                partyStats[i][0]++;
            }
        } else {
            money += fee[0];
        }
        say("Mua thành công");
    }

    void drawGame(Graphics g) {
        g.drawImage(GameScreen.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        StringBuffer levels = new StringBuffer();
        int leader = -1;
        for (int i = 2; i >= 0; i--) {
            if ((partyFlags[2] & 1 << i) != 0) {
                leader = i;
                levels.insert(0, partyStats[i][0] + "Lv ");
            }
        }
        g.drawImage(itemIcons[leader], data.column * 16 + 8, data.row * 16 + 16, Graphics.HCENTER | Graphics.BOTTOM);
        drawLabel(scoreNames[data.selectedSlot], 4, 2, Graphics.TOP | Graphics.LEFT, 9, 0);
        drawLabel(levels.toString(), 4, 18, Graphics.TOP | Graphics.LEFT, 10, 0);
        g.drawImage(canvas.moneyIcon, 236 - canvas.font.stringWidth("" + money), 2, Graphics.TOP | Graphics.RIGHT);
        drawLabel("" + money, 236, 2, Graphics.TOP | Graphics.RIGHT, 2, 0);
        if (loadingProgress > 0) {
            canvas.drawSaveScreen(g, true);
        } else if (data.state == 3) {
            drawPanel(20, 140, 200, 40, 0);
            drawLabel("Mua không thành công!", 120, 152, Graphics.TOP | Graphics.HCENTER, 9, 0);
        } else if (data.textLines != null) {
            drawPanel(0, 0, 240, 320, 1);
            g.setColor(0xd4f0ff);
            for (int i = 0; i < data.textLines.length; i++) {
                drawText(g, data.textLines[i].toString(), 120, 8 + i * 20, Graphics.TOP | Graphics.HCENTER);
            }
            drawText(g, "Không", 236, 320, Graphics.BOTTOM | Graphics.RIGHT);
            drawText(g, "Có", 4, 320, Graphics.BOTTOM | Graphics.LEFT);
            return;
        } else if (data.paused) {
            drawPanel(60, 110, 120, menu.length * 20 + 10, 1);
            for (int i = 0; i < menu.length; i++) {
                if (i == data.choice) {
                    drawBox(66, 125 + i * 20, 108, 16, 12, 0);
                }
                drawLabel(menu[i], 120, 118 + i * 20, Graphics.TOP | Graphics.HCENTER, i == data.choice ? 9 : 10, 0);
            }
        }
        setSoftKeys(true, data.paused);
    }

    // ---------------------------------------------------------------- keys

    static boolean isUpKey(int key) {
        return key == -1;
    }

    static boolean isDownKey(int key) {
        return key == -2;
    }

    // The centre key ('5') or the left soft key.
    static boolean isSelectKey(int key) {
        return key == 53 || key == -6;
    }

    static byte moveCursor(byte cur, int min, int max, int key) {
        if (isUpKey(key) && cur > min) {
            cur--;
        } else if (isDownKey(key) && cur < max) {
            cur++;
        }
        return cur;
    }

    static int randomIndex(int n) {
        return random.nextInt(n);
    }

    // Moves selectedIndex through count items from first; visible rows from firstVisible show it.
    void moveSelection(int first, int count, int visible, int key) {
        selectedIndex = moveCursor(selectedIndex, first, first + count - 1, key);
        if (selectedIndex < firstVisible) {
            firstVisible = selectedIndex;
        } else if (selectedIndex >= firstVisible + visible) {
            firstVisible = (byte) (selectedIndex - visible + 1);
        }
    }

    // After a key the blinking arrows show at once.
    void refresh() {
        tick = 0;
    }

    // ---------------------------------------------------------------- data

    Image loadImage(String name) {
        try {
            return Image.createImage("/" + name);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Reads length bytes of a resource, all of it for -1.
    byte[] loadBytes(String name, int length) {
        try {
            InputStream in = getClass().getResourceAsStream("/" + name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            while (length-- != 0 && (b = in.read()) != -1) {
                out.write(b);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // UTF-8 text, one StringBuffer a line.
    StringBuffer[] splitLines(byte[] bytes) {
        String text;
        try {
            text = new String(bytes, "UTF-8");
        } catch (Exception e) {
            text = new String(bytes);
        }
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                lines.addElement(line);
                line = new StringBuffer();
            } else if (c != '\r') {
                line.append(c);
            }
        }
        if (line.length() > 0) {
            lines.addElement(line);
        }
        return toArray(lines);
    }

    // A table: its row count, then each row's length and values, each number size bytes big-endian.
    short[][] readFrames(byte[] bytes, int size) {
        short[][] table = new short[next(bytes, size)][];
        for (int i = 0; i < table.length; i++) {
            table[i] = new short[next(bytes, size)];
            for (int j = 0; j < table[i].length; j++) {
                table[i][j] = (short) next(bytes, size);
            }
        }
        return table;
    }

    // A count, then that many tables as readFrames reads them.
    short[][][] readAnims(byte[] bytes, int size) {
        short[][][] tables = new short[next(bytes, size)][][];
        for (int i = 0; i < tables.length; i++) {
            tables[i] = readFrames(bytes, size);
        }
        return tables;
    }

    private int next(byte[] bytes, int size) {
        int value = bytes[loadMode++];
        for (int i = 1; i < size; i++) {
            value = value << 8 | (bytes[loadMode++] & 0xff);
        }
        return value;
    }

    // Wraps text from index from into pages, lines at most width pixels; "#n" breaks a line.
    void showMessage(String text, int width, int from) {
        pages = wrap(text, width, from);
    }

    private StringBuffer[] wrap(String text, int width, int from) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        for (int i = from; i < text.length(); i++) {
            if (text.startsWith("#n", i)) {
                lines.addElement(line);
                line = new StringBuffer();
                i++;
                continue;
            }
            line.append(text.charAt(i));
            if (canvas.font.stringWidth(line.toString()) > width) {
                String s = line.toString();
                int cut = s.lastIndexOf(' ');
                if (cut <= 0) {
                    cut = s.length() - 1;
                }
                lines.addElement(new StringBuffer(s.substring(0, cut)));
                line = new StringBuffer(s.substring(cut).trim());
            }
        }
        lines.addElement(line);
        return toArray(lines);
    }

    private static StringBuffer[] toArray(Vector lines) {
        StringBuffer[] array = new StringBuffer[lines.size()];
        lines.copyInto(array);
        return array;
    }

    // ---------------------------------------------------------------- drawing

    static void drawText(Graphics g, String text, int x, int y, int anchor) {
        g.drawString(text, x, y, anchor);
    }

    void fillRect(int color, int x, int y, int w, int h) {
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
    }

    // Style 0 is a page or box, 1 a menu.
    void drawPanel(int x, int y, int w, int h, int style) {
        fillRect(style == 0 ? 0xa57404 : 0x561e00, x, y, w, h);
        graphics.setColor(0xffeb95);
        graphics.drawRect(x, y, w - 1, h - 1);
    }

    // Style 9 is a selected or title line, 10 a plain one; the text has a shadow in color shadow.
    void drawLabel(String text, int x, int y, int anchor, int style, int shadow) {
        graphics.setColor(shadow);
        drawText(graphics, text, x + 1, y + 1, anchor);
        graphics.setColor(style == 9 ? 0xffc300 : style == 10 ? 0xc8c8c8 : 0xd4f0ff);
        drawText(graphics, text, x, y, anchor);
    }

    void drawCaption(String text, int x, int y, int style) {
        StringBuffer[] lines = wrap(text, 204, 0);
        for (int i = 0; i < lines.length; i++) {
            drawLabel(lines[i].toString(), x, y + i * 20, Graphics.TOP | Graphics.HCENTER, style, 0);
        }
    }

    // A rounded bar whose left end is centred on (x, y).
    void drawBox(int x, int y, int w, int h, int arc, int color) {
        graphics.setColor(color);
        graphics.fillRoundRect(x, y - h / 2, w, h, arc, arc);
    }

    // Icon index of the strip other/1.png, its frames square, its left end centred on (x, y).
    void drawIcon(int x, int y, int index, int transform) {
        Image icons = otherImages[1];
        int size = icons.getHeight();
        graphics.drawRegion(icons, index * size, 0, size, size, transform, x, y, Graphics.VCENTER | Graphics.LEFT);
    }

    // A w by h arrow centred on (x, y): -1 up, -2 down, -3 left, -4 right. It blinks with tick.
    void drawArrow(int x, int y, int w, int h, int direction) {
        if (tick < 0) {
            return;
        }
        int side = direction == -1 || direction == -3 ? -1 : 1;
        graphics.setColor(0xffeb95);
        if (direction > -3) {
            graphics.fillTriangle(x, y + side * h / 2, x - w / 2, y - side * h / 2, x + w / 2, y - side * h / 2);
        } else {
            graphics.fillTriangle(x + side * h / 2, y, x - side * h / 2, y - w / 2, x - side * h / 2, y + w / 2);
        }
    }

    // One bar for each 30 of volume, the first at x, their feet on y.
    void drawVolume(int x, int y, int volume, int color) {
        graphics.setColor(color);
        for (int i = 0; i < 3; i++) {
            if (volume > i * 30) {
                graphics.fillRect(x + i * 5, y - 3 - i * 3, 4, 3 + i * 3);
            } else {
                graphics.drawRect(x + i * 5, y - 3 - i * 3, 3, 2 + i * 3);
            }
        }
    }

    // The line at the foot of the opening.
    void drawHighlight(int x, int y, int anchor, int style) {
        drawLabel("Nhấn 0 để bỏ qua", x, y, anchor, style, 0);
    }

    // The labels of the soft keys that act, and a message between them while it lasts.
    void setSoftKeys(boolean left, boolean right) {
        if (left) {
            drawLabel("Chọn", 4, 318, Graphics.BOTTOM | Graphics.LEFT, 10, 0);
        }
        if (right) {
            drawLabel("Trở về", 236, 318, Graphics.BOTTOM | Graphics.RIGHT, 10, 0);
        }
        if (data.pendingText != null && data.pendingCount-- > 0) {
            drawLabel(data.pendingText, 120, 296, Graphics.BOTTOM | Graphics.HCENTER, 9, 0);
        }
    }

    // Draws animation anim: each part {frame, dx, dy} is the frame {x, y, w, h} of image at
    // (x + dx, y + dy).
    void drawSprite(Graphics g, Image image, short[][] frames, short[][][] anims, int anim, int x, int y, int transform) {
        for (int i = 0; i < anims[anim].length; i++) {
            short[] part = anims[anim][i];
            short[] f = frames[part[0]];
            g.drawRegion(image, f[0], f[1], f[2], f[3], transform, x + part[1], y + part[2], Graphics.TOP | Graphics.LEFT);
        }
    }
}
