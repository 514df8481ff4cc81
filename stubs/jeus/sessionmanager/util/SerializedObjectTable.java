// Stand-in for the host session manager's table of serialized objects: keeps named values as bytes across a class loader change and reads them back through the new loader.
package jeus.sessionmanager.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SerializedObjectTable {
    private static final Logger logger = Logger.getLogger("jeus.sessionmanager");
    private final Map<String, byte[]> table = new LinkedHashMap<>();

    private SerializedObjectTable() {
    }

    /** A new, empty table kept in memory. */
    public static SerializedObjectTable getSerializedObjectTable(boolean inMemory) {
        return new SerializedObjectTable();
    }

    /**
     * Serializes the values that can be and returns their names; the others are left out (a
     * value whose serialization fails is logged).
     */
    public synchronized List<String> serialize(Map<String, Object> values) {
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (!(e.getValue() instanceof Serializable)) {
                continue;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(e.getValue());
            } catch (IOException ex) {
                logger.log(Level.WARNING, e.getKey(), ex);
                continue;
            }
            table.put(e.getKey(), bytes.toByteArray());
            names.add(e.getKey());
        }
        return names;
    }

    /** Reads every value back into the map through the loader and empties the table. */
    public synchronized void deserialize(Map<String, Object> values, final ClassLoader loader) {
        for (Map.Entry<String, byte[]> e : table.entrySet()) {
            try (ObjectInputStream in = new LoaderObjectInputStream(new ByteArrayInputStream(e.getValue()), loader)) {
                values.put(e.getKey(), in.readObject());
            } catch (IOException | ClassNotFoundException ex) {
                logger.log(Level.WARNING, e.getKey(), ex);
            }
        }
        table.clear();
    }

    private static final class LoaderObjectInputStream extends ObjectInputStream {
        private final ClassLoader loader;

        LoaderObjectInputStream(InputStream in, ClassLoader loader) throws IOException {
            super(in);
            this.loader = loader;
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            try {
                return Class.forName(desc.getName(), false, loader);
            } catch (ClassNotFoundException e) {
                return super.resolveClass(desc);
            }
        }
    }
}
