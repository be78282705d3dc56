/*
 * Runs the game's canvas: it builds three bitmap fonts from character sets and width tables, and
 * switches between fourteen screen slots. It also keeps a five-entry high score table and a
 * nine-byte stage record in named Storage stores. init loads the scores before the scene is set,
 * and setScene releases the outgoing screen and shows the target one. sceneLock changes whether
 * slots are cleared or filled during a switch.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.midlet.MIDlet;

public final class GameManager extends BaseCanvas {

    /**
     * sceneLock 1 keeps the outgoing screen object in its slot. With sceneLock 2 no screen is
     * created, so the target slot must already hold one before show is called on it.
     */
    private byte sceneLock = 0;
    public static final char[] upperChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,/?;'!- ".toCharArray();
    public static final byte[] upperWidths = decodeDigits("8:9999:98996;:8:9:87:8;9899999998:9:558773877");


    public static final char[] symbolChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!\"#$%&'()*+,-./:;<=>[\\]^_{|}~? ".toCharArray();
    public static final byte[] symbolWidths = decodeDigits("666665663463966665556696668898779836879897988789;988757777777736:9=9355;938373368647468535884");
    public static final char[] digitChars = "0123456789m-".toCharArray();
    public static final byte[] digitWidths = decodeDigits("868888888886");
    public static BitmapFont menuFont, textFont, digitFont;

    public byte maxScores = 5;
    /**
     * The default table is ordered from highest to lowest, and entry i is stored as record i + 1
     * of "HighScore".
     */
    public short[] scoreValues = new short[]{5000, 4000, 3500, 3000, 2500};
    public String[] scoreNames = new String[]{"ALPHA", "BRAVO", "DELTA", "SIGMA", "OMEGA"};
    public static int score;
    public static byte previousScene = 0;


    public GameManager(MIDlet midlet, byte initialScene, final short spriteCacheSize, final short soundCacheSize) {
        super(midlet, spriteCacheSize, soundCacheSize);
        init();

        // Fourteen slots cover scene indexes 0 to 13, the full range handled by setScene.
        this.scenes = new Screen[14];

        menuFont = new BitmapFont((short)78, upperWidths, (byte)20, upperChars);
        textFont = new BitmapFont((short)79, symbolWidths, (byte)8, symbolChars);
        digitFont = new BitmapFont((short)51, digitWidths, (byte)9, digitChars);
        menuFont.setSpacing(1);
        setFrameDelay(80);
        setScene(initialScene);
        getRenderer().setCacheEnabled(true);
    }


    public final synchronized void setScene(byte targetScene) {
          // previousScene records the outgoing index before sceneIndex changes.
          previousScene = this.sceneIndex;

        if (scenes[this.sceneIndex] != null) {
            scenes[this.sceneIndex].release();
        }


        if (sceneLock != 1) {
            scenes[this.sceneIndex] = null;
        }

        this.sceneIndex = targetScene;

        if (sceneLock != 2) {
            switch (targetScene) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 12:
                case 13:
                    // Menu scenes reuse an existing screen object, but scene 11 always gets a
                    // fresh GameScreen.
                    if (scenes[targetScene] == null) {
                        scenes[targetScene] = new MenuScreen(this);
                    } else {
                        ((MenuScreen)scenes[targetScene]).show();
                    }

                    break;

                case 11:
                    scenes[targetScene] = new GameScreen(this);
                    break;
            }
        }

        scenes[targetScene].show();
    }


    public final void setLock(final byte setting) {
        sceneLock = setting;
    }

    public final int getLock() {
        return sceneLock;
    }


    public final void init() { // Loads the high score table
        loadScores();
    }


    private void loadScores() {
        if (Storage.exists("HighScore")) {

            for (int i = 0; i < maxScores; i++) {
                try {
                    // A record that fails to read leaves that entry at its default value.
                    DataInputStream input = new DataInputStream(new ByteArrayInputStream(Storage.read("HighScore", i + 1)));
                    scoreNames[i] = input.readUTF();
                    scoreValues[i] = input.readShort();
                } catch (Exception ex) {
                }
            }
        } else {
            // The defaults are appended in table order, because the later reads and writes address
            // entry i as record i + 1.
            Storage.create("HighScore");

            for (int i = 0; i < maxScores; i++) {
                try {

                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    DataOutputStream output = new DataOutputStream(data);
                    output.writeUTF(scoreNames[i]);
                    output.writeShort(scoreValues[i]);
                    Storage.append("HighScore", data.toByteArray());

                    data.close();
                    output.flush();
                } catch (Exception ex) {
                }
            }
        }
    }


    public final boolean isHighScore() {
        // A score equal to the last entry qualifies, so with the default table 2500 counts as a
        // high score.
        return score >= scoreValues[maxScores - 1];
    }


    public final boolean addHighScore(String name) {
        if (isHighScore()) {
            int scoreID = 0;

            while (score < scoreValues[scoreID]) scoreID++;
            // Entries are shifted from the bottom up and each one is rewritten to storage. For
            // example, 3200 against the default table gives scoreID 3: entry 4 becomes SIGMA 3000,
            // entry 3 becomes the new name with 3200, and OMEGA 2500 drops off.
            for (int i = maxScores - 1; i >= scoreID; i--) {
                try {
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    DataOutputStream output = new DataOutputStream(data);

                    if (i != scoreID) {
                        scoreValues[i] = scoreValues[i - 1];
                        scoreNames[i] = scoreNames[i - 1];
                    } else {
                        // The score is narrowed to a short, so values above 32767 wrap.
                        scoreValues[i] = (short) score;
                        scoreNames[i] = name;
                    }

                    output.writeUTF(scoreNames[i]);
                    output.writeShort(scoreValues[i]);
                    Storage.write("HighScore", i + 1, data.toByteArray());

                    data.close();
                    output.flush();
                } catch (Exception ex) {
                }
            }
            return true;

        } else {
            return false;
        }
    }


    public static final byte[] decodeDigits(final String source) {
        byte[] numbers = new byte[source.length()];

        // The loop counts down from the end, and the decoding happens in the update clause. Each
        // byte is the character's code minus '0', so '0' to '9' give 0 to 9 and later characters
        // give larger values.
        for (int i = source.length(); --i >= 0; numbers[i] = (byte) (source.charAt(i) - '0')) {
        }

        return numbers;
    }


    public static final byte[] loadStage() {
        // Nine default bytes are used when the store is missing, or for any bytes left after a
        // read fails partway.
        byte[] data = new byte[]{0, 1, 1, 1, 1, 1, 1, 1, 1};
        if (Storage.exists("Stage")) {

            try {
                DataInputStream input = new DataInputStream(new ByteArrayInputStream(Storage.read("Stage", 1)));

                for (int i = 0; i < data.length; i++)
                    data[i] = input.readByte();
            } catch (Exception ex) {
            }
        } else {
            // A new store gets the defaults as its single record 1.
            Storage.create("Stage");
            try {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                DataOutputStream stream = new DataOutputStream(output);

                for (int i = 0; i < data.length; i++)
                    stream.writeByte(data[i]);

                Storage.append("Stage", output.toByteArray());
                output.close();
                stream.flush();
            } catch (Exception ex) {
            }
        }

        return data;
    }


    public static final void saveStage(byte[] data) {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(output);
            for (int i = 0; i < data.length; i++) {
                stream.writeByte(data[i]);
            }
            // Overwrites record 1, the only record that loadStage reads.
            Storage.write("Stage", 1, output.toByteArray());
            output.close();
            stream.flush();

        } catch (Exception ex) {
        }

    }
}
