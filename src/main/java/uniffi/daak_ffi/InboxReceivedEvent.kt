package uniffi.daak_ffi

/**
 * A new item arrived in the inbox; carries its JSON payload.
 */
public data class InboxReceivedEvent (
    var `payloadJson`: kotlin.String
) {
    /**
     * Empty, so extensions can attach; payloadJson is a var and can be reassigned after
     * construction.
     */
    public companion object
}
