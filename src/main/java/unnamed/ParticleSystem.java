package unnamed;

import java.io.IOException;

/**
 * Updates and draws a fixed-size pool of particles.
 */
public final class ParticleSystem {

	/**
	 * Live particles always occupy slots 0..count-1; removal swaps in the last one to keep them
	 * packed.
	 */
	private int count;

	// Data for each particle

	private byte[] kinds = new byte[MAX_PARTICLES];
	private short[] startX = new short[MAX_PARTICLES];
	private short[] endX = new short[MAX_PARTICLES];
	private short[] x = new short[MAX_PARTICLES];
	private short[] startY = new short[MAX_PARTICLES];
	private short[] endY = new short[MAX_PARTICLES];
	private short[] y = new short[MAX_PARTICLES];
	private int[] startColor = new int[MAX_PARTICLES];
	private int[] endColor = new int[MAX_PARTICLES];
	private int[] color = new int[MAX_PARTICLES];
	private short[] age = new short[MAX_PARTICLES];
	private short[] lifetime = new short[MAX_PARTICLES];
	private short[] delay = new short[MAX_PARTICLES];
	private short[] holdTime = new short[MAX_PARTICLES];
	private byte[] mode = new byte[MAX_PARTICLES];

	private Rect scratchRect;

	private AnimatedSprite sprite;

	private static final int MAX_PARTICLES = 125;

	public static final int PARTICLE_HOLD = 0;
	public static final int PARTICLE_QUADRATIC_UP = 2;
	public static final int PARTICLE_QUADRATIC_DOWN = 3;
	public static final int PARTICLE_QUADRATIC_PEAK = 4;
	public static final int PARTICLE_ELECTRICITY = 7;
	public static final int PARTICLE_PINEAPPLE = 8;
	/**
	 * A mode of -1 means the particle is drawn as a coloured shape rather than a sprite sequence.
	 */
	private static final int PARTICLE_USE_COLOR = -1;

	private static final int[] kaboomColors = {
		0x955436,
		0xABE1FA,
		0xD83D96,
		0xF7941D,
		0xED1C24,
		0xFFF200,
		0x00A151,
		0x0072BC,
	};

	private static final int[] kaboomSmoke = {
			0x0072BC,
			0x955436,
			0x00A151,
			0xF7941D,
			0xED1C24,
			0xFFF200,
	};

	public ParticleSystem() {

		super();
		count = 0;
	}

	/**
	 * @return true if there are any particles
	 */
	public final boolean draw(DrawContext context) {

		for (int iParticle = 0 ; iParticle < count ; iParticle++) {

			// Particles still waiting on their delay are not drawn.

			if (delay[iParticle] > 0) {
				continue;
			}

			// A non-negative mode is a sequence index on the single shared sprite, so the sequence
			// is set again for every particle.
			if (mode[iParticle] >= 0) {
				// Hey, it's an animated sprite!
				sprite.setSequence(mode[iParticle]);
				if (kinds[iParticle] == PARTICLE_PINEAPPLE) {
					// A pineapple's sequence is timed to finish exactly as its lifetime ends. For
					// example, lifetime 1000, age 800 and duration 500 give elapsed 300.
					if ((lifetime[iParticle] - age[iParticle]) <= sprite.frameDuration) {
						sprite.setElapsed((sprite.frameDuration) - (lifetime[iParticle] - age[iParticle]));
					} else {
						sprite.setElapsed(0);
					}
				} else {
					sprite.setElapsed(age[iParticle]);
				}
				// Cheap way to center the sprite on the particle
				sprite.drawSprite(context, x[iParticle] - (sprite.frameBounds.width >> 1), y[iParticle] - (sprite.frameBounds.height >> 1));
			} else if (kinds[iParticle] == PARTICLE_ELECTRICITY) {
				// Draw as a small randomly sized rect
				scratchRect.set(x[iParticle], y[iParticle], GameUtil.randomInt(3) + 1, GameUtil.randomInt(3) + 1);
				context.fillRegion(scratchRect, color[iParticle]);
			} else { // Draw as a pixel
				int dx, dy;
				dx = x[iParticle];
				dy = y[iParticle];
				dx += context.offsetX;
				dy += context.offsetY;
				context.graphics.setColor(color[iParticle]);
				// A zero-length line draws a single pixel in the current colour.
				context.graphics.drawLine(dx, dy, dx, dy);
			}
		}

		if (count > 0) {
			return(true);
		}

		return(false);
	}

	public final void addParticle(int _count, int _startX, int _startY, int _endX, int _endY,
			int _startColor, int _endColor, int _lifetime, int _kind, int _mode, int _delay, int _hold) {
		int nToAdd;
		int i;
		nToAdd = _count;

		// Requests beyond the 125-slot pool are dropped without notice.
		if (nToAdd > MAX_PARTICLES - count) {
			nToAdd = MAX_PARTICLES - count;
		}
		// don't even bother adding the particle if it will be removed this frame.
		if (_lifetime <= 0) {
			return;
		}

		for (i = 0; i < nToAdd; i++) {
			kinds[count] = (byte)_kind;
			startX[count] = (short)_startX;
			endX[count] = (short)_endX;
			x[count] = (short)_startX;

			startY[count] = (short)_startY;
			endY[count] = (short)_endY;
			y[count] = (short)_startY;

			startColor[count] = _startColor;
			endColor[count] = _endColor;
			color[count] = _startColor;

			age[count] = 0;
			lifetime[count] = (short)_lifetime;
			delay[count] = (short)_delay;
			holdTime[count] = (short)_hold; // Current hold time

			mode[count] = (byte)_mode;
			count++;
		}
	}

	public final void addParticle(int _startX, int _startY, int _endX, int _endY,
			int _startColor, int _endColor, int _lifetime, int _kind, int _mode) {
		addParticle(1, _startX, _startY, _endX, _endY, _startColor, _endColor,
				_lifetime, _kind, _mode, 0, 0);
	}

	public final void addSpark(int _startX, int _startY, int _endX, int _endY, int _delay) {

		addParticle(1, _startX, _startY, _endX, _endY, 0x000000, 0x000000, 1000, PARTICLE_HOLD, 29, _delay, 0);
	}

	/**
	 * Clear the particle system.
	 */
	public final void clear() {

		count = 0;
	}

	/**
	 * Loads the resources used for drawing.
	 * 
	 * @throws IOException
	 */
	public final void loadResources() throws IOException {

		scratchRect = new Rect();
		sprite = GameUtil.loadBundle(768, 769);
	}

	/**
	 * Update the particle system.
	 * 
	 * @param ms
	 *            Amount of time since last call
	 */
	public final void update(int ms) {

		int newMs = 0;

		for (int i = 0; i < count; i++) {
			newMs = ms;

			// Position update

			// Location will be linear on calculated position
			if (kinds[i] != PARTICLE_HOLD) {
				// Linear interpolation puts the particle at start when age is 0 and at end when
				// age equals lifetime.
				x[i] = (short) ((startX[i] * (lifetime[i] - age[i]) + endX[i]
						* age[i])
						/ lifetime[i]);
				y[i] = (short) ((startY[i] * (lifetime[i] - age[i]) + endY[i]
						* age[i])
						/ lifetime[i]);

				if (kinds[i] == PARTICLE_QUADRATIC_UP) {
					// The extra drop grows with age squared. For example, age 500 adds 32 * 250000
					// / 1000000 = 8 pixels.
					y[i] += (32 * (age[i] * age[i])) / 1000000;
				}

				if (kinds[i] == PARTICLE_QUADRATIC_DOWN) {
					y[i] += (64 * (age[i] * age[i])) / 1000000;
				}

				if (kinds[i] == PARTICLE_QUADRATIC_PEAK) {
					y[i] -= (32 * (age[i] * age[i])) / 1000000;
				}
			}

			// Color update

			if (mode[i] < 0) {
				int r1, g1, b1, r2, g2, b2;

				// Colors will interpolate from start to end colors

				r1 = (startColor[i] >> 16);
				g1 = ((startColor[i] >> 8) & 0xff);
				b1 = (startColor[i] & 0xff);

				r2 = (endColor[i] >> 16);
				g2 = ((endColor[i] >> 8) & 0xff);
				b2 = (endColor[i] & 0xff);

				r1 = (r1 * (lifetime[i] - age[i]) + r2 * age[i]) / lifetime[i];
				g1 = (g1 * (lifetime[i] - age[i]) + g2 * age[i]) / lifetime[i];
				b1 = (b1 * (lifetime[i] - age[i]) + b2 * age[i]) / lifetime[i];
				color[i] = (r1 << 16) | (g1 << 8) | b1;
			}

			// Delay update

			if (delay[i] > 0) {
				// Time beyond the delay carries into aging in the same tick. For example, delay 30
				// with ms 50 leaves 20 ms to age.
				delay[i] -= ms;
				if (delay[i] < 0) {
					newMs = -delay[i];
					delay[i] = 0;
				} else {
					newMs = 0;
				}
			}

			// Age update

			if (newMs > 0) {
				// Check for aging.
				if (age[i] < lifetime[i]) {
					// Update Lifetime
					age[i] += newMs;

					if (age[i] >= lifetime[i]) {
						if (kinds[i] == PARTICLE_PINEAPPLE) {
							// Do an explosion type effect...
							for (int j = 0; j < 8; j++) {
								// New particles are appended at count. The loop re-reads count, so
								// they are updated in this same pass.
								addParticle(1,
										x[i],
										y[i],
										x[i] + GameUtil
												.randomInt(256) - 128,
										y[i] - GameUtil
												.randomInt(128) - 64,

										0x000000,
										0x000000,
										2000,
										PARTICLE_QUADRATIC_DOWN,

										GameUtil
												.randomInt(7),
										0,
										0);
							}
							for (int j = 0; j < 32; j++) {
								addParticle(1,
										x[i],
										y[i],
										x[i] + GameUtil
												.randomInt(64) - 32,
										y[i] + GameUtil
												.randomInt(64) - 32,

										0xFFFF00,
										0xFFFF00,
										750,
										PARTICLE_ELECTRICITY,

										PARTICLE_USE_COLOR,

										0,
										0);
							}
						}
						// Leftover time goes to the hold time
						newMs = (age[i] - lifetime[i]);
						age[i] = lifetime[i];
					} else {
						newMs = 0;
					}

				}

				if (newMs > 0) {
					if (age[i] >= lifetime[i]) {
						holdTime[i] -= newMs;
					}
				}
			}

			// We're done if 1. It's age is = it's lifetime and
			//               2. The hold time remaining is 0

			if (age[i] >= lifetime[i] && holdTime[i] <= 0) {
				// Move down the last particle so we can have
				//  uninterrupted update and draw.
				if (i != count - 1) {
					kinds[i] = kinds[count - 1];

					startX[i] = startX[count - 1];
					endX[i] = endX[count - 1];
					x[i] = x[count - 1];

					startY[i] = startY[count - 1];
					endY[i] = endY[count - 1];
					y[i] = y[count - 1];

					startColor[i] = startColor[count - 1];
					endColor[i] = endColor[count - 1];
					color[i] = color[count - 1];
					age[i] = age[count - 1];
					lifetime[i] = lifetime[count - 1];
					delay[i] = delay[count - 1];
					holdTime[i] = holdTime[count - 1];
					mode[i] = mode[count - 1];
				}
				count--;
				i--;
			}
		}
	}

}
