package unnamed;

/**
 * The silent player that SoundPlayer.getInstance always hands out: every hook stays a no-op.
 */
final class NullSoundPlayer extends SoundPlayer {
}
