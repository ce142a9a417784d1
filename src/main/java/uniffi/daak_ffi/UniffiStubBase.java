/*
 * Declares an abstract class with no fields, methods or constructors beyond the default.
 */
package uniffi.daak_ffi;

public abstract class UniffiStubBase {
}
