package valvito;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Each setting is one int in its own record of the "setting" store. The record ID is the slot
 * number, 1 to 7.
 */
class GameSettings {

    private static final int slotUnlockedLevel = 5;
    private static final int slotHighScore = 6;
    private static final int slotBestTime = 7;
    private static final int slotSound = 3;
    private static final int slotMusic = 1;
    private static final int slotEffects = 4;
    private static final int slotHints = 2;
    public int unlockedLevel;
    public boolean soundEnabled;
    /**
     * Field initializers run before the constructor body, so these two flags are read from the
     * store before the others.
     */
    public boolean musicEnabled = loadMusicEnabled();
    public boolean effectsEnabled;
    public boolean hintsEnabled = loadHintsEnabled();
    public int currentLevel;
    public int bestTime;
    public int highScore;
    public String bestTimeText;
    private static RecordStore recordStore = null;
    public int pointsPerLevel;

    public GameSettings() {
        soundEnabled = loadSoundEnabled();
        effectsEnabled = loadEffectsEnabled();
        unlockedLevel = loadUnlockedLevel();
        // These stay as defaults until reloadSettings reads the stored score and time.
        highScore = 500;
        bestTimeText = "59:99";
        currentLevel = 1;
        pointsPerLevel = 200;
    }

    public void reloadSettings() {
        unlockedLevel = loadUnlockedLevel();
        highScore = loadHighScore();
        bestTime = loadBestTime();
        bestTimeText = formatBestTime();
        System.gc();
    }

    static int loadUnlockedLevel() {
        return readSlot(slotUnlockedLevel);
    }

    static int loadHighScore() {
        int result = readSlot(slotHighScore);
        return result;
    }

    static int loadBestTime() {
        int result = readSlot(slotBestTime);
        return result;
    }

    /**
     * Reads the time from the store again rather than using bestTime, and formats seconds as m:ss.
     * Example: 125 becomes "2:05".
     */
    static String formatBestTime() {
        String best = "";
        int time = loadBestTime();
        if (time % 60 < 10) {
            best = time / 60 + ":0" + time % 60;
        } else {
            best = time / 60 + ":" + time % 60;
        }
        return best;
    }

    static boolean loadSoundEnabled() {
        int result = readSlot(slotSound);
        return result == 1 ? true : false;
    }

    static boolean loadMusicEnabled() {
        int result = readSlot(slotMusic);
        return result == 1 ? true : false;
    }

    static boolean loadEffectsEnabled() {
        int result = readSlot(slotEffects);
        return result == 1 ? true : false;
    }

    static boolean loadHintsEnabled() {
        int result = readSlot(slotHints);
        return result == 1 ? true : false;
    }

    /**
     * Returns 1 when the store has no records or a read fails, so flags default to on and the
     * unlocked level to 1. The store is opened and closed on every call.
     */
    private static int readSlot(int index) {
        int result = 1;
        try {
            recordStore = RecordStore.openRecordStore("setting", true);
            if (recordStore.getNumRecords() > 0) {
                byte[] rec = new byte[recordStore.getRecordSize(index)];
                recordStore.getRecord(index, rec, 0);
                ByteArrayInputStream bais = new ByteArrayInputStream(rec);
                DataInputStream dis = new DataInputStream(bais);
                result = dis.readInt();
                dis.close();
                bais.close();
            }
            recordStore.closeRecordStore();
        } catch (RecordStoreException rsee) {
            rsee.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return result;
    }

    /**
     * Stored as 1 or 0 because the load methods treat only 1 as enabled.
     */
    public void setSoundEnabled(boolean flag) {
        this.soundEnabled = flag;
        if (flag) {
            saveSoundFlag(1);
        } else {
            saveSoundFlag(0);
        }
    }

    static void saveUnlockedLevel(int flag) {
        writeSlot(slotUnlockedLevel, flag);
    }

    static void saveHighScore(int flag) {
        writeSlot(slotHighScore, flag);
    }

    static void saveBestTime(int flag) {
        writeSlot(slotBestTime, flag);
    }

    public void setMusicEnabled(boolean flag) {
        this.musicEnabled = flag;
        if (flag) {
            saveMusicFlag(1);
        } else {
            saveMusicFlag(0);
        }
    }

    public void setEffectsEnabled(boolean flag) {
        this.effectsEnabled = flag;
        if (flag) {
            saveEffectsFlag(1);
        } else {
            saveEffectsFlag(0);
        }
    }

    static void saveSoundFlag(int flag) {
        writeSlot(slotSound, flag);
    }

    static void saveMusicFlag(int flag) {
        writeSlot(slotMusic, flag);
    }

    static void saveEffectsFlag(int flag) {
        writeSlot(slotEffects, flag);
    }

    static void saveHintsFlag(int flag) {
        writeSlot(slotHints, flag);
    }

    /**
     * While the store has fewer than seven records, the missing slots are added holding 1, as
     * readSlot reads an empty store. Then only the record with ID index is replaced.
     */
    private static void writeSlot(int index, int flag) {
        try {
            recordStore = RecordStore.openRecordStore("setting", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(flag);
            dos.flush();
            byte[] data = baos.toByteArray();
            while (recordStore.getNumRecords() < 7) {
                recordStore.addRecord(new byte[] {0, 0, 0, 1}, 0, 4);
            }
            recordStore.setRecord(index, data, 0, data.length);
            dos.close();
            baos.close();
            recordStore.closeRecordStore();
        } catch (RecordStoreFullException rsfe) {
            rsfe.printStackTrace();
        } catch (RecordStoreException rsee) {
            rsee.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setHintsEnabled(boolean flag) {
        this.hintsEnabled = flag;
        if (flag) {
            saveHintsFlag(1);
        } else {
            saveHintsFlag(0);
        }
    }
}
