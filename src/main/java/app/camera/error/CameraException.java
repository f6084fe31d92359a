/*
 * A checked exception with no fields or constructors of its own, so it only has the implicit
 * no-argument constructor.
 */
package app.camera.error;

public final class CameraException extends Exception {
}
