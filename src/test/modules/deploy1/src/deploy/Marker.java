package deploy;

/** The type the initializer in sci.jar asks for with @HandlesTypes. */
public interface Marker {
}
