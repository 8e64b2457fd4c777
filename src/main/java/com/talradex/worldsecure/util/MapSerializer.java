package com.talradex.worldsecure.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Map;

/**
 * Reads back a map that was written to a file with Java serialization.
 */
public class MapSerializer {

    /**
     * Returns null when the file does not exist or cannot be read as a map.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> loadMap(File file) {
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (Map<String, Object>) in.readObject();
        } catch (Exception e) {
            return null;
        }
    }
}
