// Stand-in for the host server's holder of the shared binding object factory.
package jeus.xml.binding;

import jeus.xml.binding.jeusDD.ObjectFactory;

public final class ObjectFactoryHelper {
    private static final ObjectFactory JEUS_DD_OBJECT_FACTORY = new ObjectFactory();

    private ObjectFactoryHelper() {
    }

    public static ObjectFactory getJeusDDObjectFactory() {
        return JEUS_DD_OBJECT_FACTORY;
    }
}
