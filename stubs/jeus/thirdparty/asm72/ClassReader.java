// Stand-in for the host's repackaged ASM 7.2 class reader: hands on to the served org.ow2.asm library.
package jeus.thirdparty.asm72;

import java.io.IOException;
import java.io.InputStream;

public class ClassReader extends org.objectweb.asm.ClassReader {
    public ClassReader(InputStream in) throws IOException {
        super(in);
    }

    public ClassReader(byte[] classFile) {
        super(classFile);
    }
}
