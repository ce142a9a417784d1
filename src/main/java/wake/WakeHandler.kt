package wake

/**
 * Holds what a background wake runs (the engine's catch-up, registered by the Daak module while
 * its engine runs); null when nothing is registered.
 */
object WakeHandler {
  /**
   * Volatile so a wake on another thread sees the latest register call.
   */
  @Volatile private var handler: (() -> Unit)? = null

  /**
   * Passing null clears it, so wake returns false until the next register.
   */
  fun register(handler: (() -> Unit)?) {
    this.handler = handler
  }

  /** Runs the registered handler, if any; true when one ran. */
  fun wake(): Boolean = handler?.invoke() != null
}
