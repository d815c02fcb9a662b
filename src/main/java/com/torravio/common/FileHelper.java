package com.torravio.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Lectura de archivos de texto.
 */
public final class FileHelper {

    private FileHelper() {
    }

    public static String readStream(InputStream in) throws IOException {
        try (InputStream input = in) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * A path that is not a file of the working folder is looked up on the classpath, so a shipped
     * file is found wherever the program is started.
     */
    public static String readFile(String path) throws IOException {
        File file = new File(path);
        if (file.isFile()) {
            return readStream(new FileInputStream(file));
        }
        InputStream in = FileHelper.class.getClassLoader().getResourceAsStream(path);
        if (in == null) {
            throw new IOException("NO EXISTE EL ARCHIVO " + path);
        }
        return readStream(in);
    }
}
