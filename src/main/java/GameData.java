import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameData {

    // Play: the location (index into scoreNames) and the hero's tile on it.
    int selectedSlot;
    int column;
    int row;

    // The in-game menu: open, and its cursor.
    boolean paused;
    int choice;

    // A short message over the screen and the frames it stays.
    String pendingText;
    int pendingCount;
    // Set by GameScreen as it starts play or resumes; menuKind 17 keeps the music off on resume.
    boolean confirmed;
    int hintIndex;
    int menuKind;

    // Dialog pictures; the first is the loading gauge's marker.
    Image[] dialogs;

    // SMS purchase: which one, its text, and state 3 when it failed.
    int feeIndex;
    StringBuffer[] textLines;
    int state;
    // Per purchase: what it gives, its price in tenths of a yuan, its slot in paidTotals.
    int[][] feeTable = {{80000, 40, 0}, {30000, 20, 1}, {0, 20, 2}, {1, 40, 3}};

    void reset() {
        selectedSlot = 0;
        setColumn(7);
        setRow(10);
        paused = false;
        choice = 0;
        pendingText = null;
        pendingCount = 0;
        textLines = null;
        state = 0;
    }

    // Back on the field: the in-game menu is closed.
    void refresh() {
        paused = false;
    }

    void setColumn(int column) {
        this.column = column;
    }

    void setRow(int row) {
        this.row = row;
    }

    // Draws dialog picture index with its foot lift pixels above (x, y).
    void drawGauge(Graphics g, int index, int x, int y, int lift) {
        g.drawImage(dialogs[index], x, y - lift, Graphics.HCENTER | Graphics.BOTTOM);
    }
}
