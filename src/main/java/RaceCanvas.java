import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class RaceCanvas extends ScoreSubmitCanvas implements CommandListener, Runnable {
    public static String serverUrl = "http://scores.example/hiscore/in";
    public static String gameCode = "YOUR_GAME_CODE";
    public static String portalCode = "YOUR_PORTAL_CODE";
    public static boolean uploadEnabled = true;

    public static RaceCanvas instance;

    public static boolean running = true;
    public static Command cmdBack = new Command(TextTable.getText(17), Command.BACK, 1);
    public static Command cmdSave = new Command(TextTable.getText(33), Command.OK, 1);

    public static final Random random = new Random(System.currentTimeMillis());

    public static String initialA = "a1";
    public static String initialB = "b1";
    public static String initialC = "c1";
    public static String side = "R";

    public static int[] offsetX = new int[]{0, 128, 128, 0};
    public static int[] offsetY = new int[]{0, 0, 128, 128};

    public static TextField nameField = new TextField("Name", "", 10, TextField.ANY);

    public static Form controlsForm; // Key Config Form
    public static Form helpForm; // How To Play Form
    public static Form nameForm; // Enter Name Form
    public static Form detailsForm; // Display Info Form
    public static Form resultsForm; // Online Leader Boards Form

    public static List mainMenu;
    public static List settingsMenu;
    public static List toggleMenu;
    public static List loadMenu;
    public static List seasonMenu;
    public static List deleteMenu;
    public static List scoresList;
    public static List timesList;
    public static List iconMenu;
    public static List sideMenu;

    public static int unlockedLevel = 1;
    public static int maxLevel = 5;
    public static boolean paused = false;
    public int selectedSet = 0;

    public static String[] settingsLabels = {TextTable.getText(55), TextTable.getText(12), TextTable.getText(13), TextTable.getText(14),
			TextTable.getText(86), TextTable.getText(87), TextTable.getText(88), TextTable.getText(89), TextTable.getText(91),
			TextTable.getText(109), TextTable.getText(110)};

    public static String[] toggleLabels = {TextTable.getText(15), TextTable.getText(16)};
	public static String[] mainLabels = {TextTable.getText(6), TextTable.getText(5), TextTable.getText(8), TextTable.getText(52),
			TextTable.getText(9), TextTable.getText(10), TextTable.getText(18), TextTable.getText(3)};
	
    public static int screenWidth;
    public static int screenHeight;
    
    public static short frameDelay = 50;

    /** The top level object sprites for this screen. */
    public Sprite[] sprites = new Sprite[0];

    public Vector spareList = new Vector();

    public Vector extraList = new Vector();

    /** The display instance associated with this screen. */
    public Display display;

    /** The current screen being displayed. */
    public AppCanvas currentScreen;

    public int keyState = 0;

    public int keySnapshot;

    public int idleFrames;

    public static long nextTick;

    public static boolean[] setEnabled = new boolean[10];
    public static boolean cheatEnabled = false;
    public boolean onlineMode = false;

    public MIDlet midlet;

    public static DataInputStream inputStream = null;
    public static String resourcePath = "";
    public static int spareCount = 0;
    public static long spareTime = 0L;

    public static final int[] sineTable = new int[] {1024, 1024, 1023, 1023, 1022, 1020, 1018, 1016,
		1014, 1011, 1008, 1005, 1002, 998, 994, 989, 984, 979, 974, 968, 962, 956, 949, 943, 935, 928,
		920, 912, 904, 896, 887, 878, 868, 859, 849, 839, 828, 818, 807, 796, 784, 773, 761, 749, 737,
		724, 711, 698, 685, 672, 658, 644, 630, 616, 602, 587, 573, 558, 543, 527, 512, 496, 481, 465,
		449, 433, 416, 400, 384, 367, 350, 333, 316, 299, 282, 265, 248, 230, 213, 195, 178, 160, 143,
		125, 107, 89, 71, 54, 36, 18, 0};

    public static int[] speedLimits = new int[]{5000, 5800, 6250};
    public static int[] turnRates = new int[]{10, 12, 13};
    public static int[] baseTurnRates = new int[]{1200, 900, 400};
    public static int[] accelRates = new int[]{300, 500, 600};
    public static boolean[] unlockFlags = new boolean[]{true, true, true};

    public static Vector seasonNames = new Vector();
    public static CarRecord selectedLevel;
    public static int levelIndex;
    public static int points = 0;
    public static int totalScore = 0;
    public static int gold = 5;
    public static int silver = 5;
    public static int bronze = 5;
    public static int pendingIndex = -1;
    public static String playerName = "";
    public static int bonus = 0;
    public static String seasonName = "";
    public static int recordId = -1;
    public static Vector levels = new Vector();
    public static int carColour = 0;

    public RaceCanvas(MIDlet midlet) throws Exception {
        this.midlet = midlet;

        instance = this;

        Sprite2.unload();

		// Each app property, if present, overrides the built-in default. Any failure while reading
		// them is ignored and the defaults stay in place.
		try {
			String url = this.midlet.getAppProperty("ProvisionX-Highscore-Url");
			if (url != null) {
				serverUrl = url;
			}

			String game = this.midlet.getAppProperty("ProvisionX-Highscore-gameCode");
			if (game != null) {
				gameCode = game;
			}

			String portal = this.midlet.getAppProperty("ProvisionX-Highscore-portalCode");
			if (portal != null) {
				portalCode = portal;
			}

			String msUpload = this.midlet.getAppProperty("ms-highscoreUpload");
			if (msUpload != null && msUpload.equals("0")) {
				uploadEnabled = false;
			}
		} catch (Exception e){}
		
        carColour = persistInt("col", 0, false);
        // When nothing has been stored yet, the level defaults to 2.
        unlockedLevel = persistInt("level", 2, false);
		int unlocks = persistInt("lock", 1, false);
        syncSettings(false);

        playerName = storeName(TextTable.getText(97), false);

        // Bit n of the stored "lock" value maps to unlockFlags[n]. The default 1 unlocks only the
        // first.
        unlockFlags[0] = (unlocks & 1 << 0) != 0;
        unlockFlags[1] = (unlocks & 1 << 1) != 0;
        unlockFlags[2] = (unlocks & 1 << 2) != 0;

        toggleMenu = new List("", List.IMPLICIT, toggleLabels, null);
        toggleMenu.addCommand(cmdBack);
        toggleMenu.setCommandListener(this);

        nameForm = new Form(TextTable.getText(37));
        nameForm.append(nameField);
        nameForm.addCommand(cmdBack);
        nameForm.addCommand(cmdSave);
        nameForm.setCommandListener(this);

        mainMenu = new List(TextTable.getText(0), List.IMPLICIT, mainLabels, null);
		// The label array is only needed to build mainMenu and is not read again.
		mainLabels = null;
        // Index 3 of mainLabels is the text 52 entry, so it is removed when uploads are off.
        // The menu is built before this delete runs.
        if(!uploadEnabled) mainMenu.delete(3);
        mainMenu.addCommand(cmdBack);
        mainMenu.setCommandListener(this);

        screenWidth = getWidth();
        screenHeight = getHeight();
		
		// A 96-pixel-wide screen hides the HUD.
		if(screenWidth == 96) GameScreen.showHud = false;

        this.display = Display.getDisplay(midlet);

        // These static hooks must be set before MenuScreen2 is created and before the game thread
        // starts.
        AppCanvas.game = this;
        Sprite.engine = this;

        currentScreen = new MenuScreen2(true);
        new Thread(this).start();
    }

    public void syncSettings(boolean saving) {
        if (saving) {
            int vals = 0;

            for (int a = 0; a < setEnabled.length; a++) {
                if (setEnabled[a]) {
                    vals |= 1 << a;
                }
            }

            persistInt("sets", vals, true);
        } else {
            // The default -1 has every bit set, so on first run all ten sets start enabled.
            // Loading only sets flags to true and never clears one.
            int vals = persistInt("sets", -1, false);

            for (int a = 0; a < setEnabled.length; a++) {
                if ((vals & 1 << a) != 0) {
                    setEnabled[a] = true;
                }
            }
        }
    }

    public void buildSettingsMenu() {
        settingsMenu = new List(TextTable.getText(9), List.IMPLICIT, settingsLabels, null);
        settingsMenu.addCommand(cmdBack);
        settingsMenu.setCommandListener(this);
    }

	public static int normalizeAngle(int angle) {
        // Only one correction is applied, so only inputs from -360 to 720 land in 0 to 360. An
        // input of 360 stays 360.
        if (angle > 360) {
            angle -= 360;
        }

        if (angle < 0) {
            angle = 360 + angle;
        }

        return angle;
    }

    public void buildSeasonMenu() {
        seasonMenu = new List(TextTable.getText(6), List.IMPLICIT);

        // The load (38) and delete (39) entries are added only when there is at least one saved
        // name.
        if(seasonNames.size() != 0) seasonMenu.append(TextTable.getText(38), null);
        seasonMenu.append(TextTable.getText(37), null);
        if(seasonNames.size() != 0) seasonMenu.append(TextTable.getText(39), null);

        seasonMenu.addCommand(cmdBack);
        seasonMenu.setCommandListener(this);
    }

    public void showRecords(String name) {
        detailsForm = new Form(name);

        CarRecord car = findLevel(name);

        detailsForm.append(TextTable.getText(47) + "\n");
        detailsForm.append(formatTime(car.bestTime) + "\n");
        detailsForm.append(car.bestName + "\n");
        detailsForm.append(TextTable.getText(48) + "\n");
        detailsForm.append(formatTime(car.bestScore) + "\n");
        detailsForm.append(car.bestScoreName);

        detailsForm.addCommand(cmdBack);
        detailsForm.setCommandListener(this);

        display.setCurrent(detailsForm);
    }

    public void showLevelList(boolean saving) {
        if (saving) {
            String title = TextTable.getText(46);

            if(saving)
        		if(onlineMode) title = TextTable.getText(8);
        		else title = TextTable.getText(52);

            scoresList = new List(title, List.IMPLICIT);

            for (int a = 0; a < levels.size(); a++) {
                CarRecord car = (CarRecord) levels.elementAt(a);
                scoresList.append(car.name, null);
            }

            scoresList.addCommand(cmdBack);
            scoresList.setCommandListener(this);
            display.setCurrent(scoresList);
        } else {
            timesList = new List(TextTable.getText(5), List.IMPLICIT);

            // The times list shows only the first unlockedLevel levels unless cheatEnabled is
            // set. It is always capped at the number of levels.
            for (int a = 0; a < Math.min((cheatEnabled ? 10000 : unlockedLevel), levels.size()); a++) {
                CarRecord car = (CarRecord) levels.elementAt(a);
                timesList.append(car.name, null);
            }

            timesList.addCommand(cmdBack);
            timesList.setCommandListener(this);
            display.setCurrent(timesList);
        }
    }

	public void handleResponse(byte[] res) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(res);

            if (bais != null) {
                DataInputStream dis = new DataInputStream(bais);
                // Response layout: a long, an int code, then for code 1 an int rank, a UTF place
                // title, an int count, and count pairs of UTF name and UTF time in milliseconds as
                // decimal text.
                dis.readLong(); // Leading long value is not used.
                int code = dis.readInt();

                switch (code) {
                    case 0:
						break;

                    case 1:
                        {
                            int rank = dis.readInt();
                            String place = dis.readUTF();
                            int hiscoreCount = dis.readInt();

                            resultsForm = new Form(place);

                            // A rank of -1 means no rank line is shown.
                            if(rank != -1) resultsForm.append(TextTable.getText(111) + rank + "\n");

                            for (int i = 0; i < hiscoreCount; ++i) {
                                String n = dis.readUTF();
                                // Long.parseLong throws on non-numeric text. That exception is
                                // caught below, where the error is shown instead of resultsForm.
                                String result = formatTime(Long.parseLong(dis.readUTF()));
                                resultsForm.append((i + 1) + ". " + n + " - " + result + "\n");
                            }

                            // During a game the form carries the game's startCommand instead of
                            // Back. commandAction routes that command to the game's back handler.
                            if(GameScreen.instance == null) resultsForm.addCommand(cmdBack);
							else resultsForm.addCommand(GameScreen.instance.startCommand);
							
							resultsForm.setCommandListener(this);

                            display.setCurrent(resultsForm);
                        } break;

                    case -1:
                        // error response
						if(GameScreen.instance != null) GameScreen.instance.showResultDialog();
						else {
							scoresList = null;
							RaceCanvas.showAlert(TextTable.getText(31), TextTable.getText(103), mainMenu, AlertType.ERROR);
						}
						break;
					}
				}
        } catch (Exception e) {
            e.printStackTrace();
			if(GameScreen.instance != null) GameScreen.instance.showResultDialog();
			else {
				scoresList = null;
				RaceCanvas.showAlert(TextTable.getText(31), TextTable.getText(103), mainMenu, AlertType.ERROR);
			}
        }
    }

    // Stores or reads an integer in a RecordStore
    public int persistInt(String name, int value, boolean set) {
        try{
            RecordStore r = RecordStore.openRecordStore(name, true);

            byte[] dat = new byte[4];

            dat[0] = (byte)(value >> 24);
            dat[1] = (byte)(value >> 16);
            dat[2] = (byte)(value >> 8);
            dat[3] = (byte)(value);

            // On an empty store the passed value is written and returned unchanged, so on a read
            // call the argument also serves as the default.
            if(r.getNumRecords() == 0) r.addRecord(dat, 0, dat.length);
			else if(set) {
				// The store is deleted and recreated so it only ever holds one record. That is why
				// the read branch can take the last record ID as the current value.
				r.closeRecordStore();
				r = null;
				RecordStore.deleteRecordStore(name);
				r = RecordStore.openRecordStore(name, true);

				r.addRecord(dat, 0, dat.length);
			} else if(!set) {
				value = 0;

				// Rebuilds the big-endian int written above, for example bytes 00 00 01 2C give
				// 300.
				byte[] data = r.getRecord(r.getNextRecordID() - 1);

				value |= (data[0] & 0xff) << 24;
				value |= (data[1] & 0xff) << 16;
				value |= (data[2] & 0xff) << 8;
				value |= (data[3] & 0xff);
			}

            r.closeRecordStore();
        } catch(Exception e) {
            e.printStackTrace();
        }

        return value;
    }

    public void buildIconMenu() {
        try {
            Image bChip;
			iconMenu = new List(TextTable.getText(55), List.IMPLICIT);

            for(int i = 0; i < 7; i++) {
				// The resource is read again for every entry because each transform changes the
				// byte array in place.
				InputStream stream = getClass().getResourceAsStream("/b.png");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
				int c = 0;

				while((c = stream.read()) != -1) out.write(c);
				stream.close();

				byte[] data = out.toByteArray();

				// Entry 0 uses the image unchanged. Entries 1 to 6 apply transform i to a fresh
				// copy of the bytes.
				if(i != 0) Sprite2.transformImageData(data, i, true);

				bChip = Image.createImage(data, 0, data.length);
				String text = "";

				switch(i) {
					case(0): text = TextTable.getText(56); break;
					case(1): text = TextTable.getText(57); break;
					case(2): text = TextTable.getText(58); break;
					case(3): text = TextTable.getText(59); break;
					case(4): text = TextTable.getText(60); break;
					case(5): text = TextTable.getText(61); break;
					case(6): text = TextTable.getText(62); break;
				}

				iconMenu.append(text, bChip);
            }
			
			// The stored colour is clamped to the last icon in case it is larger than the number
			// of entries.
			iconMenu.setSelectedIndex((Math.min(iconMenu.size() - 1, carColour)), true);
            
            iconMenu.addCommand(cmdBack);
            iconMenu.setCommandListener(this);

            display.setCurrent(iconMenu);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void selectLevel(String name) {
        selectedLevel = findLevel(name);
        seasonName = "";
        recordId = -1;
        // A new MessageScreen is created unless the menu is already in mode 1.
        if(MenuScreen.current == null || MenuScreen.current.mode != 1) switchScreen(0);
		display.setCurrent(this);
    }

	public void submitScore(String name) {
		Form sendingDataForm = new Form(TextTable.getText(53));
        sendingDataForm.append(TextTable.getText(54));
		display.setCurrent(sendingDataForm);
		try {
            // The side letter is appended directly to the season name sent to the server.
            new ScoreSubmitCanvas(serverUrl, 2, gameCode, portalCode, name + side, "", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	public void commandAction(Command c, Displayable s) {
        // startCommand is forwarded as the game's backCommand. Handling then continues, because c
        // matches none of the checks below.
        if((GameScreen.instance != null) && (c == GameScreen.instance.startCommand)) {
            GameScreen.instance.commandAction(GameScreen.instance.backCommand, null);
        }

        if (c == cmdBack) {
            if(s == mainMenu) display.setCurrent(this);
			else if((s == resultsForm)) {
				resultsForm = null;
				// Screen type 2 returns through the game's back handler. Any other screen type
				// goes back to the scores list.
				if(currentScreen.screenType == 2) {
					GameScreen.instance.commandAction(GameScreen.instance.backCommand, null);
				} else {
					showLevelList(true);
				}
			} else if(s == sideMenu) {
				sideMenu = null;
				display.setCurrent(mainMenu);
			} else if((s == helpForm) || (s == controlsForm)) {
				helpForm = null;
				controlsForm = null;
				display.setCurrent(mainMenu);
			} else if (s == settingsMenu) {
				syncSettings(true);
				settingsMenu = null;
				display.setCurrent(mainMenu);
			} else if(s == seasonMenu) {
				display.setCurrent(mainMenu);
			} else if(s == timesList) {
				display.setCurrent(mainMenu);
		        timesList = null;
			} else if(s == scoresList) {
				display.setCurrent(mainMenu);
				scoresList = null;
			} else if ((s == iconMenu) || (s == toggleMenu)) {
                buildSettingsMenu();
                display.setCurrent(settingsMenu);
                iconMenu = null;
            } else if(s == detailsForm) {
				detailsForm = null;
				showLevelList(true);
			} else if(s == nameForm) {
				buildSeasonMenu();
				display.setCurrent(seasonMenu);
			} else if(s == loadMenu) {
				display.setCurrent(seasonMenu);
			} else if(s == deleteMenu) {
				buildSeasonMenu();
				display.setCurrent(seasonMenu);
			}
		} else if(c == cmdSave) {
			// An empty name is rejected, and so is a name already in seasonNames, because records
			// are looked up by name.
			if(nameField.getString().equals("")) {
				RaceCanvas.showAlert(TextTable.getText(37),
						TextTable.getText(42),
                        nameForm, AlertType.ERROR);
			} else {
				boolean ok = true;

				for(int i = 0; i < seasonNames.size(); i++) {
					if(((String)seasonNames.elementAt(i)).equals(nameField.getString())) {
						ok = false;
						break;
					}
				}

				if(ok) {
					playerName = nameField.getString();
					// A new season resets the medal counts to 5 and every score to 0. The record
					// is then saved with recordId -1, so a new record is added.
					MenuScreen.savedPoints = new short[levels.size()];
					seasonName = nameField.getString();

					recordId = -1;
					levelIndex = 0;
					selectedLevel = (CarRecord)levels.elementAt(0);

					points = 0;
					bonus = 0;
					gold = 5;
					bronze = 5;
					silver = 5;

					for(int i = 0; i < levels.size(); i++) {
						((CarRecord)levels.elementAt(i)).bestPoints = 0;
					}

					if(saveSeason(seasonName)) {
						display.setCurrent(this);
						switchScreen(1);
					}
					else RaceCanvas.showAlert(TextTable.getText(37),
							TextTable.getText(41),
							seasonMenu, AlertType.ERROR);
				} else {
					RaceCanvas.showAlert(TextTable.getText(37),
							TextTable.getText(43),
							nameForm, AlertType.ERROR);
				}
			}
		} else if (c == List.SELECT_COMMAND) {
			String cmd = "";

			if (s == iconMenu) {
				carColour = iconMenu.getSelectedIndex();
				persistInt("col", carColour, true);
				iconMenu = null;
				RaceCanvas.showAlert(TextTable.getText(55),
						TextTable.getText(63),
                        settingsMenu, AlertType.CONFIRMATION);
			} else if (s == timesList) {
				selectLevel(timesList.getString(timesList.getSelectedIndex()));
                timesList = null;
			} else if(s == loadMenu) {
				seasonName = loadMenu.getString(loadMenu.getSelectedIndex());
				// savedPoints must be sized to the level count before loadSeason writes into it by
				// index.
				MenuScreen.savedPoints = new short[levels.size()];
				loadSeason(seasonName);
				display.setCurrent(this);
				switchScreen(1);
			} else if(s == deleteMenu) {
				String delName = deleteMenu.getString(deleteMenu.getSelectedIndex());
				// The list entry is removed first, so the alert returns to a deleteMenu that no
				// longer shows the deleted name.
				deleteMenu.delete(deleteMenu.getSelectedIndex());
				deleteSeason(delName);
				RaceCanvas.showAlert(TextTable.getText(39),
							TextTable.getText(40),
                            deleteMenu, AlertType.CONFIRMATION);
			} else if(s == seasonMenu) {
				// Menu items are matched by text, not index, because the load and delete entries
				// appear only when saved seasons exist.
				cmd = seasonMenu.getString(seasonMenu.getSelectedIndex());
				if (cmd.equals(TextTable.getText(37))) {
					display.setCurrent(nameForm);
				} else if (cmd.equals(TextTable.getText(39))) {
					deleteMenu = new List(TextTable.getText(39), List.IMPLICIT);

					for(int i = 0; i < seasonNames.size(); i++) {
						deleteMenu.append((String)seasonNames.elementAt(i), null);
					}

					deleteMenu.addCommand(cmdBack);
					deleteMenu.setCommandListener(this);

					display.setCurrent(deleteMenu);
				} else if(cmd.equals(TextTable.getText(38))) {
					loadMenu = new List(TextTable.getText(38), List.IMPLICIT);

					for(int i = 0; i < seasonNames.size(); i++) {
						loadMenu.append((String)seasonNames.elementAt(i), null);
					}

					loadMenu.addCommand(cmdBack);
					loadMenu.setCommandListener(this);

					display.setCurrent(loadMenu);
				}
			}
			
			if(s == scoresList) {
				cmd = scoresList.getString(scoresList.getSelectedIndex());
				if(onlineMode) showRecords(cmd);
				else submitScore(cmd);

				scoresList = null;
		    } else if(s == settingsMenu) {
				cmd = settingsMenu.getString(settingsMenu.getSelectedIndex());

				if (cmd.equals(TextTable.getText(55))) {
					buildIconMenu();
				} else{
					 // Item 0 of settingsMenu is the icon entry (text 55), so item n maps to
					 // setEnabled[n - 1]. The 11 labels cover sets 0 to 9, which matches the array
					 // length of 10.
					 selectedSet = settingsMenu.getSelectedIndex() - 1;
					// In toggleMenu, index 0 means enabled and index 1 means disabled. The
					// toggleMenu branch below relies on the same order.
					if(setEnabled[selectedSet]) toggleMenu.setSelectedIndex(0, true);
					else toggleMenu.setSelectedIndex(1, true);

					toggleMenu.setTitle(cmd);
					display.setCurrent(toggleMenu);
				}
			} else if(s == toggleMenu) {
				// Set 0 controls sound 0, which is started or stopped at once when its flag
				// changes.
				boolean wasSoundOn = setEnabled[0];

				setEnabled[selectedSet] = toggleMenu.getSelectedIndex() == 0;

				display.setCurrent(settingsMenu);

				if(setEnabled[0] != wasSoundOn) {
					if(setEnabled[0]) {
	                    Sprite2.playSound(0, true);
	                } else {
	                    Sprite2.stopSound(0);
	                }
                }
            } else if(s == sideMenu) {
				// sideMenu index 0 selects "L" and anything else selects "R". The value is
				// appended to the submitted name in submitScore.
				side = (sideMenu.getSelectedIndex() == 0)?"L":"R";

				showLevelList(true);
			} else if(s == mainMenu) {
				cmd = mainMenu.getString(mainMenu.getSelectedIndex());
				if(cmd.equals(TextTable.getText(5))) {
					showLevelList(false);
				} else  if(cmd.equals(TextTable.getText(52))) {
					onlineMode = false;
					sideMenu = new List(TextTable.getText(52), List.IMPLICIT);
					sideMenu.append(TextTable.getText(100), null);
					sideMenu.append(TextTable.getText(101), null);
					sideMenu.setCommandListener(this);
					sideMenu.addCommand(cmdBack);
					display.setCurrent(sideMenu);
				} else if (cmd.equals(TextTable.getText(9))) {
					buildSettingsMenu();
					display.setCurrent(settingsMenu);
				} else if(cmd.equals(TextTable.getText(8))) {
					onlineMode = true;
					showLevelList(true);
				}else if(cmd.equals(TextTable.getText(18))) {
					helpForm = new Form(TextTable.getText(18));

					helpForm.append(TextTable.getText(19));

					helpForm.addCommand(cmdBack);
                    helpForm.setCommandListener(this);

					display.setCurrent(helpForm);
				} else if(cmd.equals(TextTable.getText(10))) {
					controlsForm = new Form(TextTable.getText(10));

					String[] params = new String[7];
					params[0] = getKeyName(getKeyCode(LEFT));
					params[1] = getKeyName(getKeyCode(RIGHT));
					params[2] = getKeyName(getKeyCode(DOWN));
					params[3] = getKeyName(getKeyCode(UP));
					params[4] = getKeyName(getKeyCode(FIRE));
					params[5] = getKeyName(getKeyCode(GAME_A));
					params[6] = getKeyName(KEY_STAR);

					controlsForm.append(TextTable.getFormattedText(11, params));

					controlsForm.addCommand(cmdBack);
					controlsForm.setCommandListener(this);
					display.setCurrent(controlsForm);
				} else if (cmd.equals(TextTable.getText(6))) {
					buildSeasonMenu();
					display.setCurrent(seasonMenu);
				} else if(cmd.equals(TextTable.getText(3))) {
					instance = null;
					Sprite.scene = null;   // App clean-up
					midlet.notifyDestroyed();
				}
			}
		}
	}


    // Add given sprite to the list of sprites in this scene
    public void addSprite(Sprite sprite) {
        Sprite[] newSprites = new Sprite[sprites.length + 1];
        int newPos = 0;
        int type = sprite.type;
        boolean done = false;
        if (sprites.length != 0) {
            for (int i = 0; i < newSprites.length; i++) {
                // The new sprite goes in before the first sprite whose type is equal or higher.
                // Among sprites of the same type, the newest is drawn first. For example, types
                // [1,2,2,3] plus a new 2 give [1,new2,2,2,3].
                if (!done && (i == sprites.length || type <= sprites[newPos].type)) {
                    // Insert the new sprite just before a sprite with
                    // higher type, or at the end of the list. This will
                    // ensure that sprites are drawn by type order, lowest
                    // types first
                    done = true;
                    newSprites[i] = sprite;
                } else {
                    newSprites[i] = sprites[newPos++];
                }
            }
        } else {
            newSprites[0] = sprite;
        }
        sprites = newSprites;
    }

    // Removes given sprite from the list of sprites
    public void removeSprite(Sprite sprite) {
        if (AppCanvas.containsObject(sprites, sprite)) {
            // The new array is sized for removing exactly one entry.
            Sprite[] newSprites = new Sprite[Math.max(0, sprites.length - 1)];
            int newPos = 0;
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] != sprite) {
                    newSprites[newPos] = sprites[i];
                    newPos++;
                }
            }
            sprites = newSprites;
        }
    }

	/**
	 * Draw a number string using a Sprite that has 10 frames arranged as the
	 * numeric characters 0-9. There are three other frames that draw :, / and -.
	 *
	 * @param g
	 *            Graphics pipe used to draw
	 * @param sprite
	 *            Sprite containing numeric character frames
	 * @param num
	 *            Point string of form 00:00:00
	 * @param x
	 *            Left hand position to draw at
	 * @param y
	 *            Y position to draw at
	 * @param options
	 *            Rendering options using Graphics vocabulary
	 */
	public static void drawNumber(Graphics g, Sprite2[] sprite, String num,
			int x, int y, int options) {
		int frame = 0;
		int charValue = 0;
		int length = num.length();
		int xOffset = 0;

		// Check horizontal alignment options
		if ((options & Graphics.HCENTER) != 0) {
			// Alignment uses the width of frame 0 for every character. For example, 4 characters 5
			// pixels wide with HCENTER start 10 pixels left of x.
			xOffset = -((length * sprite[0].width) >> 1);
		}
		if ((options & Graphics.RIGHT) != 0) {
			xOffset = -(length * sprite[0].width);
		}

		// Check vertical alignment options
		if ((options & Graphics.BOTTOM) != 0) {
			y -= sprite[0].height;
		}
		if ((options & Graphics.VCENTER) != 0) {
			y -= sprite[0].height >> 1;
		}

		// Draw each character in string as an animation frame.
		for (int c = 0; c < length; c++) {
			frame = 0;
			charValue = num.charAt(c);
			if (charValue == ':') {
				frame = 10; // Colon frame
			} else if (charValue == '/') {
				frame = 11; // Slash frame
			} else if (charValue == '-') {
				frame = 12; // Hyphen frame
			} else if (charValue == ' ') {
				frame = -1; // Don't draw space
			} else {
				// Any character other than a digit, ':', '/', '-' or ' ' gives an index outside
				// frames 0 to 12.
				frame = charValue - '0'; // Numeric frame
			}

			// Draw the appropriate frame
			if (frame != -1) {
				sprite[frame].draw(g, x + xOffset, y, 0);
			}

			// A space advances by the width of a digit
			xOffset += sprite[frame == -1 ? 0 : frame].width;
		}
	}

	/**
	 * Show an alert.
	 *
	 * @param title
	 *            Title for alert
	 * @param text
	 *            Text to display
	 * @param next
	 *            Screen to switch to once alert has been acknowledged
	 * @param type
	 *            Code for alert type
	 */
	public static void showAlert(String title, String text, Displayable next,
			AlertType type) {
		Alert alert = new Alert(title, text, null, type);

		// Donot continue to display error, just give user time to see it.
		alert.setTimeout(3000);
		// Needs instance to be set, so an alert can only be shown after the constructor has run.
		// After 3000 ms the display moves to next.
		instance.display.setCurrent(alert, next);
	}

	/**
	 * Moves each RGB component of toColor toward the matching component of
	 * fromColor by at most step, never moving past it.
	 */
	public static int blendColor(int fromColor, int toColor, int step) {
		int r = (fromColor >> 16) & 0x00ff;
		int g = (fromColor >> 8) & 0x00ff;
		int b = (fromColor) & 0x00ff;

		int endR = r; // Clamp r to this value
		int endG = g; // Clamp g to this value
		int endB = b; // Clamp b to this value

		int toR = (toColor >> 16) & 0x00ff;
		int toG = (toColor >> 8) & 0x00ff;
		int toB = (toColor) & 0x00ff;

		// Clamp values to end color rather than allowing to move past
		if (toR < endR) {
			// Each channel ends within step of toColor and never beyond fromColor. For example,
			// from 100 to 40 with step 20 gives 60. From 50 to 40 with step 20 gives 50.
			endR = Math.min(endR, toR + step);
		} else if (toR > endR) {
			endR = Math.max(endR, toR - step);
		}

		if (toG < endG) {
			endG = Math.min(endG, toG + step);
		} else if (toG > endG) {
			endG = Math.max(endG, toG - step);
		}

		if (toB < endB) {
			endB = Math.min(endB, toB + step);
		} else if (toB > endB) {
			endB = Math.max(endB, toB - step);
		}

		return (endR << 16) | (endG << 8) | endB;
	}

	/** Draw the object layer of the current view into the given Graphics */
	public void drawSprites(Graphics g, int xOffset, int yOffset) {
		int length = sprites.length;
		for (int i = 0; i < length; i++) {
			if (sprites[i].ready) {
				sprites[i].draw(g, xOffset, yOffset);
			}
		}
	}

    public void paint(Graphics graphics) {
        // If there is no current screen or the canvas is hidden, don't paint
		if ((currentScreen == null) || !isShown()) {
            return;
        }

		Sprite2.reset(graphics);

        currentScreen.render(graphics);
    }

    public void keyPressed(int keyCode) {
        switch (keyCode) {
            case -7:
                keyState |= 128;
                // Raw key codes -7, -6 and 42 are checked before any game-action mapping, so those
                // keys never reach the game-action cases.
                break;

            case -6:
                keyState |= 64;
                break;

            case KEY_STAR:
                keyState |= 4096;
                break;

            default:
                switch (getGameAction(keyCode)) {
                    case UP:
                        keyState |= 2;
                        break;

                    case LEFT:
                        keyState |= 8;
                        break;

                    case RIGHT:
                        keyState |= 16;
                        break;

                    case DOWN:
                        keyState |= 4;
                        break;

                    case FIRE:
                        keyState |= 32;
                        break;

                    case GAME_A:
                        keyState |= 8192;
                        break;

                    case GAME_B:
                        keyState |= 16384;
                        break;
                }

                break;
        }

        keySnapshot = keyState;
        idleFrames = 0;
    }

    public void keyReleased(int keyCode) {
        switch (keyCode) {
            case -7:
                releaseKey(128);
                break;

            case -6:
                releaseKey(64);
                break;

            case KEY_STAR:
                releaseKey(4096);
                break;

            default:
                switch (getGameAction(keyCode)) {
                    case UP:
                        releaseKey(2);
                        break;

                    case LEFT:
                        releaseKey(8);
                        break;

                    case RIGHT:
                        releaseKey(16);
                        break;

                    case DOWN:
                        releaseKey(4);
                        break;

                    case FIRE:
                        releaseKey(32);
                        break;

                    case GAME_A:
                        releaseKey(8192);
                        break;

                    case GAME_B:
                        releaseKey(16384);
                        break;
                }

                break;
        }
    }

    public void releaseKey(int key) {
        // Clears only the given bit, so other keys that are still held stay set.
        keyState &= ~key;
    }

    public void run() {
        // The first tick is rounded down to a whole second and pushed 10000 ms ahead, then
        // advances by frameDelay on every unpaused frame, so it runs as a game clock that stops
        // while paused.
        nextTick = ((System.currentTimeMillis() / 1000) * 1000) + 10000;

        while (running) {
            long sample = System.currentTimeMillis();

            if (!paused) {
                nextTick += frameDelay;
            }

            // While the canvas is hidden no release events arrive, so every key is cleared to stop
            // keys sticking when the canvas is shown again.
            if (!isShown()) {
                keyState = 0;
                keySnapshot = 0;
            }

            if (currentScreen != null) {
                currentScreen.update();
            }

            idleFrames++;

            // keySnapshot is cleared on the second update after the last key press, so a press is
            // seen as a one-shot event for about two frames. keyState still holds keys that are
            // down until they are released.
            if (idleFrames == 2) {
                keySnapshot = 0;
            }

            // The time spent on update is subtracted so each loop lasts about frameDelay ms. A
            // frame that runs longer than that does not sleep at all.
            sample = System.currentTimeMillis() - sample;

            if (sample < frameDelay) {
				try {
                	Thread.sleep(frameDelay - sample);
				} catch(Exception e) {e.printStackTrace();}
            }
        }
    }

	/** Converts a long to a string in the format 00:00:00 */
	public static String formatTime(long millis) {
		// The millisecond part is padded to three digits and its first two are kept. For example,
		// 65432 ms becomes "01:05:43", 43050 becomes "00:43:05" and 3599999 becomes "59:59:99".
		// Minutes are not limited to two digits.
		String milli = "" + millis % 1000;
		String frontZeroes = "00";

		if (milli.length() < 3) {
			milli = frontZeroes.substring(0, 3 - milli.length()) + milli;
		}

		milli = milli.substring(0, Math.min(milli.length(), 2));

		String seconds = "" + (millis / 1000) % 60;
		if (seconds.length() < 2) {
			seconds = "0" + seconds;
		}

		String minutes = "" + (millis / 60000);
		if (minutes.length() < 2) {
			minutes = "0" + minutes;
		}

		return minutes + ":" + seconds + ":" + milli;
	}

	/**
	 * Sizes and spans text to fit into a column. Splits text into lines that
	 * fit into columns.
	 */
	public static String[] wrapText(String text, int width, Font font) {
		Vector lines = new Vector();
		int start = 0;
		int end = 0;
		int length = text.length();
		String line = null;
		String previousLine = null;
		int explicitNewLine = -1;
		do {
			// An explicit newline always ends a line, even when more text would fit.
			explicitNewLine = text.indexOf('\n', end);
			do {
				int previousEnd = end;
				previousLine = line;
				end = nextBreak(text, end);
				if ((explicitNewLine > -1) && (explicitNewLine < end)) {
					end = explicitNewLine;
				}
				line = text.substring(start, end).trim();
				if (font.stringWidth(line) > width) {
					// A single word wider than the column is cut at the longest prefix that fits.
					// The rest starts the next line.
					if (previousEnd == start) {
						// A single word is too wide: cut it at the longest prefix that fits
						for (int i = line.length() - 1; i > 0; i--) {
							String sub = line.substring(0, i);
							if (font.stringWidth(sub) <= width) {
								line = sub;
								end = previousEnd + i;
								break;
							}
						}
						break;
					}
					// Fall back to the last line that fitted
					line = previousLine;
					end = previousEnd;
					break;
				}
				// The newline character itself is skipped so it does not start the next line.
				if (end == explicitNewLine) {
					end++;
					break;
				}
			} while (end < length);
			lines.addElement(line);
			start = end;
		} while (start < length);

		String[] textLines = new String[lines.size()];
		lines.copyInto(textLines);
		return textLines;
	}

	/**
	 * Move the current position in the given line of text to a location that
	 * suggestsw the next line break, or line wrapping could be used.
	 *
	 * @param text
	 *            String containing line to advance in
	 * @param position
	 *            Current position in the String
	 * @return Next position that can be used as a line break.
	 */
	private static int nextBreak(String text, int position) {
        // Handle CJK text first.
		if (isCjkChar(text.charAt(position))) {
			return position + 1;
		}

		// Skip a space at the very start of the text.
		int nextBreak;
		// indexOf returns 0 only when the space is at the very start of the text. Spaces later on
		// end the word instead.
		while ((nextBreak = text.indexOf(' ', position)) == 0) {
			position++; // Move past space
		}

		// Look for end of last word
		int newPos = nextBreak;
		if (newPos == -1) {
			newPos = text.length();
		} else {
			newPos++;
		}

		// Look for the first CJK character after this word and break
		// before it.
		for (int i = position + 1; i < newPos; i++) {
			if (isCjkChar(text.charAt(i))) {
				return i;
			}
		}
		return newPos;
	}

	/**
	 * Checks whether given character is in the CJK character ranges.
	 *
	 * @param character
	 *            Character to check (range)
	 * @return True if the character is in one of the CJK ranges.
	 */
	private static boolean isCjkChar(int character) {
		// The ranges are the Unicode blocks from 0x2E80 up to Hangul syllables, CJK compatibility
		// ideographs, and halfwidth and fullwidth forms.
		if ((character >= 0x2e80 && character < 0xac00)
				|| (character >= 0xf900 && character < 0xfb00)
				|| (character >= 0xff00 && character < 0xffe0)) {
			return true;
		}
		return false;
	}

	/**
	 * Draw a string of text using the small system font. Text is split across
	 * as many lines as are needed with each line fitting the specified column
	 * width. maxY, maxLines, minLines and offset are not used.
	 *
	 * @param g
	 *            Graphics pipe to draw to.
	 * @param text
	 *            String of text to draw
	 * @param x
	 *            X position to draw at (always left hand edge of text)
	 * @param y
	 *            Y position to draw at.
	 * @param columnWidth
	 *            Maximum column in pixels. Words will be broken at this width
	 */
	public static void drawWrapped(Graphics g, String text, int x, int y,
			int maxY, int maxLines, int minLines, int offset, int columnWidth) {
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		g.setFont(font);
		g.setColor(0);

		String lines[] = wrapText(text, columnWidth, font);
		int height = font.getHeight();
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], x, y, Graphics.TOP | Graphics.LEFT);
			y += height;
		}
	}

	/** Sets the resource path to a given string. */
	public static void setResourcePath(String path) throws Exception {
		try {
			if (resourcePath.equals(path)) {
				// Do nothing if path has not changed
			} else {
				resourcePath = path;
			}
		} catch (Exception e) {
		}
	}

	/** Used to read in a resource stream. */
	public static byte[] readResource(String name) throws Exception {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		InputStream stream = instance.getClass().getResourceAsStream(
				resourcePath + "/" + name);
		int c = 0;

		while ((c = stream.read()) != -1) {
			data.write(c);
		}
		stream.close();

		return data.toByteArray();
	}

	/** Closes the input stream if open. */
	public static void closeInput() {
		if (inputStream != null) {
			try {
				inputStream.close();
				inputStream = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static int multiplyFixed(int a, int i) {
		// Multiplies two values scaled by 1024, giving roughly (a*i)>>10. For example, 1024 * 1024
		// gives 32*32 = 1024, which is 1.0. Dropping the low 5 bits of each factor loses precision
		// for small values.
		return (a >> 5) * (i >> 5);
	}

	public static int safeDivide(int a, int i) {
		// Divides by the integer part of a divisor scaled by 1024. A divisor below 1024 (less than
		// 1.0) leaves a unchanged.
		if ((i >> 10) == 0) {
			return a;
		}
		return a / (i >> 10);
	}

	/** Fixed-point sine (1024 = 1.0) of an angle in degrees, read from a quarter-wave table */
	public static int sinFixed(int angle) {
		// Java's % keeps the sign, so angles are expected to be 0 or more. The table holds cosine
		// for 0 to 90 degrees, read backwards for sine. For example, sin 30 reads sineTable[60] =
		// 512.
		angle %= 360;
		if (angle < 180) {
			if (angle > 90) {
				return sineTable[angle - 90];
			} else {
				return sineTable[90 - angle];
			}
		} else {
			angle -= 180;
			if (angle > 90) {
				return -sineTable[angle - 90];
			}
			return -sineTable[90 - angle];
		}
	}

	/** Fixed-point cosine (1024 = 1.0) of an angle in degrees, read from a quarter-wave table */
	public static int cosFixed(int angle) {
		// cos 120 gives -sineTable[60] = -512. cos 270 gives -sineTable[90] = 0.
		angle %= 360;
		if (angle < 180) {
			if (angle > 90) {
				return -sineTable[180 - angle];
			}
			return sineTable[angle];
		} else {
			angle -= 180;
			if (angle > 90) {
				return sineTable[180 - angle];
			}
			return -sineTable[angle];
		}
	}

	/** Integer sqrt function, solves for X is X_i+1 = (X_i + A/X_i)/2 */
	public static int sqrtFixed(int a) {
		// Newton iteration on a value scaled by 1024. The sum is shifted because + binds tighter
		// than >>. For example, a = 4096 (4.0) steps through 2560, 2304, 2176 and closes in on
		// 2048 (2.0).
		int k = (a + (1 << 10)) >> 1;
		for (int i = 0; i < 8; i++) {
			k = k + safeDivide(a, k) >> 1;
		}
		return k;
	}

	public static int radiansToDegrees(int a) {
		// 180*1024 / (3218>>10 = 3) is 61440, so the result is (a>>5) * 1920.
		return multiplyFixed(a, safeDivide((180 * (1024)), 3218));
	}

	// Fixed-point arccosine (1024 = 1.0, radians scaled by 1024): a cubic polynomial in value,
	// multiplied by sqrt(1 - value)
	public static int arcCos(int value) {
		// The polynomial is evaluated Horner-style with fixed-point multiplies. The value is taken
		// as a fraction up to 1024, so 1024 - value stays 0 or more.
		int root = sqrtFixed((1024) - value);
		int a = multiplyFixed(-20, value);
		a += 76;
		a = multiplyFixed(a, value);
		a -= 218;
		a = multiplyFixed(a, value);
		a += 1608;

		return multiplyFixed(root, a);
	}

	// Fixed-point arcsine: pi/2 less the arccosine; pi/2 is 1608 in its scale
	public static int arcSin(int a) {
		return 1608 - arcCos(a);
	}

	public static void computeTotal() {
		int total = 0;

		for (int i = 0; i < levels.size(); i++) {
			total += ((CarRecord) levels.elementAt(i)).bestPoints;
		}

		totalScore = total;
	}

	public static void previousLevel() {
		levelIndex--;

		if (levelIndex < 0) {
			// Both neighbours wrap around, so stepping before the first level goes to the last
			// one and stepping past the end goes to the first.
			levelIndex = levels.size() - 1;
		}

		selectedLevel = (CarRecord) levels.elementAt(levelIndex);
	}

	public static void nextLevel() {
		levelIndex++;
		if (levelIndex > levels.size() - 1) {
			levelIndex = 0;
		}
		selectedLevel = (CarRecord) levels.elementAt(levelIndex);
	}

	/** Saves entered race times into the record store */
	public static void saveRaceTimes() {
		RecordStore recordStore = null;

		try {
			recordStore = RecordStore.openRecordStore("raceTimes", true);
			// The store is kept to one record, so the last ID is that record. Levels are matched
			// by name, and other entries are copied unchanged.
			byte[] data = recordStore.getRecord(recordStore.getNextRecordID() - 1);
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			byte size = dis.readByte();

			dos.writeByte(size);

			for (byte i = 0; i < size; i++) {
				String name = dis.readUTF();
				if (name.equals(selectedLevel.name)) {
					dis.readLong();
					dis.readUTF();
					dis.readLong();
					dis.readUTF();
					dos.writeUTF(selectedLevel.name);
					dos.writeLong(selectedLevel.bestTime);
					dos.writeUTF(selectedLevel.bestName);
					dos.writeLong(selectedLevel.bestScore);
					dos.writeUTF(selectedLevel.bestScoreName);
				} else {
					dos.writeUTF(name);
					dos.writeLong(dis.readLong());
					dos.writeUTF(dis.readUTF());
					dos.writeLong(dis.readLong());
					dos.writeUTF(dis.readUTF());
				}
			}

			byte[] dat = baos.toByteArray();

			// Closed, deleted and recreated so the rewritten data stays the only record.
			recordStore.closeRecordStore();
			recordStore = null;
			RecordStore.deleteRecordStore("raceTimes");
			recordStore = RecordStore.openRecordStore("raceTimes", true);

			recordStore.addRecord(dat, 0, dat.length);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** Loads a saved season by name into the current state */
	public static boolean loadSeason(String name) {
		RecordStore recordStore = null;

		try {
			playerName = name;
			recordStore = RecordStore.openRecordStore("seasons", true);
			RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);
			while (recordEnum.hasNextElement()) {
				int nextId = recordEnum.nextRecordId();
				byte[] data = recordStore.getRecord(nextId);
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
				String gName = dis.readUTF();

				if(gName.equals(name)) {
					gold = dis.readInt();
					silver = dis.readInt();
					bronze = dis.readInt();
					points = dis.readInt();
					bonus = dis.readInt();

					// Scores are read in the current level order. The record must have been
					// written with the same list by saveSeason. Each score is also stored
					// truncated to a short.
					for (int i = 0; i < levels.size(); i++) {
						CarRecord car = (CarRecord) levels.elementAt(i);
						car.bestPoints = dis.readInt();
						MenuScreen.savedPoints[i] = (short)car.bestPoints;
					}

					levelIndex = 0;
					selectedLevel = (CarRecord) levels.elementAt(0);

					seasonName = name;
					// The record ID is remembered so a later saveSeason replaces this record
					// instead of adding one.
					recordId = nextId;
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}
	}

	/** Stores or reads the saved player name */
	public static String storeName(String name, boolean set) {
        try{
            RecordStore r = RecordStore.openRecordStore("name", true);

            // Stored with the platform default encoding. Reading uses the same default through new
            // String(byte[]).
            byte[] dat = name.getBytes();

            if(r.getNumRecords() == 0) r.addRecord(dat, 0, dat.length);
			else if(set) {
				r.closeRecordStore();
				r = null;
				RecordStore.deleteRecordStore("name");
				r = RecordStore.openRecordStore("name", true);
				r.addRecord(dat, 0, dat.length);
			} else name = new String(r.getRecord(r.getNextRecordID() - 1));
			r.closeRecordStore();
		} catch(Exception e) {
			e.printStackTrace();
			return "";
		}
		
		return name;
	}

	public static void deleteSeason(String name) {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("seasons", true);

			RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);
			int recordIdToDelete = -1;

			while (recordEnum.hasNextElement()) {
				int nextId = recordEnum.nextRecordId();
				byte[] data = recordStore.getRecord(nextId);
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
				String gName = dis.readUTF();

				// Only the first record with this name is deleted. The name is then removed from
				// seasonNames.
				if(gName.equals(name)) {
					recordIdToDelete = nextId;
					break;
				}
			}

			if(recordIdToDelete != -1) {
				recordStore.deleteRecord(recordIdToDelete);
			}

			for(int i = 0; i < seasonNames.size(); i++) {
				if(((String)seasonNames.elementAt(i)).equals(name)) {
					seasonNames.removeElementAt(i);
					return;
				}
			}
		} catch(Exception e) {} finally {
			try { recordStore.closeRecordStore(); } catch (Exception e) {}
		}

	}

	public static boolean saveSeason(String name) {
		RecordStore recordStore = null;

		try {
			recordStore = RecordStore.openRecordStore("seasons", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			// The field order here must match loadSeason: name, gold, silver, bronze, points,
			// bonus, then one int per level.
			dos.writeUTF(name);
			dos.writeInt(gold);
			dos.writeInt(silver);
			dos.writeInt(bronze);
			dos.writeInt(points);
			dos.writeInt(bonus);
			int levelPoints = 0;

			for (int i = 0; i < levels.size(); i++) {
				CarRecord car = (CarRecord) levels.elementAt(i);

				if(selectedLevel != null && selectedLevel.name.equals(car.name)) {
					car.bestPoints = selectedLevel.bestPoints;
				}

				dos.writeInt(car.bestPoints);
				// Scores add up in level order. A running total at or above the next level's
				// threshold raises unlockedLevel to i + 1 and stores it.
				levelPoints += car.bestPoints;

				if (levelPoints >= car.threshold && (i + 1) > unlockedLevel) {
					unlockedLevel = instance.persistInt("level", i + 1, true);
				}
			}

			byte[] dat = baos.toByteArray();

			if(recordId == -1) {
				recordId = recordStore.addRecord(dat, 0, dat.length);
				seasonNames.addElement(name);
			} else {
				// Replacing deletes the old record and adds a new one, so recordId takes the new
				// ID. A new save also adds its name to seasonNames.
				recordStore.deleteRecord(recordId);
				recordId = recordStore.addRecord(dat, 0, dat.length);
			}
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}
		return true;
	}

	public static void loadLevels() throws Exception {
		// Levels are loaded only once. Saved names are read only when the list is still empty.
		if(levels.size() > 0) return;

		if(seasonNames.size() == 0) {
			RecordStore recordStore = null;
			try {
				recordStore = RecordStore.openRecordStore("seasons", true);
				RecordEnumeration recordEnum = recordStore.enumerateRecords(
						null, null, false);
				while (recordEnum.hasNextElement()) {
					byte[] data = recordStore.getRecord(recordEnum
							.nextRecordId());
					DataInputStream dis = new DataInputStream(
							new ByteArrayInputStream(data));
					String gName = dis.readUTF();

					seasonNames.addElement(gName);
				}
			} catch (Exception e) {e.printStackTrace();} finally {
				try { recordStore.closeRecordStore(); } catch (Exception e) {}
			}
		}

		levels = new Vector();

		RaceCanvas.setResourcePath("/1");

		byte[] data = readResource("!a.a");
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
				data));
		// Layout of "!a.a": a byte count, then for each level 4 id bytes, a byte level, a UTF
		// name, bytes for lapCount, pass, rankRequired and levelOverride, and an int
		// requiredScore.
		byte size = dis.readByte();

		for (int i = 0; i < size; i++) {
			byte[] id = new byte[4];
			dis.readFully(id);
			byte level = dis.readByte();
			String name = dis.readUTF();
			byte lapCount = dis.readByte();
			byte pass = dis.readByte();
			byte rankRequired = dis.readByte();
			byte levelOverride = dis.readByte();
			int requiredScore = dis.readInt();

			CarRecord car = new CarRecord(level, name, lapCount, pass,
					rankRequired, id);

			car.mode = levelOverride;

			car.threshold = requiredScore;

			levels.addElement(car);
		}

		if (selectedLevel == null) {
			selectedLevel = (CarRecord) levels.elementAt(0);
		}

		// Must run after levels is filled, because race times are assigned by position in that
		// list.
		loadRaceTimes();
	}

	public static CarRecord findLevel(String id) {
		for (int i = 0; i < levels.size(); i++) {
			CarRecord erec = (CarRecord) levels.elementAt(i);
			if (erec.name.equals(id)) {
				return erec;
			}
		}
		return null;
	}

	// Request a background redraw when the canvas is shown again
    public void showNotify() {
        GameScreen.needsBgRedraw = true;
    }

    // Pause when the canvas is hidden while a game is running
    public void hideNotify() {
		// Pauses only while a game instance exists. Otherwise the menus keep running.
		if(GameScreen.instance != null) paused = true;
    }
	
	public void switchScreen(int screen) {
        // The old screen is cleared before it is replaced.
        currentScreen.reset();

        try {
			if(screen == 0) currentScreen = new MessageScreen(14);
			else currentScreen = new MessageScreen(13);

            display.setCurrent(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void loadRaceTimes() {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("raceTimes", true);
			if(recordStore.getNumRecords() == 0) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);

				// A new store gets one entry per level holding the maximum time (3599999 ms,
				// "59:59:99") and "-" as the holder.
				dos.writeByte(levels.size());
				for(int i = 0; i < levels.size(); i++) {
					CarRecord car = (CarRecord)levels.elementAt(i);

					final int lapMax = 3599999;

					car.bestScore = car.bestTime = lapMax;

					car.bestScoreName = car.bestName = "-";

					dos.writeUTF(car.name);
					dos.writeLong(lapMax);
					dos.writeUTF("-");
					dos.writeLong(lapMax);
					dos.writeUTF("-");
				}
				byte[] dat = baos.toByteArray();

				recordStore.addRecord(dat, 0, dat.length);
			} else {
				byte[] data = recordStore.getRecord(recordStore.getNextRecordID() - 1);
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

				dis.readByte();
				// Entries are matched by position and the stored name is skipped. The count byte
				// is read but the loop uses the current level count.
				for(int i = 0; i < levels.size(); i++){
					dis.readUTF();
					long firstTime = dis.readLong();
					String firstHolder = dis.readUTF();
					long secondTime = dis.readLong();
					String secondHolder = dis.readUTF();

					CarRecord car = (CarRecord)levels.elementAt(i);

					car.bestTime = firstTime;
					car.bestName = firstHolder;

					car.bestScore = secondTime;
					car.bestScoreName = secondHolder;
				}

				dis.close();
				dis = null;
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if(recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch(Exception e2) {}
		}
	}
}
