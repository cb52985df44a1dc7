/*
 * Keeps game options and records in the record store "setting", one four-byte int per record. IDs
 * 1 to 4 hold the music, vibration, backlight and time-out flags as 1 or 0, and IDs 5 to 7 hold
 * the top level, fewest presses and best time in seconds. Every load or save opens the store,
 * works on one record and closes it again. The public fields mirror these values for the rest of
 * the game; the set methods change a field and store it, while the static save methods write only
 * the store.
 */
package valvito;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

class GameSettings {

    private static final int slotTopLevel = 5;
    private static final int slotFewestPresses = 6;
    private static final int slotBestTime = 7;
    private static final int slotBacklight = 3;
    private static final int slotMusic = 1;
    private static final int slotTimeOut = 4;
    private static final int slotVibration = 2;
    public int topLevel;
    public boolean backlightEnabled;
    /**
     * These two initializers read the store before the constructor body runs.
     */
    public boolean musicEnabled = loadMusicEnabled();
    public boolean timeOutEnabled;
    public boolean vibrationEnabled = loadVibrationEnabled();
    public int currentLevel;
    public int bestTime;
    public int fewestPresses;
    public String bestTimeText;
    private static RecordStore recordStore = null;
    public int ticksPerLevel;

    public GameSettings() {
        backlightEnabled = loadBacklightEnabled();
        timeOutEnabled = loadTimeOutEnabled();
        topLevel = loadTopLevel();
        // These stay as defaults until reloadSettings reads the stored presses and time.
        fewestPresses = 500;
        bestTimeText = "59:99";
        currentLevel = 1;
        // GameScreen multiplies this by the level number, so each level adds 200 ticks of 100 ms,
        // or 20 s.
        ticksPerLevel = 200;
    }

    public void reloadSettings() {
        topLevel = loadTopLevel();
        fewestPresses = loadFewestPresses();
        bestTime = loadBestTime();
        // Built from a fresh read of the store, not from bestTime.
        bestTimeText = formatBestTime();
        System.gc();
    }

    static int loadTopLevel() {
        return readSlot(slotTopLevel);
    }

    static int loadFewestPresses() {
        return readSlot(slotFewestPresses);
    }

    static int loadBestTime() {
        return readSlot(slotBestTime);
    }

    /**
     * Formats the stored seconds as m:ss; for example, 125 becomes 2:05.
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

    static boolean loadBacklightEnabled() {
        return readSlot(slotBacklight) == 1;
    }

    static boolean loadMusicEnabled() {
        return readSlot(slotMusic) == 1;
    }

    static boolean loadTimeOutEnabled() {
        return readSlot(slotTimeOut) == 1;
    }

    static boolean loadVibrationEnabled() {
        return readSlot(slotVibration) == 1;
    }

    /**
     * Returns 1 when the store has no records or a read fails, so flags default to on and the
     * top level to 1. The store is opened and closed on every call.
     */
    private static int readSlot(int index) {
        int result = 1;
        try {
            recordStore = RecordStore.openRecordStore("setting", true);
            if (recordStore.getNumRecords() > 0) {
                // Record IDs start at 1, so a slot number is used directly as the record ID.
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

    public void setBacklightEnabled(boolean flag) {
        this.backlightEnabled = flag;
        // Stored as 1 or 0, because the load methods treat only 1 as on.
        if (flag) {
            saveBacklightFlag(1);
        } else {
            saveBacklightFlag(0);
        }
    }

    static void saveTopLevel(int level) {
        writeSlot(slotTopLevel, level);
    }

    static void saveFewestPresses(int presses) {
        writeSlot(slotFewestPresses, presses);
    }

    static void saveBestTime(int seconds) {
        writeSlot(slotBestTime, seconds);
    }

    public void setMusicEnabled(boolean flag) {
        this.musicEnabled = flag;
        if (flag) {
            saveMusicFlag(1);
        } else {
            saveMusicFlag(0);
        }
    }

    public void setTimeOutEnabled(boolean flag) {
        this.timeOutEnabled = flag;
        if (flag) {
            saveTimeOutFlag(1);
        } else {
            saveTimeOutFlag(0);
        }
    }

    static void saveBacklightFlag(int flag) {
        writeSlot(slotBacklight, flag);
    }

    static void saveMusicFlag(int flag) {
        writeSlot(slotMusic, flag);
    }

    static void saveTimeOutFlag(int flag) {
        writeSlot(slotTimeOut, flag);
    }

    static void saveVibrationFlag(int flag) {
        writeSlot(slotVibration, flag);
    }

    /**
     * While the store has fewer than seven records, the missing slots are added holding 1, as
     * readSlot reads an empty store. Then only the record with ID index is replaced.
     */
    private static void writeSlot(int index, int value) {
        try {
            recordStore = RecordStore.openRecordStore("setting", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // The int is written as four big-endian bytes, the layout that readSlot reads back
            // with readInt.
            dos.writeInt(value);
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

    public void setVibrationEnabled(boolean flag) {
        this.vibrationEnabled = flag;
        if (flag) {
            saveVibrationFlag(1);
        } else {
            saveVibrationFlag(0);
        }
    }
}
