/*
 * Holds localized string arrays read from a binary resource and keyed by id. loadBundle must run
 * before the getters, which return null for an unknown id. Placeholders of the form ${name} are
 * filled in two passes: from MIDlet application properties while loading, and from caller-supplied
 * key/value pairs in getFormattedStrings, which builds a new array and leaves the stored one
 * unchanged.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class StringBundle {
    
    /**
     * Maps each id to its String[]; a later entry with the same id replaces the earlier one.
     */
    private Hashtable entries;
    
    /**
     * Shared scratch buffer, reset at the start of every substitution.
     */
    private StringBuffer buffer;
    
    public StringBundle() {
        entries = new Hashtable();
        buffer = new StringBuffer(10);
    }
    
    public boolean loadBundle(MIDlet midlet, String filename) throws IOException {
        InputStream is = getClass().getResourceAsStream(filename);
        if (is == null) {
            return false;
        }
        DataInputStream dis = new DataInputStream(is);
        
        // Resource layout: an int entry count, then per entry a UTF id, an int string count and
        // that many UTF strings.
        int nEntries = dis.readInt();
        String[] array = null;
        for (int i = 0; i < nEntries; i++) {
            String entry = dis.readUTF();
            array = new String[dis.readInt()];
            for (int j = 0; j < array.length; j++) {
                // Only MIDlet properties are substituted here; other placeholders stay in place
                // for getFormattedStrings.
                array[j] = substitutePlaceholders(dis.readUTF(), midlet, null, null);
            }

            entries.put(entry, array);
        }
        dis.close();
        return true;
    }
    
    public String[] getStrings(String id) {
        // Returns the stored array itself, not a copy.
        return (String[])entries.get(id);
    }
    
    public String[] getFormattedStrings(String id, String[] keys, String[] values) {
        String[] strs = (String[])entries.get(id);
        if (strs != null) {
            String[] result = new String[strs.length];
            for (int i = 0; i < strs.length; i++) {
                result[i] = substitutePlaceholders(strs[i], null, keys, values);
            } 
            return result;
        } else {
            return null;
        }
    }
    
    /**
     * Replaces each ${name} with the MIDlet property or the given value of that name;
     * unknown names are left in place.
     */
    private String substitutePlaceholders(String template, MIDlet midlet, String[] keys, String[] values) {
        buffer.setLength(0);
        int idxOpen = -1, idxClose = -1;
        int offset = 0;
        // Example: "Lang ${app.locale}." with keys {"app.locale"} and values {"de"} yields "Lang
        // de."; an application property of the same name would take precedence.
        while ((idxOpen = template.indexOf("${", offset)) != -1) {
            buffer.append(template.substring(offset, idxOpen));
            
            idxClose = template.indexOf("}", idxOpen);
            if (idxClose != -1) {
                String attrName = template.substring(idxOpen + 2, idxClose);
                if ((midlet != null && midlet.getAppProperty(attrName) != null) ||
                        indexOfKey(keys, attrName) != -1) {
                    if (midlet != null && midlet.getAppProperty(attrName) != null) {
                        buffer.append(midlet.getAppProperty(attrName));
                    } else if (indexOfKey(keys, attrName) != -1) {
                        buffer.append(values[indexOfKey(keys, attrName)]);
                    }
                } else {
                    // Unknown names are copied back verbatim, braces included.
                    buffer.append(template.substring(idxOpen, idxClose + 1));
                }
            } else {
                // An opening ${ without a closing brace ends the scan; the rest, from ${ on, is
                // appended unchanged.
                offset = idxOpen;
                break;
            }
            offset = idxClose + 1;
        }
        buffer.append(template.substring(offset));
        return buffer.toString();
    }
    
    /**
     * Linear search returning the first matching index, or -1 when the array is null or has no
     * match.
     */
    private int indexOfKey(String[] hay, String needle) {
        if (hay != null) {
            for (int i = 0; i < hay.length; i++) {
                if (hay[i].equals(needle)) {
                    return i;
                }
            }
        } else {
            return -1;
        }
        return -1;
    }
}
