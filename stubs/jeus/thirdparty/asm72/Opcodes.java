// Stand-in for the host's repackaged ASM 7.2 constants: those of the served org.ow2.asm library.
package jeus.thirdparty.asm72;

public interface Opcodes extends org.objectweb.asm.Opcodes {
}
