/*
 * Keeps up to five scores in an array sorted best first and mirrors them into record 1 of the
 * "highscores" record store. The constructor opens or creates the store and fills the array from
 * that record. isHighscore checks a score against the lowest place. addScore slots a score in by
 * shifting lower entries down, then serializes the leading non-null entries and writes the whole
 * record back. Store and I/O failures are only printed, so the in-memory table has already changed
 * even when saving fails.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The best scores, best first, kept in one record of a record store so that they survive a
 * restart of the MIDlet.
 */
public class HighscoreTable {
    
    private static final String STORE = "highscores";
    
    /**
     * Entry 0 is the top score. Places that are not taken yet are null.
     */
    public Highscore[] entries = new Highscore[5];

    public HighscoreTable() {
        try {
            // Passing true creates the store on first run, so a fresh device starts with an empty
            // table.
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            if (rs.getNumRecords() > 0) {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                // Each entry is a UTF name followed by a two-byte score; reading stops when the
                // record's bytes run out, so places not stored stay null.
                for (int i = 0; dis.available() > 0; i++) {
                    entries[i] = new Highscore(dis.readUTF(), dis.readShort());
                }
            }
            rs.closeRecordStore();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
        }
    }
    
    /**
     * A score ranks while a place is free, or when it beats the last one.
     */
    public boolean isHighscore(short score) {
        Highscore last = entries[entries.length - 1];
        return last == null || score > last.score;
    }
    
    /**
     * Puts the score in its place, moving the lower ones down, and stores the table.
     */
    public void addScore(String name, short score) {
        int i = entries.length - 1;
        // Walks up from the last place while the place above is empty or strictly lower. With 50
        // and 40 stored, adding 45 moves 40 to place 2 and puts 45 in place 1. An equal score
        // stays below the older one, and a full table loses its last entry.
        while (i > 0 && (entries[i - 1] == null || entries[i - 1].score < score)) {
            entries[i] = entries[i - 1];
            i--;
        }
        entries[i] = new Highscore(name, score);
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            for (i = 0; i < entries.length && entries[i] != null; i++) {
                dos.writeUTF(entries[i].name);
                dos.writeShort(entries[i].score);
            }
            byte[] data = bos.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            // The first addRecord gets record ID 1, the ID that the constructor reads and the else
            // branch overwrites.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
        }
    }
}
