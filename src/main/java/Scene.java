import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Scene {

    // Kind 0 starts a new game, kind 3 goes on with the current values. Either way the location's
    // field is drawn into the back buffer, which play shows.
    Scene(GameContext view, int kind) {
        view.pendingAction = kind;
        view.pendingKind = kind;
        if (kind == 0) {
            // Hero 0 alone at level 1, at the first location, with no money.
            view.data.reset();
            view.partyFlags[2] = 1;
            for (int i = 0; i < 3; i++) {
                view.partyStats[i][0] = 1;
            }
            view.partyCount = 1;
            view.money = 0;
        }
        Image tile = view.loadImage("data/map/" + view.data.selectedSlot + ".png");
        for (int x = 0; x < 240; x += 16) {
            for (int y = 0; y < 320; y += 16) {
                GameScreen.backGraphics.drawImage(tile, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        view.pendingAction = -1;
    }
}
