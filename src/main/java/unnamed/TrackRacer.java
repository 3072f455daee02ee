/*
 * Keeps a hex-grid race track as parallel tile arrays sorted by row and column parity, animates
 * cars, dice, a camera pan and several timed effects, and paints the track at full scale or as a
 * minimap. Slot ids from SessionState reach the tile arrays through the inverse maps
 * sortedPosition and sortedOrder, and a path cursor can insert a temporary preview tile into those
 * arrays. Every animation phase is a bit in the shared stateFlags word: the start methods set
 * bits, updateSimulation advances timers by the elapsed milliseconds and clears bits as phases
 * end, and paint reads the resulting positions and frames. Sprites must be attached and loaded,
 * and sortTiles must run, before initCars, resizeDice, updateSimulation or paint.
 */
package unnamed;

import java.io.IOException;

/**
 * Slot ids passed in by SessionState and the host index into sortedPosition to find a tile's place
 * in the sorted arrays, and sortedOrder turns a sorted place back into a slot id.
 */
public final class TrackRacer {

	/**
	 * Board supplies the screen size, the field type for preview tiles and the handleCommand
	 * callback, and GameScreen supplies effect cues and the font. No sprites are loaded here.
	 */
	public TrackRacer(SessionState session, Board board, GameScreen screen) {
		
		this.host = board;
		this.effects = screen;
		this.screenWidth = this.host.getWidth();
		this.screenHeight = this.host.getHeight();
		this.movingCar = -1;
		this.actionTimer = 0;
		this.pathIndex = -1;
		this.currentTile = -1;
		this.hiddenTile = -1;
		
		// currentTile was set to -1 just above, so the removeTile call inside resetPath returns at
		// once and does not shift the still-empty tile arrays.
		this.resetPath();
		this.warningTile = -1;
		this.pendingSlot = -1;
		this.panTimer = 0;
		this.panDuration = 0;
		// Badge i plays frames badgeFrameMin[i] through badgeFrameMax[i]; badge 0, for example,
		// plays frames 90 to 94.
		this.badgeFrameMin = new int[] { 90, 110, 140, 150 };
		this.badgeFrameMax = new int[] { 94, 120, 144, 154 };
		
		// A badge frame of -1 means no overlay is drawn, since paint only draws frames above 0. A
		// duration of 0 makes the first positive update push the timer past the end, which rolls a
		// real duration.
		for(int i = 0; i < 4; i++) {
			this.badgeFrames[i] = -1;
			this.badgeTimers[i] = 0;
			this.badgeDurations[i] = 0;
		}
		
		this.pulseFrame = 0;
		this.pulseTimer = 0;
		// The flicker overlay cycles through frames 100 to 104.
		this.flickerFrame = 100;
		this.flickerTimer = 0;
		this.warningTimer = 0;
		this.bounceOffset = 0;
		this.diceCount = 0;
		this.stateFlags = 0;
	}

	/**
	 * Only the minimap icon set is loaded here. The caller owns the dice sprite, and
	 * releaseSprites leaves both of these in place.
	 */
	public final void attachSprites(AnimatedSprite diceSprite) throws IOException {
		
		this.iconSprite = GameUtil.loadBundle(527, 526);
		this.diceSprite = diceSprite;
	}
	
	/**
	 * Frees memory first, then loads the track, hazard, marker and arrow sprites. It loads one car
	 * sprite and one overlay sprite per seated player, chosen by that player's score. It also
	 * fills the shared side-offset tables that the stat-bar drawing in paint reads.
	 */
	public final void loadSprites() throws IOException {
		
		GameUtil.collectGarbage();
		this.trackSprite = GameUtil.loadBundle(257, 256);
		this.hazardSprite = GameUtil.loadBundle(259, 258);
		this.markerSprite = GameUtil.loadBundle(261, 260);
		// The arrow bundle id depends on the current font page (scaled by 4) and on SessionState's
		// first variant.
		int pageOffset = BitmapFont.getCurrentPage() << 2;
		this.arrowSprite = GameUtil.loadBundle(10 + pageOffset + SessionState.getFirstVariant(), 30 + pageOffset + SessionState.getFirstVariant());
		
		for(int player = 0; player < 4; player++) {
			// Seats without a player get null sprites, so paint must not reach those car indices.
			// Its carSlots array marks them -1.
			if(player >= SessionState.getPlayerCount()) {
				this.carSprites[player] = null;
				this.carSpriteOverlays[player] = null;
			} else {
				// Scores 0 to 5 pick a bundle pair. Any other score falls to default and leaves
				// that seat's entries as they were.
				switch(SessionState.getPlayer(player).getScore()) {
					default:
						break;
	
					case 0:
						this.carSprites[player] = GameUtil.loadBundle(279, 278);
						this.carSpriteOverlays[player] = GameUtil.loadBundle(268, 262);
						break;
	
					case 1:
						this.carSprites[player] = GameUtil.loadBundle(281, 280);
						this.carSpriteOverlays[player] = GameUtil.loadBundle(269, 263);
						break;
	
					case 2:
						this.carSprites[player] = GameUtil.loadBundle(283, 282);
						this.carSpriteOverlays[player] = GameUtil.loadBundle(270, 264);
						break;
	
					case 3:
						this.carSprites[player] = GameUtil.loadBundle(285, 284);
						this.carSpriteOverlays[player] = GameUtil.loadBundle(271, 265);
						break;
	
					case 4:
						this.carSprites[player] = GameUtil.loadBundle(287, 286);
						this.carSpriteOverlays[player] = GameUtil.loadBundle(272, 266);
						break;
	
					case 5:
						this.carSprites[player] = GameUtil.loadBundle(289, 288);
						this.carSpriteOverlays[player] = GameUtil.loadBundle(273, 267);
						break;
				}
			}
		}
		
		this.shadowImage = GameUtil.loadData(277, false);
		this.backgroundTiles = GameUtil.loadData(274, false);
		// 28/28 in 16.16 fixed point is 65536, a slope of 1. The diagonal crossing lines in
		// updateSimulation use it.
		this.edgeSlope = GameUtil.fixedDivide(GameUtil.intToFixed(28), GameUtil.intToFixed(28));
		// The offsets are fractions of the tile box converted to pixels: indices 0 and 2 scale by
		// the 112 px width, 1 and 3 by 56 px. For example, sideFractionsA[0] = 8777 gives about 15
		// px. The tables are static, so every instance shares the values written here.
		TrackRacer.sideOffsetsA[0] = GameUtil.fixedToInt(GameUtil.fixedMultiply(TrackRacer.sideFractionsA[0], GameUtil.intToFixed(112)));
		TrackRacer.sideOffsetsA[2] = GameUtil.fixedToInt(GameUtil.fixedMultiply(TrackRacer.sideFractionsA[2], GameUtil.intToFixed(112)));
		TrackRacer.sideOffsetsA[1] = GameUtil.fixedToInt(GameUtil.fixedMultiply(TrackRacer.sideFractionsA[1], GameUtil.intToFixed(56)));
		TrackRacer.sideOffsetsA[3] = GameUtil.fixedToInt(GameUtil.fixedMultiply(TrackRacer.sideFractionsA[3], GameUtil.intToFixed(56)));
		TrackRacer.sideOffsetsB[0] = GameUtil.fixedToInt(GameUtil.fixedMultiply(TrackRacer.sideFractionsB[0], GameUtil.intToFixed(112)));
		TrackRacer.sideOffsetsB[2] = GameUtil.fixedToInt(GameUtil.fixedMultiply(TrackRacer.sideFractionsB[2], GameUtil.intToFixed(112)));
		TrackRacer.sideOffsetsB[1] = GameUtil.fixedToInt(GameUtil.fixedMultiply(TrackRacer.sideFractionsB[1], GameUtil.intToFixed(56)));
		TrackRacer.sideOffsetsB[3] = GameUtil.fixedToInt(GameUtil.fixedMultiply(TrackRacer.sideFractionsB[3], GameUtil.intToFixed(56)));
	}
	
	/**
	 * Drops everything loadSprites loaded. iconSprite and diceSprite stay. paint needs loadSprites
	 * to run again before it draws the full-size view.
	 */
	public final void releaseSprites() {
		
		this.trackSprite = null;
		this.hazardSprite = null;
		this.arrowSprite = null;
		this.markerSprite = null;
		
		for(int i = 0; i < 4; i++) {
			this.carSprites[i] = null;
			this.carSpriteOverlays[i] = null;
		}
		
		this.shadowImage = null;
		this.backgroundTiles = null;
		GameUtil.collectGarbage();
	}
	
	/**
	 * Clearing stateFlags ends every phase at once: jumps, arrival, warning, banner, hold and the
	 * path-marker bits. Dice keep their last positions and faces. The loops are bounded by
	 * diceCount and carCount, so this does nothing to the dice before resizeDice has run.
	 */
	public final void resetState() {
		
		this.stateFlags = 0;
		
		for(int i = 0; i < this.diceCount; i++) {
			this.diceTimers[i] = 0;
		}
		
		this.movingCar = -1;
		this.actionTimer = 0;
		this.arrivalTimer = 0;
		
		for(int i = 0; i < this.carCount; i++) {
			this.carCooldowns[i] = 0;
			this.carFlashes[i] = 0;
		}
		
		this.warningTimer = 0;
		this.bannerTimer = 0;
		this.holdTimer = 0;
		this.panTimer = 0;
	}
	
	/**
	 * Copies the track slots from SessionState, records each slot's id in sortedOrder, and sorts
	 * all parallel arrays together with compareTileOrder. It then rebuilds sortedPosition as the
	 * inverse map.
	 */
	public final void sortTiles() {
		
		this.tileCount = SessionState.copySlotArrays(this.tileCols, this.tileRows, this.tileTypes, this.tileVariants);
		
		for(int i = 0; i < this.tileCount; i++) {
			this.sortedOrder[i] = i;
		}
		
		this.quickSortTiles(0, this.tileCount - 1);
		
		// If slot 3 lands at sorted position 0, then sortedOrder[0] = 3 and this loop sets
		// sortedPosition[3] = 0.
		for(int i = 0; i < this.tileCount; i++) {
			this.sortedPosition[this.sortedOrder[i]] = i;
		}
	}
	
	public final void initCars() {
		
		// carCount is the count returned by collectPlayerScores. Each car's facing comes from the
		// tile after its current slot.
		this.carCount = SessionState.collectPlayerScores(this.carTypes);
		
		for(int i = 0; i < this.carCount; i++) {
			this.updateFacing(i, SessionState.getPlayer(i).getPosition());
			// The random part staggers the idle flash of each car. A score-0 car, for example,
			// waits 1600 to 14599 ms before its first flash ends.
			this.carCooldowns[i] = GameUtil.randomInt(13000) + TrackRacer.cooldownBases[SessionState.getPlayer(i).getScore()];
			this.carFlashes[i] = 0;
		}
	}
	
	/**
	 * The dice arrays are reallocated only when the active dice count changes. Every die is reset
	 * to frame 18, the face shown for a value of 1 (18 + value - 1). The banner position is then
	 * placed again.
	 */
	public final void resizeDice() {
		
		if(this.diceCount != SessionState.getActiveDice()) {
			this.diceCount = SessionState.getActiveDice();
			this.diceX = new int[this.diceCount];
			this.diceStartX = new int[this.diceCount];
			this.diceEndX = new int[this.diceCount];
			this.diceY = new int[this.diceCount];
			this.diceStartY = new int[this.diceCount];
			this.diceEndY = new int[this.diceCount];
			this.diceTimers = new int[this.diceCount];
			this.diceFrames = new int[this.diceCount];
			this.diceValues = new int[this.diceCount];
		}
		
		for(int i = 0; i < this.diceCount; i++) {
			this.diceFrames[i] = 18;
		}
		
		this.updateViewBounds(true);
	}
	
	public final void updateViewBounds(boolean placeBanner) {
		
		// Columns are scanned across all tiles. Rows need no scan, because the sort puts the
		// smallest row at index 0 and the largest at tileCount - 1.
		int minColumn = 1000;
		int maxColumn = 0;
		
		for(int k = 0; k < this.tileCount; k++) {
			if(minColumn > this.tileCols[k]) {
				minColumn = this.tileCols[k];
			}
			
			if(maxColumn < this.tileCols[k]) {
				maxColumn = this.tileCols[k];
			}
		}
		
		// centerX uses 112 px per column and centerY sits three rows below the last row. For
		// columns 0 to 6 the middle column is 3, so centerX = 336 and bannerX = (3 - 3) * 112 = 0.
		// Dice start at this centre, and the banner shares its y.
		this.centerX = (minColumn + (maxColumn - minColumn >> 1)) * 112;
		this.centerY = (this.tileRows[this.tileCount - 1] + 3) * 56;
		
		if(placeBanner) {
			this.bannerX = (minColumn + (maxColumn - minColumn >> 1) - 3) * 112;
			this.bannerY = this.centerY;
		}
		
		// Odd columns sit at row*56 and even columns 28 px lower. These parity offsets recur in
		// every tile position formula in the class.
		int firstY = this.tileRows[0] * 56 + ((this.tileCols[0] & 1) != 0 ? 0 : 28);
		int lastY = this.tileRows[this.tileCount - 1] * 56 + ((this.tileCols[this.tileCount - 1] & 1) != 0 ? 0 : 28);
		// Columns are spaced 84 px apart in the hex layout, and 56 is half of the 112 px tile
		// width. The pan limits therefore run from the centre of the leftmost column to the centre
		// of the rightmost.
		this.minViewX = minColumn * 84 + 56;
		this.maxViewX = maxColumn * 84 + 56;
		this.minViewY = firstY + 28;
		this.maxViewY = lastY + 28;
		// On the minimap a column is 15 px wide, a row 18 px tall and the parity offset 9 px.
		// miniOffset is the middle of the track there. For columns 0 to 6, miniOffsetX = 0 + (7*15
		// >> 1) + 5 = 57. paintLayers subtracts it so the track centres on the given origin.
		firstY = this.tileRows[0] * 18 + ((this.tileCols[0] & 1) != 0 ? 0 : 9);
		lastY = (this.tileRows[this.tileCount - 1] + 1) * 18 + ((this.tileCols[this.tileCount - 1] & 1) != 0 ? 0 : 9);
		this.miniOffsetX = minColumn * 15 + ((maxColumn + 1 - minColumn) * 15 >> 1) + 5;
		this.miniOffsetY = firstY + (lastY - firstY >> 1);
	}
	
	public final int getMiniTrackHeight() {
		
		// Uses the same top and bottom extents as miniOffsetY in updateViewBounds.
		int topY = this.tileRows[0] * 18 + ((this.tileCols[0] & 1) != 0 ? 0 : 9);
		int bottomY = (this.tileRows[this.tileCount - 1] + 1) * 18 + ((this.tileCols[this.tileCount - 1] & 1) != 0 ? 0 : 9);
		return bottomY - topY;
	}
	
	/**
	 * Copies the first count cells of the given path arrays. showMarkers turns on path markers (4);
	 * onExistingTiles (0x10) means the path points at existing tiles instead of inserting a preview tile.
	 */
	public final void loadPath(int[] cols, int[] rows, int[] extras, int count, boolean showMarkers, boolean onExistingTiles) {
		
		if(showMarkers) {
			this.stateFlags |= 4;
		}
		
		if(onExistingTiles) {
			this.stateFlags |= 0x10;
		}
		
		this.pathLength = count;
		this.pathCols = new int[this.pathLength];
		this.pathRows = new int[this.pathLength];
		
		System.arraycopy(cols, 0, this.pathCols, 0, this.pathLength);
		System.arraycopy(rows, 0, this.pathRows, 0, this.pathLength);
		
		// loadPath never sets bit 8 itself, so extras are copied only when an earlier startPathAt
		// left bit 8 set.
		if((this.stateFlags & 8) != 0) {
			this.pathExtras = new int[this.pathLength];
			System.arraycopy(extras, 0, this.pathExtras, 0, this.pathLength);
		} else {
			this.pathExtras = null;
		}
		
		this.pathIndex = 0;
		this.hiddenTile = -1;
		
		// Without bit 0x10, a preview tile of the host's field type is inserted at path entry 0.
		// With it, the cursor only points at the tile already at that cell.
		if((this.stateFlags & 0x10) == 0) {
			this.insertTile();
		} else {
			this.currentTile = this.findTileIndex(this.pathCols[this.pathIndex], this.pathRows[this.pathIndex]);
		}
		
		// Starts an animated pan to the cursor tile.
		this.centerOnTile(this.currentTile, false);
	}
	
	/**
	 * Builds a path from SessionState's candidates plus the given slot as the last entry, and starts on
	 * that last entry. hiddenTile hides the original tile while a preview copy is inserted at the
	 * same cell.
	 */
	public final void startPathAt(int slot) {
		
		this.stateFlags |= 4;
		this.stateFlags |= 8;
		this.stateFlags &= ~0x10;
		// tile is the sorted position of the chosen slot. It becomes hiddenTile, so paint skips
		// the real tile while the preview copy stands at the same cell.
		int tile = this.sortedPosition[slot];
		this.pathLength = SessionState.getCandidateCount() + 1;
		this.pathCols = new int[this.pathLength];
		this.pathRows = new int[this.pathLength];
		this.pathExtras = new int[this.pathLength];
		SessionState.copyCandidates(this.pathCols, this.pathRows, this.pathExtras);
		this.pathCols[this.pathLength - 1] = this.tileCols[tile];
		this.pathRows[this.pathLength - 1] = this.tileRows[tile];
		this.pathExtras[this.pathLength - 1] = 0;
		this.pathIndex = this.pathLength - 1;
		this.hiddenTile = tile;
		// The preview has the same cell as the hidden tile, so compareTileOrder returns 0 there
		// rather than 1. The preview is therefore inserted just after the hidden tile, and
		// hiddenTile does not move.
		this.insertTile();
	}
	
	public final void resetPath() {
		
		// removeTile runs while bit 0x10 and currentTile still describe the preview, so the
		// preview leaves the tile arrays before the flags are cleared.
		this.removeTile();
		this.stateFlags &= ~4;
		this.stateFlags &= ~8;
		this.stateFlags &= ~0x10;
		this.pathIndex = -1;
		this.currentTile = -1;
		this.hiddenTile = -1;
		this.pathCols = null;
		this.pathRows = null;
		this.pathExtras = null;
		this.pathLength = 0;
	}
	
	public final int getPathColumn() {
	
			// pathIndex is -1 after resetPath or removeTile, so call this only while a path cursor
			// is set.
			return this.pathCols[this.pathIndex];
	}
		
	public final int getPathRow() {
			
			return this.pathRows[this.pathIndex];
	}
		
	public final int getCurrentTileType() {
			
			// With no current tile this returns currentTile itself, that is -1.
			return this.currentTile != -1 ? this.tileTypes[this.currentTile] : this.currentTile;
	}
	
	private void insertTile() {
		
		this.currentTile = -1;
		
		for(int i = 0; i < this.tileCount; i++) {
			// A result of 1 means tile i sorts after the path cell, so the first such tile marks
			// the insertion point.
			if(compareTileOrder(this.pathCols[this.pathIndex], this.pathRows[this.pathIndex], this.tileCols[i], this.tileRows[i]) == 1) {
				this.currentTile = i;
				
				// hiddenTile is a position in the sorted arrays, so it moves up with the shift
				// when it sits at or after the insertion slot.
				if(this.hiddenTile != -1 && this.hiddenTile > this.currentTile - 1) {
					this.hiddenTile++;
				}
				
				// Shifts entries from currentTile up by one, including sortedOrder. The arrays
				// hold 46 entries, so tileCount must stay below 46 before an insert.
				for(int q = this.tileCount; q > this.currentTile; q--) {
					this.tileCols[q] = this.tileCols[q - 1];
					this.tileRows[q] = this.tileRows[q - 1];
					this.tileTypes[q] = this.tileTypes[q - 1];
					this.tileVariants[q] = this.tileVariants[q - 1];
					this.sortedOrder[q] = this.sortedOrder[q - 1];
				}
				
				break;
			}
		}
		
		if(this.currentTile == -1) {
			// No tile sorts after the path cell, so the preview is appended.
			this.currentTile = this.tileCount;
		}
		
		this.tileCount++;
		this.tileCols[this.currentTile] = this.pathCols[this.pathIndex];
		this.tileRows[this.currentTile] = this.pathRows[this.pathIndex];
		this.tileTypes[this.currentTile] = this.host.getFieldType();
		this.tileVariants[this.currentTile] = 0;
		// The preview gets slot id tileCount - 1, one past every existing id, so existing slot ids
		// keep resolving to their tiles after the shift.
		this.sortedOrder[this.currentTile] = this.tileCount - 1;
		
		// sortedPosition is the inverse of sortedOrder and must be rebuilt after any shift;
		// findNeighbourSlot and most lookups go through it.
		for(int j = 0; j < this.tileCount; j++) {
			this.sortedPosition[this.sortedOrder[j]] = j;
		}
	}
	
	private void removeTile() {
		
		// With bit 0x10 the cursor only points at an existing tile and nothing was inserted, so
		// nothing is removed.
		if((this.stateFlags & 0x10) != 0) {
			return;
		} else if(this.currentTile == -1) {
			return;
		}
		
		// Tiles after the removed preview move down one place, and hiddenTile follows them.
		if(this.hiddenTile != -1 && this.hiddenTile > this.currentTile) {
			this.hiddenTile--;
		}
		
		for(int i = this.currentTile; i < this.tileCount - 1; i++) {
			this.tileCols[i] = this.tileCols[i + 1];
			this.tileRows[i] = this.tileRows[i + 1];
			this.tileTypes[i] = this.tileTypes[i + 1];
			this.tileVariants[i] = this.tileVariants[i + 1];
			this.sortedOrder[i] = this.sortedOrder[i + 1];
		}
		
		// Zeroes the vacated last entry after the downward shift.
		this.tileCols[this.tileCount - 1] = 0;
		this.tileRows[this.tileCount - 1] = 0;
		this.tileTypes[this.tileCount - 1] = 0;
		this.tileVariants[this.tileCount - 1] = 0;
		this.sortedOrder[this.tileCount - 1] = 0;
		this.tileCount--;
		this.currentTile = -1;
		// pathIndex is also reset, so a caller that moves the cursor has to set pathIndex again
		// before calling insertTile. steerTowardDirection does this.
		this.pathIndex = -1;
		
		for(int i = 0; i < this.tileCount; i++) {
			this.sortedPosition[this.sortedOrder[i]] = i;
		}
	}
	
	private int compareTiles(int a, int b) {
		// a and b are positions in the sorted arrays, not slot ids.
		return compareTileOrder(this.tileCols[a], this.tileRows[a], this.tileCols[b], this.tileRows[b]);
	}
	
	/**
	 * Orders two hex cells (colA,rowA) against (colB,rowB): 0 when equal, -1 when the second
	 * sorts earlier, 1 when it sorts later. Rows dominate; within a row, odd columns sort before
	 * even ones, and columns of the same parity sort ascending.
	 */
	private static int compareTileOrder(int colA, int rowA, int colB, int rowB) {
		
		if(rowB == rowA && colA == colB) {
			return 0;
		} else if(rowB < rowA || (rowB == rowA && (colB & 1) == 1 && (colA & 1) != 1)) {
			return -1;
		} else if(rowB == rowA && ((colB & 1) == 1 && (colA & 1) == 1 || (colB & 1) != 1 && (colA & 1) != 1)) {
			// Same row and same column parity: the smaller column comes first, so a larger or
			// equal colB returns 1.
			return colB >= colA ? 1 : -1;
		}
		
		return 1;
	}
	
	/**
	 * In-place quicksort over [low,high] that swaps every parallel tile array together. Only the left
	 * partition recurses; the right partition is handled by looping on with low=left, which bounds
	 * stack depth on the right side.
	 */
	private void quickSortTiles(int low, int high) {
		
		while(true) {
			// The left scan moves past tiles that sort before the pivot cell, and the right scan
			// moves back past tiles that sort after it. The result is ascending compareTileOrder
			// order.
			int left = low;
			int right = high;
			// pivot is the pivot cell's index, not its value. When a swap moves that cell, pivot follows
			// it so later comparisons still use the same cell.
			int pivot = low + high >> 1;
			
			while(true) {
				// The bound checks come after compareTiles, so the comparison runs once at the
				// boundary index before the loop stops; indices stay inside [low,high] either way.
				for(; compareTiles(left, pivot) > 0 && left < high; left++) {
					
				}
				
				for(; compareTiles(right, pivot) < 0 && right > low; right--) {
					
				}
				
				if(left <= right) {
					// All five parallel arrays are swapped, so each tile's type, variant and slot
					// id stay with its cell.
					if(left != right) {
						int col = this.tileCols[left];
						this.tileCols[left] = this.tileCols[right];
						this.tileCols[right] = col;
						int row = this.tileRows[left];
						this.tileRows[left] = this.tileRows[right];
						this.tileRows[right] = row;
						int type = this.tileTypes[left];
						this.tileTypes[left] = this.tileTypes[right];
						this.tileTypes[right] = type;
						int variant = this.tileVariants[left];
						this.tileVariants[left] = this.tileVariants[right];
						this.tileVariants[right] = variant;
						int order = this.sortedOrder[left];
						this.sortedOrder[left] = this.sortedOrder[right];
						this.sortedOrder[right] = order;
					}
					
					if(left == pivot) {
						pivot = right;
					} else if(right == pivot) {
						pivot = left;
					}
					
					left++;
					right--;
				}
				
				if(left > right) {
					// Recursion sorts [low, right]. The outer loop then reuses this frame for
					// [left, high] by moving low.
					if(right > low) {
						this.quickSortTiles(low, right);
					}
					
					if(left >= high) {
						return;
					}
					
					low = left;
					break;
				}
			}
		}
	}
	
	private int findTileIndex(int col, int row) {
		
		// Linear scan. It returns a sorted position, not a slot id, and -1 when no tile has that
		// cell.
		for(int k = 0; k < this.tileCount; k++) {
			if(this.tileCols[k] == col && this.tileRows[k] == row) {
				return k;
			}
		}
		
		return -1;
	}
	
	/**
	 * Returns the original slot id of the neighbour of the slot in the given hex direction, or -1 if none
	 * exists. Directions 0, 2 and 3 search backwards and 1, 4 and 5 search forwards, because those
	 * neighbours always sort before or after the cell respectively.
	 */
	public final int findNeighbourSlot(int slot, int direction) {
		
		int tile = this.sortedPosition[slot];
		int[] cols = this.tileCols;
		int[] rows = this.tileRows;
		int count = this.tileCount;


		int oddColumn = (cols[tile] & 1) == 0 ? 0 : 1;
		int neighbour = -1;
		
		switch(direction) {
		
			default: break;
		
			case 0: 
			case 2: 
			case 3:
			// Rows ascend in the sorted order, so the backward scan stops once a row is more than
			// one above the tile. For odd column 3 at row 2, direction 2 looks for column 2 at row
			// 1. From an even column it looks for the same row.
			for(int other = tile - 1; other >= 0 && rows[other] >= rows[tile] - 1; other--) {
				if(direction == 0 && cols[other] == cols[tile] && rows[other] == rows[tile] - 1 || direction == 2 && cols[other] == cols[tile] - 1 && (oddColumn != 0 ? rows[other] == rows[tile] - 1 : rows[other] == rows[tile]) || direction == 3 && cols[other] == cols[tile] + 1 && (oddColumn != 0 ? rows[other] == rows[tile] - 1 : rows[other] == rows[tile])) {
					neighbour = other;
					break;
				}
			}

			break;
			
			case 1:
			case 4:
			case 5:
			// The forward scan stops past the next row. From an odd column, directions 4 and 5 use
			// the same row; from an even column they use the row below.
			for(int other = tile + 1; other < count && rows[other] <= rows[tile] + 1; other++) {
				if(direction == 1 && cols[other] == cols[tile] && rows[other] == rows[tile] + 1 || direction == 4 && cols[other] == cols[tile] - 1 && (oddColumn != 0 ? rows[other] == rows[tile] : rows[other] == rows[tile] + 1) || direction == 5 && cols[other] == cols[tile] + 1 && (oddColumn != 0 ? rows[other] == rows[tile] : rows[other] == rows[tile] + 1)) {
					neighbour = other;
					break;
				}
			}

			break;
		}
		
		// Converts the found sorted position back to a slot id.
		return neighbour == -1 ? neighbour : this.sortedOrder[neighbour];
	}
	
	/**
	 * Advances every timed effect by elapsed milliseconds. The moving car's multi-step move is
	 * driven through stateFlags bits:
	 */
	public final void updateSimulation(int elapsed) {
		
		// finishCurrentMove sets bit 0x10000 while it resolves the move itself, and this keeps the
		// animated stepping out.
		if(this.movingCar != -1 && (this.stateFlags & 0x10000) == 0) {
			// Stepping pauses while a warning is showing (1), the arrival animation runs
			// (0x80000000), or the slow flag (0x4000) is set.
			if((this.stateFlags & 1) == 0 && (this.stateFlags & 0x80000000) == 0 && (this.stateFlags & 0x4000) == 0) {
				
				// actionTimer counts down the 666 ms hop. A new step starts only once it is spent
				// and no jump phase (0x20 to 0x400) is running.
				this.actionTimer -= elapsed;
				
				if(this.actionTimer <= 0 && !this.isBusy()) {
					
					// Bit 2 skips slot effects for the step that only placed the car; 0x40000000
					// means the car has just arrived on moveSlot.
					if((this.stateFlags & 2) == 0 && (this.stateFlags & 0x40000000) != 0) {
						switch(SessionState.resolveSlot(this.moveSlot)) {
	
							default:
								break;
	
							// On a -6 slot that matches the pending slot, the car snaps to its
							// target, the warning plays for 300 ms under bit 1, and bit 2 keeps
							// the slot's effect from running again on the next step.
							case -6: 
							if(this.pendingSlot == this.moveSlot) {
								this.warningTile = this.sortedPosition[this.pendingSlot];
								this.warningRed = this.pendingLocked;
								this.warningTimer = 300;
								// Red warnings start at frame 10 and move towards 13, others the
								// reverse. The warning-timer block further down runs the
								// interpolation.
								this.warningFrame = this.warningRed ? 10 : 13;
								this.stateFlags |= 1;
								this.stateFlags |= 2;
								this.updateFacing(this.movingCar, this.moveSlot);
								this.actionTimer = 0;
								this.renderX = this.carToX;
								this.renderY = this.carToY;
								this.viewX = this.renderX;
								this.viewY = this.renderY;
							}
							
							break;
	
							case -1: 
							// A -1 slot passes the moving car's index to the host as command 3001.
							this.host.handleCommand(3001, this.movingCar);
							break;
						}
					}
					
					this.stateFlags &= ~2;
					
					// Each arrival plays the arrival animation: 5 frames at 67 ms, so arrivalDuration =
					// (4-0)*67 = 268 ms.
					if((this.stateFlags & 0x40000000) != 0) {
						this.stateFlags &= ~0x40000000;
						this.stateFlags |= 0x80000000;
						this.arrivalFrame = 0;
						this.arrivalLastFrame = TrackRacer.arrivalFrameCounts[SessionState.getPlayer(this.movingCar).getScore()] - 1;
						this.arrivalDuration = (this.arrivalLastFrame - this.arrivalFrame) * 67;
						this.arrivalTimer = this.arrivalDuration;
						this.updateFacing(this.movingCar, this.moveSlot);
						this.actionTimer = 0;
						this.renderX = this.carToX;
						this.renderY = this.carToY;
						this.viewX = this.renderX;
						this.viewY = this.renderY;
					}
					
					// This branch is reached on the update after the arrival animation ends,
					// because bit 0x80000000 blocks stepping while it plays. Each slot therefore
					// takes a 666 ms hop followed by a 268 ms arrival.
					if((this.stateFlags & 0x80000000) == 0 && (this.stateFlags & 1) == 0) {
						this.updateFacing(this.movingCar, this.moveSlot);
						
						// The move ends when the car stands on the current player's stored
						// position.
						if(this.moveSlot == SessionState.getCurrentPlayer().getPosition()) {
							this.movingCar = -1;
							this.moveSlot = 0;
							this.actionTimer = 0;
							this.viewX = this.carToX;
							this.viewY = this.carToY;
						} else {
							// Marks the next step as an arrival. moveSlot wraps to 0 at the slot
							// count, so slot 39 of 40 advances to 0.
							this.stateFlags |= 0x40000000;
							this.moveSlot++;
							
							if(this.moveSlot == SessionState.getSlotCount()) {
								this.moveSlot = 0;
							}
							
							// A -7 slot is not stopped on; the car takes an animated jump two
							// slots ahead through beginJump.
							if(SessionState.resolveSlot(this.moveSlot) == -7) {
								// After the increment, the target is the -7 slot plus two. For
								// slot 10 the jump lands on 12; with 40 slots, slot 39 jumps to 1.
								this.beginJump(this.movingCar, (this.moveSlot + 2) % SessionState.getSlotCount());
							} else {
								// hopDirection classifies the hop from drawSlot to the next slot
								// into the six hex directions. edgeIntercept is the boundary line the
								// car crosses (16.16) before drawSlot, which controls draw
								// order, switches over.
								int fromTile = this.sortedPosition[this.drawSlot];
								int toTile = this.sortedPosition[this.moveSlot];

								// The numbering matches findNeighbourSlot: 0 and 1 are straight up
								// and down, 2 and 3 lead left and right to tiles that sort
								// earlier, and 4 and 5 to tiles that sort later.
								if(this.tileCols[fromTile] == this.tileCols[toTile]) {
									
									if(this.tileRows[fromTile] > this.tileRows[toTile]) {
										this.hopDirection = 0;
									} else {
										this.hopDirection = 1;
									}
									
								} else if(this.tileCols[fromTile] > this.tileCols[toTile]) {
									
									if((this.tileCols[fromTile] & 1) == 1) {
										if (this.tileRows[toTile] != this.tileRows[fromTile]) {
											this.hopDirection = 2;
										} else {
											this.hopDirection = 4;
										}
									} else {
										if (this.tileRows[toTile] != this.tileRows[fromTile]) {
											this.hopDirection = 4;
										} else {
											this.hopDirection = 2;
										}
									}

								} else {
									
									if ((this.tileCols[fromTile] & 1) == 1) {
										if (this.tileRows[toTile] == this.tileRows[fromTile]) {
											this.hopDirection = 5;
										} else {
											this.hopDirection = 3;
										}
									} else {
										if (this.tileRows[toTile] != this.tileRows[fromTile]) {
											this.hopDirection = 5;
										} else {
											this.hopDirection = 3;
										}
									}

								}
								
								switch(this.hopDirection) {
		
									default: break;
		
									case 0: 
									// Straight hops cross a horizontal line: the top edge of the
									// source tile for direction 0, its bottom edge for direction
									// 1.
									this.edgeIntercept = (this.tileRows[fromTile] * 56) + ((this.tileCols[fromTile] & 1) == 1 ? 0 : 28);
									this.edgeIntercept = GameUtil.intToFixed(this.edgeIntercept);
									break;
		
									case 1: 
									this.edgeIntercept = (this.tileRows[fromTile] + 1) * 56 + ((this.tileCols[fromTile] & 1) == 1 ? 0 : 28);
									this.edgeIntercept = GameUtil.intToFixed(this.edgeIntercept);
									break;
		
									case 2: 
									case 5:
									
									int fixedColumns = this.hopDirection != 2 ? this.tileCols[toTile] : this.tileCols[fromTile];
									int fixedRows = this.hopDirection != 2 ? this.tileRows[toTile] : this.tileRows[fromTile];
									// The line is y = intercept - x through the tile's upper-left
									// edge (direction 2) or the destination's (direction 5). For
									// odd column 3, row 2: 56 * (4.5 + 2 + 0.5) = 392. The tile's
									// left x is 252 and its top y is 112, and the line passes
									// (252, 140) and (280, 112), the edge's two ends.
									this.edgeIntercept = GameUtil.fixedMultiply(GameUtil.intToFixed(56), (GameUtil.fixedMultiply(98304, GameUtil.intToFixed(fixedColumns)) + GameUtil.intToFixed(fixedRows)) + ((fixedColumns & 1) == 1 ? 32768 : 65536));
									break;
		
									case 3: 
									case 4:
									
									fixedColumns = this.hopDirection != 3 ? this.tileCols[toTile] : this.tileCols[fromTile];
									fixedRows = this.hopDirection != 3 ? this.tileRows[toTile] : this.tileRows[fromTile];
									// Mirror case with y = intercept + x along an upper-right
									// edge, tested against the same edgeSlope of 1.
									this.edgeIntercept = GameUtil.fixedMultiply(GameUtil.intToFixed(56), (GameUtil.fixedMultiply(-98304, GameUtil.intToFixed(fixedColumns)) + GameUtil.intToFixed(fixedRows)) - ((fixedColumns & 1) == 1 ? 98304 : 65536));
									break;
								}
								
								// Adding rather than assigning carries any overshoot below zero
								// into the next hop, so the hop timing does not drift with frame
								// length.
								this.actionTimer += 666;
								this.carFromX = this.carToX;
								this.carFromY = this.carToY;
								int slot = this.moveSlot != SessionState.getSlotCount() ? this.moveSlot : 0;
								// The hop runs from where the last hop ended to the car's anchor
								// on the next tile.
								this.computeTileTarget(this.sortedPosition[slot], this.movingCar, false);
								this.carToX = this.targetX;
								this.carToY = this.targetY;
							}
						}
						
					}
				}
				
				if(this.movingCar != -1) {
					
					// The jump runs in phases: 0x20 waits 333 ms, 0x40 lifts the car a screen
					// height over 999 ms, 0x80 hides it while the camera pans, 0x100 drops it in
					// over 999 ms, and 0x400 (special move only) bounces the tile.
					if(this.isBusy()) {
						
						if((this.stateFlags & 0x20) != 0) {
							
							if(this.actionTimer <= 0) {
								this.stateFlags &= ~0x20;
								this.stateFlags |= 0x40;
								// Adding 999 to a timer at or below zero starts the lift, and the
								// interpolation below measures progress as 999 - actionTimer.
								this.actionTimer += 999;
							}
							
						} else if((this.stateFlags & 0x40) != 0) {
							
							if(this.actionTimer <= 0) {
								this.stateFlags &= ~0x40;
								this.stateFlags |= 0x80;
								
								// At the top of the lift the car moves to the target tile.
								// drawSlot switches to that tile, the camera pans there, and the
								// car is then placed a screen height above its anchor.
								this.computeTileTarget(this.sortedPosition[this.moveSlot], this.movingCar, false);
								this.updateFacing(this.movingCar, this.moveSlot);
								this.renderX = this.targetX;
								this.renderY = this.targetY;
								this.groundY = this.renderY;
								this.drawSlot = this.moveSlot;
								this.panToCar(this.movingCar, false);
								this.renderY -= this.screenHeight;
							} else {
								this.renderY = GameUtil.interpolate(this.carFromY, this.carToY, 999 - this.actionTimer, 999);
							}
							
						} else if((this.stateFlags & 0x80) != 0) {
							
							// Paint hides the car under bit 0x80, so the drop starts only after
							// the pan has ended.
							if(!this.isPanning()) {
								this.carFromX = this.renderX;
								this.carFromY = this.renderY;
								this.carToY = this.carFromY + this.screenHeight;
								this.carToX = this.renderX;
								this.stateFlags &= ~0x80;
								this.stateFlags |= 0x100;
								this.actionTimer = 999;
							}
							
						} else if((this.stateFlags & 0x100) != 0) {
							
							if(this.actionTimer <= 0) {
								this.stateFlags &= ~0x100;
								this.renderY = this.carToY;
								
								// Only a special move goes on to the bounce phase. Without bit
								// 0x400 the move goes back to normal stepping from moveSlot.
								if((this.stateFlags & 0x400) != 0) {
									this.setBoostFlag(true);
									this.bounceOffset = -this.screenHeight;
									this.actionTimer = 333;
								}
							} else {
								this.renderY = GameUtil.interpolate(this.carFromY, this.carToY, 999 - this.actionTimer, 999);
							}
							
						} else if((this.stateFlags & 0x400) != 0) {
							
							if(this.actionTimer <= 0) {
								this.stateFlags &= ~0x400;
								this.bounceOffset = 0;
								this.movingCar = -1;
								// The special move ends here, and the host receives command 3004.
								this.host.handleCommand(3004, -1);
							} else {
								this.bounceOffset = GameUtil.interpolate(-this.screenHeight, 0, 333 - this.actionTimer, 333);
							}
						}
						
					} else {
						
						// Linear hop between the two anchors. groundY keeps the unlifted y for the
						// shadow.
						this.renderX = GameUtil.interpolate(this.carFromX, this.carToX, 666 - this.actionTimer, 666);
						this.renderY = GameUtil.interpolate(this.carFromY, this.carToY, 666 - this.actionTimer, 666);
						this.groundY = this.renderY;
						
						// Until the car's ground point crosses the edge line, it is drawn with the
						// source tile. After that, drawSlot is the destination, so tiles later in
						// sort order overlap it.
						if(this.drawSlot != this.moveSlot) {
							
							int fixedY = GameUtil.intToFixed(this.renderY);
							int fixedX = GameUtil.intToFixed(this.renderX);
							
							switch(this.hopDirection) {
	
								default: break;
								case 0: if(fixedY < this.edgeIntercept) this.drawSlot = this.moveSlot; break;
								case 1:
									if(fixedY > this.edgeIntercept) this.drawSlot = this.moveSlot;
								break;
							
								case 2:
									if(fixedY < this.edgeIntercept + GameUtil.fixedMultiply(-1 * this.edgeSlope, fixedX)) {
										this.drawSlot = this.moveSlot;
									}
								break;
								
								case 3:
									if(fixedY < this.edgeIntercept + GameUtil.fixedMultiply(this.edgeSlope, fixedX)) {
										this.drawSlot = this.moveSlot;
									}
								break;
								
								case 4:
									if(fixedY > this.edgeIntercept + GameUtil.fixedMultiply(this.edgeSlope, fixedX)) {
										this.drawSlot = this.moveSlot;
									}
								break;
								
								case 5:
									if(fixedY > this.edgeIntercept + GameUtil.fixedMultiply(-1 * this.edgeSlope, fixedX)) {
										this.drawSlot = this.moveSlot;
									}
								break;
							}
						}
						
						// The camera follows the ground point, taken before the lift below is
						// subtracted, so the view does not bob with the hop.
						this.viewX = this.renderX;
						this.viewY = this.renderY;
						// progress runs from -1 to 1 (16.16) over the hop, so 50*(1-progress²) is a parabola
						// peaking at 50 pixels halfway through.
						int progress = GameUtil.fixedMultiply(131072, GameUtil.fixedDivide(GameUtil.intToFixed(666 - this.actionTimer), GameUtil.intToFixed(666))) - 65536;
						int lift = GameUtil.fixedToInt(GameUtil.fixedMultiply(GameUtil.intToFixed(50), 65536 - GameUtil.fixedMultiply(progress, progress)));
						this.renderY -= lift;
					}

				}
			}
		}
		
		// Runs even while stepping is paused, so the arrival animation finishes on its own timer.
		if((this.stateFlags & 0x80000000) != 0) {
			
			this.arrivalTimer -= elapsed;
			
			if(this.arrivalTimer <= 0) {
				// The mask clears only the top bit, 0x80000000.
				this.stateFlags &= 0x7fffffff;
				this.arrivalDuration = 0;
				this.arrivalTimer = 0;
				this.arrivalFrame = 0;
				
			} else {
				this.arrivalFrame = GameUtil.interpolate(0, this.arrivalLastFrame, this.arrivalDuration - this.arrivalTimer, this.arrivalDuration);
			}
		}
		
		for(int car = 0; car < this.carCount; car++) {
			if(this.movingCar != car) {
				int score = SessionState.getPlayer(car).getScore();
				this.carCooldowns[car] -= elapsed;
				
				// An idle car's flash animation plays during the last cooldownBases[score] ms of its
				// countdown. After that it rearms 8000-13000 ms plus the base later.
				if(this.carCooldowns[car] < TrackRacer.cooldownBases[score]) {
					
					if(this.carCooldowns[car] > 0) {
						this.carFlashes[car] = GameUtil.interpolate(10, 10 + TrackRacer.carFlashSpans[score], TrackRacer.cooldownBases[score] - this.carCooldowns[car], TrackRacer.cooldownBases[score]);
						continue;
					}
					
					// Adding to the negative remainder keeps the next cycle's start anchored to
					// when this one ended.
					this.carCooldowns[car] += 8000 + GameUtil.randomInt(5000) + TrackRacer.cooldownBases[score];
				}
				
				this.carFlashes[car] = 0;
			}
		}
		
		if(this.warningTimer > 0) {
			this.warningTimer -= elapsed;
			
			// When the warning ends, bit 1 is released and the host is told the outcome for
			// moveSlot: command 3002 if the pending slot was locked, 3003 otherwise.
			// finishCurrentMove sends the same pair.
			if(this.warningTimer <= 0) {
				this.warningTimer = 0;
				this.warningTile = -1;
				
				if((this.stateFlags & 1) != 0) {
					this.stateFlags &= ~1;
					this.pendingSlot = -1;
					
					if(this.pendingLocked) {
						this.host.handleCommand(3002, this.moveSlot);
					} else {
						this.host.handleCommand(3003, this.moveSlot);
					}
				}
				
			} else if(this.warningRed) {
				this.warningFrame = GameUtil.interpolate(10, 13, 300 - this.warningTimer, 300);
			} else {
				this.warningFrame = GameUtil.interpolate(13, 10, 300 - this.warningTimer, 300);
			}
		}
		
		for(int die = 0; die < this.diceCount; die++) {
			// A throw sets the timer to 1494 plus a random extra. While it is still above 1494 the
			// die is not moved, so the extra delays its start.
			if(this.diceTimers[die] > 0) {
				int prevFrame = this.diceFrames[die];
				this.diceTimers[die] -= elapsed;
				
				if(this.diceTimers[die] <= 0) {
					this.diceTimers[die] = 0;
					this.diceX[die] = this.diceEndX[die];
					this.diceY[die] = this.diceEndY[die];
					// The die comes to rest on the frame for its value; a 4, for example, ends on
					// frame 21. While flying it runs frames 0 to 17.
					this.diceFrames[die] = 18 + this.diceValues[die] - 1;
				} else if(this.diceTimers[die] < 1494) {
					this.diceX[die] = GameUtil.interpolate(this.diceStartX[die], this.diceEndX[die], 1494 - this.diceTimers[die], 1494);
					this.diceY[die] = GameUtil.interpolate(this.diceStartY[die], this.diceEndY[die], 1494 - this.diceTimers[die], 1494);
					this.diceFrames[die] = GameUtil.interpolate(0, 17, 1494 - this.diceTimers[die], 1494);
				}
				
				// throwDice sets bit 0x8000, so cue 6 fires once per throw, when the first die's
				// frame passes 5.
				if((this.stateFlags & 0x8000) != 0 && prevFrame < 5 && this.diceFrames[die] >= 5) {
					this.effects.hoverItem(6);
					this.stateFlags &= ~0x8000;
				}
			}
		}
		
		if(this.isBannerActive()) {
			
			// The banner waits for the pan from startBanner, rises one screen height over 600 ms
			// under bit 0x1000, and then pans back to the current player under bit 0x2000.
			if((this.stateFlags & 0x800) != 0) {
				
				if(!this.isPanning()) {
					this.stateFlags &= ~0x800;
					this.stateFlags |= 0x1000;
					this.effects.hoverItem(11);
					this.bannerTimer = 600;
					this.bannerDrawY = this.bannerY;
				}
				
			} else if((this.stateFlags & 0x1000) != 0) {
				this.bannerTimer -= elapsed;
				
				if(this.bannerTimer <= 0) {
					this.bannerTimer = 0;
					this.bannerDrawY = this.bannerY - this.screenHeight;
					this.stateFlags &= ~0x1000;
					this.stateFlags |= 0x2000;
					this.panToCar(SessionState.getCurrentPlayerIndex(), false);
				} else {
					this.bannerDrawY = GameUtil.interpolate(this.bannerY, this.bannerY - this.screenHeight, 600 - this.bannerTimer, 600);
				}
				
			} else if((this.stateFlags & 0x2000) != 0) {
				
				if(!this.isPanning()) {
					this.stateFlags &= ~0x2000;
				}
			}
		}
		
		if(this.isHeld()) {
			
			if((this.stateFlags & 0x20000) != 0) {
				
				// After the pan to the held tile, that tile drops from a screen height above into
				// place over 600 ms, rests 300 ms, and the view pans back to the saved position.
				if(!this.isPanning()) {
					this.stateFlags &= ~0x20000;
					this.stateFlags |= 0x40000;
					this.heldOffsetY = this.screenHeight;
					this.holdTimer = 600;
				}
				
			} else if((this.stateFlags & 0x40000) != 0) {
				this.holdTimer -= elapsed;
				
				if(this.holdTimer <= 0) {
					this.heldOffsetY = 0;
					this.stateFlags &= ~0x40000;
					this.stateFlags |= 0x80000;
					this.holdTimer = 300;
				} else {
					// heldOffsetY is subtracted from the held tile's y in paint, so it runs from
					// screenHeight down to 0.
					this.heldOffsetY = GameUtil.interpolate(this.screenHeight, 0, 600 - this.holdTimer, 600);
				}
				
			} else if((this.stateFlags & 0x80000) != 0) {
				this.holdTimer -= elapsed;
				
				if(this.holdTimer <= 0) {
					this.stateFlags &= ~0x80000;
					this.stateFlags |= 0x100000;
					this.fromX = this.viewX;
					this.fromY = this.viewY;
					this.toX = this.savedX;
					this.toY = this.savedY;
					this.startPan();
				}
				
			} else if((this.stateFlags & 0x100000) != 0) {
				
				if(!this.isPanning()) {
					this.stateFlags &= ~0x100000;
				}
			}
		}
		
		if(this.panTimer > 0) {
			this.panTimer -= elapsed;
			
			// The pan ends exactly on toX and toY, whatever the length of the last frame.
			if(this.panTimer <= 0) {
				this.panTimer = 0;
				this.viewX = this.toX;
				this.viewY = this.toY;
			} else {
				this.viewX = GameUtil.interpolate(this.fromX, this.toX, this.panDuration - this.panTimer, this.panDuration);
				this.viewY = GameUtil.interpolate(this.fromY, this.toY, this.panDuration - this.panTimer, this.panDuration);
			}
		}
		
		for(int badge = 0; badge < 4; badge++) {
			this.badgeTimers[badge] += elapsed;
			
			// Each badge waits badgeDurations[badge] ms and plays its frames during the last
			// badgeWindows[badge] ms of that wait. Badge 1, for example, plays frames 110 to 120
			// over 1100 ms of a 4000 to 5999 ms cycle.
			if(this.badgeTimers[badge] > this.badgeDurations[badge] - TrackRacer.badgeWindows[badge]) {
				if(this.badgeTimers[badge] > this.badgeDurations[badge]) {
					this.badgeTimers[badge] -= this.badgeDurations[badge];
					// Subtracting the old duration keeps the overrun. The new duration is the base
					// plus a random part, and the overlay is hidden again.
					this.badgeDurations[badge] = TrackRacer.badgeBaseTimes[badge] + GameUtil.randomInt(TrackRacer.badgeRandomRanges[badge]);
					this.badgeFrames[badge] = -1;
				} else {
					// Interpolating to max + 1 and then clamping gives the last frame a full share
					// of the window instead of a single instant.
					this.badgeFrames[badge] = GameUtil.interpolate(this.badgeFrameMin[badge], this.badgeFrameMax[badge] + 1, this.badgeTimers[badge] - (this.badgeDurations[badge] - TrackRacer.badgeWindows[badge]), TrackRacer.badgeWindows[badge]);
					
					if(this.badgeFrames[badge] > this.badgeFrameMax[badge]) {
						this.badgeFrames[badge] = this.badgeFrameMax[badge];
					}
				}
			}
		}
		
		this.pulseTimer += elapsed;

		// The pulse steps every 100 ms. Starting from 0, it first counts up to 19, then loops 19,
		// 130, 131, 132. The while loop catches up several steps after a long frame.
		while(this.pulseTimer > 100) {
			this.pulseTimer -= 100;
			
			if(this.pulseFrame == 19) {
				this.pulseFrame = 130;
				continue;
			}
			
			this.pulseFrame++;
			
			if(this.pulseFrame > 132) {
				this.pulseFrame = 19;
			}
		}
		
		this.flickerTimer += elapsed;
		
		// Flicker advances every 200 ms through frames 100 to 104.
		while(this.flickerTimer > 200) {
			this.flickerTimer -= 200;
			this.flickerFrame++;
			
			if(this.flickerFrame > 104) {
				this.flickerFrame = 100;
			}
		}
	}
	
	/**
	 * Bit 0x400 makes the jump toward the jail slot end with the tile bounce and command 3004.
	 */
	public final void startSpecialMove(int car) {
		
		this.stateFlags |= 0x400;
		this.beginJump(car, SessionState.getJailSlot());
	}
	
	/**
	 * Bit 0x200 makes paint draw -2 tiles as two layers, one behind and one in front of the cars,
	 * both offset by bounceOffset.
	 */
	public final void setBoostFlag(boolean on) {
		
		if(on) {
			this.stateFlags |= 0x200;
		} else {
			this.stateFlags &= ~0x200;
		}
	}

	/**
	 * Starts animated jump phase 0x20 for the car toward targetSlot. When no car is moving, drawSlot
	 * comes from the player's stored position.
	 */
	public final void beginJump(int car, int targetSlot) {
		
		if(this.movingCar == -1) {
			// During a walking move drawSlot is already the tile the car is drawn with, so the
			// jump starts from there.
			this.drawSlot = SessionState.getPlayer(car).getPosition();
		}
		
		this.computeTileTarget(this.sortedPosition[this.drawSlot], car, false);
		this.carToX = this.targetX;
		this.carToY = this.targetY;
		this.movingCar = car;
		this.moveSlot = targetSlot;
		this.renderX = this.carToX;
		this.renderY = this.carToY;
		this.carFromX = this.carToX;
		this.carFromY = this.carToY;
		// The lift target is one screen height above the start. The 333 ms in actionTimer is the
		// idle 0x20 phase before the lift.
		this.carToY = this.carFromY - this.screenHeight;
		this.viewX = this.renderX;
		this.viewY = this.renderY;
		this.actionTimer = 333;
		this.stateFlags |= 0x20;
	}
	
	/**
	 * Sets targetX/targetY to the car's pixel anchor on the sorted tile. Anchors are 16.16 fractions
	 * of the tile box, two ints per car. The mini flag uses the minimap scale.
	 */
	private void computeTileTarget(int tile, int car, boolean mini) {
		
		if(mini) {
			// Each car has its own anchor, at entries car*2 and car*2 + 1, so up to four cars can
			// share a tile without covering each other.
			this.targetX = miniAnchors[car << 1];
			this.targetY = miniAnchors[(car << 1) + 1];
		} else {
			// Hazard tiles (-6) use their own anchor set; every other tile type uses tileAnchors.
			switch(tileTypes[tile]) {
	
				default:
					this.targetX = tileAnchors[car << 1];
					this.targetY = tileAnchors[(car << 1) + 1];
					
					if(tileVariants[tile] == 1 || tileVariants[tile] == 2) {
						this.targetX = 65536 - this.targetX;
					}
					
				break;
	
				case -6: 
					this.targetX = hazardAnchors[car << 1];
					this.targetY = hazardAnchors[(car << 1) + 1];
					
					// Hazard tiles of variants 1 and 2 are drawn mirrored as well.
					if(tileVariants[tile] == 1 || tileVariants[tile] == 2) {
						this.targetX = 65536 - this.targetX;
					}
				break;
			}
		}
		
		if(!mini) {
			// Anchors are scaled to a 112 by 66 px box and then offset to the tile's corner. For
			// car 0 on a plain tile the anchor is about (48, 22); at column 2, row 1 that gives
			// about (216, 106), with the even-column 28 px added.
			this.targetX *= 112;
			this.targetY *= 66;
			this.targetX = GameUtil.fixedToInt(this.targetX);
			this.targetY = GameUtil.fixedToInt(this.targetY);
			this.targetX += tileCols[tile] * 84;
			this.targetY += tileRows[tile] * 56 + ((tileCols[tile] & 1) != 1 ? 28 : 0);
		} else {
			// On the minimap the box is 20 by 18 px, with 15 px per column and 18 px per row.
			this.targetX *= 20;
			this.targetY *= 18;
			this.targetX = GameUtil.fixedToInt(this.targetX);
			this.targetY = GameUtil.fixedToInt(this.targetY);
			this.targetX += tileCols[tile] * 15;
			this.targetY += tileRows[tile] * 18 + ((tileCols[tile] & 1) != 1 ? 9 : 0);
		}
	}

	/**
	 * Picks the car's facing on `slot` from the next slot, which wraps to 0 at tileCount. headingUp
	 * is 1 when the next tile lies above, or in the same row from an even column, meaning the car
	 * heads up-screen.
	 */
	private void updateFacing(int car, int slot) {
		
		// The next slot wraps to 0 at tileCount.
		int nextSlot = slot + 1 != tileCount ? slot + 1 : 0;
		int tile = this.sortedPosition[slot];
		int nextTile = this.sortedPosition[nextSlot];
		
		byte headingUp = (byte) (((tileRows[tile] <= tileRows[nextTile]) && (((tileCols[tile] & 1) != 0) || (tileRows[nextTile] != tileRows[tile]))) ? 0 : 1);
		
		// Variants 1 and 2 are the mirrored ones and use facings 3 and 4; variants 0 and 3 use 2
		// and 5. paintCar turns a facing into a frame offset.
		switch(this.tileVariants[tile]) {
	
			case 1:
			case 2:
				this.carFacings[car] = headingUp != 0 ? 3 : 4;
			break;
			
			default: break;
	
			case 0: 
			case 3:
				this.carFacings[car] = headingUp != 0 ? 2 : 5;
				
			break;
		}
	}

	/**
	 * With immediate the view pans at once, clamped to the track bounds. Without it, the view glides
	 * unclamped to the offset target.
	 */
	public final void panBy(int dx, int dy, boolean immediate) {
		
		// A running pan is cancelled first, so its interpolation cannot overwrite the new view
		// position.
		if(this.isPanning()) {
			this.panDuration = 0;
			this.panTimer = 0;
		}
		
		if(immediate) {
			this.viewX += dx;
			this.viewY += dy;
			
			if(this.viewX < this.minViewX) {
				this.viewX = this.minViewX;
			}
			
			if(this.viewX > this.maxViewX) {
				this.viewX = this.maxViewX;
			}
			
			if(this.viewY < this.minViewY) {
				this.viewY = this.minViewY;
			}
			
			if(this.viewY > this.maxViewY) {
				this.viewY = this.maxViewY;
			}
		} else {
			this.fromX = this.viewX;
			this.fromY = this.viewY;
			this.toX = this.viewX + dx;
			this.toY = this.viewY + dy;
			this.startPan();
		}
	}
	
	/**
	 * Finds the slot whose hexagon contains the view centre, or -1 if there is none.
	 */
	public final int findSlotAtViewCenter() {
		
		int nearestTile = -1;
		int posX = this.viewX;
		int posY = this.viewY;
		
		// Only tiles near the view centre are tested: columns from one left to two right of it,
		// rows within one.
		int maxColumn = posX / 84 + 2;
		int minColumn = posX / 84 - 1;
		int maxRow = posY / 56 + 1;
		int minRow = posY / 56 - 1;
		
		for(int index = 0; index < this.tileCount; index++) {
			
			if(this.tileRows[index] < minRow || this.tileCols[index] < minColumn || this.tileCols[index] > maxColumn) {
				continue;
			} else if(this.tileRows[index] > maxRow) {
				// Tiles are sorted by row, so the first tile below the window ends the search with
				// -1.
				return -1;
			}
			
			int tileY = this.tileRows[index] * 56 + ((this.tileCols[index] & 1) != 0 ? 0 : 28);
			
			if(posY < tileY || posY > tileY + 56) {
				continue;
			}
			
			int tileX = this.tileCols[index] * 84;
			
			if(posX < tileX || posX > tileX + 112) {
				continue;
			}
			
			// The hexagon fills a 112 by 56 box with its side points at the left and right edges,
			// halfway down. The band from x + 28 to x + 84 is fully inside; each corner is tested
			// against a 45-degree edge. A point 10 px in and 20 px down passes the upper-left
			// test, because 10 > 28 - 20.
			if(posX >= tileX + 28 && posX <= (tileX + 112) - 28) {
				nearestTile = this.sortedOrder[index];
				break;
			} else if(posX < tileX + 28) {
				
				if(posY <= tileY + 28) {
					if(posX - tileX > 28 - (posY - tileY)) {
						nearestTile = this.sortedOrder[index];
						break;
					}
				} else if(posX - tileX > posY - (tileY + 28)) {
					nearestTile = this.sortedOrder[index];
					break;
				}
			} else if(posY <= tileY + 28) {
				if(posX - (tileX + 112 - 28) < posY - tileY) {
					nearestTile = this.sortedOrder[index];
					break;
				}
			} else if(posX - (tileX + 112 - 28) < (tileY + 56) - posY) {
				nearestTile = this.sortedOrder[index];
				break;
			}
		}
		
		return nearestTile;
	}
	
	private void startPan() {
		
		// A zero-length pan gets duration 0, so isPanning turns false at once.
		if(this.toX == this.viewX && this.toY == this.viewY) {
			this.panDuration = 0;
		} else {
			// About 0.926 ms per pixel of straight-line distance, with a minimum of 200 ms. A 300
			// px pan takes about 278 ms, and a 100 px pan is raised to 200 ms.
			this.panDuration = GameUtil.fixedToInt(GameUtil.fixedMultiply(60681, GameUtil.fixedHypot(GameUtil.intToFixed(this.toX - this.viewX), GameUtil.intToFixed(this.toY - this.viewY))));
			
			if(this.panDuration < 200) {
				this.panDuration = 200;
			}
		}
		
		this.panTimer = this.panDuration;
	}
	
	public final void panToCar(int car, boolean immediate) {
		
		if(immediate) {
			// The moving car is followed at its current render position; any other car at its
			// anchor on its stored slot.
			if(this.movingCar == car) {
				this.viewX = this.renderX;
				this.viewY = this.renderY;
			} else {
				this.computeTileTarget(this.sortedPosition[SessionState.getPlayer(car).getPosition()], car, false);
				this.viewX = this.targetX;
				this.viewY = this.targetY;
			}
			
			this.panTimer = 0;
		} else {
			this.fromX = this.viewX;
			this.fromY = this.viewY;
			
			if(this.movingCar == car) {
				this.toX = this.renderX;
				this.toY = this.renderY;
			} else {
				this.computeTileTarget(this.sortedPosition[SessionState.getPlayer(car).getPosition()], car, false);
				this.toX = this.targetX;
				this.toY = this.targetY;
			}
			
			this.startPan();
		}
	}
	
	public final void snapToNearestTile() {
		
		int nearest = 0;
		int nearestDistanceSq = 0;

		for(int k = 0; k < this.tileCount; k++) {
			
			int tileCenterX = this.tileCols[k] * 84 + 56;
			int tileCenterY = (this.tileCols[k] & 1) != 1 ? (this.tileRows[k] + 1) * 56 : this.tileRows[k] * 56 + 28;
			// Distances are shifted down by 4 before being squared in 16.16 fixed point, which
			// keeps the products smaller. Only their order matters here.
			int dx = (this.viewX - tileCenterX) >> 4;
			int dy = (this.viewY - tileCenterY) >> 4;
			int fixedDx = GameUtil.intToFixed(dx);
			int fixedDy = GameUtil.intToFixed(dy);
			int distanceSq = GameUtil.fixedMultiply(fixedDx, fixedDx) + GameUtil.fixedMultiply(fixedDy, fixedDy);
			
			// k == 0 seeds the minimum, so the first tile wins ties.
			if(k == 0 || distanceSq < nearestDistanceSq) {
				nearestDistanceSq = distanceSq;
				nearest = k;
			}
		}
		
		this.centerOnTile(nearest, false);
	}
	
	private void centerOnTile(int tile, boolean immediate) {
		
		if(immediate) {
			// The view centre is the tile's centre: x + 56, and y + 28 for odd columns or + 56 for
			// even ones.
			this.viewX = this.tileCols[tile] * 84 + 56;
			this.viewY = this.tileRows[tile] * 56 + ((this.tileCols[tile] & 1) != 1 ? 56 : 28);
			this.panTimer = 0;
		} else {
			this.fromX = this.viewX;
			this.fromY = this.viewY;
			this.toX = this.tileCols[tile] * 84 + 56;
			this.toY = this.tileRows[tile] * 56 + ((this.tileCols[tile] & 1) != 1 ? 56 : 28);
			this.startPan();
		}
	}
	
	public final void panToSlot(int slot, boolean immediate) {
		this.centerOnTile(this.sortedPosition[slot], immediate);
	}
	
	public final void panToCenter() {
		
		this.fromX = this.viewX;
		this.fromY = this.viewY;
		this.toX = this.centerX;
		this.toY = this.centerY;
		this.startPan();
	}
	
	public final boolean isPanning() {
		return this.panTimer != 0;
	}
	
	/**
	 * Puts a car on a slot as if it had just arrived. Bit 0x40000000 makes the first update play
	 * the arrival animation, and bit 2 skips that slot's effect. Stepping toward the current
	 * player's position follows.
	 */
	public final void startCarAt(int car, int slot) {
		
		this.movingCar = car;
		this.moveSlot = slot;
		this.drawSlot = slot;
		this.actionTimer = 0;
		this.computeTileTarget(this.sortedPosition[this.moveSlot], this.movingCar, false);
		this.carToX = this.targetX;
		this.carToY = this.targetY;
		this.renderX = this.targetX;
		this.renderY = this.targetY;
		this.stateFlags |= 0x40000000;
		this.stateFlags |= 2;
		this.panToCar(car, true);
	}
	
	/**
	 * Bit 0x4000 holds the step timer still until cleared.
	 */
	public final void setSlowFlag(boolean on) {
		
		if(on) {
			this.stateFlags |= 0x4000;
		} else {
			this.stateFlags &= ~0x4000;
		}
	}
	
	/**
	 * Runs the rest of the current move at once, applying the slot effects that it skips. With
	 * stopAtHazard, it stops at the first hazard that returns false (hazardHit) instead of running on to the
	 * target.
	 */
	public final void finishCurrentMove(boolean stopAtHazard) {
		
		if(!this.hasActiveMove()) {
			return;
		}
		
		// Bit 0x10000 keeps updateSimulation from stepping while the loop below resolves the move.
		// It is cleared again when the destination is reached.
		this.stateFlags |= 0x10000;
		this.stateFlags |= 2;
		
		// A warning in progress is resolved now, with the same host commands as when its timer
		// runs out.
		if(this.warningTimer != 0) {
			this.warningTimer = 0;
			this.warningTile = -1;
			
			if((this.stateFlags & 1) != 0) {
				this.stateFlags &= ~1;
				this.pendingSlot = -1;
				
				if(this.pendingLocked) {
					this.host.handleCommand(3002, this.moveSlot);
				} else {
					this.host.handleCommand(3003, this.moveSlot);
				}
			}
		}
		
		if(this.isBusy()) {
			// 0x5e0 clears the jump phases 0x20, 0x40, 0x80, 0x100 and 0x400 together.
			this.stateFlags &= ~0x5e0;
		}
		
		// Drops any hop lift, so the car is back on the ground.
		this.renderY = this.groundY;
		this.actionTimer = 0;
		boolean hazardHit;

		do {
			hazardHit = false;
			
			// On the first pass bit 2 is set, so the starting slot's effect is skipped unless that
			// slot is already the destination. Every later slot is resolved.
			if((this.stateFlags & 2) == 0 || moveSlot == SessionState.getCurrentPlayer().getPosition()) {
				int slotKind = SessionState.resolveSlot(moveSlot);
				
				switch(slotKind) {
					
					default:
						break;
					
					case -6:
						// A locked pending hazard sends 3002 and the run continues. An unlocked
						// one sends 3003 and counts as a hazard hit.
						if(pendingSlot == moveSlot) {
						warningTile = -1;
						pendingSlot = -1;
						
						if(pendingLocked) {
							host.handleCommand(3002, moveSlot);
							break;
						}
						
						host.handleCommand(3003, moveSlot);
						hazardHit = true;
						}
				
					break;
					
					case -1: host.handleCommand(3001, movingCar); break;
				}
			}

			this.stateFlags &= ~2;
			
			// Without stopAtHazard the run ends at the destination. With it, the run ends there
			// only if that slot did not hit a hazard.
			if(!stopAtHazard && moveSlot == SessionState.getCurrentPlayer().getPosition() || stopAtHazard && moveSlot == SessionState.getCurrentPlayer().getPosition() && !hazardHit) {
				computeTileTarget(sortedPosition[moveSlot], movingCar, false);
				updateFacing(movingCar, moveSlot);
				carToX = targetX;
				carToY = targetY;
				viewX = carToX;
				viewY = carToY;
				warningTimer = 0;
				movingCar = -1;
				moveSlot = 0;
				actionTimer = 0;
				stateFlags &= ~0x10000;
				return;
			}
			
			if(hazardHit && stopAtHazard) {
				// The car is placed and faced on the hazard slot. The lines after this still
				// advance moveSlot once before the loop condition ends the run, leaving the move
				// active.
				computeTileTarget(sortedPosition[moveSlot], movingCar, false);
				actionTimer = 0;
				renderX = targetX;
				renderY = targetY;
				viewX = renderX;
				viewY = renderY;
				updateFacing(movingCar, moveSlot);
			}
			
			moveSlot++;
			
			if(moveSlot == SessionState.getSlotCount()) {
				moveSlot = 0;
			}
			
			// A -7 slot is skipped two ahead without the jump animation, so 10 becomes 12.
			if(SessionState.resolveSlot(moveSlot) == -7) {
				moveSlot = (moveSlot + 2) % SessionState.getSlotCount();
			}
		} while(!hazardHit || !stopAtHazard);
	}
	
	public final boolean hasActiveMove() {
		return this.movingCar != -1;
	}
	
	public final boolean isBusy() {
		// True while any of the five jump phases is running. The walking step waits for these to
		// finish.
		return (this.stateFlags & 0x20) != 0 || (this.stateFlags & 0x40) != 0 || (this.stateFlags & 0x80) != 0 || (this.stateFlags & 0x100) != 0 || (this.stateFlags & 0x400) != 0;
	}
	
	/**
	 * pendingLocked chooses which host command the warning sends and how the pending hazard tile
	 * is drawn.
	 */
	public final void setPendingSlot(int slot, boolean locked) {
		
		this.pendingSlot = slot;
		this.pendingLocked = locked;
	}

	public final boolean isWarningShown() {
		return this.warningTile != -1;
	}
	
	public final void throwDice(int[] dice) {
		
		// Dice spread 100 px apart around centerX; for 3 dice, the offsets are -100, 0 and
		// 100.
		int offsetX = -(100 * (this.diceCount - 1) >> 1);
		
		for(int j = 0; j < this.diceCount; j++) {
			this.diceValues[j] = dice[j];
			// Each die flies for 1494 ms after a random 0 to 149 ms start delay, and lands up to
			// about 35 px from its lane in each axis.
			this.diceTimers[j] = 1494 + GameUtil.randomInt(150);
			this.diceStartX[j] = this.centerX + offsetX;
			this.diceStartY[j] = this.centerY;
			this.diceEndX[j] = this.diceStartX[j] + GameUtil.randomInt(70) - 35;
			this.diceEndY[j] = this.diceStartY[j] + GameUtil.randomInt(70) - 35;
			this.stateFlags |= 0x8000;
			offsetX += 100;
		}
	}
	
	public final boolean anyDieRolling() {
		
		for(int i = 0; i < this.diceCount; i++) {
			if(this.diceTimers[i] != 0) {
				return true;
			}
		}
		
		return false;
	}
	
	public final void startBanner() {
		
		// Does nothing while any of the three banner phases is running.
		if(this.isBannerActive()) {
			return;
		}
		
		this.stateFlags |= 0x800;
		this.fromX = this.viewX;
		this.fromY = this.viewY;
		// The target is about the middle of the 141 by 117 banner area used by the visibility test
		// in paint.
		this.toX = this.bannerX + 70;
		this.toY = this.bannerY + 58;
		this.startPan();
	}
	
	public final void clearBanner() {
		
		this.stateFlags &= ~0x800;
		this.stateFlags &= ~0x1000;
		this.stateFlags &= ~0x2000;
		this.bannerTimer = 0;
		this.bannerDrawY = 0;
	}
	
	public final boolean isBannerActive() {
		return (this.stateFlags & 0x800) != 0 || (this.stateFlags & 0x1000) != 0 || (this.stateFlags & 0x2000) != 0;
	}
	
	public final void startHeldMove(int col, int row) {
		
		// heldTile is a sorted position from findTileIndex.
		this.heldTile = this.findTileIndex(col, row);
		this.centerOnTile(this.heldTile, false);
		this.stateFlags |= 0x20000;
		this.heldOffsetY = this.screenHeight;
		this.holdTimer = 0;
		// A non-animated centerOnTile has not moved the view yet, so this saves the view from
		// before the pan, and the hold phases pan back to it.
		this.savedX = this.viewX;
		this.savedY = this.viewY;
	}
	
	public final void clearHeld() {
		
		this.stateFlags &= ~0x20000;
		this.stateFlags &= ~0x40000;
		this.stateFlags &= ~0x80000;
		this.stateFlags &= ~0x100000;
		this.heldOffsetY = 0;
		this.holdTimer = 0;
	}
	
	public final boolean isHeld() {
		return (this.stateFlags & 0x20000) != 0 || (this.stateFlags & 0x40000) != 0 || (this.stateFlags & 0x80000) != 0 || (this.stateFlags & 0x100000) != 0;
	}

	public final void paintRegion(DrawContext ctx, boolean withCars, int originX, int originY) {
		this.paintLayers(ctx, true, withCars, originX, originY);
	}
	
	public final void paint(DrawContext ctx) {
		this.paintLayers(ctx, false, true, 0, 0);
	}
	
	/**
	 * mini draws the minimap layout; withCars includes cars. Tiles are drawn in sorted order so lower
	 * rows overlap upper ones.
	 */
	private void paintLayers(DrawContext ctx, boolean mini, boolean withCars, int originX, int originY) {
		
		if(!mini) {
			ctx.setClipRect(0, 0, this.screenWidth, this.screenHeight);
			// The offset maps viewX and viewY to the screen centre.
			ctx.setOffset(-this.viewX + (this.screenWidth >> 1), -this.viewY + (this.screenHeight >> 1));
			int bgWidth = this.backgroundTiles.getWidth();
			int bgHeight = this.backgroundTiles.getHeight();
			int bgX = (this.viewX - (this.screenWidth >> 1)) / bgWidth;
			
			// Integer division truncates toward zero, so the start index is stepped back by one at
			// or below 0. With a 64 px tile and a left edge at -50, -50/64 is 0, and this gives
			// -64, covering the edge.
			if(bgX <= 0) {
				bgX--;
			}
		    
			bgX *= bgWidth;
			int bgStartY = (this.viewY - (this.screenHeight >> 1)) / bgHeight;
			
			if(bgStartY <= 0) {
				bgStartY--;
			}
			
			bgStartY *= bgHeight;
			int bgY = bgStartY;
			
			for(; bgX < this.viewX + (this.screenWidth >> 1); bgX += bgWidth) {
				for(; bgY < this.viewY + (this.screenHeight >> 1); bgY += bgHeight) {
					ctx.drawImage(this.backgroundTiles, bgX, bgY);
				}
				
				bgY = bgStartY;
			}
			
		} else {
			
			ctx.setOffset(-this.miniOffsetX + originX, -this.miniOffsetY + originY);
			
		}
		
		int highlighted = this.host.getSelectedSlot();
		
		// Bit 4 draws a marker on every path cell except the cursor's, where the preview tile
		// stands.
		if(!mini && (this.stateFlags & 4) != 0) {
			
			this.markerSprite.setSequence(62);
			
			for(int entry = 0; entry < this.pathLength; entry++) {
				int markerX = this.pathCols[entry] * 84;
				int markerY = this.pathRows[entry] * 56 + ((this.pathCols[entry] & 1) != 1 ? 28 : 0);
				
				if(this.isOnScreen(-1, markerX, markerY) && entry != this.pathIndex) {
					this.markerSprite.drawSprite(ctx, markerX, markerY);
				}
			}
		}
		
		for(int tile = 0; tile < this.tileCount; tile++) {
			
			// The minimap shows every tile, including the hidden one. The full view skips it so
			// that only the preview copy shows.
			if(mini || tile != this.hiddenTile) {
				int tileX;
				int tileY;
				
				if(!mini) {
					tileX = this.tileCols[tile] * 84;
					tileY = this.tileRows[tile] * 56 + ((this.tileCols[tile] & 1) != 1 ? 28 : 0);
					
					if(tile == this.heldTile) {
						tileY -= this.heldOffsetY;
					}
				} else {
					tileX = this.tileCols[tile] * 15;
					tileY = this.tileRows[tile] * 18 + ((this.tileCols[tile] & 1) != 1 ? 9 : 0);
				}
				
				if(!mini && !this.isOnScreen(tile, tileX, tileY)) {
					continue;
				}
				
				// Slots holding a piece are drawn with the piece and owner art. The preview tile
				// is left to the type-based branches below, so it shows its field type.
				if(SessionState.getPieceId(this.sortedOrder[tile]) > 0 && tile != this.currentTile) {
					int piece = SessionState.getPieceId(this.sortedOrder[tile]) - 1;
					boolean locked = !mini && SessionState.isSlotLocked(this.sortedOrder[tile]);
				
					// The minimap forces case 4, the icon form. Variants 1 and 2 go through
					// drawWithFlags, the same variants whose car anchors are mirrored. Variants 0
					// and 2 share one sequence set, 1 and 3 the other.
					switch(mini ? 4 : this.tileVariants[tile]) {
						
						default: break;
		
						case 0: 
							// Locked slots use sequences 60 and 61 in place of 0 and 1.
							this.trackSprite.setSequence(locked ? 61 : 1);
							this.trackSprite.drawSprite(ctx, tileX, tileY);
							this.markerSprite.setSequence(43 + (piece << 1));
							this.markerSprite.drawSprite(ctx, tileX, tileY);
							
							int owner;
							if((owner = SessionState.getSlotOwner(this.sortedOrder[tile])) != -1) {
								this.carSpriteOverlays[owner].setSequence(1);
								this.carSpriteOverlays[owner].drawSprite(ctx, tileX, tileY);
							}
						break;
		
						case 1: 
							this.trackSprite.setSequence(locked ? 60 : 0);
							this.trackSprite.drawWithFlags(ctx, tileX, tileY, 536870912);
							this.markerSprite.setSequence(42 + (piece << 1));
							this.markerSprite.drawWithFlags(ctx, tileX, tileY, 536870912);
							
							int ownerCar;
							if((ownerCar = SessionState.getSlotOwner(this.sortedOrder[tile])) != -1) {
								this.carSpriteOverlays[ownerCar].setSequence(0);
								this.carSpriteOverlays[ownerCar].drawWithFlags(ctx, tileX, tileY, 536870912);
							}
						break;
		
						case 2: 
							this.trackSprite.setSequence(locked ? 61 : 1);
							this.trackSprite.drawWithFlags(ctx, tileX, tileY, 536870912);
							this.markerSprite.setSequence(43 + (piece << 1));
							this.markerSprite.drawWithFlags(ctx, tileX, tileY, 536870912);
							
							int slotOwner;
							if((slotOwner = SessionState.getSlotOwner(this.sortedOrder[tile])) != -1) {
								this.carSpriteOverlays[slotOwner].setSequence(1);
								this.carSpriteOverlays[slotOwner].drawWithFlags(ctx, tileX, tileY, 536870912);
							}
						break;
		
						case 3: 
							this.trackSprite.setSequence(locked ? 60 : 0);
							this.trackSprite.drawSprite(ctx, tileX, tileY);
							this.markerSprite.setSequence(42 + (piece << 1));
							this.markerSprite.drawSprite(ctx, tileX, tileY);
							
							int tileOwner;
							if((tileOwner = SessionState.getSlotOwner(this.sortedOrder[tile])) != -1) {
								this.carSpriteOverlays[tileOwner].setSequence(0);
								this.carSpriteOverlays[tileOwner].drawSprite(ctx, tileX, tileY);
							}
						break;
		
						case 4: 
							this.iconSprite.setSequence(piece);
							this.iconSprite.drawSprite(ctx, tileX, tileY);
							
							int iconOwner;
							// The owner badge sequence is 26 plus the owner's score, drawn only
							// when cars are shown.
							if(withCars && (iconOwner = SessionState.getSlotOwner(this.sortedOrder[tile])) != -1) {
								int ownerScore = SessionState.getPlayer(iconOwner).getScore();
								this.iconSprite.setSequence(26 + ownerScore);
								this.iconSprite.drawSprite(ctx, tileX, tileY);
							}
						break;
					}
				} else if(mini) {
					
					// Tile types -16 to -8 get no minimap icon. Any other type uses icon 15 +
					// type; a -1 tile, for example, gets icon 14.
					switch(this.tileTypes[tile]) {
		
						default:
							this.iconSprite.setSequence(15 + this.tileTypes[tile]);
							this.iconSprite.drawSprite(ctx, tileX, tileY);
						break;
		
						case -16: 
						case -15: 
						case -14: 
						case -13: 
						case -12: 
						case -11: 
						case -10: 
						case -9: 
						case -8:
						break;
					}
					
				} else if(this.tileTypes[tile] == -7) {
					
					switch(this.tileVariants[tile]) {
						
						default: break;
						
						case 0:
							this.trackSprite.setSequence(7);
							this.trackSprite.drawSprite(ctx, tileX, tileY);
						break;
						
						case 1:
							this.trackSprite.setSequence(8);
							this.trackSprite.drawWithFlags(ctx, tileX, tileY, 536870912);
						break;
						
						case 2:
							this.trackSprite.setSequence(7);
							this.trackSprite.drawWithFlags(ctx, tileX, tileY, 536870912);
						break;
						
						case 3:
							this.trackSprite.setSequence(8);
							this.trackSprite.drawSprite(ctx, tileX, tileY);
						break;
					}
					
				} else if(this.tileTypes[tile] == -6) {
					
					this.trackSprite.setSequence(9);
					this.trackSprite.drawSprite(ctx, tileX, tileY);
					
				} else if(this.tileTypes[tile] == -1) {
					
					this.trackSprite.setSequence(2);
					this.trackSprite.drawSprite(ctx, tileX, tileY);
					this.arrowSprite.setSequence(0);
					this.arrowSprite.drawSprite(ctx, tileX, tileY);
					
				} else if(this.tileTypes[tile] < -1 && this.tileTypes[tile] >= -4) {
					
					this.trackSprite.setSequence(2);
					this.trackSprite.drawSprite(ctx, tileX, tileY);
					
					// This works out to 24 - type: -2 gives 26, -3 gives 27 and -4 gives 28, drawn
					// over base sequence 2.
					int sequence = 25 + -1 * (this.tileTypes[tile] - -1);
					this.trackSprite.setSequence(sequence);
					this.trackSprite.drawSprite(ctx, tileX, tileY);
					
				} else if(this.tileTypes[tile] == -5) {
					
					this.trackSprite.setSequence(5);
					this.trackSprite.drawSprite(ctx, tileX, tileY);
					
				} else if(this.tileTypes[tile] == -14 || this.tileTypes[tile] == -15 || this.tileTypes[tile] == -16) {
					
					this.trackSprite.setSequence(4);
					this.trackSprite.drawSprite(ctx, tileX, tileY);
					
				} else if(this.tileTypes[tile] == -11 || this.tileTypes[tile] == -12 || this.tileTypes[tile] == -13 || this.tileTypes[tile] == -8) {
					
					this.trackSprite.setSequence(3);
					this.trackSprite.drawSprite(ctx, tileX, tileY);
					
				} else if(this.tileTypes[tile] == -9 || this.tileTypes[tile] == -10) {
					
					this.trackSprite.setSequence(6);
					this.trackSprite.drawSprite(ctx, tileX, tileY);
				}
			}
		}
		
		if(!mini) {
			for(int tile = 0; tile < this.tileCount; tile++) {
				if(tile == this.hiddenTile) {
					continue;
				}
				
				// The selection frame, sequence 29, goes over the host's selected slot and over
				// the path cursor's tile.
				if(highlighted != -1 && this.sortedPosition[highlighted] == tile || tile == this.currentTile) {
					int tileX = this.tileCols[tile] * 84;
					int tileY = this.tileRows[tile] * 56 + ((this.tileCols[tile] & 1) != 1 ? 28 : 0);
					
					this.markerSprite.setSequence(29);
					this.markerSprite.drawSprite(ctx, tileX, tileY);
				}
			}
		}
		
		highlighted = this.host.getSelectedSlot();
		int[] carSlots = new int[4];

		// Each car's slot for this frame: the moving car uses drawSlot, and is hidden (-1) while
		// bit 0x80 has it off screen. Other cars use their stored position, and empty seats get
		// -1.
		if(withCars) {
			for(int car = 0; car < 4; car++) {
				if(car < this.carCount) {
					if(this.movingCar == car) {
						if((this.stateFlags & 0x80) == 0) {
							carSlots[car] = this.drawSlot;
						} else {
							carSlots[car] = -1;
						}
					} else {
						carSlots[car] = SessionState.getPlayer(car).getPosition();
					}
				} else {
					carSlots[car] = -1;
				}
			}
		}
		
		if(!mini && withCars && this.movingCar != -1 && (this.stateFlags & 0x80) == 0) {
			// The shadow follows the unlifted groundY, so it stays on the track while the car
			// hops.
			ctx.drawImage(this.shadowImage, this.renderX - (this.shadowImage.getWidth() >> 1), this.groundY - (this.shadowImage.getHeight() >> 1));
		}
		// The second pass runs in sorted order, so cars and upright decorations on later rows are
		// drawn over those on earlier rows.
		for(int tile = 0; tile < this.tileCount; tile++) {
			if(mini) {
				if(withCars) {
					for(int order = 0; order < 4; order++) {
						// carDrawOrder fixes the order in which cars sharing a tile are layered.
						if(carSlots[TrackRacer.carDrawOrder[order]] == this.sortedOrder[tile]) {
							this.paintCar(ctx, mini, TrackRacer.carDrawOrder[order]);
						}
					}
				}
			} else if(tile != this.hiddenTile) {
				int tileX = this.tileCols[tile] * 84;
				int tileY = this.tileRows[tile] * 56 + ((this.tileCols[tile] & 1) != 1 ? 28 : 0);
				
				if(tile == this.heldTile) {
					tileY -= this.heldOffsetY;
				}
				// tiles below the bottom edge are not skipped here
				if(tileX + 112 < this.viewX - (this.screenWidth >> 1) || tileX > this.viewX + (this.screenWidth >> 1) || tileY + 66 + (this.isFixedTile(tile) ? 2 : 0) < this.viewY - (this.screenHeight >> 1)) {
					continue;
				}
				
				if(SessionState.getPieceId(this.sortedOrder[tile]) > 0 && tile != this.currentTile) {
					int statA = SessionState.getSlotStat(this.sortedOrder[tile], 0);
					int pendingA = 0;
					// Pending stat levels are added only during a trial, and only on the selected
					// slot.
					if(SessionState.isInTrial() && highlighted != -1 && tile == this.sortedPosition[highlighted]) {
						pendingA = SessionState.getPendingStat(highlighted, 0);
					}
					
					int statB = SessionState.getSlotStat(this.sortedOrder[tile], 1);
					int pendingB = 0;
					if(SessionState.isInTrial() && highlighted != -1 && tile == this.sortedPosition[highlighted]) {
						pendingB = SessionState.getPendingStat(highlighted, 1);
					}
					
					// Bars stack 10 px per level. Levels from the current stat up switch to the
					// pending sequences 58 and 59. With statA = 2 and pendingA = 1, levels 0 and 1
					// use 15 and level 2 uses 58, drawn 20 px higher. Variants 0 and 2 draw their
					// bars before the cars, so the cars cover them.
					if(this.tileVariants[tile] == 0) {
						
						this.trackSprite.setSequence(15);
						
						for(int level = 0; level < statA + pendingA; level++) {
							if(level == statA) {
								this.trackSprite.setSequence(58);
							}
							this.trackSprite.drawSprite(ctx, tileX + TrackRacer.sideOffsetsB[0], tileY + TrackRacer.sideOffsetsB[1] - level * 10);
						}
						
						this.trackSprite.setSequence(14);
						
						for(int level = 0; level < statB + pendingB; level++) {
							if(level == statB) {
								this.trackSprite.setSequence(59);
							}
							this.trackSprite.drawSprite(ctx, tileX + TrackRacer.sideOffsetsB[2], tileY + TrackRacer.sideOffsetsB[3] - level * 10);
						}
						
					} else if(this.tileVariants[tile] == 2) {
						
						this.trackSprite.setSequence(15);
						
						for(int level = 0; level < statA + pendingA; level++) {
							if(level == statA) {
								this.trackSprite.setSequence(58);
							}
							this.trackSprite.drawWithFlags(ctx, tileX + (112 - TrackRacer.sideOffsetsB[0]), tileY + TrackRacer.sideOffsetsB[1] - level * 10, -2147483648);
						}
						
						this.trackSprite.setSequence(14);
						
						for(int level = 0; level < statB + pendingB; level++) {
							if(level == statB) {
								this.trackSprite.setSequence(59);
							}
							this.trackSprite.drawWithFlags(ctx, tileX + (112 - TrackRacer.sideOffsetsB[2]), tileY + TrackRacer.sideOffsetsB[3] - level * 10, -2147483648);
						}
						
					}
					
					if(withCars) {
						for(int order = 0; order < 4; order++) {
							if(carSlots[TrackRacer.carDrawOrder[order]] == this.sortedOrder[tile]) {
								this.paintCar(ctx, mini, TrackRacer.carDrawOrder[order]);
							}
						}
					}
					
					// Variants 1 and 3 draw their bars after the cars, in front of them, using the
					// A offsets. The mirrored variant 1 places them at 112 minus the offset.
					if(this.tileVariants[tile] == 1) {
						
						this.trackSprite.setSequence(15);
						
						for(int level = 0; level < statA + pendingA; level++) {
							if(level == statA) {
								this.trackSprite.setSequence(58);
							}
							this.trackSprite.drawWithFlags(ctx, tileX + (112 - TrackRacer.sideOffsetsA[0]), tileY + TrackRacer.sideOffsetsA[1] - level * 10, -2147483648);
						}
						
						this.trackSprite.setSequence(14);
						
						for(int level = 0; level < statB + pendingB; level++) {
							if(level == statB) {
								this.trackSprite.setSequence(59);
							}
							this.trackSprite.drawWithFlags(ctx, tileX + (112 - TrackRacer.sideOffsetsA[2]), tileY + TrackRacer.sideOffsetsA[3] - level * 10, -2147483648);
						}
						
					} else if(this.tileVariants[tile] == 3) {
						
						this.trackSprite.setSequence(15);
						
						for(int level = 0; level < statA + pendingA; level++) {
							if(level == statA) {
								this.trackSprite.setSequence(58);
							}
							this.trackSprite.drawSprite(ctx, tileX + TrackRacer.sideOffsetsA[0], tileY + TrackRacer.sideOffsetsA[1] - level * 10);
						}
						
						this.trackSprite.setSequence(14);
						
						for(int level = 0; level < statB + pendingB; level++) {
							if(level == statB) {
								this.trackSprite.setSequence(59);
							}
							this.trackSprite.drawSprite(ctx, tileX + TrackRacer.sideOffsetsA[2], tileY + TrackRacer.sideOffsetsA[3] - level * 10);
						}
						
					}
				} else {
					
					switch(tileTypes[tile]) {
		
						default: break;
		
						case -6:
						
						// The pending slot shows its pre-change look: 10 when pendingLocked, 13
						// otherwise, which is the reverse of the locked mapping on the line above.
						// The warning then animates from that look to the other over 300 ms.
						if(this.warningTile == tile) {
							this.hazardSprite.setSequence(warningFrame);
						} else if(this.pendingSlot == -1 || this.sortedPosition[this.pendingSlot] != tile) {
							this.hazardSprite.setSequence(SessionState.isSlotLockedAt(this.sortedOrder[tile]) ? 13 : 10);
						} else {
							this.hazardSprite.setSequence(this.pendingLocked ? 10 : 13);
						}
						
						if(this.tileVariants[tile] == 0 || this.tileVariants[tile] == 3) {
							this.hazardSprite.drawSprite(ctx, tileX, tileY);
						} else {
							this.hazardSprite.drawWithFlags(ctx, tileX, tileY, 536870912);
						}
						
						if(withCars) {
							for(int order = 0; order < 4; order++) {
								if(carSlots[TrackRacer.carDrawOrder[order]] == this.sortedOrder[tile]) {
									this.paintCar(ctx, mini, TrackRacer.carDrawOrder[order]);
								}
							}
						}
						break;
		
						case -16: 
						this.hazardSprite.setSequence(24);
						this.hazardSprite.drawSprite(ctx, tileX, tileY);
						
						if(this.flickerFrame > 0) {
							this.hazardSprite.setSequence(this.flickerFrame);
							this.hazardSprite.drawSprite(ctx, tileX, tileY);
						}
						break;
		
						case -15: 
						this.hazardSprite.setSequence(23);
						this.hazardSprite.drawSprite(ctx, tileX, tileY);
						break;
		
						case -14: 
						this.hazardSprite.setSequence(22);
						this.hazardSprite.drawSprite(ctx, tileX, tileY);
						
						// Badge overlays are tied to tile types: badge 0 to -14, badge 1 to -8,
						// badge 2 to -10 and badge 3 to -9.
						if(this.badgeFrames[0] > 0) {
							this.hazardSprite.setSequence(this.badgeFrames[0]);
							this.hazardSprite.drawSprite(ctx, tileX, tileY);
						}
						break;
		
						case -13: 
						this.hazardSprite.setSequence(21);
						this.hazardSprite.drawSprite(ctx, tileX, tileY);
						break;
		
						case -12: 
						this.hazardSprite.setSequence(20);
						this.hazardSprite.drawSprite(ctx, tileX, tileY);
						break;
		
						case -11:
						// -11 tiles show the pulse cycle from updateSimulation.
						this.hazardSprite.setSequence(this.pulseFrame);
						this.hazardSprite.drawSprite(ctx, tileX, tileY);
						break;
		
						case -10:
						this.hazardSprite.setSequence(16);
						this.hazardSprite.drawSprite(ctx, tileX, tileY);
						
						if(this.badgeFrames[2] > 0) {
							this.hazardSprite.setSequence(this.badgeFrames[2]);
							this.hazardSprite.drawSprite(ctx, tileX, tileY);
						}
						break;
		
						case -9:
						this.hazardSprite.setSequence(17);
						this.hazardSprite.drawSprite(ctx, tileX, tileY);
						
						if(this.badgeFrames[3] > 0) {
							this.hazardSprite.setSequence(this.badgeFrames[3]);
							this.hazardSprite.drawSprite(ctx, tileX, tileY);
						}
						break;
		
						case -8:
						this.hazardSprite.setSequence(18);
						this.hazardSprite.drawSprite(ctx, tileX, tileY);
						
						if(this.badgeFrames[1] > 0) {
							this.hazardSprite.setSequence(this.badgeFrames[1]);
							this.hazardSprite.drawSprite(ctx, tileX, tileY);
						}
						break;
		
						case -5:
						case -4:
						case -3:
						case -1:
						if(withCars) {
							for(int order = 0; order < 4; order++) {
								if(carSlots[TrackRacer.carDrawOrder[order]] == this.sortedOrder[tile]) {
									this.paintCar(ctx, mini, TrackRacer.carDrawOrder[order]);
								}
							}
		
						}
						break;
		
						case -2:
						// With the boost bit, sequence 63 is drawn behind the cars and 64 in
						// front, both moved by bounceOffset during the special-move bounce.
						if((this.stateFlags & 0x200) != 0) {
							
							this.trackSprite.setSequence(63);
							this.trackSprite.drawSprite(ctx, tileX, tileY + this.bounceOffset);
							
							if(withCars) {
								for(int order = 0; order < 4; order++) {
									if(carSlots[TrackRacer.carDrawOrder[order]] == this.sortedOrder[tile]) {
										this.paintCar(ctx, mini, TrackRacer.carDrawOrder[order]);
									}
								}
							}
							
							this.trackSprite.setSequence(64);
							this.trackSprite.drawSprite(ctx, tileX, tileY + this.bounceOffset);
							
						} else if(withCars) {
							for(int order = 0; order < 4; order++) {
								if(carSlots[TrackRacer.carDrawOrder[order]] == this.sortedOrder[tile]) {
									this.paintCar(ctx, mini, TrackRacer.carDrawOrder[order]);
								}
							}
		
						}
						break;
					}
				}
			}
		}

		Sprite font = this.effects.getFont(2);
		
		if(!mini) {
			// Bit 8 labels each path cell other than the cursor's with its extra value, centred 38
			// px below the tile's top.
			if((this.stateFlags & 8) != 0) {
				for(int entry = 0; entry < this.pathLength; entry++) {
					int labelX = this.pathCols[entry] * 84 + 56;
					int labelY = this.pathRows[entry] * 56 + ((this.pathCols[entry] & 1) != 1 ? 28 : 0) + 38;
					
					if(this.isOnScreen(-1, labelX, labelY) && entry != this.pathIndex) {
						font.drawCenter(ctx, this.host.numberToText(this.pathExtras[entry]), labelX, labelY);
					}
				}
			}
			
			// The still banner is drawn when its 141 by 117 area meets the screen. The rising copy
			// is drawn only while bannerTimer runs.
			if(this.bannerX <= this.viewX + (this.screenWidth >> 1) && this.bannerX + 141 >= this.viewX - (this.screenWidth >> 1) && this.bannerY <= this.viewY + (this.screenHeight >> 1) && this.bannerY + 117 >= this.viewY - (this.screenHeight >> 1)) {
				
				this.trackSprite.setSequence(65);
				this.trackSprite.drawSprite(ctx, this.bannerX, this.bannerY);
			}
			
			if(this.bannerTimer > 0) {
				
				this.trackSprite.setSequence(66);
				this.trackSprite.drawSprite(ctx, this.bannerX, this.bannerDrawY);
			}
			
			// Dice are drawn last, over the whole track.
			for(int die = 0; die < this.diceCount; die++) {
				this.diceSprite.setSequence(this.diceFrames[die]);
				this.diceSprite.drawSprite(ctx, this.diceX[die], this.diceY[die]);
			}
		}
		
		// The offset is reset so callers draw in screen coordinates again.
		ctx.setOffset(0, 0);
	}
	
	private void paintCar(DrawContext ctx, boolean mini, int car) {
		
		int score = SessionState.getPlayer(car).getScore();
		
		if(mini) {
			// On the minimap a car is drawn as icon 20 plus its score, at its minimap anchor.
			this.computeTileTarget(this.sortedPosition[SessionState.getPlayer(car).getPosition()], car, true);
			this.iconSprite.setSequence(score + 20);
			this.iconSprite.drawSprite(ctx, this.targetX, this.targetY);
			return;
			
			
		} else {
			
			int x, y;
			
			if(this.movingCar == car) {
				x = this.renderX;
				y = this.renderY;
			} else {
				this.computeTileTarget(this.sortedPosition[SessionState.getPlayer(car).getPosition()], car, false);
				x = this.targetX;
				y = this.targetY;
			}
			
			int frame;
			
			// The moving car shows the arrival frames during that animation and frame 0 otherwise.
			// Idle cars show their flash frame.
			if(this.movingCar == car && (this.stateFlags & 0x80000000) != 0) {
				frame = this.arrivalFrame;
			} else if(this.movingCar == car) {
				frame = 0;
			} else {
				frame = this.carFlashes[car];
			}
			
			// Facings 2, 3 and 4 add 60, 90 and 30 frames, and facing 5 adds none. An idle car on
			// flash frame 12 with facing 3 shows frame 102.
			switch(this.carFacings[car]) {
				
				default: break;
				case 2: frame += 60; break;
				case 3: frame += 90; break;
				case 4: frame += 30; break;
			}
			
			this.carSprites[car].setSequence(frame);
			this.carSprites[car].drawSprite(ctx, x, y);
		}
	}
	
	public final void paintCarSprite(DrawContext ctx, int car, int x, int y) {
		
		this.carSprites[car].setSequence(0);
		this.carSprites[car].drawSprite(ctx, x, y);
	}
	
	/**
	 * Draws the static icon for a hazard tile type. -11 uses 19, the first frame of its pulse
	 * cycle, and unlisted types use sequence 0.
	 */
	public final void paintHazardMarker(DrawContext ctx, int tileType, int x, int y) {
		
		int sequence = 0;
		
		switch(tileType) {
			
			default: break;
			case -16: sequence = 24; break;
			case -15: sequence = 23; break;
			case -14: sequence = 22; break;
			case -13: sequence = 21; break;
			case -12: sequence = 20; break;
			case -11: sequence = 19; break;
			case -10: sequence = 16; break;
			case -9: sequence = 17; break;
			case -8: sequence = 18; break;
		}
		
		this.hazardSprite.setSequence(sequence);
		this.hazardSprite.drawWithFlags(ctx, x, y, 268435456);
	}

	public final void paintDirectionArrow(DrawContext ctx, int side, int x, int y) {
		
		this.trackSprite.setSequence(side == 0 ? 15 : 14);
		this.trackSprite.drawSprite(ctx, x, y);
	}
	
	private boolean isOnScreen(int tile, int x, int y) {
		
		if(x + 112 < this.viewX - (this.screenWidth >> 1)) {
			return false;
		}
		
		if(x > this.viewX + (this.screenWidth >> 1)) {
			return false;
		}
		
		if(y > this.viewY + (this.screenHeight >> 1)) {
			return false;
		}
		
		// The tile box is 112 by 66 px, and fixed tiles (-1 to -4) get 2 px more at the top test.
		// A tile index of -1, as the path marker calls use, never gets the extra.
		if(y + 66 + (this.isFixedTile(tile) ? 2 : 0) < this.viewY - (this.screenHeight >> 1)) {
			return false;
		}
		
		return true;
	}
	
	private boolean isFixedTile(int tile) {
		
		// Out-of-range indices, including the -1 sentinel, count as not fixed.
		if(tile < 0 || tile >= this.tileCount) {
			return false;
		}
		
		if(this.tileTypes[tile] == -1 || this.tileTypes[tile] == -2 || this.tileTypes[tile] == -3 || this.tileTypes[tile] == -4) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Moves the path cursor to the entry best aligned with input direction key. cosine is the cosine to
	 * the axis; score weighs distance by (1.5 - cosine). Candidates with cosine above 0.6 (39322)
	 * compete on score.
	 */
	public final void steerTowardDirection(int key) {
		
		// A path with one entry offers no other cell to move to.
		if(this.pathLength <= 1) {
			return;
		}
		
		int stepX = 0;
		int stepY = 0;
		int bestCosine = -65536;
		int bestScore = 0x7fffffff;
		int best = -1;
		
		// Each pair of key codes maps to the same step: 1 and 512 up, 2 and 32768 down, 4 and 2048
		// left, 8 and 8192 right.
		switch(key) {
			
			default: break;
			case 1: 
			case 512: 
				stepY = -1;
			break;
			
			case 2: 
			case 32768: 
				stepY = 1;
			break;
			
			case 4: 
			case 2048: 
				stepX = -1;
			break;
			
			case 8: 
			case 8192: 
				stepX = 1;
			break;
		}
		
		for(int candidate = 0; candidate < this.pathLength; candidate++) {
			
			if(candidate == this.pathIndex) {
				continue;
			}
			
			int dx;
			
			// Horizontal keys consider only cells in strictly later or earlier columns.
			if(stepX == 1 && this.pathCols[candidate] <= this.pathCols[this.pathIndex] || stepX == -1 && this.pathCols[candidate] >= this.pathCols[this.pathIndex]) {
				continue;
			}
			
			dx = (this.pathCols[candidate] - this.pathCols[this.pathIndex]) * 3;
			// dx counts thirds of a column and dy quarters of a row, so the 28 px half-row of an
			// even column is 2. From odd column 3 to even column 4 in the same row, dx = 3 and dy
			// = 2.
			int dy = ((this.pathRows[candidate] - this.pathRows[this.pathIndex]) << 2) + ((this.pathCols[candidate] & 1) != 1 ? 2 : 0) - ((this.pathCols[this.pathIndex] & 1) != 1 ? 2 : 0);
			
			// Vertical keys need dy to point the same way as the key.
			if((stepY != 1 || dy > 0) && (stepY != -1 || dy < 0)) {
				
				int fixedDx = GameUtil.intToFixed(dx);
				int fixedDy = GameUtil.intToFixed(dy);
				int distanceSq = GameUtil.fixedMultiply(fixedDx, fixedDx) + GameUtil.fixedMultiply(fixedDy, fixedDy);
				int distance = GameUtil.fixedSqrt(distanceSq);
				int inverseDistance = GameUtil.fixedReciprocal(distance);
				int cosine = stepX == 1 ? GameUtil.fixedMultiply(inverseDistance, fixedDx) : stepX == -1 ? GameUtil.fixedMultiply(inverseDistance, -fixedDx) : stepY == 1 ? GameUtil.fixedMultiply(inverseDistance, fixedDy) : GameUtil.fixedMultiply(inverseDistance, -fixedDy);
				int score = GameUtil.fixedMultiply(98304 - cosine, distanceSq);
				// A candidate with a higher cosine than any yet is accepted while no candidate
				// above 0.6 exists, since bestScore stays at its maximum until then. After that,
				// candidates above 0.6 compete on score. For dx = 3, dy = 2: distance is about
				// 3.61, cosine about 0.83 and score about (1.5 - 0.83) * 13 = 8.7.
				if((cosine > bestCosine || cosine > 39322) && score < bestScore) {
					bestCosine = cosine;
					best = candidate;
					
					if(cosine > 39322) {
						bestScore = score;
					}
				}
			}
		}
		
		if(best != -1) {
			// The preview moves with the cursor: it is removed at the old entry and inserted at
			// the new one. With bit 0x10 the cursor only looks up the existing tile.
			if((this.stateFlags & 0x10) == 0) {
				this.removeTile();
			}
			
			this.pathIndex = best;
			
			if((this.stateFlags & 0x10) == 0) {
				this.insertTile();
			} else {
				this.currentTile = this.findTileIndex(this.pathCols[this.pathIndex], this.pathRows[this.pathIndex]);
			}
			
			this.centerOnTile(this.currentTile, false);
		}
	}
	
	/**
	 * Four cars, each an x and y pair in 16.16 fixed point, as fractions of the 112 by 66 tile
	 * box. computeTileTarget mirrors x for variants 1 and 2.
	 */
	private static final int[] tileAnchors = {
		
		28115, 22479, 35127, 33227, 21627, 11731, 41550, 44040
	};
	
	/**
	 * Minimap anchors for the four cars, as fractions of the 20 by 18 minimap cell.
	 */
	private static final int[] miniAnchors = {
		
		21845, 15839, 43691, 49152, 43691, 15839, 21845, 49152
	};
	
	/**
	 * Anchors for cars standing on -6 hazard tiles.
	 */
	private static final int[] hazardAnchors = {
		
		15204, 32244, 28049, 39124, 7602, 26345, 38601, 45023
	};
	
	/**
	 * Stat bar offsets as fractions of the tile box. loadSprites turns them into pixels in
	 * sideOffsetsA and sideOffsetsB.
	 */
	private static final int[] sideFractionsA = {
			
		8777, 43301, 17554, 60855
	};
	
	private static final int[] sideFractionsB = {
		
		43886, 21065, 52078, 37449
	};
	
	private static final int[] colorTable = {
		
		9786422, 11264506, 14171542, 16225309, 15539236, 16773632, 41297, 29372
	};
	
	private static final int[] colorTableShort = {
		
		29372, 9786422, 41297, 16225309, 15539236, 16773632
	};
	
	/**
	 * Order in which cars sharing a tile are drawn. Car 3 is drawn last, so it ends up on top.
	 */
	private static final int[] carDrawOrder = {
		
		2, 0, 1, 3
	};
	
	/**
	 * This table and the next two are indexed by player score, 0 to 5.
	 */
	private static final int[] carFlashSpans = {
		
		16, 15, 8, 18, 8, 8
	};
	
	private static final int[] cooldownBases = {
		
		1600, 1500, 800, 1800, 800, 800
	};
	
	private static final int[] arrivalFrameCounts = {
		5, 5, 5, 5, 5, 5
	};
	
	/**
	 * Filled by loadSprites and shared by all instances.
	 */
	private static int[] sideOffsetsA = new int[4];
	private static int[] sideOffsetsB = new int[4];
	
	/**
	 * The three badge tables are indexed by badge, 0 to 3.
	 */
	private static final int[] badgeWindows = { 500, 1100, 500, 500 };
	
	private static final int[] badgeBaseTimes = { 2500, 4000, 3000, 3000 };
	
	private static final int[] badgeRandomRanges = { 1000, 2000, 2000, 2000 };
	
	private Board host;
	private GameScreen effects;
	
	/**
	 * Camera centre in track pixels. paint maps it to the middle of the screen.
	 */
	private int viewX;
	private int viewY;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Pan countdown and total length in ms. A timer of 0 means no pan is running.
	 */
	private int panTimer;
	private int panDuration;
	private int fromX;
	private int fromY;
	private int toX;
	private int toY;
	/**
	 * Limits applied only by immediate panBy moves.
	 */
	private int minViewX;
	private int maxViewX;
	private int minViewY;
	private int maxViewY;
	private int miniOffsetX;
	private int miniOffsetY;
	
	private AnimatedSprite arrowSprite;
	private AnimatedSprite trackSprite;
	private AnimatedSprite hazardSprite;
	private AnimatedSprite markerSprite;
	
	private AnimatedSprite carSprites[] = new AnimatedSprite[4];
	private AnimatedSprite carSpriteOverlays[] = new AnimatedSprite[4];
	private ImageSource backgroundTiles;
	private AnimatedSprite diceSprite;
	private ImageSource shadowImage;
	private AnimatedSprite iconSprite;
	/**
	 * Tile arrays hold up to 46 entries, counting a preview tile.
	 */
	private int tileTypes[] = new int[46];
	/**
	 * Sorted position to slot id.
	 */
	private int sortedOrder[] = new int[46];
	/**
	 * Slot id to sorted position. Rebuilt after each sort, insert and remove.
	 */
	private int sortedPosition[] = new int[46];
	private int tileCols[] = new int[46];
	private int tileRows[] = new int[46];
	private int tileVariants[] = new int[46];
	private int tileCount;
	/**
	 * Slope of the diagonal crossing lines, 1.0 in 16.16.
	 */
	private int edgeSlope;
	private int pathCols[];
	private int pathRows[];
	private int pathExtras[];
	private int pathLength;
	/**
	 * Index into the path arrays, -1 when no cursor is set.
	 */
	private int pathIndex;
	/**
	 * Sorted position of the cursor's tile, -1 when none.
	 */
	private int currentTile;
	/**
	 * Sorted position skipped by paint while a preview copy replaces it.
	 */
	private int hiddenTile;
	private int carTypes[] = new int[4];
	private int carFacings[] = new int[4];
	private int carCount;
	/**
	 * Index of the animated car, -1 when none is moving.
	 */
	private int movingCar;
	private int actionTimer;
	/**
	 * Slot id the moving car is heading for or standing on.
	 */
	private int moveSlot;
	/**
	 * Slot id whose tile the moving car is drawn with, for layering.
	 */
	private int drawSlot;
	private int hopDirection;
	private int edgeIntercept;
	private int carFromX;
	private int carFromY;
	private int carToX;
	private int carToY;
	/**
	 * Car draw position, including the hop lift.
	 */
	private int renderX;
	private int renderY;
	/**
	 * Draw y without the lift, used for the shadow and by finishCurrentMove.
	 */
	private int groundY;
	/**
	 * Outputs of computeTileTarget. Each call overwrites them, and callers copy them out at once.
	 */
	private int targetX;
	private int targetY;
	private int arrivalTimer;
	private int arrivalFrame;
	private int arrivalLastFrame;
	private int arrivalDuration;
	
	/**
	 * Per-car countdown to the next idle flash.
	 */
	private int carCooldowns[] = new int[4];
	private int carFlashes[] = new int[4];
	
	/**
	 * Sorted position of the hazard tile showing a warning, -1 when none.
	 */
	private int warningTile;
	private int warningTimer;
	private int warningFrame;
private boolean warningRed;
	
	/**
	 * Slot id of the hazard awaiting a lock decision, -1 when none.
	 */
	private int pendingSlot;
private boolean pendingLocked;
private int[] diceX;
private int[] diceStartX;
private int[] diceEndX;
private int[] diceY;
private int[] diceStartY;
private int[] diceEndY;
/**
 * Per-die flight countdown. A die whose value is non-zero is still rolling.
 */
private int[] diceTimers;
private int[] diceFrames;
private int[] diceValues;
private int diceCount;
/**
 * Track centre used by dice throws and panToCenter.
 */
private int centerX;
private int centerY;
/**
 * Resting position of the banner. bannerDrawY is the rising copy.
 */
private int bannerX;
private int bannerY;
private int bannerTimer;
private int bannerDrawY;
	/**
	 * -1 or a frame number per badge.
	 */
	private int badgeFrames[] = new int[4];
	private int badgeTimers[] = new int[4];
	private int badgeDurations[] = new int[4];
	private int badgeFrameMin[];
	private int badgeFrameMax[];
/**
 * Added to -2 tile draws during the special-move bounce.
 */
private int bounceOffset;

	/**
	 * Bits: 1 warning pause, 2 skip slot effect, 4 path markers, 8 path labels, 0x10 cursor on
	 * existing tiles, 0x20 to 0x100 jump phases, 0x200 boost layers, 0x400 special move, 0x800 to
	 * 0x2000 banner phases, 0x4000 stepping held, 0x8000 dice cue, 0x10000 instant finish, 0x20000
	 * to 0x100000 hold phases, 0x40000000 arrival pending, 0x80000000 arrival animation.
	 */
	private int stateFlags;
	private int pulseFrame;
	private int pulseTimer;
	private int flickerFrame;
	private int flickerTimer;
/**
 * Sorted position of the tile that drops into place during the hold phases.
 */
private int heldTile;
private int heldOffsetY;
private int holdTimer;
/**
 * View position saved by startHeldMove and restored by the last hold phase.
 */
private int savedX;
private int savedY;
}
