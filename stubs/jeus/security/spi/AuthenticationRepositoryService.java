// Stand-in for the host security service's user repository: a plain user list in the server's configuration folder.
package jeus.security.spi;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import jeus.util.server.JeusEnvironment;

/**
 * Users come from a properties file, one user a line: {@code user=password,role1,role2}. The
 * password is the text before the first comma (so it holds no comma); the roles are the
 * application role names the user is in. The file is the system property
 * {@code jeus.security.users} if set, otherwise {@code users.properties} in the servlet
 * configuration folder. It is read again when it changes; without it no user exists.
 */
public final class AuthenticationRepositoryService {
    private static final String USERS_FILE_PROPERTY = "jeus.security.users";
    private static final String USERS_FILE_NAME = "users.properties";

    private static File loadedFile;
    private static long loadedStamp = -1;
    private static Map<String, String[]> users = Collections.emptyMap();

    private AuthenticationRepositoryService() {
    }

    public static boolean userExist(String user) {
        return user != null && getUsers().containsKey(user);
    }

    /** Compares in constant time. */
    public static boolean authenticate(String user, String password) {
        String stored = getPassword(user);
        return stored != null && password != null
                && MessageDigest.isEqual(stored.getBytes(UTF_8),
                password.getBytes(UTF_8));
    }

    /** The stored password, or null for an unknown user. */
    public static String getPassword(String user) {
        String[] entry = user == null ? null : getUsers().get(user);
        return entry == null ? null : entry[0];
    }

    public static Set<String> getRoles(String user) {
        String[] entry = user == null ? null : getUsers().get(user);
        if (entry == null) {
            return Collections.emptySet();
        }
        return new LinkedHashSet<>(Arrays.asList(entry).subList(1, entry.length));
    }

    private static synchronized Map<String, String[]> getUsers() {
        File file = usersFile();
        long stamp = file == null || !file.isFile() ? -1 : file.lastModified();
        if (!Objects.equals(file, loadedFile) || stamp != loadedStamp) {
            users = stamp < 0 ? Collections.emptyMap() : read(file);
            loadedFile = file;
            loadedStamp = stamp;
        }
        return users;
    }

    private static Map<String, String[]> read(File file) {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(file.toPath())) {
            properties.load(in);
        } catch (IOException e) {
            return Collections.emptyMap();
        }
        Map<String, String[]> result = new HashMap<>();
        for (String user : properties.stringPropertyNames()) {
            String[] fields = properties.getProperty(user).split(",");
            for (int i = 1; i < fields.length; i++) {
                fields[i] = fields[i].trim();
            }
            result.put(user.trim(), fields);
        }
        return result;
    }

    private static File usersFile() {
        String path = System.getProperty(USERS_FILE_PROPERTY);
        if (path != null) {
            return new File(path);
        }
        try {
            String dir = JeusEnvironment.currentDomain().getServletDirPath();
            return dir == null ? null : new File(dir, USERS_FILE_NAME);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
