package unnamed;

/**
 * An entry of GameUtil's preallocated qPool: initialize fills the ten slots, and nothing reads
 * them back, so the entry has no state of its own.
 */
final class PooledObject {
}
