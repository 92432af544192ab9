/*
 * Runs the game's single full-screen canvas: a loop on its own thread does one frame about every
 * 60 ms, handling sound bookkeeping, the per-state update and held-key input, then forcing a
 * synchronous repaint. paint draws according to the same integer state. Most game logic and
 * drawing goes to the GameContext held in view; this class handles the logo intro, sound prompt,
 * loading-hint screen, title menu, help and info pages, and pause screen itself. keyPressed only
 * records the key in static fields, so the next loop iteration acts on it. hideNotify and
 * showNotify park the state while the canvas is hidden and restore it afterwards.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * The constructor hands this screen to a new GameContext, so the two objects read and write each
 * other's fields for the life of the canvas.
 */
public final class GameScreen extends FullCanvas implements Runnable {

    // Phông chữ
    final Font font = Font.getFont(0, 0, 8);

    // Tham chiếu tới MIDlet và đối tượng game chính
    RPGMIDlet midlet;
    /**
     * paint stores the current Graphics into view.graphics before drawing, so the view helpers
     * draw onto the same surface as this class.
     */
    GameContext view;

    // Trạng thái vòng lặp chính
    int state;

    // Thành viên liên quan đến menu
    private int menuState;
    /**
     * Set only by the Exit menu entry; the while loop in run then ends after the current frame.
     */
    private boolean exiting = false;

    // Trạng thái phím
    static boolean keyHeld;
    /**
     * Counts down once per loop frame; while it is above zero, canAcceptKey reports that the held
     * key must still be ignored.
     */
    private byte keyRepeatTimer = 0;
    /**
     * Wait in frames for the next accepted repeat; it starts at 6, drops by one per accepted
     * repeat down to 1, and goes back to 6 on key release.
     */
    private byte keyRepeatDelay = 6;
    /**
     * Last key code after keyPressed's remapping; it stays set after release, so only keyHeld
     * tells whether it is still pressed.
     */
    private static int lastKey;

    // Liên quan đến âm thanh
    SoundPlayer sound;
    /**
     * Chosen on the sound prompt and changed by cycleVolume; playSound does nothing while it is
     * false.
     */
    boolean soundOn = false;
    /**
     * Holds the result of the last sound.play; when it is false, run sets the current track to -1
     * on the next frame.
     */
    private boolean soundPlaying = true;
    /**
     * cycleVolume steps it through 0, 30, 60 and 90; 0 also turns soundOn off.
     */
    byte volume = 30;
    /**
     * Index into sound.trackIds, used for the menu music and for resuming after the pause screen.
     */
    byte musicTrack = 9;

    // Liên quan đến nội dung menu
    String[] menuItems = null;
    /**
     * drawPagedText recomputes this on every draw, so Up/Down limits in menuStates 4 and 5 follow
     * the page count of the last painted text.
     */
    private byte pageCount = 0;
    private byte pageIndex = 0;

    // Bộ đệm hình ảnh và ngữ cảnh vẽ
    public static Image backBuffer;
    /**
     * Graphics of the 256x336 backBuffer; both are created when the sound prompt is answered.
     */
    public static Graphics backGraphics;

    // Đo thời gian khung hình (60ms mỗi khung)
    private long frameStartTime = 0L;
    /**
     * Time the current frame's work took; run sleeps for the rest of the 60 ms budget.
     */
    private long frameDuration = 0L;

    // Màn hình intro
    private byte introFrame;

    // Trạng thái lưu tạm khi canvas bị ẩn
    int savedSelection = 0;
    /**
     * State saved by hideNotify before switching to -123; pressing 0 on the pause screen (state
     * 70) restores it and resets this to 0.
     */
    private int previousState = 0;

    // Dữ liệu game
    private boolean fromGame = false;

    // Sprite data
    Image[] images = null;
    private short[][] frameTable;
    private short[][][] animTable;
    /**
     * Rows of [frame id, hold ticks] pairs read by drawAnimation: row 0 drives the background
     * layer, and row animState drives the second layer.
     */
    private short[][][] idleAnimTable;

    // Thời gian chờ / countdown
    int countdown = 0;
    /**
     * Selects the idleAnimTable row for the second layer. loadLevel sets 1, showMainMenu 2 and
     * saveProgress 0. drawAnimation switches to 2 once the current row has played through, and in
     * state 11 run reloads the record while it is 2.
     */
    private byte animState = 0;
    private byte idleFrame;
    private byte idleTick;
    private byte walkFrame;
    private byte walkTick;

    // Biểu tượng tiền
    Image moneyIcon = null;

    // ----------------------------------------------------------------
    public GameScreen(RPGMIDlet midlet) {
        this.midlet = midlet;
        this.view = new GameContext(this);
    }

    
    /**
     * Each iteration runs in order: sound bookkeeping, the state's per-frame update, handling of a
     * held key, the key-repeat countdown, a blocking repaint, then sleep for the rest of the 60 ms
     * frame. Because flush waits for paint, transitions driven by paint, such as the state 0
     * intro, advance at most once per frame. An exception ends the loop: it is printed and the
     * thread returns.
     */
    public final void run() {
        try {
            while (!exiting) {
                frameStartTime = System.currentTimeMillis();

                // Release sound track khi cần
                if (sound != null && soundOn) {
                	// A currentTrack above -1 means a track is being followed. The branches below
                	// decide each frame whether to release it and count down repeats, or to forget
                	// it by setting -1.
                	if(sound.currentTrack > -1) {
                		if (soundPlaying) {
                			// repeats of -1 is handled in the first frame it is seen: loop count
                			// -1, release, track set to -1. With repeats above 0, release happens
                			// only once the player is no longer STARTED, and repeats drops by one
                			// each time (for example 2, then 1, then 0). At 0 the track is
                			// forgotten on the next frame.
                			if (sound.repeats == -1 && sound.player != null) {
                				sound.player.setLoopCount(-1);
                				sound.release();
                				sound.currentTrack = -1;
                			} else if (sound.repeats > 0 && sound.player != null && sound.player.getState() != Player.STARTED) {
                				sound.player.setLoopCount(1);
                				sound.release();
                				sound.repeats--;
                			} else if (sound.repeats == 0) {
                				sound.currentTrack = -1;
                			}
                		} else {
                			sound.currentTrack = -1;
                		}
                	}

                }

                // Xử lý các trạng thái đặc biệt của vòng lặp
                switch (state) {
                    // State 10 lasts a single frame, because loadLevel switches to state 11.
                    case 10:
                        // Nạp tài nguyên trước khi vào màn chính
                        loadLevel();
                        break;

                    case 11:
                        // Hoạt cảnh mở đầu đã xong: nạp lại bản ghi
                        if (animState == 2) {
                            // Each frame spent in state 11 with animState 2 reloads record 13 into
                            // stats and resets the view.
                            this.view.readRecord(this.view.stats, 13);
                            this.view.resetView();
                        }
                        break;

                    case 20:
                        // Màn chờ tải kèm mẹo
                        if (countdown < 40) {
                            // Loading-hint timing: countdown rises by one per frame up to 40 with
                            // no other checks.
                            countdown++;
                            break;
                        }
                        // From 40 on, countdown only rises while pendingAction is -1 and countdown
                        // is below 51; a pending action holds it. The dialog and menu are prepared
                        // only when pendingKind is 0 or 3, no action is pending and countdown is
                        // past 50. Trace with no action and kind 0: 50 becomes 51 and the
                        // preparation runs in that same frame. With any other kind, countdown
                        // stays at 51.
                        if (this.view.pendingAction != -1 || countdown >= 51) {
                            if (this.view.pendingKind == 0 || this.view.pendingKind == 3) {
                                if (this.view.pendingAction != -1 || countdown <= 50) {
                                    break;
                                }
                                this.view.showDialog(0x0, null, 0x4);
                                this.view.prepareMenu();
                                this.view.data.choice = this.view.returnState;
                                break;
                            }
                            break;
                        }
                        countdown++;
                        if (this.view.pendingKind == 0 || this.view.pendingKind == 3) {
                            if (this.view.pendingAction != -1 || countdown <= 50) {
                                break;
                            }
                            this.view.showDialog(0x0, null, 0x4);
                            this.view.prepareMenu();
                            this.view.data.choice = this.view.returnState;
                        }
                        break;

                    // In state 30 the whole frame's game update is done by view.
                    case 30:
                        // Vòng lặp chơi chính
                        this.view.updateGame();
                        break;

                    default:
                        // Trạng thái khác xử lý riêng
                        break;
                }

                // Xử lý phím bấm chính (state-specific)
                if (keyHeld) {

                    // keyHeld is not cleared here, so most handlers below run again every frame
                    // until keyReleased. Only the title list limits the rate through canAcceptKey,
                    // and cycleVolume clears keyHeld itself.
                    switch (state) {
                        case 11:
                            // Key code 48 is the 0 key; it ends the opening by reloading record 13
                            // and resetting the view.
                            if (lastKey == 48) {
                            	view.readRecord(view.stats, 13);
                            	view.resetView();
                            }
                        	view.refresh();
                            break;

                        case 30:
                            view.handleKey(lastKey);
                            break;

                        case 60:
                            switch (menuState) {
                                case 0:
                                    // canAcceptKey returns false when the key is accepted, so this
                                    // block runs on the first frame of a press and then at
                                    // shrinking repeat intervals.
                                    if (!canAcceptKey()) {
                                        if (GameContext.isUpKey(lastKey) || GameContext.isDownKey(lastKey)) {
                                            view.moveSelection(0, menuItems.length, 2, lastKey);
                                        } else if (GameContext.isSelectKey(lastKey)) {
                                            view.refresh();
                                            switch (view.selectedIndex) {
                                                case 0:
                                                    // A stats[0] of -1 is the no-progress marker that
                                                    // saveProgress writes, so Continue then takes the
                                                    // saveProgress path instead of loading the party.
                                                    if (view.stats[0] == -1) {
                                                        saveProgress();
                                                        if (soundOn) {
                                                            stopSound();
                                                        }
                                                    } else {
                                                        view.readTable(view.partyStats, 12);
                                                        view.readRecord(view.partyFlags, 14);
                                                        view.partyCount = 0;
                                                        // Counts the set bits 0 to 2 of partyFlags[2]; flags
                                                        // 0b101 give a party of 2. drawSaveScreen reads the
                                                        // same bits to decide which member icons to draw.
                                                        for (byte i = 2; i > -1; i--) {
                                                            if ((view.partyFlags[2] & 1 << i) != 0) {
                                                                view.partyCount++;
                                                            }
                                                        }
                                                        view.computePartyStats();
                                                        loadMoneyIcon();
                                                        view.loadingProgress = 0;
                                                        // menuState 1 shows the progress summary drawn by
                                                        // drawSaveScreen; confirming there calls
                                                        // startNewGame.
                                                        menuState = 1;
                                                    }
                                                    break;
                                                case 1:
                                                    menuState = 2;
                                                    // The answer is handled under menuState 2: select
                                                    // runs saveProgress, and the -7 key returns to the
                                                    // list.
                                                    view.showMessage("Chơi mới sẽ mất hết dữ liệu bạn đã lưu trước đó, tiếp tục chứ?", 204, 0);
                                                    break;
                                                case 2:
                                                    // Steps the volume one notch and restarts the menu
                                                    // track. cycleVolume clears keyHeld, so one press
                                                    // moves exactly one notch.
                                                    cycleVolume(0);
                                                    playSound(musicTrack, true);
                                                    break;
                                                case 3:
                                                    showAbout(false);
                                                    break;
                                                case 4:
                                                    menuState = 5;
                                                    pageIndex = 0;
                                                    pageCount = 1;
                                                    view.showMessage("Truyền thuyết rồng#nNhà phát triển：#nExample Studio#nViệt hóa bởi : #nAlex Tran", 204, 0);
                                                    break;
                                                case 5:
                                                    // exiting stops the loop after this frame, and
                                                    // destroyApp(true) is called on the MIDlet.
                                                    exiting = true;
                                                    midlet.destroyApp(true);
                                                    break;
                                            }
                                        } else if (lastKey == -7) {
                                            view.refresh();
                                        }
                                    }
                                    break;
                                case 1:
                                    // images and menuItems are dropped before startNewGame so the
                                    // title sprite sheet and labels are no longer referenced here.
                                    if (GameContext.isSelectKey(lastKey)) {
                                        if (soundOn) {
                                            stopSound();
                                        }
                                        images = null;
                                        menuItems = null;
                                        startNewGame();
                                    } else if (introFrame == 0 && lastKey == -7) {
                                        showMainMenu();
                                    }
                                    view.refresh();
                                    break;
                                case 2:
                                    if (GameContext.isSelectKey(lastKey)) {
                                        saveProgress();
                                        if (soundOn) {
                                            stopSound();
                                        }
                                        view.pages = null;
                                    } else if (lastKey == -7) {
                                        menuState = 0;
                                        view.pages = null;
                                    }
                                    view.refresh();
                                    break;
                                case 3:
                                default:
                                    break;
                                case 4:
                                    if (lastKey == -7) {
                                        view.pages = null;
                                        // fromGame is the flag passed to showAbout. If true, back
                                        // resumes play at column 1, row 17 with nextScene 3. If
                                        // false, back returns to the main menu.
                                        if (fromGame) {
                                            state = 30;
                                            view.data.setColumn(1);
                                            view.data.setRow(17);
                                            view.data.refresh();
                                            view.nextScene = 3;
                                        } else {
                                            showMainMenu();
                                        }
                                    } else if (GameContext.isUpKey(lastKey) || GameContext.isDownKey(lastKey)) {
                                        // moveCursor keeps pageIndex between 0 and pageCount - 1,
                                        // using the count computed by the last drawPagedText call.
                                        pageIndex = GameContext.moveCursor(pageIndex, 0, pageCount - 1, lastKey);
                                    }
                                    view.refresh();
                                    break;
                                case 5:
                                    if (lastKey == -7) {
                                        menuItems = null;
                                        showMainMenu();
                                    } else if (GameContext.isUpKey(lastKey) || GameContext.isDownKey(lastKey)) {
                                        pageIndex = GameContext.moveCursor(pageIndex, 0, pageCount - 1, lastKey);
                                    }
                                    view.refresh();
                                    break;
                            }
                            break;
                        case 70:
                            // Only the 0 key leaves the pause screen; music restarts unless the
                            // dialog data's menuKind is 17.
                            if (state == 70 && lastKey == 48) {
                                state = previousState;
                                if (view.data.menuKind != 17) {
                                    playSound(musicTrack, true);
                                }
                                previousState = 0;
                                view.refresh();
                            }
                            break;
                        case 1:
                            // The left soft key (-6) answers yes and the right one (-7) answers
                            // no, matching the labels paint draws in the bottom corners.
                            if (lastKey == -6 || lastKey == -7) {
                                soundOn = lastKey == -6;
                                state = 10;
                                if (sound == null) {
                                    sound = new SoundPlayer(this);
                                }
                                sound.volume = volume;
                                // The back buffer is 256x336, larger than the 240x320 area paint
                                // clips to.
                                backGraphics = (backBuffer = Image.createImage(256, 336)).getGraphics();
                                view.enterLevel();
                                if(soundOn){
                                	// Choosing sound with volume 0 restores 30 so something is
                                	// audible; choosing silence forces volume 0, the level
                                	// cycleVolume treats as off.
                                	if(volume == 0){
                                		volume = 30;
                                	}
                                	sound.volume = volume;
                                }else{
                                	sound.volume = volume = 0;
                                }
                            }
                            view.refresh();
                            break;

                        default:
                            break;
                    }
                }

                // Giảm timer lặp lại phím (repeat)
                if (keyRepeatTimer > 0) {
                    // Decremented after the key was handled, so a timer set to 6 in this frame
                    // reads 5 in the next.
                    keyRepeatTimer--;
                }

                // UI cleanup / repaint
                flush();

                // Điều tiết FPS (60ms per frame target)
                frameDuration = System.currentTimeMillis() - frameStartTime;
                // Example: 20 ms of work gives a 40 ms sleep. Frames that take 60 ms or more run
                // back to back with no sleep.
                if (frameDuration < 60L) {
                    Thread.sleep(60L - frameDuration);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    
// ----------------------------------------------------------------
    public final void loadLevel() {
        // Loads the title sprite sheet and its tables, then enters state 11 with countdown 320.
        // drawAnimation uses countdown as the background sprite's y and lowers it by 2 per paint,
        // so it slides from 320 to 240 over 40 paints before the second layer appears.
        view.data.reset();
        images = null;
        images = new Image[1];
        images[0] = view.loadImage("data/0.png");
        view.loadMode = 0;
        byte[] bs = view.loadBytes("data/0.data", -1);
        frameTable = view.readFrames(bs, 2);
        animTable = view.readAnims(bs, 2);
        idleAnimTable = view.readAnims(bs, 2);
        state = 11;
        countdown = 320;
        idleFrame = 0;
        idleTick = 0;
        walkTick = 0;
        walkFrame = 0;
        animState = 1;
    }

    // ----------------------------------------------------------------
    final void showMainMenu() {
        // countdown 241 is just under drawAnimation's 242 threshold, so the background stays at y
        // 241 and the second layer draws at once; animState 2 selects its looping row.
        pageIndex = 0;
        animState = 2;
        countdown = 241;
        // Khởi tạo và cài đặt các tham số mặc định

        menuItems = null;
        // Order matters: the state 60 key handler switches on selectedIndex 0 to 5, and
        // drawMenuItems draws the volume bar beside entry 2.
        menuItems = new String[] {"Tiếp tục", " Chơi mới", "Âm    ", "Trợ giúp", "Thông tin", "Thoát"};
        state = 60;
        menuState = 0;
    }

    // ----------------------------------------------------------------
    // Vẽ màn hình theo trạng thái hiện tại
    
    protected final void paint(Graphics g) {
        // paint both draws the screen and, in state 0, moves the intro forward; an exception is
        // printed and leaves the frame partly drawn.
        try {
            view.graphics = g;
            g.setFont(font);
            g.setClip(0, 0, 240, 320);
            
            switch (state) {
                case 0:
        {
			// --- Hiển thị màn hình khởi đầu (logo) ---
			// --- Tải ảnh khởi đầu nếu chưa tải ---
			if (null == this.images) {
				// From introFrame 15 on, images is nulled after each draw, so the second logo is
				// loaded again on every paint after that.
				this.images = new Image[1]; // khởi tạo mảng ảnh ban đầu
				// introFrame is 0 only at the start, so paints 0 to 15 show 01.png, kept in
				// images, and paints 16 to 31 show 02.png.
				if (this.introFrame == 0) {
					try {
						g.setColor(0x0); // màu đen
						g.fillRect(0, 0, 240, 320); // làm tối màn hình trước khi vẽ logo khởi đầu
						try {
							this.images[0] = Image.createImage("/01.png");
						} catch (Exception ignored) {
							ignored.printStackTrace();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else {
					// nếu đã qua một thời gian, dùng ảnh 02
					g.setColor(0x0); // đảm bảo màn vẫn đen trước khi vẽ
					g.fillRect(0, 0, 240, 320);
					try {
						this.images[0] = Image.createImage("/02.png");
					} catch (Exception ignored) {
						ignored.printStackTrace();
					}
				}
			}
			// vẽ ảnh (logo/flash) ở giữa màn hình
			g.drawImage(this.images[0], 120, 160, 0x3); // 0x3 = căn giữa
			// hủy ảnh sau một số frame để giải phóng resource
			if (this.introFrame >= 15) {
				this.images = null;
			}
			// sau một khoảng thời gian, chuyển sang màn chọn âm thanh
			if (this.introFrame++ > 30) {
				// Because of the post-increment, the test sees 31 on the 32nd paint. That paint
				// resets introFrame to 0, so the Back check in menuState 1 later passes, and moves
				// on to the sound prompt.
				this.images = null;
				this.introFrame = 0;
				// Nạp trước các ảnh “other/”
				if (null == this.view.otherImages) {
					// other/0.png and other/1.png are loaded only once into view.otherImages.
					this.view.otherImages = new Image[2];
					for (byte i = 0; i < this.view.otherImages.length; i++) {
						this.view.otherImages[i] = this.view.loadImage("other/" + i + ".png");
					}
				}
				// chuyển state logic sang màn 1 (click chọn có âm hay không)
				this.state = 1;
				this.view.graphics = g;
			}
			return;
		}
                case 1:
                    {
                        // Nền đen cho màn “Có âm / Không âm”
                        view.fillRect(0, 0, 0, 240, 320);
                        g.setColor(0xff722c);
                        GameContext.drawText(g, "Bạn muốn bật âm thanh không?", 120, 160, 17); // 17 = HCENTER | TOP
                        // “Không” (right soft key)
                        GameContext.drawText(g, "Không", 236, 320, 40); // 40 = RIGHT | BOTTOM
                        // “Có” (left soft key)
                        GameContext.drawText(g, "Có", 4, 320, 36); // 36 = LEFT | BOTTOM
                        break;
                    }

                case 10:
                    // Màn chuẩn bị/loading giữa opening và main menu
                    break;

                case 11:
                    {
                        view.fillRect(0, 0, 0, 240, 320);
                        drawAnimation(g);
                        view.drawHighlight(120, 318, 33, 9);
                        break;
                    }
                case 20:
                    {
                        view.fillRect(0, 0, 0, 240, 320);
                        view.drawLabel("Mẹo", 120, 20, 17, 9, 0);
                        view.drawCaption(view.caption, 120, 43, 0x0D);
                        // The inner bar is 176 pixels wide from x 32: countdown 25 gives 88 and 50
                        // gives 176, while 51 gives 179.
                        int gauge = countdown * 176 / 50;
                        view.fillRect(0x561E00, 30, 280, 180, 8);
                        view.fillRect(0x8A5001, 32, 282, 176, 4);
                        view.fillRect(0xDAA50C, 32, 282, gauge, 4);
                        // The gauge marker is drawn only once the dialog data and its first dialog
                        // exist.
                        if (null != this.view.data && null != this.view.data.dialogs[0]) {
                            this.view.data.choice = 4;
                            this.view.data.drawGauge(g, 0, gauge + 32, 286, 5);
                        }
                        break;
                    }

                case 30:
                    view.drawGame(g);
                    break;

                case 60:
                    // Các subscreen menu
                    switch (menuState) {
                        case 0:
                            // Menu chính
                            view.fillRect(0, 0, 0, 240, 320);
                            drawAnimation(g);
                            drawMenuItems(g, 66, 150);
                            view.setSoftKeys(true, false);
                            break;
                        case 1:
                            drawAnimation(g);
                            drawSaveScreen(g, false);
                            view.setSoftKeys(true, true);
                            break;
                        case 2:
                            view.drawPanel(0, 272, 240, 48, 0);
                            g.setColor(0xd4f0ff);
                            drawPagedText(g, view.pages, (byte) 8, 120, 276, 17);
                            view.setSoftKeys(true, true);
                            break;
                        case 4:
                            view.drawPanel(0, 0, 240, 320, 0);
                            g.setColor(0x0);
                            drawPagedText(g, view.pages, (byte) 7, 18, 22, 0);
                            view.setSoftKeys(false, true);
                            break;
                        case 5:
                            view.drawPanel(0, 0, 240, 320, 0);
                            g.setColor(0xffc300);
                            // The block's top is centred from menuItems' row count at 22 pixels
                            // each; with the 6 title entries still set, this gives (320 - 132) / 2
                            // = 94.
                            drawPagedText(
                                    g,
                                    view.pages,
                                    (byte) 8,
                                    120,
                                    (320 - menuItems.length * 22) >> 1,
                                    17 // HCENTER | TOP
                            );
                            view.setSoftKeys(false, true);
                            break;
                    }
                    break;

                case 70:
                    // Hiển thị màn “Tạm dừng”
                    view.drawPanel(0, 0, 240, 320, 0);
                    g.setColor(0xffc300);
                    // Anchor 33 puts the first line's bottom at y 158 and the second line's top at
                    // 162, leaving 4 pixels between them around the centre.
                    GameContext.drawText(g, "Trò chơi bị gián đoạn", 120, 158, 33);
                    GameContext.drawText(
                            g,
                            "Nhấn 0 để tiếp tục",
                            120,
                            162,
                            17  // HCENTER | TOP
                    );
                    break;

                default:
                    // state khác chưa xử lý
                    break;
            }
            
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // --------------------------------------------------------------------
    // Vẽ menu chính trong khung cố định, hai mục mỗi lần
    private void drawMenuItems(Graphics g, int cx, int cy) {
        // Panel chứa menu
    	int menuX = 66, menuY = 150, menuW = 108, menuH = 57;
    	
    	view.drawPanel(menuX, menuY, menuW, menuH, 1);

        // Set màu text mặc định
        g.setColor(0xd4f0ff);

        // Tính số dòng menu hiển thị
        int visibleCount = 2;
        // Two rows are shown, starting at view.firstVisible; their text tops fall at 161 and 179,
        // 18 pixels apart.
        for (byte i = view.firstVisible; i < view.firstVisible + visibleCount && i < menuItems.length; i++) {
            // Vẽ con trỏ bôi đen nếu đây là item đang chọn
            if (i == view.selectedIndex) {
                int highlightX = menuX + 5;
                // For the first visible row: 150 + 1 * 18 - 2 = 166, which is 5 pixels above that
                // row's text top.
                int highlightY = menuY + (1 + i - view.firstVisible) * 18 - 2;
                view.drawBox(highlightX, highlightY, menuW - 12, 12, 12, 0);
                view.drawIcon(menuX + 10, menuY + (1 + i - view.firstVisible) * 18 - 2, 0, 0);
            }

            // Vẽ tên item (centered)
            int textX = 120;
            int textY = menuY + 11 + (i - view.firstVisible) * 18;
            int anchor = 17;
            // The selected entry uses label style 9 and the others style 10.
            byte fontIndex = (i == view.selectedIndex) ? (byte) 9 : (byte) 10;
            view.drawLabel(menuItems[i], textX, textY, anchor, fontIndex, 0);

            // Nếu là item “Âm thanh”, vẽ thanh âm lượng
            if (i == 2) {
                // Entry 2 is the sound entry, so its volume level is drawn at x 127 beside the
                // label, in a warmer colour when selected.
                int volX = 127;
                int volY = menuY + 14 + (i - view.firstVisible) * 18;
                int volColor = (i == view.selectedIndex) ? 0xCEA972 : 0xC8C8C8;
                view.drawVolume(volX, volY, volume, volColor);
            }
        }

        // Vẽ mũi tên lên/xuống ở giữa cạnh trên và cạnh dưới panel
        view.drawArrow(120, menuY+2, 7, 4, -1); // Mũi tên lên
        view.drawArrow(120, menuY+55, 7, 4, -2); // Mũi tên xuống

        // Timer nhấp nháy mũi tên
        if (++view.tick > 4) {
            // view.tick runs from -3 up to 4 and wraps, one step per draw; drawPagedText steps the
            // same counter.
            view.tick = -3;
        }
    }

    // --------------------------------------------------------------------
    // Vẽ trang hiện tại của “txt” (chia mỗi trang tối đa pageSize dòng, text ở (cx, topY))
    private void drawPagedText(Graphics g, StringBuffer[] lines, byte pageSize, int cx, int topY, int anchor) {
        byte start = (byte) (pageIndex * pageSize);
        int end = start + pageSize;
        for (byte j = start; j < end && j < lines.length; j++) {
            GameContext.drawText(g, lines[j].toString(), cx, topY + (j - start) * 20, anchor);
        }
        // Nếu có nhiều trang, vẽ số trang và mũi tên điều hướng
        if (lines.length >= pageSize) {
            // Ceiling division: 17 lines at 8 per page give 2 + 1 = 3 pages. With exactly pageSize
            // lines the count is 1, but the page number and arrows are still drawn because the
            // test is >=.
            pageCount = (byte) (lines.length / pageSize + (lines.length % pageSize != 0 ? 1 : 0));
            GameContext.drawText(g, (pageIndex + 1) + "/" + pageCount, 120, 318, 33);
            view.drawArrow(66, 308, 7, 4, -3); // Mũi tên trái
            view.drawArrow(174, 308, 7, 4, -4); // Mũi tên phải
            if (++view.tick > 4) {
                view.tick = -3;
            }
        } else {
            // A short text counts as one page, so Up/Down in menuStates 4 and 5 keeps pageIndex at
            // 0.
            pageCount = 1;
        }
    }

    // ----------------------------------------------------------------
    
    protected final void hideNotify() {
        // Clearing the key state keeps a key that was held when the canvas hid from acting again
        // after it returns. State 30 is parked as 100 and resumed directly by showNotify. States
        // 11 and 60 are saved in previousState and go through -123 to the pause screen 70; for 11,
        // record 13 is reloaded first.
        keyHeld = false;
        keyRepeatTimer = 0;
        if (state == 30) {
            state = 100;
        } else if (state == 11) {
            view.resetView();
            view.readRecord(view.stats, 13);
            previousState = state;
            state = -123;
        } else if (state == 60) {
            previousState = state;
            state = -123;
        }
        // Sound stops on hide. Of the resume paths here, only the 0 key on the pause screen calls
        // playSound again.
        if (soundOn) {
            stopSound();
        }
    }

    // ----------------------------------------------------------------
    // Khôi phục trạng thái khi canvas được hiển thị lại
    
    protected final void showNotify() {
        // Any other state, such as 0 or 1, is left as it is.
        if (state == 100) {
            state = 30;
            // lastTab 127 means nothing is stored; any other value moves into savedSelection and
            // lastTab goes back to 127.
            if (view.lastTab != 127) {
                savedSelection = view.lastTab;
                view.lastTab = 127;
                return;
            }
        } else if (state == -123) {
            state = 70;
        }
    }

    // ----------------------------------------------------------------
    // Bắt sự kiện phím được nhấn (single click)
    
    protected final void keyPressed(int keyCode) {
        // Maps keypad 2, 8, 4 and 6 (codes 50, 56, 52, 54) to the directional codes -1 to -4, and
        // the select key -5 to 53, the 5 key, so each handler checks one code per direction. Only
        // the last press is kept, so a press arriving between frames replaces one not yet handled.
        if (keyCode == 50) {
            keyCode = -1; // Mũi tên lên
        } else if (keyCode == 56) {
            keyCode = -2; // Mũi tên xuống
        } else if (keyCode == 52) {
            keyCode = -3; // Mũi tên trái
        } else if (keyCode == 54) {
            keyCode = -4; // Mũi tên phải
        } else if (keyCode == -5) {
            keyCode = 53; // Phím xác nhận
        }
        lastKey = keyCode;
        keyHeld = true;
    }

    // ----------------------------------------------------------------
    public final void startNewGame() {
        // Reset trạng thái game
        view.data.hintIndex = 0;
        // State 20 is the loading-hint screen. flush paints it once, with the caption set by
        // loadHint, before the Scene constructor is called on this thread.
        countdown = 0;
        state = 20;

        view.data.confirmed = false;
        view.data.pendingText = null;
        view.data.pendingCount = 0;
        view.data.paused = false;
        loadHint();
        flush();
        new Scene(view, 3);
    }

    private void loadHint() {
        view.loadMode = 0;
        // Picks one random line of data/other/hint.t as view.caption, which paint draws in state
        // 20.
        StringBuffer[] lines = view.splitLines(view.loadBytes("data/other/hint.t", -1));
        view.caption = lines[GameContext.randomIndex(lines.length)].toString();
    }

    // ----------------------------------------------------------------
    // Hiển thị màn “About” (thông tin)
    final void showAbout(boolean fromGame) {
        state = 60;
        menuState = 4;
        this.fromGame = fromGame;
        pageIndex = 0;
        pageCount = 1;
        menuItems = null;
        view.loadMode = 0;
        // Only the first line of data/about.t goes to showMessage. menuItems is nulled, so this
        // page does not read it.
        view.showMessage(view.splitLines(view.loadBytes("data/about.t", -1))[0].toString(), 204, 0);
    }

    // ----------------------------------------------------------------
    // Nạp biểu tượng tiền nếu chưa nạp
    final void loadMoneyIcon() {
        // Loaded once and cached; later calls return immediately.
        if (null != moneyIcon) {
            return;
        }
        moneyIcon = view.loadImage("ico/money.png");
    }

    // ----------------------------------------------------------------
    // Lưu tiến trình (save)
    public final void saveProgress() {
        animState = 0;
        countdown = 0;
        // A null result from showDialog with mode 5 starts afresh: stats[0] is written as -1 to
        // record 13, record 17 is read into backupRecord, title resources are dropped, and state
        // 20 begins with scene 0. Any other result only shows a warning and leaves the state
        // unchanged.
        if (view.showDialog(0x0, null, 5) == null) {
            images = null;
            view.stats[0] = -1;  // Đánh dấu chưa có tiến trình
            view.writeRecord(view.stats, 13);
            view.readRecord(view.backupRecord, 17);
            images = null;
            menuItems = null;
            // Requested after images and menuItems are nulled, so the title assets are
            // unreferenced when the collector runs.
            System.gc();
            loadMoneyIcon();
            view.data.hintIndex = 0;
            countdown = 0;
            state = 20;
            loadHint();
            flush();
            new Scene(view, 0);
            // confirmed is set only after the Scene is constructed; startNewGame sets it to false
            // instead.
            view.data.confirmed = true;
        } else {
            view.showWarning("Trống !", 0);
        }
    }

    // ----------------------------------------------------------------
    // Khi phím được nhả ra: đặt lại bộ đếm lặp phím
    
    protected final void keyReleased(int keyCode) {
        // Resetting keyRepeatDelay to 6 makes the next press start again with the slow repeat.
        keyHeld = false;
        keyRepeatTimer = 0;
        keyRepeatDelay = 6;
    }

    // ----------------------------------------------------------------
    // Trả về true khi còn trong thời gian chờ lặp phím; nhịp lặp nhanh dần khi giữ phím
    public final boolean canAcceptKey() {
        // Trace while holding: accepted on frame 1, then blocked until the timer drains, so
        // accepts come 6, 5, 4, 3 and 2 frames apart, then every frame once the delay reaches 1.
        // At 60 ms per frame the first repeat comes after 360 ms.
        if (keyRepeatTimer == 0) {
            keyRepeatTimer = keyRepeatDelay;
            if (keyRepeatDelay > 1) {
                keyRepeatDelay--;
            }
            return false;
        }
        return true;
    }

    // ----------------------------------------------------------------
    // Helper: vẽ hoạt cảnh nền của màn mở đầu và menu
    private void drawAnimation(Graphics g) {
        // The background layer uses row 0 with countdown as its y, and wraps to frame 0 after the
        // row's last entry.
        if (idleFrame >= idleAnimTable[0].length) {
            idleFrame = 0;
        }
        view.drawSprite(g, images[0], frameTable, animTable, idleAnimTable[0][idleFrame][0], 120, countdown, 0);
        // Each entry is held for its hold value plus one paints, because the tick must exceed it;
        // a hold of 3 shows for 4 paints.
        if (++idleTick > idleAnimTable[0][idleFrame][1]) {
            idleFrame++;
            idleTick = 0;
        }
        // Below 242 the background has finished sliding and the second layer animates at y 2; at
        // 242 or above only the slide continues, 2 pixels per paint.
        if (countdown < 242) {
            if (walkFrame >= idleAnimTable[animState].length) {
                walkFrame = 0;
                // After the first pass through its row, the second layer switches to row 2 and
                // loops it from then on.
                if (animState != 2) {
                    animState = 2;
                }
            }
            view.drawSprite(g, images[0], frameTable, animTable, idleAnimTable[animState][walkFrame][0], 120, 2, 0);
            if (++walkTick > idleAnimTable[animState][walkFrame][1]) {
                walkFrame++;
                walkTick = 0;
            }
        } else {
            countdown -= 2;
        }
    }

    // ----------------------------------------------------------------
    // Helper: vẽ màn hình lưu
    public final void drawSaveScreen(Graphics g, boolean flag) {
        // Panel background
        view.drawPanel(72, 78, 96, 24, 0);
        // flag picks the save wording or the plain progress wording. It also decides whether
        // location and money come from current game data or from the stored stats record.
        view.drawLabel(flag ? "Lưu tiến trình" : "Tiến trình", 120, 81, 17, 4, 0);
        view.drawPanel(6, 107, 228, 58, 0);
        for (byte i = 0; i < 3; i++) {
            // Party slots are drawn at x 60, 120 and 180, only for set bits 0 to 2 of
            // partyFlags[2], each with its level from partyStats[i][0].
            if ((view.partyFlags[2] & (1 << i)) != 0) {
                g.drawImage(view.itemIcons[i], 60 * (i + 1), 140, 33); 
                g.setColor(0xD4F0FF);
                GameContext.drawText(g, view.partyStats[i][0] + "Lv", 60 * (i + 1), 144, 17);
            }
        }
        view.drawPanel(6, 163, 228, 54, 0);
        g.setColor(0xD4F0FF);
        GameContext.drawText(g, "Địa điểm: " + (flag ? view.scoreNames[view.data.selectedSlot] : view.scoreNames[view.stats[0]]), 120, 188, 33);
        
        // Hiển thị số tiền
        int money = view.money;
        if (!flag) {
            // Stored money is rebuilt little-endian from stats[1] to stats[4]: stats[1] 0x10 and
            // stats[2] 0x27 with the rest 0 give 0x2710 = 10000.
            money = (view.stats[4] & 0xff) << 24
                  | (view.stats[3] & 0xff) << 16
                  | (view.stats[2] & 0xff) << 8
                  | (view.stats[1] & 0xff);
        }
        g.drawImage(moneyIcon, 86, 210, 36);
        view.drawLabel("" + money, 102, 213, 36, 2, 0);
        // From progress 4 on, the stored-progress view is covered by a black loading screen; the
        // bar below is still drawn on top.
        if (view.loadingProgress >= 4 && !flag) {
            view.fillRect(0, 0, 0, 240, 320);
            g.setColor(0xffc300);
            GameContext.drawText(g, "Đang tải...", 120, 160, 17);
        }
        // Vẽ thanh tiến trình nhỏ (loadingProgress)
        if (view.loadingProgress > 0) {
        	//Vẽ khung ngoài
            g.setColor(0xA57404);
            g.fillRoundRect(60, 295, 120, 6, 4, 4); 
            g.setColor(0xFFEB95);
            g.drawRoundRect(60, 295, 120, 6, 4, 4);
            //Vẽ khung trong
            g.setColor(0xdfb97b);
            // 13 pixels per step, capped at 119: progress 5 gives 65, and progress 10 gives 119
            // instead of 130.
            int barLength = view.loadingProgress * 13 > 120 ? 119 : view.loadingProgress * 13;
            g.fillRoundRect(60, 297, barLength + 1, 3, 4, 4); 
        }
    }

    // ----------------------------------------------------------------
    final void cycleVolume(int sel) {
        // Tăng mức âm lượng. Nếu quá mức tối đa, reset về 0.
        volume += 30;
        // Steps through 0, 30, 60 and 90, then back to 0: 90 + 30 = 120 still fits a byte and
        // exceeds 90.
        if (volume > 90) {
            volume = 0;
        }
        // Volume 0 turns sound off and stops playback; any other level turns it on without
        // starting music, which the caller does next through playSound.
        if (volume == 0) {
            soundOn = false;
            stopSound();
        } else {
            soundOn = true;
        }
        sound.volume = volume;
        keyHeld = false;
    }

    // ----------------------------------------------------------------
    // Helper: phát nhạc, call sound.play
    final void playSound(int track, boolean loop) {
        if (soundOn && sound != null) {
            // soundPlaying records whether play reported success, and run checks it every frame;
            // the track index is passed together with its id from trackIds.
            soundPlaying = sound.play(track, sound.trackIds[track], loop);
        }
    }

    // Helper: stop sound
    final void stopSound() {
        if (sound != null) {
            sound.stop();
        }
    }

    // ----------------------------------------------------------------
    // Helper: vẽ lại màn hình ngay (repaint + serviceRepaints)
    final void flush() {
        // serviceRepaints blocks until the pending paint has run, so callers see paint's effects,
        // including state 0's transitions, before they continue.
        repaint();
        serviceRepaints();
    }
}
