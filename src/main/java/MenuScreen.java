/*
 * Runs the two menus shown before a race: car choice, and season level choice with its upgrade
 * shop. The constructor picks texts and restores season data, buildSprites cuts the sprite sheets,
 * and then render draws and update reads keys once per frame. Season mode keeps its state in
 * phase: 0 is the level list, 1 the shop and 2 the won car dialog. Keys come from the shared
 * AppCanvas.game fields, and each handled key clears them so one press acts once. Leaving takes
 * two advance calls: the first sets exiting, and the one on the next frame saves best points to
 * savedPoints and builds a MessageScreen.
 */
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Menu screen providing two modes:
 * Mode 1: Car selection
 * Mode 2: Season track selection, with the upgrade shop and the dialog for a newly won car
 */
public class MenuScreen extends AppCanvas {

    /**
     * Its height centers the level name on the 19 pixel list row, and it also draws the dialog
     * header and shop labels.
     */
    public Font labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // Singleton reference
    public static MenuScreen current = null;
    /**
     * Also passed by advance to MessageScreen as the mode of the menu being left.
     */
    static final int MODE_SEASON_SELECT = 2;
    static final int MODE_CAR_SELECT    = 1;

    // UI Controls
    public Sprite[] cursors;
    /**
     * Four 16x16 arrow frames shared by every cursor Sprite, which picks one through frameIndex.
     */
    public Sprite2[] frames;
    public Sprite2[] icons;           // Mode and track type icons
    public Sprite2[] arrows;
    public Sprite2[] carImages;
    public Sprite2[] upgradeIcons;    // Shop icons
    public Sprite2[] statIcons;
    public Sprite2 selectedCar;
    public Sprite2[] digitFont;       // Font for numbers
    public Sprite2 headerLeft;
    public Sprite2 headerTile;
    public Sprite2 footerTile;
    public Sprite2 lockOverlay;

    // Menu configuration
    public String   title;
    public String[] carNames;
    public String[] carSpecs;
    public int      mode;

    // State variables
    public int selectedIndex   = 0;
    public int pendingIndex    = -1;
    /**
     * Horizontal center and top edge of the car image in car mode; render subtracts half the car
     * width to get its left edge.
     */
    public int carX            = 0;
    public int carY            = 0;
    /**
     * render blends cursorColor a step of 20 toward highlightColor each frame. When cursorColor
     * reaches grey or orange, the target flips to the other one, so the shop highlight pulses; a
     * purchase sets the target to green.
     */
    public int highlightColor  = 0x737373;
    public int cursorColor     = 0x737373;

    // Cheat System
    public int cheatCounter = 0;
    /**
     * Selected shop item from 0 to 2. update wraps it at both ends, and render highlights this
     * item.
     */
    public int upgradeIndex = 0;

    // Best points of every level, kept while season mode is left
    public static short[] savedPoints;

    /**
     * Top of the 19 pixel level row in season mode; the shop icons, the won car and the up and
     * down cursors are placed relative to it.
     */
    public int listY        = 0;
    // Fixed width for list items
    public int LIST_WIDTH   = RaceCanvas.screenWidth - 6;
    public int auxCounter   = 0;
    public int auxOffset    = 0;
    /**
     * Season mode state: 0 is the level list, 1 the upgrade shop, 2 the won car dialog.
     */
    public int phase        = 0;
    /**
     * Set by the first advance call; while it is true, update does nothing but call advance again.
     */
    public boolean exiting  = false;

    public static boolean clearAfterLoad = false;

    /**
     * Both modes reload the season data; season mode then writes saved best points back over
     * the loaded levels and saves them before reading the current level, so the level drawn first
     * already carries restored values.
     */
    public MenuScreen(int menuType) throws Exception {
        // Reset cheat counter
        cheatCounter = 0;

        // Runs in both modes before anything below reads RaceCanvas.levels.
        RaceCanvas.loadLevels();
        if (menuType == MODE_SEASON_SELECT) {
            TextTable.getText(6);
            clearAfterLoad = false;

            // Restore the best points saved when season mode was left
            if (savedPoints != null) {
                // Each saved entry k is written to level k, so savedPoints must never be longer
                // than the levels vector, or elementAt throws; the array is sized from
                // levels.size() when the screen is left.
                for (int k = 0; k < savedPoints.length; k++) {
                    CarRecord s = (CarRecord)RaceCanvas.levels.elementAt(k);
                    s.bestPoints = savedPoints[k];
                }
            }

            RaceCanvas.saveSeason(RaceCanvas.seasonName);
            // Looked up only after the restore and save, so selectedLevel points at a level that
            // already has the restored points.
            RaceCanvas.selectedLevel = (CarRecord)RaceCanvas.levels.elementAt(RaceCanvas.levelIndex);
        } else if (menuType == MODE_CAR_SELECT) {
            TextTable.getText(5);
        }

        // Must be set before buildSprites, which branches on mode throughout.
        mode   = menuType;

        switch (menuType) {
        case MODE_CAR_SELECT:
            // Names and specs are indexed by selectedIndex from 0 to 2, the same index used for
            // carImages and RaceCanvas.unlockFlags.
            carNames = new String[] {
                TextTable.getText(27),
                TextTable.getText(28),
                TextTable.getText(29)
            };
            carSpecs = new String[] {
                TextTable.getText(24),
                TextTable.getText(25),
                TextTable.getText(26)
            };
            title         = TextTable.getText(2);
            break;

        case MODE_SEASON_SELECT:
            title = TextTable.getText(32);
            break;

        default:
            break;
        }

        // Published as the static current menu; clearReferences and destroyApp set it back to
        // null.
        current  = this;
        screenType = 3;

        buildSprites();
    }

    /**
     * Build UI sprite controls based on menu mode
     */
    public void buildSprites() throws Exception {
        // Set before the image loads that follow; season mode switches to "/2" partway through for
        // the stat icons and digit font.
        RaceCanvas.setResourcePath("/1");

        // Load common frames-> {Left, Right, Up, Down}
		frames = new Sprite2[4];
		// Sheet "0" holds four 16x16 frames side by side, so frame i starts at x = i*16; frames[3]
		// starts at 48.
		Sprite2 tempRawFrames = new Sprite2("0");
        for (int i = 0; i < frames.length; i++)
            frames[i] = new Sprite2(tempRawFrames, i * 16, 0, 16, 16, true);
        tempRawFrames = null;

        // Load common header images
        footerTile  = new Sprite2("1");
		headerLeft = new Sprite2("2");
        headerTile = new Sprite2("3");

        Sprite2 tempRaw3;
        int tempIdx = 0;

        if (mode == MODE_CAR_SELECT) {
            // Each car selection visit resets all three supplies to 5. The shop in update sells an
            // item only while its count is below 10.
            RaceCanvas.gold   = 5;
            RaceCanvas.bronze = 5;
            RaceCanvas.silver = 5;
        	carImages = new Sprite2[3];
        	// Sheet "4" holds the three 66x48 cars side by side; car i starts at x = i*66, so car
        	// 2 starts at 132.
        	tempRaw3 = new Sprite2("4", RaceCanvas.carColour, false);
            for (int i = 0; i < carImages.length; i++)
                carImages[i] = new Sprite2(tempRaw3, i * 66, 0, 66, 48, true);
            tempRaw3 = null;
        }

        switch (mode) {
            case MODE_CAR_SELECT:
                // In car mode cursors[0] is the left arrow and cursors[1] the right; update hides
                // them at the ends of the list.
                cursors        = new Sprite[2];
                // Left arrow
                cursors[tempIdx] = new Sprite(this, frames, (short) 2);
                cursors[tempIdx].frameIndex = 0;
                carX      = RaceCanvas.screenWidth >> 1;
                // carY is the top edge that centers the car in the band between header and footer.
                // With header 20, footer 40, screen 208 and car 48, it is 20 - 24 + 74 = 70, so
                // the car spans 70 to 118 around the band's middle at 94.
                carY        = headerLeft.height - (carImages[0].height >> 1) + ((RaceCanvas.screenHeight - footerTile.height - headerLeft.height) >> 1);

                // Centers the left arrow 20 pixels left of the car's left edge. With width 176,
                // carX is 88 and x is 88 - 33 - 20 - 8 = 27, so the center 35 is 20 left of the
                // edge at 55.
                cursors[tempIdx].x = carX - (carImages[0].width / 2) - 20 - frames[0].width / 2;
                // Centers the arrow vertically on the car image.
                cursors[tempIdx].y = carY + (carImages[0].height / 2) - frames[0].height / 2;
                tempIdx++;
                // Right arrow
                cursors[tempIdx] = new Sprite(this, frames, (short) 2);
                cursors[tempIdx].frameIndex = 1;
                // Mirrors the left arrow: its center sits 20 pixels right of the car's right edge.
                cursors[tempIdx].x = carX + (carImages[0].width / 2) + 20 - frames[0].width / 2;
                cursors[tempIdx].y = cursors[tempIdx-1].y;
                break;


            case MODE_SEASON_SELECT:
                // Unlock the car that was won
                if (RaceCanvas.pendingIndex != -1) {
                    // Update persistent unlock state
                    RaceCanvas.unlockFlags[RaceCanvas.pendingIndex] = true;

                    // Store the unlock flags as a bit mask
                    int lockMask = 0;
                    // Flag i sets bit i, so flags {true, false, true} give a mask of 1 | 4 = 5.
                    for (int i = 0; i < RaceCanvas.unlockFlags.length; i++) {
                        if (RaceCanvas.unlockFlags[i]) lockMask |= (1 << i);
                    }
                    AppCanvas.game.persistInt("lock", lockMask, true);

                    // Load the won car's image for the dialog
                	Sprite2 tempRaw = new Sprite2("4", RaceCanvas.carColour, false);
                    // Phase 2 opens the won car dialog in render, and update then ignores
                    // every other key until it is closed.
                    this.phase = 2;
					// Cuts the won car's 66x48 frame from the same sheet used for car selection.
					this.selectedCar = new Sprite2(tempRaw, RaceCanvas.pendingIndex * 66, 0, 66, 48, true);
                	tempRaw = null;
                }

                // Mode and track type icons
                icons = new Sprite2[7];
                Sprite2 statsImg = new Sprite2("5");
                for (int i = 0; i < icons.length; i++)
                    icons[i] = new Sprite2(statsImg, i * 16, 0, 16, 16, true);
                statsImg = null;

                // Compute total score
                RaceCanvas.computeTotal();

                // Calculate list geometry
                listY = headerLeft.height + (RaceCanvas.screenHeight - headerLeft.height - footerTile.height) / 2 - 10 - 3;

                // Index order matters: render and update address these as 0 up, 1 down, 2
                // left, 3 right.
                cursors = new Sprite[4];
                cursors[tempIdx] = new Sprite(this, frames, (short) 2);
                cursors[tempIdx].frameIndex = 2; // Up
                // The row spans x = 2 to 2 + LIST_WIDTH, so the up arrow's right edge sits 3
                // pixels past the row's right end, with its bottom 3 pixels above the row.
                cursors[tempIdx].x = 2 + LIST_WIDTH + 3 - cursors[tempIdx].frameWidth;
                cursors[tempIdx].y = listY - 3 - frames[0].height;
                tempIdx++;

                cursors[tempIdx] = new Sprite(this, frames, (short) 2);
                cursors[tempIdx].frameIndex = 3; // Down
                cursors[tempIdx].x = cursors[tempIdx-1].x;
                // 20 covers the 19 pixel row plus its outer border, leaving a 3 pixel gap above
                // the down arrow.
                cursors[tempIdx].y = listY + 20 + 3;
                tempIdx++;

                // Season mode arrows at Bottom Left and Right
                int seasonPadding = 20;
                cursors[tempIdx] = new Sprite(this, frames, (short) 2);
                cursors[tempIdx].frameIndex = 0; // Left
                // The two arrows mirror each other: the left one spans x = 4 to 20 and the right
                // one starts 20 pixels from the right edge.
                cursors[tempIdx].x = seasonPadding - frames[0].width;
                // Centers the arrows vertically on the top edge of the footer.
                cursors[tempIdx].y = RaceCanvas.screenHeight - footerTile.height - (frames[0].height >> 1);
                tempIdx++;

                cursors[tempIdx] = new Sprite(this, frames, (short) 2);
                cursors[tempIdx].frameIndex = 1; // Right
                cursors[tempIdx].x = RaceCanvas.screenWidth - seasonPadding;
                cursors[tempIdx].y = cursors[tempIdx-1].y;
                break;

            default:
                break;
        }

        // Load lock overlay for car selection mode
        if (mode == MODE_CAR_SELECT) {
	        // Only render's car branch draws this overlay, so season mode never loads it.
	        lockOverlay = new Sprite2("6");
        }

        // Load bottom-right key icons
        Sprite2 arrowsImg = new Sprite2("7");
        arrows = new Sprite2[4];
        // Four 19x20 key icons. Car mode draws arrows[3], the level list draws arrows[0] and
        // arrows[3], and the shop draws arrows[1] and arrows[2].
        for(int i=0; i<arrows.length; i++) arrows[i] = new Sprite2(arrowsImg, i*19, 0, 19, 20, true);
        arrowsImg = null;

        if (mode == MODE_SEASON_SELECT) {
            // Load Shop Icons
            Sprite2 shopImg = new Sprite2("8");
            upgradeIcons = new Sprite2[3];
            for (int i = 0; i < upgradeIcons.length; i++)
                upgradeIcons[i] = new Sprite2(shopImg, i * 32, 0, 32, 32, true);
            shopImg = null;

            RaceCanvas.setResourcePath("/2");

            // Load Stats Icons
            statIcons = new Sprite2[3];
            Sprite2 statsSrc = new Sprite2("11");

            // Source frames 1 and 2 are stored in swapped order
            for(int i=0; i<statIcons.length; i++) {
                int type = 0;
                if (i==1) type = 2;
                else if (i==2) type = 1;
                else type = 0;

                // Source frame 1 at x = 16 lands in slot 2 and frame 2 at x = 32 in slot 1, so the
                // slots follow render's gold, silver, bronze order.
                statIcons[type] = new Sprite2(statsSrc, i*16, 0, 16, 16, true);
            }
            statsSrc = null;

            // Load Digit Font
            Sprite2 fontImg = new Sprite2("14");
            // Twelve 5x7 glyphs cut at x = i*5; drawNumber renders the shop's costs and counts
            // with them.
            digitFont = new Sprite2[12];
            for(int i=0; i<digitFont.length; i++) {
                 digitFont[i] = new Sprite2(fontImg, i*5, 0, 5, 7, true);
            }
            fontImg = null;
        }

        RaceCanvas.closeInput();
    }

    /**
     * Render the current menu state
     */
    public void render(Graphics g) {
        // Opens a full-screen clip so the grey fill covers every pixel.
        g.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);

        // Clear background
        g.setColor(0x737373);
        g.fillRect(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);

        // Draw header bar
        headerLeft.draw(g, 0, 0, 0);

        // The +1 covers the leftover width. With screen 176, left piece 40 and tile 16, 136/16 + 1
        // = 9 tiles span x = 40 to 184, past the right edge.
        int headerTiles = ((RaceCanvas.screenWidth - headerLeft.width) / headerTile.width) + 1;
        for (int i = 0; i < headerTiles; i++)
            headerTile.draw(g, i * headerTile.width + headerLeft.width, 0, 0);

        // Draw footer bar
        int footerTiles = (RaceCanvas.screenWidth / footerTile.width) + 1;
        for (int i = 0; i < footerTiles; i++)
            footerTile.draw(g, i * footerTile.width, RaceCanvas.screenHeight - footerTile.height, 0);

        // Mode-specific rendering
        if (mode == MODE_CAR_SELECT) {
            carImages[selectedIndex].draw(g, carX - (carImages[0].width >> 1), carY, 0);
            // A locked car gets the overlay unless the cheat is on; this is the same test update
            // uses to allow selecting it.
            if( !RaceCanvas.unlockFlags[selectedIndex] && !RaceCanvas.cheatEnabled)
                lockOverlay.draw(g, carX - (carImages[0].width >> 1), carY, 0);

            // The spec line starts 12 pixels below the name, and both wrap within screenWidth - 1.
            RaceCanvas.drawWrapped(g, carNames[selectedIndex], 1, RaceCanvas.screenHeight - footerTile.height + 4, 0, 7, 7, 20, RaceCanvas.screenWidth - 1);
            RaceCanvas.drawWrapped(g, carSpecs[selectedIndex], 1, RaceCanvas.screenHeight - footerTile.height + 7 + 7 + 2, 0, 7, 7, 20, RaceCanvas.screenWidth - 1);

            // Replaces the constructor's title text on every frame.
            title = TextTable.getText(77);
            // Draw in header
            g.drawString(title, RaceCanvas.screenWidth - 1, headerTile.height - 12 - 3 - 2, Graphics.TOP | Graphics.RIGHT);

            // Draws the key icon at the bottom right, centered near the top edge of the footer.
            arrows[3].draw(g, RaceCanvas.screenWidth - 2 - arrows[3].width, RaceCanvas.screenHeight - (footerTile.height-2) - (arrows[3].height >> 1), 0);
        }
        else if( mode == MODE_SEASON_SELECT )
        {
            // --- Level Selection ---
            if (phase == 0) {
                int cr = 3;
                g.setColor(0xFFB427);
                // The orange row is 19 pixels high and runs from x = 2 to screenWidth - 4.
                g.fillRoundRect(2, listY, LIST_WIDTH, 19, cr, cr);

                // White border around a black outline
                int border_clr = 0;
                g.setColor(0xFFFFFF);
                // The white outline lies one pixel outside the black one on every side.
                g.drawRoundRect(2-1, listY-1, LIST_WIDTH+2, 19+2, cr, cr);
                g.setColor(0);
                g.drawRoundRect(2, listY, LIST_WIDTH, 19, cr, cr);

                g.setColor(border_clr);

                g.setFont(labelFont);
                // The name turns red when the total score does not reach this level's threshold;
                // update uses the same test to allow starting the level.
                if( ! RaceCanvas.selectedLevel.reachedThreshold(RaceCanvas.totalScore) )
                    g.setColor(0xaa0000);
                // Levels are numbered from 1, so levelIndex 0 shows as "1. ".
                g.drawString((RaceCanvas.levelIndex+1) + ". " + RaceCanvas.selectedLevel.name, 5, listY + 10 - (labelFont.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                g.setColor(border_clr);

                // Mode Icon
                int ei = RaceCanvas.selectedLevel.mode -1;
                // Mode 0 and 1 both map to icon 0; modes 1 to 3 use icons 0 to 2.
                if( ei == -1 ) ei = 0;
                // The mode icon ends 2 + 16 pixels before the row's right end, leaving a slot for
                // the track type icon beside it.
                icons[ei].draw(g, 2 + LIST_WIDTH - (icons[ei].width * 2) - 2, listY + 2, 0);

                // Track Type Icon, icons 3 to 6
                int ti = 0;
                // Difficulty 9 gives icons[4], 7 gives icons[5], 10 gives icons[6], and any other
                // value gives icons[3].
                switch (RaceCanvas.selectedLevel.difficulty) {
                    case 7: ti = 2; break;
                    case 9: ti = 1; break;
                    case 10: ti = 3; break;
                    default: break;
                }

                icons[3 + ti].draw(g, 2 + LIST_WIDTH - icons[ei].width - 1, listY + 2, 0);

                // Points
                title = RaceCanvas.totalScore + "";
                g.drawString(RaceCanvas.seasonName, headerLeft.width + 2, headerTile.height - 12 - 3 - 2, Graphics.TOP | Graphics.LEFT);
                g.drawString(title, RaceCanvas.screenWidth - 1, headerTile.height - 12 - 3 - 2, Graphics.TOP | Graphics.RIGHT);

                // Description
                g.drawString(TextTable.getText(73) + RaceCanvas.selectedLevel.threshold, 2, RaceCanvas.screenHeight - footerTile.height + 4, Graphics.TOP | Graphics.LEFT);
                g.drawString(TextTable.getText(74) + RaceCanvas.selectedLevel.bestPoints, 2, RaceCanvas.screenHeight - footerTile.height + 16, Graphics.TOP | Graphics.LEFT);

                // Mode Name
                String engType = "";
                // Modes 0 to 3 use texts 93 to 96; any other mode leaves the label with an empty
                // name.
                switch(RaceCanvas.selectedLevel.mode) {
                    case 0: engType = TextTable.getText(93); break;
                    case 1: engType = TextTable.getText(94); break;
                    case 2: engType = TextTable.getText(95); break;
                    case 3: engType = TextTable.getText(96); break;
                    default: break;
                }
                g.drawString(TextTable.getText(72) + engType, 2, RaceCanvas.screenHeight - footerTile.height + 28, Graphics.TOP | Graphics.LEFT);

                // The list phase shows only the up and down cursors.
                cursors[0].ready = true;
                cursors[1].ready = true;
                cursors[3].ready = false;
                cursors[2].ready = false;

                // With screen 176, this key icon goes at x = 176 - 40 - 3 = 133, beside the phase
                // icon drawn below at 154.
                arrows[3].draw(g, RaceCanvas.screenWidth - (2 * (arrows[2].width+1)) - 3, RaceCanvas.screenHeight - arrows[2].height - 3, 0);

            }
            // --- Won Car Dialog ---
            else if (phase == 2) {
                String car = "";
                // A pendingIndex of 0 or any other value leaves car as an empty string in the
                // message.
                switch(RaceCanvas.pendingIndex) {
                    case 1: car = TextTable.getText(28); break;
                    case 2: car = TextTable.getText(29); break;
                    default: break;
                }
                String[] args = { car };

                // Centers the won car on the middle of the list row at listY + 10.
                int carYY = listY + 10 - (selectedCar.height >> 1);
                selectedCar.draw(g, (RaceCanvas.screenWidth >> 1) - (selectedCar.width >> 1), carYY, 0);

                g.setColor(0);
                g.setFont(labelFont);
                g.drawString(TextTable.getText(85), headerLeft.width + 2, headerTile.height - 12 - 3 - 2, Graphics.TOP | Graphics.LEFT);

                String msg = TextTable.getFormattedText(84, args);
                RaceCanvas.drawWrapped(g, msg, 2, RaceCanvas.screenHeight - footerTile.height + 4 + 2, 0, 7, 7, 20, RaceCanvas.screenWidth - 1);

                cursors[0].ready = false;
                cursors[1].ready = false;
                cursors[3].ready = false;
                cursors[2].ready = false;
            }
            // --- Upgrade Menu ---
            else if (phase == 1) {
                // Coordinates
                int centerX = RaceCanvas.screenWidth >> 1;
                // step is 32 + 10 = 42, and x starts one step left of center minus half an icon.
                // With screen 176, the icons start at 30, 72 and 114, and the middle one spans 72
                // to 104 around center 88.
                int step = upgradeIcons[0].width + 10;
                int x = centerX - step - (upgradeIcons[0].width >> 1);
                int y = (listY + 10 - (upgradeIcons[0].height >> 1)); // Align with List

                for (int i = 0; i < upgradeIcons.length; i++) {
                    if(i== this.upgradeIndex) {

                    	// Alternate between 2 colors
                    		cursorColor = RaceCanvas.blendColor(highlightColor, cursorColor, 20);
                    		// These are exact equality tests, so the pulse flips only once
                    		// blendColor lands exactly on one of these colors.
                    		if(cursorColor == 0xFFB427)
                    			highlightColor = 0x737373;
                    		else if(cursorColor == 0x737373)
                    			highlightColor = 0xFFB427;
                    		else if(cursorColor == 0x45B152)
                    			highlightColor = 0x737373;

                    	final int pad = 2;
                    	g.setColor(cursorColor);
                        // The highlight box pads the 32x32 icon by 2 pixels on each side, making a
                        // 36x36 rounded rectangle.
                        g.fillRoundRect(x - pad, y -pad, upgradeIcons[0].width + (pad<<1), upgradeIcons[0].height + (pad<<1),3,3);
                    }
                    upgradeIcons[i].draw(g, x, y, 0);
                    // The middle item costs 200 and the others 100, matching the prices
                    // update charges.
                    int cost = 100;
                    if(i==1) cost = 200;
                    RaceCanvas.drawNumber(g, digitFont, ("" + cost), x + (upgradeIcons[i].width >> 1), y + upgradeIcons[i].height + 1, Graphics.TOP | Graphics.HCENTER);
                    x += step;
                }

                // Stats at bottom
                for(int i=0; i<3; i++) {
                    int val = 0;
                    switch(i) {
                        case 0: val = RaceCanvas.gold; break;
                        case 1: val = RaceCanvas.silver; break;
                        case 2: val = RaceCanvas.bronze; break;
                        default: break;
                    }
                    // Stat icons sit 19 pixels apart from x = 3, at 3, 22 and 41.
                    int sx = 3 + (i * (statIcons[i].width + 3));
                    // Leaves room under each icon for the 7 pixel digits and a 1 pixel gap, ending
                    // 1 pixel above the screen bottom.
                    int by = RaceCanvas.screenHeight - statIcons[i].height - digitFont[0].height - 2;

                    statIcons[i].draw(g, sx, by, 0);
                    RaceCanvas.drawNumber(g, digitFont, ("" + val), sx + (statIcons[i].width >> 1), by + statIcons[i].height + 1, Graphics.TOP | Graphics.HCENTER);
                }

                // Points at top right
                g.setColor(0);
                g.setFont(labelFont);
                g.drawString("" + RaceCanvas.points, RaceCanvas.screenWidth - 1, headerTile.height - 12 - 3 - 2, Graphics.TOP | Graphics.RIGHT);
                g.drawString(TextTable.getText(64), headerLeft.width + 2, headerTile.height - 12 - 3 - 2, Graphics.TOP | Graphics.LEFT);

                cursors[0].ready = false;
                cursors[1].ready = false;
                cursors[3].ready = false;
                cursors[2].ready = false;

                // The shop draws arrows[2] in the second slot from the right and arrows[1] in the
                // rightmost one.
                arrows[2].draw(g, RaceCanvas.screenWidth - 2*(arrows[2].width+1) - 3, RaceCanvas.screenHeight - arrows[2].height - 3, 0);
            }

            // Key icon for the current phase; the dialog has none
            if(phase < 2) arrows[phase].draw(g, RaceCanvas.screenWidth - arrows[phase].width - 3, RaceCanvas.screenHeight - arrows[phase].height - 3, 0);
        }

        // Draw all active cursors/arrows
        for (int i = 0; i < cursors.length; i++)
            if (cursors[i].ready)
                cursors[i].draw(g, 0, 0);
    }

    /**
     * Handle user input and menu navigation
     */
    public void update() {
        // The second advance call builds the next screen, so once exiting is set no key is read.
        if (exiting) {
            advance();
            return;
        }

        // Back to main menu
        if ((AppCanvas.game.keyState & 0x40) != 0) {
            AppCanvas.game.keyState = 0;
            AppCanvas.game.display.setCurrent(RaceCanvas.mainMenu);
        }

        if (mode == MODE_CAR_SELECT) {

            // Select the car if it is unlocked
            if ((AppCanvas.game.keySnapshot & 0x20) != 0) {
                    AppCanvas.game.keySnapshot = 0;
                    AppCanvas.game.keyState = 0;

                    // With cheatEnabled set, locked cars can be chosen too.
                    if( RaceCanvas.unlockFlags[selectedIndex] || RaceCanvas.cheatEnabled)
                    {
                        // The chosen car index is passed on through RaceCanvas.bonus.
                        RaceCanvas.bonus = selectedIndex;
                        advance();
                        return;
                    }
                    RaceCanvas.showAlert(TextTable.getText(31), TextTable.getText(78), AppCanvas.game, AlertType.ERROR);
            }

            // Next car
            if ((AppCanvas.game.keySnapshot & 0x10) != 0) {
            	Sprite2.playSound(6, false);
                AppCanvas.game.keySnapshot = 0;
                // Clamped at the last car: selectedIndex 2 stays 2.
                selectedIndex         = Math.min(2, ++selectedIndex);
            }
            // Previous car
            else if ((AppCanvas.game.keySnapshot & 8) != 0) {
            	Sprite2.playSound(6, false);
                AppCanvas.game.keyState = 0;
                AppCanvas.game.keySnapshot = 0;
                // Clamped at the first car: selectedIndex 0 stays 0.
                selectedIndex         = Math.max(0, --selectedIndex);
            }
            else if (mode == MODE_CAR_SELECT && RaceCanvas.unlockFlags[selectedIndex])
                {
                    // Swallow this key on an unlocked car
                    if ((AppCanvas.game.keySnapshot & 2) != 0 && pendingIndex == -1) {
                        AppCanvas.game.keyState = 0;
                        AppCanvas.game.keySnapshot = 0;
                    }
                }

            // Car mode has two cursors, so both start visible before the end checks below.
            for (int i = 0; i < cursors.length; i++) cursors[i].ready = true;

            // Hide the arrows at the ends of the car list
            if (selectedIndex == 2) cursors[1].ready = false;
            if (selectedIndex == 0) cursors[0].ready = false;
        }
        else if( mode == MODE_SEASON_SELECT )
        {
            // Toggles between level select and upgrade menu; pressed 60 times it enables the cheat
            if ( phase != 2 && (AppCanvas.game.keySnapshot & 0x1000) != 0) {
                AppCanvas.game.keySnapshot = 0;
                AppCanvas.game.keyState = 0;
                // cheatCounter starts at 0 in each new MenuScreen, so the 60 presses must fall
                // within one visit to this menu.
                cheatCounter++;

                if (cheatCounter >= 60 && !RaceCanvas.cheatEnabled) {
                    RaceCanvas.cheatEnabled = true;
                    cheatCounter = 0;
                    RaceCanvas.showAlert("Cheat enabled! ", "All cars and tracks unlocked! Unlimited supplies enabled!", AppCanvas.game, AlertType.INFO);
                }

                // Only phases 0 and 1 swap; phase 2 is excluded by the test above.
                if( phase == 1 )  phase = 0;
                else if( phase == 0) phase = 1;
            }

            // Close the won car dialog on any key
            if (phase == 2 && AppCanvas.game.keyState != 0)
            {
                // Resetting RaceCanvas.pendingIndex keeps the next season menu from unlocking and
                // showing the same car again. Clearing the keys stops the closing press from
                // acting as select in the phase 0 code below, which runs in the same frame.
                RaceCanvas.bonus = RaceCanvas.pendingIndex;
                AppCanvas.game.keySnapshot = 0;
                AppCanvas.game.keyState = 0;
                RaceCanvas.pendingIndex = -1;
                phase = 0;
            }

            if( phase == 0 )
            {
                if( (AppCanvas.game.keySnapshot & 0x20) != 0 )
                {
                    AppCanvas.game.keySnapshot = 0;
                    AppCanvas.game.keyState = 0;

                    // Starting a level needs the total score to reach its threshold; otherwise an
                    // error alert opens and the menu stays.
                    if( RaceCanvas.selectedLevel.reachedThreshold(RaceCanvas.totalScore))
                    {
                        advance();
                    }else{
                         RaceCanvas.showAlert(TextTable.getText(31), TextTable.getText(30), AppCanvas.game, AlertType.ERROR);
                    }
                }

                // Checked after the select key has cleared the snapshot, so one press never both
                // selects and changes level.
                if( (AppCanvas.game.keySnapshot & 2) != 0)
	            {
	            	Sprite2.playSound(6, false);
                    // Key bit 2 moves to the previous level and bit 4 to the next; RaceCanvas
                    // changes the level index.
                    RaceCanvas.previousLevel();
                    AppCanvas.game.keyState = 0;
                    AppCanvas.game.keySnapshot = 0;
                }
                else if( (AppCanvas.game.keySnapshot & 4) != 0)
	            {
	            	Sprite2.playSound(6, false);
                    RaceCanvas.nextLevel();
                    AppCanvas.game.keyState = 0;
                    AppCanvas.game.keySnapshot = 0;
	            }
            }
            else if (phase == 1) // Upgrade Menu
            {
                if(  (AppCanvas.game.keySnapshot & 0x20) != 0 )
                {
                    AppCanvas.game.keySnapshot = 0;
                    AppCanvas.game.keyState = 0;
                    switch(this.upgradeIndex )
                    {
                        case 0: // Gold (100 pts)
                            // Each purchase needs enough points and a count below 10. With 150
                            // points, buying gold leaves 50, and silver at 200 is refused.
                            if(RaceCanvas.points < 100 || RaceCanvas.gold >= 10){
								RaceCanvas.showAlert(TextTable.getText(31), TextTable.getText(65), AppCanvas.game, AlertType.ERROR);
                            }
                            else{
                            	// A green target with a grey start makes the highlight fade to
                            	// green; render then flips it back toward grey.
                            	this.highlightColor = 0x45B152;
                            	this.cursorColor = 0x737373;
                                RaceCanvas.points-=100;
                                RaceCanvas.gold++;
                                Sprite2.playSound(1, false);
                            }
                            break;
                        case 1: // Silver (200 pts)
                            if(RaceCanvas.points < 200 || RaceCanvas.silver >= 10)
                            	RaceCanvas.showAlert(TextTable.getText(31), TextTable.getText(65), AppCanvas.game, AlertType.ERROR);
                             else{
                            	 this.highlightColor = 0x45B152;
                            	 this.cursorColor = 0x737373;
                                 RaceCanvas.points-=200;
                                 RaceCanvas.silver++;
                                 Sprite2.playSound(1, false);
                             }
                        	break;
                        case 2: // Bronze (100 pts)
                            if(RaceCanvas.points < 100 || RaceCanvas.bronze >= 10)
                            	RaceCanvas.showAlert(TextTable.getText(31), TextTable.getText(65), AppCanvas.game, AlertType.ERROR);
                            else{
                            	this.cursorColor = 0x737373;
                            	this.highlightColor = 0x45B152;
                                RaceCanvas.points-=100;
                                RaceCanvas.bronze++;
                                Sprite2.playSound(1, false);
                            }
                            break;
                        default:
                            break;
                    }
                }

                if( (AppCanvas.game.keySnapshot & 8) != 0 )
                {
                    Sprite2.playSound(6, false);
                    AppCanvas.game.keySnapshot = 0;
                    AppCanvas.game.keyState = 0;
                    // Bits 8 and 0x10 move the shop selection left and right.
                    upgradeIndex--;
                }
                if( (AppCanvas.game.keySnapshot & 0x10) != 0 )
                {
                    Sprite2.playSound(6, false);
                    AppCanvas.game.keySnapshot = 0;
                    AppCanvas.game.keyState = 0;
                    upgradeIndex++;
                }

                // Wraps both ways: left from item 0 goes to 2, and right from item 2 goes to 0.
                if( upgradeIndex < 0) upgradeIndex = upgradeIcons.length-1;
                if( upgradeIndex > upgradeIcons.length-1) upgradeIndex = 0;
            }
        }

        AppCanvas.game.repaint();
        // serviceRepaints makes the repaint requested above finish before update returns.
        AppCanvas.game.serviceRepaints();
    }

    /**
     * Advance to next screen: the first call plays a sound, the next one switches screens
     */
    public void advance() {
        // The first call only sets exiting; update then calls again on the next frame, which
        // builds the next screen.
        if (!exiting) {
            Sprite2.playSound(2, false);
            exiting = true;
        } else {
            // Save current season progress before exiting
            if (mode == MODE_SEASON_SELECT) {
                // Saves every level's best points before the references are dropped; the
                // constructor writes these back on the next visit.
                savedPoints = new short[ RaceCanvas.levels.size() ];
                for (int i = 0; i < savedPoints.length; i++) {
                    // The cast keeps only the low 16 bits, so best points must stay within the
                    // short range to be restored exactly.
                    savedPoints[i] = (short)((CarRecord)RaceCanvas.levels.elementAt(i)).bestPoints;
                }
            }

            // Runs before the next screen is built, so current is already null once the
            // MessageScreen exists.
            clearReferences();

            try {
                AppCanvas.game.currentScreen = new MessageScreen(mode);
            } catch(Exception e) { e.printStackTrace(); }
        }
    }

    /**
     * Release sprites and the static reference
     */
    public void clearReferences() {
        tempObjects = null;
        // The inherited sprite lists are emptied, not set to null.
        super.objects = new Sprite[0];
        AppCanvas.game.sprites = new Sprite[0];

        cursors = null;
        frames = null;
        carImages = null;
        headerLeft = null;
        headerTile = null;
        footerTile = null;

        lockOverlay = null;

        current = null;
    }

}
