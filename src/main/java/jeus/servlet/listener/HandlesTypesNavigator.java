/*
 * Finds the application classes that match a set of @HandlesTypes target classes and loads them.
 * The constructor keys each target by its ASM type descriptor. navigateClass is then called once
 * per class entry of an archive: it parses the entry's bytes through a HandlesTypesClassVisitor
 * and records the loaded class under every target type it matched. Match results are cached by
 * entry name across calls, and getClassToRealClassesMap hands out the accumulated result.
 */
package jeus.servlet.listener;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import jeus.deploy.archivist.AbstractArchive;
import jeus.servlet.ServletLoggers;
import jeus.servlet.loader.ContextLoader;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.thirdparty.asm72.ClassReader;
import jeus.thirdparty.asm72.Type;
import jeus.util.logging.JeusLogger;

public class HandlesTypesNavigator {
    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.listener");
    /**
     * Keys are JVM descriptors such as "Lcom/acme/Plugin;", so type names read from class bytes
     * can be looked up without loading anything.
     */
    private final Map<String, Class> asmDescriptorToClassMap = new HashMap<String, Class>();
    /**
     * Maps an entry name to the target types it matched; only non-empty results are stored.
     */
    private final Map<String, Set<Class>> handlesTypesClassEntryMap = new HashMap<String, Set<Class>>();
    /**
     * Checked before any parsing; this class only reads it and passes it on to the visitor.
     */
    private final Set<String> nonHandlesTypesClassEntryList = new HashSet<String>();

    private final List<AbstractArchive> webArchivesOfStandardLocations;
    private final ContextLoader contextLoader;

    private final Map<Class, Collection<Class<?>>> classToRealClassesMap = new HashMap<Class, Collection<Class<?>>>();

    public HandlesTypesNavigator(Set<Class> handlesTypesClasses, List<AbstractArchive> webArchivesOfStandardLocations, ContextLoader contextLoader) {
        this.webArchivesOfStandardLocations = webArchivesOfStandardLocations;
        this.contextLoader = contextLoader;

        Type type;
        for (Class clazz : handlesTypesClasses) {
            type = Type.getType(clazz);
            asmDescriptorToClassMap.put(type.getDescriptor(), clazz);
        }
    }

    /**
     * Exceptions, including a class that fails to load, are logged and the entry is skipped with
     * nothing recorded.
     */
    public void navigateClass(String classEntry, AbstractArchive archive) {
        if (nonHandlesTypesClassEntryList.contains(classEntry)){
            return;
        }
        
        Set<Class> matchedHandlesTypes;
        try {
            boolean needToLoadClass;

            // A cached entry skips reparsing, but its class is still loaded and recorded again;
            // the HashSet below absorbs the duplicate.
            if (handlesTypesClassEntryMap.containsKey(classEntry)) {
                needToLoadClass = true;
                matchedHandlesTypes = handlesTypesClassEntryMap.get(classEntry);
            } else {
                matchedHandlesTypes = getMatchedHandlesTypes(webArchivesOfStandardLocations, archive, classEntry,
                        asmDescriptorToClassMap, handlesTypesClassEntryMap, nonHandlesTypesClassEntryList);
                needToLoadClass = !matchedHandlesTypes.isEmpty();
                if (needToLoadClass) {
                    handlesTypesClassEntryMap.put(classEntry, matchedHandlesTypes);
                }
            }

            if (needToLoadClass) {
                // For example, "com/acme/Foo.class" is cut at lastIndexOf(".class") and becomes
                // "com.acme.Foo".
                String className = classEntry.substring(0, classEntry.lastIndexOf(".class")).replace('/', '.');
                Class<?> realClass = null;
                try {
                    realClass = contextLoader.loadClass(className);
                } catch (ClassNotFoundException | NoClassDefFoundError e) {
                    // The message names the missing class. When it is in a web-services package,
                    // one retry is made after asking a shared library loader to make those classes
                    // available.
                    String classname = e.getMessage().replace("/", ".");
                    if (classname.startsWith("jeus.webservices.jaxws.") || classname.startsWith("com.sun.xml.ws.")){
                        realClass = loadWebServiceClass(className);
                    }

                    // Without a loaded class there is nothing to record, so the original failure
                    // is rethrown.
                    if (realClass == null) {
                        throw e;
                    }
                }

                Collection<Class<?>> realClasses;
                // One class can match several target types and is added to each of their sets.
                for (Class handleType : matchedHandlesTypes) {
                    realClasses = classToRealClassesMap.get(handleType);
                    if (realClasses == null) {
                        realClasses = new HashSet<Class<?>>();
                        classToRealClassesMap.put(handleType, realClasses);
                    }
                    realClasses.add(realClass);
                }
            }
        } catch (Exception ex) {
            // The stack trace is written only at FINEST; at the message's own level, only the
            // entry name is logged.
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, JeusMessage_WebContainer2._3911, classEntry, ex);
            } else if (logger.isLoggable(JeusMessage_WebContainer2._3911_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3911_LEVEL, JeusMessage_WebContainer2._3911, classEntry);
            }
        }
    }

    /**
     * Lets the visitor decide from the raw bytes which target types the class matches; an empty
     * set means none. The stream is closed on every path, and errors while closing are ignored so
     * they cannot hide the result.
     */
    private Set<Class> getMatchedHandlesTypes(List<AbstractArchive> archiveList, AbstractArchive archive, String entry,
                                              Map<String, Class> asmDescriptorToClassMap,
                                              Map<String, Set<Class>> handlesTypesClassMap,
                                              Set<String> nonHandlesTypesClassList) throws IOException {
        InputStream classIs = archive.getEntry(entry);
        try {
            ClassReader cr = new ClassReader(classIs);
            HandlesTypesClassVisitor classVisitor = new HandlesTypesClassVisitor(archiveList, asmDescriptorToClassMap,
                    handlesTypesClassMap, nonHandlesTypesClassList);
            // Flag 0 asks ASM for a full parse with no parts skipped.
            cr.accept(classVisitor, 0);
            return classVisitor.getMatchedHandlesTypes();
        } finally {
            try {
                if (classIs != null) {
                    classIs.close();
                }
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Returns the live map, not a copy, so it reflects only the entries navigated so far.
     */
    public Map<Class, Collection<Class<?>>> getClassToRealClassesMap() {
        return classToRealClassesMap;
    }

    /**
     * Calls the static loadLibrary(ClassLoader) of a helper class loaded through the context
     * loader. Only a Boolean true result leads to a second load of className. Any exception,
     * including a missing helper class, gives null.
     */
    private Class<?> loadWebServiceClass(String className) {
        try {
            Class<?> clazz = contextLoader.loadClass("jeus.webservices.spi.SharedLibraryLoader");
            Method method = clazz.getMethod("loadLibrary", ClassLoader.class);
            Object object = method.invoke(null, contextLoader);
            if (object != null && ((Boolean) object)) {
                return contextLoader.loadClass(className);
            }
        } catch (Exception e) {
            //ignore
        }

        return null;
    }
}
