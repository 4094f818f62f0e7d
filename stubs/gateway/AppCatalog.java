// Part of the stand-in gateway (see StandInGateway): the apps it offers, one folder each under
// the apps folder, with an app.properties metadata file. The zip of a folder (metadata left out)
// is built the same way every time, so its MD5 stays what the app list announced.
package gateway;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class AppCatalog {
    static final String METADATA = "app.properties";
    private static final String NAME_CHARS = "[A-Za-z0-9._-]+";

    private final File mDir;

    AppCatalog(File dir) {
        mDir = dir;
    }

    List<String> names() {
        List<String> names = new ArrayList<String>();
        String[] list = mDir.list();
        if (list != null) {
            Arrays.sort(list);
            for (String n : list) {
                if (isApp(n)) {
                    names.add(n);
                }
            }
        }
        return names;
    }

    boolean isApp(String name) {
        return name != null && name.matches(NAME_CHARS) && !name.startsWith(".")
                && new File(new File(mDir, name), METADATA).isFile();
    }

    /** The list entry of one app, as the app's AppDataModel reads it. */
    Map<String, Object> entry(String name, String baseUrl) throws IOException {
        Properties p = new Properties();
        try (Reader r = new InputStreamReader(new FileInputStream(new File(new File(mDir, name), METADATA)),
                StandardCharsets.UTF_8)) {
            p.load(r);
        }
        Map<String, Object> e = new LinkedHashMap<String, Object>();
        e.put("name", name);
        e.put("displayName", p.getProperty("displayName", name));
        e.put("description", p.getProperty("description", ""));
        e.put("type", p.getProperty("type", "app"));
        e.put("version", p.getProperty("version", "1.0.0"));
        e.put("releaseNumber", Long.parseLong(p.getProperty("releaseNumber", "1")));
        e.put("icon", baseUrl + "/" + name + "/icon.png");
        e.put("mobileZipChecksum", md5Hex(zip(name)));
        e.put("deploymentState", "DEPLOYED");
        e.put("isEnabled", Boolean.valueOf(p.getProperty("isEnabled", "true")));
        e.put("isInstalled", Boolean.valueOf(p.getProperty("isInstalled", "true")));
        e.put("deleted", Boolean.FALSE);
        e.put("mobileAvailable", Boolean.TRUE);
        e.put("webAvailable", Boolean.FALSE);
        e.put("availableOffline", Boolean.valueOf(p.getProperty("availableOffline", "false")));
        e.put("isForAllRuntimes", Boolean.TRUE);
        e.put("isForEveryone", Boolean.TRUE);
        e.put("minimumClientVersion", -1);
        return e;
    }

    /** The app folder zipped: files only, sorted by path, fixed times, metadata file left out. */
    byte[] zip(String name) throws IOException {
        File root = new File(mDir, name);
        List<String> paths = new ArrayList<String>();
        collect(root, "", paths);
        Collections.sort(paths);
        // DOS time fields of 1980-02-01 00:00 whatever the time zone
        long fixed = new GregorianCalendar(1980, 1, 1).getTimeInMillis();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            for (String path : paths) {
                ZipEntry ze = new ZipEntry(path);
                ze.setTime(fixed);
                z.putNextEntry(ze);
                z.write(Files.readAllBytes(new File(root, path).toPath()));
                z.closeEntry();
            }
        }
        return out.toByteArray();
    }

    private static void collect(File dir, String prefix, List<String> out) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            String path = prefix + f.getName();
            if (f.isDirectory()) {
                collect(f, path + "/", out);
            } else if (!path.equals(METADATA)) {
                out.add(path);
            }
        }
    }

    File icon(String name) {
        return new File(new File(mDir, name), "icon.png");
    }

    static String md5Hex(byte[] data) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(data)) {
                b.append(String.format("%02x", x & 0xff));
            }
            return b.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) >= 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
