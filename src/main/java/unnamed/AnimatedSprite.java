package unnamed;

/**
 * Represents an entity containing one or more sequences of animations, or
 * a set of tiles described by a LevelData object.
 */
public final class AnimatedSprite {

	private ImageSource sourceImage;                 // ImageSource containing our sprite frame
	private LevelData data;
	private int drawFlags;
	
	private int elapsed;
	public int frameDuration;                // Length, in milliseconds, of the current sequence
	private int cycles;
	private int frameIndex;
	private int sequenceIndex;
	private int tileIndex;
	public Rect frameBounds;
	public Rect anchorRect;
	private Rect workRect;

	public AnimatedSprite() {

		super();
	}

	public AnimatedSprite(ImageSource anImageSource, LevelData aLevelData) {

		super();
		workRect     = new Rect();
		frameBounds  = new Rect();
		anchorRect   = new Rect();
		sourceImage  = anImageSource;
		data         = aLevelData;
		// -1 means no sequence is playing; the sprite then shows the tile at tileIndex directly.
		sequenceIndex = -1;
		// Layout must run after the Rects exist and sequenceIndex is set, since it reads both.
		updateLayout();
	}

	private void positionRect(Rect r, int x, int y) {

		int fx, fy;
		int w, h;

		// We have no LevelData;
		// just place the given Rect at that X/Y, assuming
		// that the image is merely a frame of our sprite.

		if (data == null) {
			// Without LevelData the whole image is one frame, so its top-left is placed at (x, y).
			r.set(x, y, sourceImage.getWidth(), sourceImage.getHeight());
			return;
		}
		
		// We use the LevelData to determine our flipping and whatnot.

		fx = data.tileAnchorX[tileIndex] - data.tileOffsetX[tileIndex];
		fy = data.tileAnchorY[tileIndex]  - data.tileOffsetY[tileIndex];
		w  = data.tileWidth[tileIndex];
		h  = data.tileHeight[tileIndex];

		// A flip mirrors the anchor offset inside the tile, e.g. w = 16, fx = 3 gives fx = 12.
		if (sequenceIndex != -1) {
			if ((data.frameDrawFlags[sequenceIndex][frameIndex] & 2) != 0) {
				fx = w - 1 - fx;
			}

			if ((data.frameDrawFlags[sequenceIndex][frameIndex] & 1) != 0) {
				fy = h - 1 - fy;
			}

			// The per-frame offsets are applied after flipping, so they act in the flipped tile's
			// space.
			fx -= data.frameOffsetX[sequenceIndex][frameIndex];
			fy -= data.frameOffsetY[sequenceIndex][frameIndex];
		}
		r.set(x - fx, y - fy, w, h);
	}

	private void updateLayout() {

		int ax, ay;
		int w, h;

		if (data == null) {
			frameBounds.set(0, 0, sourceImage.getWidth(), sourceImage.getHeight());
		} else {
			if (sequenceIndex == -1) {
				ax = data.tileAnchorX[tileIndex];
				ay = data.tileAnchorY[tileIndex];
				w  = data.tileBoundsWidth[tileIndex];
				h  = data.tileBoundsHeight[tileIndex];
			} else {
				ax = data.animAnchorX[sequenceIndex];
				ay = data.animAnchorY[sequenceIndex];
				w  = data.animBoundsWidth[sequenceIndex];
				h  = data.animBoundsHeight[sequenceIndex];
			}

			// Compute the position of the image within its bounding box.

			frameBounds.set(0 - ax, 0 - ay, w, h);
		}

		// anchorRect is the sprite's rect when drawn at (0, 0); drawSprite reuses it when no
		// offset is given.
		positionRect(anchorRect, 0, 0);
		drawFlags = 0;
		// Flip flags only come from sequence frames; a bare tile or plain image is never flipped
		// here.
		if ((data == null) || (sequenceIndex == -1)) {
			return;
		}

		// Top bit: horizontal flip, next bit: vertical flip.

		int frameFlags  = data.frameDrawFlags[sequenceIndex][frameIndex];
		// Frame bit 2 becomes the horizontal flip (0x80000000) and bit 1 the vertical flip
		// (0x40000000).
		if (((((frameFlags & 2) != 0 ? 1 : 0) ^ 0) != 0)) {
			drawFlags |= 0x80000000;
		}

		if ((((frameFlags & 1) != 0 ? 1 : 0) ^ 0) != 0) {
			drawFlags |= 0x40000000;
		}
	}

	public final void setSequence(int aSequenceIndex) {

		// Any index outside 0..animCount-1 falls back to tile mode. data must not be null here
		// because animCount is read first.
		if (aSequenceIndex < 0 || aSequenceIndex >= data.animCount) {
			aSequenceIndex = -1;
		}

		if (aSequenceIndex == -1) {
			sequenceIndex = aSequenceIndex;
			// In tile mode frameIndex mirrors tileIndex, so the shown tile does not change.
			frameIndex    = tileIndex;
			cycles        = 0;
			frameDuration = 0;
			updateLayout();
			return;
		}

		frameIndex    = 0;
		cycles        = 0;
		frameDuration = 0;
		
		byte frameCount;
		// Duration is frame count * 1000 / rate, with rate in the low 6 bits of animRates. For
		// example, 8 frames at rate 16 gives 500 ms.
		frameDuration += ((frameCount = data.animFrameCounts[aSequenceIndex]) == 0 ? 0 : frameCount * 1000 / (data.animRates[aSequenceIndex] & 0x3f));

		sequenceIndex = aSequenceIndex;
		// The frame is recomputed from the elapsed time kept from before, rather than restarting
		// at zero.
		setElapsed(elapsed);
		updateTileIndex();
		updateLayout();
	}

	/**
	 * @return true if the current frame changed
	 */
	public final boolean setElapsed(int elapsedMS) {

		if (sequenceIndex == -1) {
			return false;
		}

		int prevIdx = frameIndex;
		int rawFrame;

		elapsed    = elapsedMS;
		
		// rawFrame is the frame reached after elapsed ms at rate frames per second. For example,
		// 250 ms at rate 16 gives rawFrame = 4.
		rawFrame = elapsed * (data.animRates[sequenceIndex] & 0x3f) / 1000;
		// Bit 0x40 marks a looping sequence.
		if ((data.animRates[sequenceIndex] & 0x40) != 0) {
			// Looping sequence
			byte len;
			if (rawFrame < 0) {
				// Negative times wrap backwards. With len 8, rawFrame = -1 gives frame 7 and rawFrame = -8
				// gives frame 0.
				frameIndex = (rawFrame + 1) % (len = data.animFrameCounts[sequenceIndex]) + len - 1;
			} else {
				frameIndex = rawFrame % data.animFrameCounts[sequenceIndex];
			}
		} else if (rawFrame < 0) {
			frameIndex = 0;
		} else if (rawFrame >= data.animFrameCounts[sequenceIndex]) {
			frameIndex = data.animFrameCounts[sequenceIndex] - 1;
		} else {
			frameIndex = rawFrame;
		}

		if (prevIdx != frameIndex) {
			updateTileIndex();
			updateLayout();

			return true;
		}

		return false;
	}

	public final boolean drawSprite(DrawContext context, int x, int y) {

		workRect.copyFrom(anchorRect);
		if (x != 0 || y != 0) {
			// Only a non-zero position needs the rect recomputed; (0, 0) matches anchorRect.
			positionRect(workRect, x, y);
		}

		if (data == null) {

			// If we have no LevelData, blit the whole image in the
			// correct location, flipped and clipped if flags are set.

			if (drawFlags != 0) {
				int dx = workRect.x + context.offsetX;
				int dy = workRect.y + context.offsetY;
				int transform;

				context.tmpRect.set(dx, dy, sourceImage.getWidth(), sourceImage.getHeight());
				if (!context.tmpRect.intersect(context.clip)) {
					return(false);
				}

				// These are the MIDP Sprite transforms: 2 mirrors horizontally, 1 flips vertically
				// (mirror plus 180-degree rotation), and 3 flips both ways (180-degree rotation).
				if ((drawFlags & 0x80000000) != 0) {
					if ((drawFlags & 0x40000000) != 0) {
						transform = 3;
					} else {
						transform = 2;
					}
				} else if ((drawFlags & 0x40000000) != 0) {
					transform = 1;
				} else {
					transform = 0;
				}

				// 20 = Graphics.TOP | Graphics.LEFT
				if ((drawFlags & 0x80000000) != 0) {
					// Under a horizontal mirror the visible columns come from the mirrored side,
					// so the source x is measured back from the image's right edge.
					if (context.tmpRect.x <= dx) {
						context.graphics.drawRegion(sourceImage, sourceImage.getWidth() - context.tmpRect.width, context.tmpRect.y - dy, context.tmpRect.width, context.tmpRect.height, transform, context.tmpRect.x, context.tmpRect.y, 20);
					} else {
						context.graphics.drawRegion(sourceImage, sourceImage.getWidth() - context.tmpRect.width - context.tmpRect.x + dx, context.tmpRect.y - dy, context.tmpRect.width, context.tmpRect.height, transform, context.tmpRect.x, context.tmpRect.y, 20);
					}
				} else {
					context.graphics.drawRegion(sourceImage, context.tmpRect.x - dx, context.tmpRect.y - dy, context.tmpRect.width, context.tmpRect.height, transform, context.tmpRect.x, context.tmpRect.y, 20);
				}

				return(true);
			}

			return context.drawImage(sourceImage, workRect.x, workRect.y);
		}
		
		// Frame bit 4 hides the frame; nothing is drawn and false is returned.
		if ((sequenceIndex != -1) && ((data.frameDrawFlags[sequenceIndex][frameIndex] & 4) != 0)) {
			return(false);
		}

		if (sequenceIndex != -1) {
			workRect.x -= data.animAnchorX[sequenceIndex];
			workRect.y -= data.animAnchorY[sequenceIndex];
		}

		// Limit the tile region to the image, then clip it to the context.

		int srcX = data.tileX[tileIndex];
		int srcY = data.tileY[tileIndex];
		int dx = workRect.x + context.offsetX;
		int dy = workRect.y + context.offsetY;
		int w = workRect.width;
		int h = workRect.height;
		// The region is trimmed so drawRegion never reads past the image's right or bottom edge.
		int maxW = sourceImage.getWidth() - srcX;
		if (w > maxW) {
			w = maxW;
		}
		int maxH = sourceImage.getHeight() - srcY;
		if (h > maxH) {
			h = maxH;
		}

		context.tmpRect.set(dx, dy, w, h);
		if (!context.tmpRect.intersect(context.clip)) {
			return(false);
		}

		if (drawFlags == 0) {
			context.graphics.drawRegion(sourceImage, srcX + context.tmpRect.x - dx, srcY + context.tmpRect.y - dy, context.tmpRect.width, context.tmpRect.height, 0, context.tmpRect.x, context.tmpRect.y, 20);
			return(true);
		}

		int transform;
		int sx, sy;
		if ((drawFlags & 0x80000000) != 0) {
			if ((drawFlags & 0x40000000) != 0) {
				transform = 3;
				// When mirrored, a clip on one side of the destination removes source pixels from
				// the opposite side, hence the offset from srcX + w.
				sx = srcX - context.tmpRect.x - context.tmpRect.width + dx + w;
				sy = srcY - context.tmpRect.y - context.tmpRect.height + dy + h;
			} else {
				transform = 2;
				sx = srcX - context.tmpRect.x - context.tmpRect.width + dx + w;
				sy = srcY + context.tmpRect.y - dy;
			}
		} else if ((drawFlags & 0x40000000) != 0) {
			transform = 1;
			sx = srcX + context.tmpRect.x - dx;
			sy = srcY - context.tmpRect.y - context.tmpRect.height + dy + h;
		} else {
			transform = 0;
			sx = srcX + context.tmpRect.x - dx;
			sy = srcY + context.tmpRect.y - dy;
		}

		context.graphics.drawRegion(sourceImage, sx, sy, context.tmpRect.width, context.tmpRect.height, transform, context.tmpRect.x, context.tmpRect.y, 20);
		return(true);
	}

	/**
	 * Draws with extra flags: 0x80000000 flips horizontally around the anchor,
	 * 0x20000000 mirrors within the frame bounds, 0x10000000 centres the sprite
	 * at the location.
	 */
	public final boolean drawWithFlags(DrawContext context, int x, int y, int flags) {

		// Caller flags only apply to this draw; the layout-derived flags are restored afterwards.
		int dfSaved = drawFlags;
		if ((flags & 0x80000000) != 0) {
			// This shifts x by twice the distance between the anchor and half the frame width, so
			// the horizontal flip mirrors around the anchor.
			x += (data.tileAnchorX[tileIndex] - (frameBounds.width >> 1)) << 1;
		} else if ((flags & 0x20000000) != 0) {
			// 0x20000000 is turned into a plain horizontal flip plus an x shift that mirrors the
			// sprite within frameBounds.
			flags &= 0xdfffffff;
			flags |= 0x80000000;
			x += frameBounds.x + frameBounds.width - (anchorRect.x + anchorRect.width + data.tileAnchorX[tileIndex]) - (anchorRect.x + data.tileAnchorX[tileIndex] - frameBounds.x);
		} else if ((flags & 0x10000000) != 0) {
			// The centring bit is cleared so it never reaches drawFlags; the position is simply
			// moved by half the anchor rect.
			flags &= 0xefffffff;
			x -= anchorRect.x + (anchorRect.width >> 1);
			y -= anchorRect.y + (anchorRect.height >> 1);
		}

		// Any non-zero bit sends drawSprite down its transformed path, even though only the two
		// flip bits choose the transform.
		drawFlags |= flags;
		boolean drawn = drawSprite(context, x, y);

		drawFlags = dfSaved;

		return(drawn);
	}

	private void updateTileIndex() {

		if (sequenceIndex == -1) {
			tileIndex = frameIndex;
		} else {
			// In a sequence, the frame selects the tile through frameIndices.
			tileIndex = data.frameIndices[sequenceIndex][frameIndex];
		}
	}
}
