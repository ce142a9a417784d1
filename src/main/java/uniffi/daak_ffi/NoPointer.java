/*
 * Stateless marker; the private constructor leaves INSTANCE as its only object.
 */
package uniffi.daak_ffi;

public final class NoPointer {
    public static final NoPointer INSTANCE = new NoPointer();

    private NoPointer() {
    }
}
