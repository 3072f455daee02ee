package unnamed;

import java.io.IOException;

public final class TrackRacer {

	public TrackRacer(SessionState session, Board board, GameScreen screen) {
		
		this.host = board;
		this.effects = screen;
		this.screenWidth = this.host.getWidth();
		this.screenHeight = this.host.getHeight();
		this.playerCar = -1;
		this.actionTimer = 0;
		this.pathIndex = -1;
		this.currentTile = -1;
		this.markedIndex = -1;
		
		this.resetPath();
		this.warningTile = -1;
		this.pendingTile = -1;
		this.moveTimer = 0;
		this.moveDuration = 0;
		this.badgeFrameMin = new int[] { 90, 110, 140, 150 };
		this.badgeFrameMax = new int[] { 94, 120, 144, 154 };
		
		for(int i = 0; i < 4; i++) {
			this.badgeFrames[i] = -1;
			this.badgeTimers[i] = 0;
			this.badgeDurations[i] = 0;
		}
		
		this.pulseFrame = 0;
		this.pulseTimer = 0;
		this.flickerFrame = 100;
		this.flickerTimer = 0;
		this.warningTimer = 0;
		this.bounceOffset = 0;
		this.sparkCount = 0;
		this.stateFlags = 0;
	}

	public final void attachSprites(AnimatedSprite explosionSprite) throws IOException {
		
		this.iconSprite = GameUtil.loadBundle(527, 526);
		this.explosionSprite = explosionSprite;
	}
	
	public final void loadSprites() throws IOException {
		
		GameUtil.collectGarbage();
		this.trackSprite = GameUtil.loadBundle(257, 256);
		this.hazardSprite = GameUtil.loadBundle(259, 258);
		this.markerSprite = GameUtil.loadBundle(261, 260);
		int i = BitmapFont.getCurrentPage() << 2;
		this.arrowSprite = GameUtil.loadBundle(10 + i + SessionState.getFirstCost(), 30 + i + SessionState.getFirstCost());
		
		for(int i1 = 0; i1 < 4; i1++) {
			if(i1 >= SessionState.getPlayerCount()) {
				this.carSprites[i1] = null;
				this.carSpriteOverlays[i1] = null;
			} else {
				switch(SessionState.getPlayer(i1).getScore()) {
					default:
						break;
	
					case 0:
						this.carSprites[i1] = GameUtil.loadBundle(279, 278);
						this.carSpriteOverlays[i1] = GameUtil.loadBundle(268, 262);
						break;
	
					case 1:
						this.carSprites[i1] = GameUtil.loadBundle(281, 280);
						this.carSpriteOverlays[i1] = GameUtil.loadBundle(269, 263);
						break;
	
					case 2:
						this.carSprites[i1] = GameUtil.loadBundle(283, 282);
						this.carSpriteOverlays[i1] = GameUtil.loadBundle(270, 264);
						break;
	
					case 3:
						this.carSprites[i1] = GameUtil.loadBundle(285, 284);
						this.carSpriteOverlays[i1] = GameUtil.loadBundle(271, 265);
						break;
	
					case 4:
						this.carSprites[i1] = GameUtil.loadBundle(287, 286);
						this.carSpriteOverlays[i1] = GameUtil.loadBundle(272, 266);
						break;
	
					case 5:
						this.carSprites[i1] = GameUtil.loadBundle(289, 288);
						this.carSpriteOverlays[i1] = GameUtil.loadBundle(273, 267);
						break;
				}
			}
		}
		
		this.tileMap = GameUtil.loadData(277, false);
		this.backgroundTiles = GameUtil.loadData(274, false);
		this.slideRange = GameUtil.fixedDivide(GameUtil.intToFixed(28), GameUtil.intToFixed(28));
		TrackRacer.sideOffsetsA[0] = GameUtil.fixedToInt(GameUtil.fixedMultiply(TrackRacer.angleTableD[0], GameUtil.intToFixed(112)));
		TrackRacer.sideOffsetsA[2] = GameUtil.fixedToInt(GameUtil.fixedMultiply(TrackRacer.angleTableD[2], GameUtil.intToFixed(112)));
		TrackRacer.sideOffsetsA[1] = GameUtil.fixedToInt(GameUtil.fixedMultiply(TrackRacer.angleTableD[1], GameUtil.intToFixed(56)));
		TrackRacer.sideOffsetsA[3] = GameUtil.fixedToInt(GameUtil.fixedMultiply(TrackRacer.angleTableD[3], GameUtil.intToFixed(56)));
		TrackRacer.sideOffsetsB[0] = GameUtil.fixedToInt(GameUtil.fixedMultiply(TrackRacer.angleTableE[0], GameUtil.intToFixed(112)));
		TrackRacer.sideOffsetsB[2] = GameUtil.fixedToInt(GameUtil.fixedMultiply(TrackRacer.angleTableE[2], GameUtil.intToFixed(112)));
		TrackRacer.sideOffsetsB[1] = GameUtil.fixedToInt(GameUtil.fixedMultiply(TrackRacer.angleTableE[1], GameUtil.intToFixed(56)));
		TrackRacer.sideOffsetsB[3] = GameUtil.fixedToInt(GameUtil.fixedMultiply(TrackRacer.angleTableE[3], GameUtil.intToFixed(56)));
	}
	
	public final void releaseSprites() {
		
		this.trackSprite = null;
		this.hazardSprite = null;
		this.arrowSprite = null;
		this.markerSprite = null;
		
		for(int i = 0; i < 4; i++) {
			this.carSprites[i] = null;
			this.carSpriteOverlays[i] = null;
		}
		
		this.tileMap = null;
		this.backgroundTiles = null;
		GameUtil.collectGarbage();
	}
	
	public final void resetState() {
		
		this.stateFlags = 0;
		
		for(int i = 0; i < this.sparkCount; i++) {
			this.sparkTimers[i] = 0;
		}
		
		this.playerCar = -1;
		this.actionTimer = 0;
		this.slowTimer = 0;
		
		for(int i = 0; i < this.carCount; i++) {
			this.carCooldowns[i] = 0;
			this.carFlashes[i] = 0;
		}
		
		this.warningTimer = 0;
		this.bannerTimer = 0;
		this.holdTimer = 0;
		this.moveTimer = 0;
	}
	
	/**
	 * Reloads the slots from SessionState, sorts them by board position, and records both
	 * directions of the mapping. sortedOrder[pos] gives the original slot id, and
	 * sortedPosition[id] gives its sorted position.
	 */
	public final void sortTiles() {
		
		this.tileCount = SessionState.copySlotArrays(this.tileCols, this.tileRows, this.tileTypes, this.tileVariants);
		
		for(int i = 0; i < this.tileCount; i++) {
			this.sortedOrder[i] = i;
		}
		
		// With tileCount 0 this is quickSortTiles(0,-1), whose loops exit at once without touching
		// anything.
		this.quickSortTiles(0, this.tileCount - 1);
		
		for(int i = 0; i < this.tileCount; i++) {
			this.sortedPosition[this.sortedOrder[i]] = i;
		}
	}
	
	public final void initCars() {
		
		this.carCount = SessionState.collectPlayerCounts(this.carTypes);
		
		for(int i = 0; i < this.carCount; i++) {
			this.updateTurnState(i, SessionState.getPlayer(i).getEnergy());
			this.carCooldowns[i] = GameUtil.randomInt(13000) + TrackRacer.cooldownBases[SessionState.getPlayer(i).getScore()];
			this.carFlashes[i] = 0;
		}
	}
	
	public final void resizeSparks() {
		
		if(this.sparkCount != SessionState.getActiveDice()) {
			this.sparkCount = SessionState.getActiveDice();
			this.sparkX = new int[this.sparkCount];
			this.sparkStartX = new int[this.sparkCount];
			this.sparkEndX = new int[this.sparkCount];
			this.sparkY = new int[this.sparkCount];
			this.sparkStartY = new int[this.sparkCount];
			this.sparkEndY = new int[this.sparkCount];
			this.sparkTimers = new int[this.sparkCount];
			this.sparkFrames = new int[this.sparkCount];
			this.sparkKinds = new int[this.sparkCount];
		}
		
		for(int i = 0; i < this.sparkCount; i++) {
			this.sparkFrames[i] = 18;
		}
		
		this.updateViewBounds(true);
	}
	
	/**
	 * Derives camera limits and reference points from the tile bounding box. It reads tileRows[0]
	 * and tileRows[tileCount-1], so it needs at least one tile.
	 */
	public final void updateViewBounds(boolean flag) {
		
		// Starts at 1000 so any real column lowers it; this assumes columns stay below 1000.
		int i = 1000;
		int j = 0;
		
		for(int k = 0; k < this.tileCount; k++) {
			if(i > this.tileCols[k]) {
				i = this.tileCols[k];
			}
			
			if(j < this.tileCols[k]) {
				j = this.tileCols[k];
			}
		}
		
		// The midpoint column times 112. With columns 2..6, centerX = (2+2)*112 = 448.
		this.centerX = (i + (j - i >> 1)) * 112;
		this.centerY = (this.tileRows[this.tileCount - 1] + 3) * 56;
		
		if(flag) {
			this.bannerX = (i + (j - i >> 1) - 3) * 112;
			this.bannerY = this.centerY;
		}
		
		// Even columns are drawn 28 pixels (half a 56-pixel row) lower; the same rule appears
		// wherever a row becomes a y coordinate.
		int l = this.tileRows[0] * 56 + ((this.tileCols[0] & 1) != 0 ? 0 : 28);
		int i1 = this.tileRows[this.tileCount - 1] * 56 + ((this.tileCols[this.tileCount - 1] & 1) != 0 ? 0 : 28);
		// Columns step 84 pixels apart horizontally, three quarters of the 112-pixel tile width,
		// so hex tiles interlock. The extra 56 is half a tile, aiming at the tile centre.
		this.minViewX = i * 84 + 56;
		this.maxViewX = j * 84 + 56;
		this.minViewY = l + 28;
		this.maxViewY = i1 + 28;
		// The minimap uses 15 pixels per column and 18 per row, with a 9-pixel half-row shift for
		// even columns.
		l = this.tileRows[0] * 18 + ((this.tileCols[0] & 1) != 0 ? 0 : 9);
		i1 = (this.tileRows[this.tileCount - 1] + 1) * 18 + ((this.tileCols[this.tileCount - 1] & 1) != 0 ? 0 : 9);
		this.miniOffsetX = i * 15 + ((j + 1 - i) * 15 >> 1) + 5;
		this.miniOffsetY = l + (i1 - l >> 1);
	}
	
	/**
	 * Height of the minimap track in pixels: from the first tile's top to the bottom of the last
	 * tile's row.
	 */
	public final int getTrackWidth() {
		
		int i = this.tileRows[0] * 18 + ((this.tileCols[0] & 1) != 0 ? 0 : 9);
		int j = (this.tileRows[this.tileCount - 1] + 1) * 18 + ((this.tileCols[this.tileCount - 1] & 1) != 0 ? 0 : 9);
		return j - i;
	}
	
	/**
	 * Copies the first count cells of the given path arrays. flag turns on path markers (4); flag1
	 * (0x10) means the path points at existing tiles instead of inserting a preview tile.
	 */
	public final void loadPath(int[] cols, int[] rows, int[] extras, int count, boolean flag, boolean flag1) {
		
		if(flag) {
			this.stateFlags |= 4;
		}
		
		if(flag1) {
			this.stateFlags |= 0x10;
		}
		
		this.pathLength = count;
		this.pathCols = new int[this.pathLength];
		this.pathRows = new int[this.pathLength];
		
		System.arraycopy(cols, 0, this.pathCols, 0, this.pathLength);
		System.arraycopy(rows, 0, this.pathRows, 0, this.pathLength);
		
		// pathExtras is kept only while label flag 8 is already set; otherwise the extras argument
		// is ignored and not read.
		if((this.stateFlags & 8) != 0) {
			this.pathExtras = new int[this.pathLength];
			System.arraycopy(extras, 0, this.pathExtras, 0, this.pathLength);
		} else {
			this.pathExtras = null;
		}
		
		this.pathIndex = 0;
		this.markedIndex = -1;
		
		if((this.stateFlags & 0x10) == 0) {
			this.insertTile();
		} else {
			// With 0x10 the cell must already exist; findTileIndex returns -1 if it does not, and
			// centerOnTile then indexes the tile arrays at -1.
			this.currentTile = this.findTileIndex(this.pathCols[this.pathIndex], this.pathRows[this.pathIndex]);
		}
		
		this.centerOnTile(this.currentTile, false);
	}
	
	/**
	 * Builds a path from SessionState's candidates plus slot i as the last entry, and starts on
	 * that last entry. markedIndex hides the original tile while a preview copy is inserted at the
	 * same cell.
	 */
	public final void startPathAt(int i) {
		
		this.stateFlags |= 4;
		this.stateFlags |= 8;
		this.stateFlags &= ~0x10;
		int j = this.sortedPosition[i];
		this.pathLength = SessionState.getCandidateCount() + 1;
		this.pathCols = new int[this.pathLength];
		this.pathRows = new int[this.pathLength];
		this.pathExtras = new int[this.pathLength];
		SessionState.copyCandidates(this.pathCols, this.pathRows, this.pathExtras);
		this.pathCols[this.pathLength - 1] = this.tileCols[j];
		this.pathRows[this.pathLength - 1] = this.tileRows[j];
		this.pathExtras[this.pathLength - 1] = 0;
		this.pathIndex = this.pathLength - 1;
		this.markedIndex = j;
		this.insertTile();
	}
	
	/**
	 * removeTile must run before the flags are cleared: it reads 0x10 to decide whether a preview
	 * tile exists to remove.
	 */
	public final void resetPath() {
		
		this.removeTile();
		this.stateFlags &= ~4;
		this.stateFlags &= ~8;
		this.stateFlags &= ~0x10;
		this.pathIndex = -1;
		this.currentTile = -1;
		this.markedIndex = -1;
		this.pathCols = null;
		this.pathRows = null;
		this.pathExtras = null;
		this.pathLength = 0;
	}
	
	public final int getPathColumn() {
	
			return this.pathCols[this.pathIndex];
	}
		
	public final int getPathRow() {
			
			return this.pathRows[this.pathIndex];
	}
		
	public final int getCurrentTileType() {
			
			return this.currentTile != -1 ? this.tileTypes[this.currentTile] : this.currentTile;
	}
	
	/**
	 * Inserts the cell at pathCols/pathRows[pathIndex] into the sorted tile arrays, shifting later
	 * entries up by one. Callers must keep tileCount below 46, the array capacity, or the shift
	 * writes past the end.
	 */
	private void insertTile() {
		
		this.currentTile = -1;
		
		for(int i = 0; i < this.tileCount; i++) {
			// The first existing tile that sorts after the new cell marks the insertion slot,
			// which keeps the arrays in compareTileOrder order without a full re-sort.
			if(compareTileOrder(this.pathCols[this.pathIndex], this.pathRows[this.pathIndex], this.tileCols[i], this.tileRows[i]) == 1) {
				this.currentTile = i;
				
				// markedIndex is a position in the sorted arrays, so it moves up with the shift
				// when it sits at or after the insertion slot.
				if(this.markedIndex != -1 && this.markedIndex > this.currentTile - 1) {
					this.markedIndex++;
				}
				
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
		
		// No tile sorts after the new cell, so it is appended at the end.
		if(this.currentTile == -1) {
			this.currentTile = this.tileCount;
		}
		
		this.tileCount++;
		this.tileCols[this.currentTile] = this.pathCols[this.pathIndex];
		this.tileRows[this.currentTile] = this.pathRows[this.pathIndex];
		this.tileTypes[this.currentTile] = this.host.getLastCode();
		this.tileVariants[this.currentTile] = 0;
		// The new tile gets the next unused original id, tileCount-1, so sortedOrder keeps ids
		// 0..tileCount-1 unique.
		this.sortedOrder[this.currentTile] = this.tileCount - 1;
		
		// sortedPosition is the inverse of sortedOrder and must be rebuilt after any shift;
		// findNextTile and most lookups go through it.
		for(int j = 0; j < this.tileCount; j++) {
			this.sortedPosition[this.sortedOrder[j]] = j;
		}
	}
	
	/**
	 * Undoes insertTile for the tile at currentTile. Nothing is removed when the path only points
	 * at existing tiles (flag 0x10) or no tile was inserted.
	 */
	private void removeTile() {
		
		if((this.stateFlags & 0x10) != 0) {
			return;
		} else if(this.currentTile == -1) {
			return;
		}
		
		if(this.markedIndex != -1 && this.markedIndex > this.currentTile) {
			this.markedIndex--;
		}
		
		// Shifts later entries down by one and zeroes the freed last slot, so stale data never
		// reads as a tile.
		for(int i = this.currentTile; i < this.tileCount - 1; i++) {
			this.tileCols[i] = this.tileCols[i + 1];
			this.tileRows[i] = this.tileRows[i + 1];
			this.tileTypes[i] = this.tileTypes[i + 1];
			this.tileVariants[i] = this.tileVariants[i + 1];
			this.sortedOrder[i] = this.sortedOrder[i + 1];
		}
		
		this.tileCols[this.tileCount - 1] = 0;
		this.tileRows[this.tileCount - 1] = 0;
		this.tileTypes[this.tileCount - 1] = 0;
		this.tileVariants[this.tileCount - 1] = 0;
		this.sortedOrder[this.tileCount - 1] = 0;
		this.tileCount--;
		this.currentTile = -1;
		// pathIndex is cleared with the tile; callers that keep walking the path set it again
		// before the next insertTile.
		this.pathIndex = -1;
		
		for(int i = 0; i < this.tileCount; i++) {
			this.sortedPosition[this.sortedOrder[i]] = i;
		}
	}
	
	private int compareTiles(int a, int b) {
		return compareTileOrder(this.tileCols[a], this.tileRows[a], this.tileCols[b], this.tileRows[b]);
	}
	
	/**
	 * Orders two hex cells (col i,row j) against (col k,row l): 0 when equal, -1 when the second
	 * sorts earlier, 1 when it sorts later. Rows dominate; within a row, odd columns sort before
	 * even ones, and columns of the same parity sort ascending.
	 */
	private static int compareTileOrder(int i, int j, int k, int l) {
		
		if(l == j && i == k) {
			return 0;
		} else if(l < j || (l == j && (k & 1) == 1 && (i & 1) != 1)) {
			return -1;
		} else if(l == j && ((k & 1) == 1 && (i & 1) == 1 || (k & 1) != 1 && (i & 1) != 1)) {
			// Same row and same column parity: the smaller column comes first, so a larger or
			// equal k returns 1.
			return k >= i ? 1 : -1;
		}
		
		return 1;
	}
	
	/**
	 * In-place quicksort over [i,j] that swaps every parallel tile array together. Only the left
	 * partition recurses; the right partition is handled by looping on with i=l1, which bounds
	 * stack depth on the right side.
	 */
	private void quickSortTiles(int i, int j) {
		
		while(true) {
			int l1 = i;
			int m1 = j;
			// k1 tracks the pivot's index, not its value. When a swap moves the pivot, k1 follows
			// it so later comparisons still use the same cell.
			int k1 = i + j >> 1;
			
			while(true) {
				// The bound checks come after compareTiles, so the comparison runs once at the
				// boundary index before the loop stops; indices stay inside [i,j] either way.
				for(; compareTiles(l1, k1) > 0 && l1 < j; l1++) {
					
				}
				
				for(; compareTiles(m1, k1) < 0 && m1 > i; m1--) {
					
				}
				
				if(l1 <= m1) {
					if(l1 != m1) {
						int i2 = m1;
						int k2 = l1;
						int i3 = this.tileCols[k2];
						this.tileCols[k2] = this.tileCols[i2];
						this.tileCols[i2] = i3;
						int k3 = this.tileRows[k2];
						this.tileRows[k2] = this.tileRows[i2];
						this.tileRows[i2] = k3;
						int i4 = this.tileTypes[k2];
						this.tileTypes[k2] = this.tileTypes[i2];
						this.tileTypes[i2] = i4;
						int k4 = this.tileVariants[k2];
						this.tileVariants[k2] = this.tileVariants[i2];
						this.tileVariants[i2] = k4;
						int i5 = this.sortedOrder[k2];
						this.sortedOrder[k2] = this.sortedOrder[i2];
						this.sortedOrder[i2] = i5;
					}
					
					if(l1 == k1) {
						k1 = m1;
					} else if(m1 == k1) {
						k1 = l1;
					}
					
					l1++;
					m1--;
				}
				
				if(l1 > m1) {
					if(m1 > i) {
						this.quickSortTiles(i, m1);
					}
					
					if(l1 >= j) {
						return;
					}
					
					i = l1;
					break;
				}
			}
		}
	}
	
	private int findTileIndex(int i, int j) {
		
		for(int k = 0; k < this.tileCount; k++) {
			if(this.tileCols[k] == i && this.tileRows[k] == j) {
				return k;
			}
		}
		
		return -1;
	}
	
	/**
	 * Returns the original slot id of the neighbour of slot i in hex direction j, or -1 if none
	 * exists. Directions 0, 2 and 3 search backwards and 1, 4 and 5 search forwards, because those
	 * neighbours always sort before or after the cell respectively.
	 */
	public final int findNextTile(int i, int j) {
		
		int k = this.sortedPosition[i];
		int[] ai = this.tileCols;
		int[] ai1 = this.tileRows;
		int l = this.tileCount;


		// In odd columns the side neighbours share or lie one row above the cell's row; in even
		// columns they lie one row below. This offset picks which row test applies.
		int i1 = (ai[k] & 1) == 0 ? 0 : 1;
		int j1 = -1;
		
		switch(j) {
		
			default: break;
		
			case 0: 
			case 2: 
			case 3:
			// The backward scan stops once rows drop below row-1, since sorted order puts every
			// farther tile beyond that point.
			for(int l1 = k - 1; l1 >= 0 && ai1[l1] >= ai1[k] - 1; l1--) {
				if(j == 0 && ai[l1] == ai[k] && ai1[l1] == ai1[k] - 1 || j == 2 && ai[l1] == ai[k] - 1 && (i1 != 0 ? ai1[l1] == ai1[k] - 1 : ai1[l1] == ai1[k]) || j == 3 && ai[l1] == ai[k] + 1 && (i1 != 0 ? ai1[l1] == ai1[k] - 1 : ai1[l1] == ai1[k])) {
					j1 = l1;
					break;
				}
			}

			break;
			
			case 1:
			case 4:
			case 5:
			for(int i2 = k + 1; i2 < l && ai1[i2] <= ai1[k] + 1; i2++) {
				if(j == 1 && ai[i2] == ai[k] && ai1[i2] == ai1[k] + 1 || j == 4 && ai[i2] == ai[k] - 1 && (i1 != 0 ? ai1[i2] == ai1[k] : ai1[i2] == ai1[k] + 1) || j == 5 && ai[i2] == ai[k] + 1 && (i1 != 0 ? ai1[i2] == ai1[k] : ai1[i2] == ai1[k] + 1)) {
					j1 = i2;
					break;
				}
			}

			break;
		}
		
		return j1 == -1 ? j1 : this.sortedOrder[j1];
	}
	
	/**
	 * Advances every timed effect by elapsed milliseconds. The player car's multi-step move is
	 * driven through stateFlags bits:
	 */
	public final void updateSimulation(int elapsed) {
		
		// 0x10000 is set while finishCurrentMove fast-forwards, which stops normal stepping from
		// running alongside it.
		if(this.playerCar != -1 && (this.stateFlags & 0x10000) == 0) {
			// Stepping pauses while a warning is showing (1), the slow animation runs
			// (0x80000000), or the slow flag (0x4000) is set.
			if((this.stateFlags & 1) == 0 && (this.stateFlags & 0x80000000) == 0 && (this.stateFlags & 0x4000) == 0) {
				
				this.actionTimer -= elapsed;
				
				if(this.actionTimer <= 0 && !this.isBusy()) {
					
					// Bit 2 skips slot effects for the step that only placed the car; 0x40000000
					// means the car has just arrived on moveDirection.
					if((this.stateFlags & 2) == 0 && (this.stateFlags & 0x40000000) != 0) {
						switch(SessionState.resolveSlot(this.moveDirection)) {
	
							default:
								break;
	
							// A hazard slot only fires when it is the pending one. The car then
							// stops here for a 300 ms warning, and bit 1 holds further stepping
							// until it ends.
							case -6: 
							if(this.pendingTile == this.moveDirection) {
								this.warningTile = this.sortedPosition[this.pendingTile];
								this.warningRed = this.pendingFlag;
								this.warningTimer = 300;
								this.warningFrame = this.warningRed ? 10 : 13;
								this.stateFlags |= 1;
								this.stateFlags |= 2;
								this.updateTurnState(this.playerCar, this.moveDirection);
								this.actionTimer = 0;
								this.renderX = this.baseX;
								this.renderY = this.baseY;
								this.viewX = this.renderX;
								this.viewY = this.renderY;
							}
							
							break;
	
							case -1: 
							this.host.handleCommand(3001, this.playerCar);
							break;
						}
					}
					
					this.stateFlags &= ~2;
					
					// Each arrival plays the slow animation: 5 frames at 67 ms, so slowDuration =
					// (4-0)*67 = 268 ms.
					if((this.stateFlags & 0x40000000) != 0) {
						this.stateFlags &= ~0x40000000;
						this.stateFlags |= 0x80000000;
						this.slowLevel = 0;
						this.slowMax = 0 + TrackRacer.slowSpans[SessionState.getPlayer(this.playerCar).getScore()] - 1;
						this.slowDuration = (this.slowMax - this.slowLevel) * 67;
						this.slowTimer = this.slowDuration;
						this.updateTurnState(this.playerCar, this.moveDirection);
						this.actionTimer = 0;
						this.renderX = this.baseX;
						this.renderY = this.baseY;
						this.viewX = this.renderX;
						this.viewY = this.renderY;
					}
					
					if((this.stateFlags & 0x80000000) == 0 && (this.stateFlags & 1) == 0) {
						this.updateTurnState(this.playerCar, this.moveDirection);
						
						// Reaching the current player's target position ends the move and frees
						// the car.
						if(this.moveDirection == SessionState.getCurrentPlayer().getEnergy()) {
							this.playerCar = -1;
							this.moveDirection = 0;
							this.actionTimer = 0;
							this.viewX = this.baseX;
							this.viewY = this.baseY;
						} else {
							this.stateFlags |= 0x40000000;
							this.moveDirection++;
							
							// Slot indices wrap at the slot count so the track loops.
							if(this.moveDirection == SessionState.getSlotCount()) {
								this.moveDirection = 0;
							}
							
							// A -7 slot is not stopped on; the car takes an animated jump two
							// slots ahead through beginMove.
							if(SessionState.resolveSlot(this.moveDirection) == -7) {
								this.beginMove(this.playerCar, (this.moveDirection + 2) % SessionState.getSlotCount());
							} else {
								// turnKind classifies the hop from leadCarIndex to the next slot
								// into the six hex directions. turnTarget is the boundary line the
								// car crosses (16.16) before leadCarIndex, which controls draw
								// order, switches over.
								int slot_1 = this.sortedPosition[this.leadCarIndex];
								int slot_2 = this.sortedPosition[this.moveDirection];

								if(this.tileCols[slot_1] == this.tileCols[slot_2]) {
									
									if(this.tileRows[slot_1] > this.tileRows[slot_2]) {
										this.turnKind = 0;
									} else {
										this.turnKind = 1;
									}
									
								} else if(this.tileCols[slot_1] > this.tileCols[slot_2]) {
									
									if((this.tileCols[slot_1] & 1) == 1) {
										if (this.tileRows[slot_2] != this.tileRows[slot_1]) {
											this.turnKind = 2;
										} else {
											this.turnKind = 4;
										}
									} else {
										if (this.tileRows[slot_2] != this.tileRows[slot_1]) {
											this.turnKind = 4;
										} else {
											this.turnKind = 2;
										}
									}

								} else {
									
									if ((this.tileCols[slot_1] & 1) == 1) {
										if (this.tileRows[slot_2] == this.tileRows[slot_1]) {
											this.turnKind = 5;
										} else {
											this.turnKind = 3;
										}
									} else {
										if (this.tileRows[slot_2] != this.tileRows[slot_1]) {
											this.turnKind = 5;
										} else {
											this.turnKind = 3;
										}
									}

								}
								
								switch(this.turnKind) {
		
									default: break;
		
									case 0: 
									this.turnTarget = (this.tileRows[slot_1] * 56) + ((this.tileCols[slot_1] & 1) == 1 ? 0 : 28);
									this.turnTarget = GameUtil.intToFixed(this.turnTarget);
									break;
		
									case 1: 
									this.turnTarget = (this.tileRows[slot_1] + 1) * 56 + ((this.tileCols[slot_1] & 1) == 1 ? 0 : 28);
									this.turnTarget = GameUtil.intToFixed(this.turnTarget);
									break;
		
									case 2: 
									case 5:
									
									int fixedColumns = this.turnKind != 2 ? this.tileCols[slot_2] : this.tileCols[slot_1];
									int fixedRows = this.turnKind != 2 ? this.tileRows[slot_2] : this.tileRows[slot_1];
									// 98304 is 1.5 in 16.16, from the 84/56 column-to-row pixel
									// ratio. 32768 and 65536 add half or one row depending on
									// column parity.
									this.turnTarget = GameUtil.fixedMultiply(GameUtil.intToFixed(56), (GameUtil.fixedMultiply(98304, GameUtil.intToFixed(fixedColumns)) + GameUtil.intToFixed(fixedRows)) + ((fixedColumns & 1) == 1 ? 32768 : 65536));
									break;
		
									case 3: 
									case 4:
									
									fixedColumns = this.turnKind != 3 ? this.tileCols[slot_2] : this.tileCols[slot_1];
									fixedRows = this.turnKind != 3 ? this.tileRows[slot_2] : this.tileRows[slot_1];
									this.turnTarget = GameUtil.fixedMultiply(GameUtil.intToFixed(56), (GameUtil.fixedMultiply(-98304, GameUtil.intToFixed(fixedColumns)) + GameUtil.intToFixed(fixedRows)) - ((fixedColumns & 1) == 1 ? 98304 : 65536));
									break;
								}
								
								// Adds rather than sets, so overshoot from the last frame carries
								// into the 666 ms hop.
								this.actionTimer += 666;
								this.prevX = this.baseX;
								this.prevY = this.baseY;
								int slot = this.moveDirection != SessionState.getSlotCount() ? this.moveDirection : 0;
								this.computeTileTarget(this.sortedPosition[slot], this.playerCar, false);
								this.baseX = this.targetX;
								this.baseY = this.targetY;
							}
						}
						
					}
				}
				
				if(this.playerCar != -1) {
					
					if(this.isBusy()) {
						
						// Jump phases in order: 0x20 rise (333 ms), 0x40 fall toward the target
						// (999 ms), 0x80 waiting for the camera, 0x100 drop in from above (999
						// ms), then optionally 0x400 bounce (333 ms).
						if((this.stateFlags & 0x20) != 0) {
							
							if(this.actionTimer <= 0) {
								this.stateFlags &= ~0x20;
								this.stateFlags |= 0x40;
								this.actionTimer += 999;
							}
							
						} else if((this.stateFlags & 0x40) != 0) {
							
							if(this.actionTimer <= 0) {
								this.stateFlags &= ~0x40;
								this.stateFlags |= 0x80;
								
								this.computeTileTarget(this.sortedPosition[this.moveDirection], this.playerCar, false);
								this.updateTurnState(this.playerCar, this.moveDirection);
								this.renderX = this.targetX;
								this.renderY = this.targetY;
								this.interpY = this.renderY;
								this.leadCarIndex = this.moveDirection;
								this.moveToTile(this.playerCar, false);
								// The car is placed one screen height above its landing spot so
								// phase 0x100 can drop it in.
								this.renderY -= this.screenHeight;
							} else {
								this.renderY = GameUtil.interpolate(this.prevY, this.baseY, 999 - this.actionTimer, 999);
							}
							
						} else if((this.stateFlags & 0x80) != 0) {
							
							if(!this.isMoving()) {
								this.prevX = this.renderX;
								this.prevY = this.renderY;
								this.baseY = this.prevY + this.screenHeight;
								this.baseX = this.renderX;
								this.stateFlags &= ~0x80;
								this.stateFlags |= 0x100;
								this.actionTimer = 999;
							}
							
						} else if((this.stateFlags & 0x100) != 0) {
							
							if(this.actionTimer <= 0) {
								this.stateFlags &= ~0x100;
								this.renderY = this.baseY;
								
								if((this.stateFlags & 0x400) != 0) {
									this.setBoostFlag(true);
									this.bounceOffset = -this.screenHeight;
									this.actionTimer = 333;
								}
							} else {
								this.renderY = GameUtil.interpolate(this.prevY, this.baseY, 999 - this.actionTimer, 999);
							}
							
						} else if((this.stateFlags & 0x400) != 0) {
							
							if(this.actionTimer <= 0) {
								this.stateFlags &= ~0x400;
								this.bounceOffset = 0;
								this.playerCar = -1;
								this.host.handleCommand(3004, -1);
							} else {
								this.bounceOffset = GameUtil.interpolate(-this.screenHeight, 0, 333 - this.actionTimer, 333);
							}
						}
						
					} else {
						
						this.renderX = GameUtil.interpolate(this.prevX, this.baseX, 666 - this.actionTimer, 666);
						this.renderY = GameUtil.interpolate(this.prevY, this.baseY, 666 - this.actionTimer, 666);
						this.interpY = this.renderY;
						
						if(this.leadCarIndex != this.moveDirection) {
							
							int i1 = GameUtil.intToFixed(this.renderY);
							int j1 = GameUtil.intToFixed(this.renderX);
							
							switch(this.turnKind) {
	
								default: break;
								case 0: if(i1 < this.turnTarget) this.leadCarIndex = this.moveDirection; break;
								case 1:
									if(i1 > this.turnTarget) this.leadCarIndex = this.moveDirection;
								break;
							
								case 2:
									if(i1 < this.turnTarget + GameUtil.fixedMultiply(-1 * this.slideRange, j1)) {
										this.leadCarIndex = this.moveDirection;
									}
								break;
								
								case 3:
									if(i1 < this.turnTarget + GameUtil.fixedMultiply(this.slideRange, j1)) {
										this.leadCarIndex = this.moveDirection;
									}
								break;
								
								case 4:
									if(i1 > this.turnTarget + GameUtil.fixedMultiply(this.slideRange, j1)) {
										this.leadCarIndex = this.moveDirection;
									}
								break;
								
								case 5:
									if(i1 > this.turnTarget + GameUtil.fixedMultiply(-1 * this.slideRange, j1)) {
										this.leadCarIndex = this.moveDirection;
									}
								break;
							}
						}
						
						this.viewX = this.renderX;
						this.viewY = this.renderY;
						// j runs from -1 to 1 (16.16) over the hop, so 50*(1-j²) is a parabola
						// peaking at 50 pixels halfway through.
						int j = GameUtil.fixedMultiply(131072, GameUtil.fixedDivide(GameUtil.intToFixed(666 - this.actionTimer), GameUtil.intToFixed(666))) - 65536;
						int k1 = GameUtil.fixedToInt(GameUtil.fixedMultiply(GameUtil.intToFixed(50), 65536 - GameUtil.fixedMultiply(j, j)));
						this.renderY -= k1;
					}

				}
			}
		}
		
		if((this.stateFlags & 0x80000000) != 0) {
			
			this.slowTimer -= elapsed;
			
			if(this.slowTimer <= 0) {
				this.stateFlags &= 0x7fffffff;
				this.slowDuration = 0;
				this.slowTimer = 0;
				this.slowLevel = 0;
				
			} else {
				this.slowLevel = GameUtil.interpolate(0, this.slowMax, this.slowDuration - this.slowTimer, this.slowDuration);
			}
		}
		
		for(int k = 0; k < this.carCount; k++) {
			if(this.playerCar != k) {
				int l = SessionState.getPlayer(k).getScore();
				this.carCooldowns[k] -= elapsed;
				
				// An idle car's flash animation plays during the last cooldownBases[l] ms of its
				// countdown. After that it rearms 8000-13000 ms plus the base later.
				if(this.carCooldowns[k] < TrackRacer.cooldownBases[l]) {
					
					if(this.carCooldowns[k] > 0) {
						this.carFlashes[k] = GameUtil.interpolate(10, 10 + TrackRacer.badgeFrameSpans[l], TrackRacer.cooldownBases[l] - this.carCooldowns[k], TrackRacer.cooldownBases[l]);
						continue;
					}
					
					this.carCooldowns[k] += 8000 + GameUtil.randomInt(5000) + TrackRacer.cooldownBases[l];
				}
				
				this.carFlashes[k] = 0;
			}
		}
		
		if(this.warningTimer > 0) {
			this.warningTimer -= elapsed;
			
			if(this.warningTimer <= 0) {
				this.warningTimer = 0;
				this.warningTile = -1;
				
				if((this.stateFlags & 1) != 0) {
					this.stateFlags &= ~1;
					this.pendingTile = -1;
					
					if(this.pendingFlag) {
						this.host.handleCommand(3002, this.moveDirection);
					} else {
						this.host.handleCommand(3003, this.moveDirection);
					}
				}
				
			} else if(this.warningRed) {
				this.warningFrame = GameUtil.interpolate(10, 13, 300 - this.warningTimer, 300);
			} else {
				this.warningFrame = GameUtil.interpolate(13, 10, 300 - this.warningTimer, 300);
			}
		}
		
		for(int l = 0; l < this.sparkCount; l++) {
			if(this.sparkTimers[l] > 0) {
				int j1 = this.sparkFrames[l];
				this.sparkTimers[l] -= elapsed;
				
				if(this.sparkTimers[l] <= 0) {
					this.sparkTimers[l] = 0;
					this.sparkX[l] = this.sparkEndX[l];
					this.sparkY[l] = this.sparkEndY[l];
					this.sparkFrames[l] = 18 + this.sparkKinds[l] - 1;
				} else if(this.sparkTimers[l] < 1494) {
					this.sparkX[l] = GameUtil.interpolate(this.sparkStartX[l], this.sparkEndX[l], 1494 - this.sparkTimers[l], 1494);
					this.sparkY[l] = GameUtil.interpolate(this.sparkStartY[l], this.sparkEndY[l], 1494 - this.sparkTimers[l], 1494);
					this.sparkFrames[l] = GameUtil.interpolate(0, 17, 1494 - this.sparkTimers[l], 1494);
				}
				
				if((this.stateFlags & 0x8000) != 0 && j1 < 5 && this.sparkFrames[l] >= 5) {
					this.effects.hoverItem(6);
					this.stateFlags &= ~0x8000;
				}
			}
		}
		
		if(this.isBannerActive()) {
			
			if((this.stateFlags & 0x800) != 0) {
				
				if(!this.isMoving()) {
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
					this.moveToTile(SessionState.getCurrentPlayerIndex(), false);
				} else {
					this.bannerDrawY = GameUtil.interpolate(this.bannerY, this.bannerY - this.screenHeight, 600 - this.bannerTimer, 600);
				}
				
			} else if((this.stateFlags & 0x2000) != 0) {
				
				if(!this.isMoving()) {
					this.stateFlags &= ~0x2000;
				}
			}
		}
		
		if(this.isHeld()) {
			
			if((this.stateFlags & 0x20000) != 0) {
				
				if(!this.isMoving()) {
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
					this.updateSpeed();
				}
				
			} else if((this.stateFlags & 0x100000) != 0) {
				
				if(!this.isMoving()) {
					this.stateFlags &= ~0x100000;
				}
			}
		}
		
		if(this.moveTimer > 0) {
			this.moveTimer -= elapsed;
			
			if(this.moveTimer <= 0) {
				this.moveTimer = 0;
				this.viewX = this.toX;
				this.viewY = this.toY;
			} else {
				this.viewX = GameUtil.interpolate(this.fromX, this.toX, this.moveDuration - this.moveTimer, this.moveDuration);
				this.viewY = GameUtil.interpolate(this.fromY, this.toY, this.moveDuration - this.moveTimer, this.moveDuration);
			}
		}
		
		for(int i1 = 0; i1 < 4; i1++) {
			this.badgeTimers[i1] += elapsed;
			
			// A badge animates during the last badgeWindows ms of each randomly timed cycle and
			// shows frame -1 the rest of the time.
			if(this.badgeTimers[i1] > this.badgeDurations[i1] - TrackRacer.badgeWindows[i1]) {
				if(this.badgeTimers[i1] > this.badgeDurations[i1]) {
					this.badgeTimers[i1] -= this.badgeDurations[i1];
					this.badgeDurations[i1] = TrackRacer.badgeBaseTimes[i1] + GameUtil.randomInt(TrackRacer.badgeRandomRanges[i1]);
					this.badgeFrames[i1] = -1;
				} else {
					// Interpolates to max+1 so the last frame gets a full share of the window. The
					// clamp below catches the value at the very end.
					this.badgeFrames[i1] = GameUtil.interpolate(this.badgeFrameMin[i1], this.badgeFrameMax[i1] + 1, this.badgeTimers[i1] - (this.badgeDurations[i1] - TrackRacer.badgeWindows[i1]), TrackRacer.badgeWindows[i1]);
					
					if(this.badgeFrames[i1] > this.badgeFrameMax[i1]) {
						this.badgeFrames[i1] = this.badgeFrameMax[i1];
					}
				}
			}
		}
		
		this.pulseTimer += elapsed;

		// Frames run 19, then 130..132, then back to 19, one step per 100 ms. The while loop
		// catches up when a large elapsed value arrives.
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
		
		while(this.flickerTimer > 200) {
			this.flickerTimer -= 200;
			this.flickerFrame++;
			
			if(this.flickerFrame > 104) {
				this.flickerFrame = 100;
			}
		}
	}
	
	public final void startSpecialMove(int i) {
		
		this.stateFlags |= 0x400;
		this.beginMove(i, SessionState.getLastPiece());
	}
	
	public final void setBoostFlag(boolean flag) {
		
		if(flag) {
			this.stateFlags |= 0x200;
		} else {
			this.stateFlags &= ~0x200;
		}
	}

	/**
	 * Starts animated jump phase 0x20 for car i toward slot j. When no car is moving, the lead
	 * tile comes from the player's stored position.
	 */
	public final void beginMove(int i, int j) {
		
		if(this.playerCar == -1) {
			this.leadCarIndex = SessionState.getPlayer(i).getEnergy();
		}
		
		this.computeTileTarget(this.sortedPosition[this.leadCarIndex], i, false);
		this.baseX = this.targetX;
		this.baseY = this.targetY;
		this.playerCar = i;
		this.moveDirection = j;
		this.renderX = this.baseX;
		this.renderY = this.baseY;
		this.prevX = this.baseX;
		this.prevY = this.baseY;
		this.baseY = this.prevY - this.screenHeight;
		this.viewX = this.renderX;
		this.viewY = this.renderY;
		this.actionTimer = 333;
		this.stateFlags |= 0x20;
	}
	
	/**
	 * Sets targetX/targetY to car j's pixel anchor on sorted tile i. Anchors are 16.16 fractions
	 * of the tile box, two ints per car. The mini flag uses the minimap scale.
	 */
	private void computeTileTarget(int i, int j, boolean flag) {
		
		if(flag) {
			this.targetX = miniAnchors[j << 1];
			this.targetY = miniAnchors[(j << 1) + 1];
		} else {
			switch(tileTypes[i]) {
	
				default:
					this.targetX = tileAnchors[j << 1];
					this.targetY = tileAnchors[(j << 1) + 1];
					
					if(tileVariants[i] == 1 || tileVariants[i] == 2) {
						// Variants 1 and 2 are drawn mirrored, so the x fraction flips. For
						// example, 28115 becomes 65536-28115 = 37421.
						this.targetX = 65536 - this.targetX;
					}
					
				break;
	
				case -6: 
					this.targetX = hazardAnchors[j << 1];
					this.targetY = hazardAnchors[(j << 1) + 1];
					
					// Hazard tiles of variants 1 and 2 are drawn mirrored as well.
					if(tileVariants[i] == 1 || tileVariants[i] == 2) {
						this.targetX = 65536 - this.targetX;
					}
				break;
			}
		}
		
		if(!flag) {
			// Fraction times box size, then fixedToInt. For example, 28115*112 = 3148880, and
			// 3148880>>16 gives 48 pixels into the tile.
			this.targetX *= 112;
			this.targetY *= 66;
			this.targetX = GameUtil.fixedToInt(this.targetX);
			this.targetY = GameUtil.fixedToInt(this.targetY);
			this.targetX += tileCols[i] * 84;
			this.targetY += tileRows[i] * 56 + ((tileCols[i] & 1) != 1 ? 28 : 0);
		} else {
			this.targetX *= 20;
			this.targetY *= 18;
			this.targetX = GameUtil.fixedToInt(this.targetX);
			this.targetY = GameUtil.fixedToInt(this.targetY);
			this.targetX += tileCols[i] * 15;
			this.targetY += tileRows[i] * 18 + ((tileCols[i] & 1) != 1 ? 9 : 0);
		}
	}

	/**
	 * Picks car i's facing on tile `move` from the next slot, which wraps to 0 at tileCount. byte0
	 * is 1 when the next tile lies above, or in the same row from an even column, meaning the car
	 * heads up-screen.
	 */
	private void updateTurnState(int car, int move) {
		
		int i1 = move + 1 != tileCount ? move + 1 : 0;
		int j1 = this.sortedPosition[move];
		int k1 = this.sortedPosition[i1];
		
		byte byte0 = (byte) (((tileRows[j1] <= tileRows[k1]) && (((tileCols[j1] & 1) != 0) || (tileRows[k1] != tileRows[j1]))) ? 0 : 1);
		
		switch(this.tileVariants[j1]) {
	
			case 1:
			case 2:
				this.carTurnStates[car] = byte0 != 0 ? 3 : 4;
			break;
			
			default: break;
	
			case 0: 
			case 3:
				this.carTurnStates[car] = byte0 != 0 ? 2 : 5;
				
			break;
		}
	}

	/**
	 * With flag the view pans at once, clamped to the track bounds. Without it, the view glides
	 * unclamped to the offset target.
	 */
	public final void moveBy(int i, int j, boolean flag) {
		
		if(this.isMoving()) {
			this.moveDuration = 0;
			this.moveTimer = 0;
		}
		
		if(flag) {
			this.viewX += i;
			this.viewY += j;
			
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
			this.toX = this.viewX + i;
			this.toY = this.viewY + j;
			this.updateSpeed();
		}
	}
	
	/**
	 * Hit-tests the view centre against hexagon tiles. Rows are sorted, so the first tile past
	 * maxRow ends the search.
	 */
	public final int findTileAtPoint() {
		
		int nearestTile = -1;
		int posX = 0 + this.viewX;
		int posY = 0 + this.viewY;
		
		int maxColumn = posX / 84 + 2;
		int minColumn = posX / 84 - 1;
		int maxRow = posY / 56 + 1;
		int minRow = posY / 56 - 1;
		
		for(int index = 0; index < this.tileCount; index++) {
			
			if(this.tileRows[index] < minRow || this.tileCols[index] < minColumn || this.tileCols[index] > maxColumn) {
				continue;
			} else if(this.tileRows[index] > maxRow) {
				return -1;
			}
			
			int j2 = this.tileRows[index] * 56 + ((this.tileCols[index] & 1) != 0 ? 0 : 28);
			
			if(posY < j2 || posY > j2 + 56) {
				continue;
			}
			
			int k2 = this.tileCols[index] * 84;
			
			if(posX < k2 || posX > k2 + 112) {
				continue;
			}
			
			// The middle band of the hexagon always hits; the 28-pixel side triangles are tested
			// against their diagonal edges.
			if(posX >= k2 + 28 && posX <= (k2 + 112) - 28) {
				nearestTile = this.sortedOrder[index];
				break;
			} else if(posX < k2 + 28) {
				
				if(posY <= j2 + 28) {
					if(posX - k2 > 28 - (posY - j2)) {
						nearestTile = this.sortedOrder[index];
						break;
					}
				} else if(posX - k2 > posY - (j2 + 28)) {
					nearestTile = this.sortedOrder[index];
					break;
				}
			} else if(posY <= j2 + 28) {
				if(posX - (k2 + 112 - 28) < posY - j2) {
					nearestTile = this.sortedOrder[index];
					break;
				}
			} else if(posX - (k2 + 112 - 28) < (j2 + 56) - posY) {
				nearestTile = this.sortedOrder[index];
				break;
			}
		}
		
		return nearestTile;
	}
	
	/**
	 * Glide time is about 0.926 ms per pixel (60681/65536), with at least 200 ms. For example, 300
	 * px gives 277 ms.
	 */
	private void updateSpeed() {
		
		if(this.toX == this.viewX && this.toY == this.viewY) {
			this.moveDuration = 0;
		} else {
			this.moveDuration = GameUtil.fixedToInt(GameUtil.fixedMultiply(60681, GameUtil.fixedHypot(GameUtil.intToFixed(this.toX - this.viewX), GameUtil.intToFixed(this.toY - this.viewY))));
			
			if(this.moveDuration < 200) {
				this.moveDuration = 200;
			}
		}
		
		this.moveTimer = this.moveDuration;
	}
	
	public final void moveToTile(int i, boolean flag) {
		
		if(flag) {
			if(this.playerCar == i) {
				this.viewX = this.renderX;
				this.viewY = this.renderY;
			} else {
				this.computeTileTarget(this.sortedPosition[SessionState.getPlayer(i).getEnergy()], i, false);
				this.viewX = this.targetX;
				this.viewY = this.targetY;
			}
			
			this.moveTimer = 0;
		} else {
			this.fromX = this.viewX;
			this.fromY = this.viewY;
			
			if(this.playerCar == i) {
				this.toX = this.renderX;
				this.toY = this.renderY;
			} else {
				this.computeTileTarget(this.sortedPosition[SessionState.getPlayer(i).getEnergy()], i, false);
				this.toX = this.targetX;
				this.toY = this.targetY;
			}
			
			this.updateSpeed();
		}
	}
	
	public final void snapToNearestTile() {
		
		int i = 0;
		int distance = 0;

		for(int k = 0; k < this.tileCount; k++) {
			
			int l = this.tileCols[k] * 84 + 56;
			int i1 = (this.tileCols[k] & 1) != 1 ? (this.tileRows[k] + 1) * 56 : this.tileRows[k] * 56 + 28;
			// Offsets are shifted down by 4 before squaring so the 16.16 product stays within int
			// range.
			int j1 = (this.viewX - l) >> 4;
			int k1 = (this.viewY - i1) >> 4;
			int l1 = GameUtil.intToFixed(j1);
			int i2 = GameUtil.intToFixed(k1);
			int j2 = GameUtil.fixedMultiply(l1, l1) + GameUtil.fixedMultiply(i2, i2);
			
			if(k == 0 || j2 < distance) {
				distance = j2;
				i = k;
			}
		}
		
		this.centerOnTile(i, false);
	}
	
	private void centerOnTile(int i, boolean flag) {
		
		if(flag) {
			this.viewX = this.tileCols[i] * 84 + 56;
			this.viewY = this.tileRows[i] * 56 + ((this.tileCols[i] & 1) != 1 ? 56 : 28);
			this.moveTimer = 0;
		} else {
			this.fromX = this.viewX;
			this.fromY = this.viewY;
			this.toX = this.tileCols[i] * 84 + 56;
			this.toY = this.tileRows[i] * 56 + ((this.tileCols[i] & 1) != 1 ? 56 : 28);
			this.updateSpeed();
		}
	}
	
	public final void jumpToTileIndex(int i, boolean flag) {
		this.centerOnTile(this.sortedPosition[i], flag);
	}
	
	public final void moveToCenter() {
		
		this.fromX = this.viewX;
		this.fromY = this.viewY;
		this.toX = this.centerX;
		this.toY = this.centerY;
		this.updateSpeed();
	}
	
	public final boolean isMoving() {
		return this.moveTimer != 0;
	}
	
	public final void startCarAt(int i, int j) {
		
		this.playerCar = i;
		this.moveDirection = j;
		this.leadCarIndex = j;
		this.actionTimer = 0;
		this.computeTileTarget(this.sortedPosition[this.moveDirection], this.playerCar, false);
		this.baseX = this.targetX;
		this.baseY = this.targetY;
		this.renderX = this.targetX;
		this.renderY = this.targetY;
		this.stateFlags |= 0x40000000;
		this.stateFlags |= 2;
		this.moveToTile(i, true);
	}
	
	public final void setSlowFlag(boolean flag) {
		
		if(flag) {
			this.stateFlags |= 0x4000;
		} else {
			this.stateFlags &= ~0x4000;
		}
	}
	
	/**
	 * Runs the rest of the current move at once, applying the slot effects that it skips. With
	 * flag, it stops at the first hazard that returns false (flag2) instead of running on to the
	 * target.
	 */
	public final void finishCurrentMove(boolean flag) {
		
		if(!this.hasActiveMove()) {
			return;
		}
		
		this.stateFlags |= 0x10000;
		this.stateFlags |= 2;
		
		if(this.warningTimer != 0) {
			this.warningTimer = 0;
			this.warningTile = -1;
			
			if((this.stateFlags & 1) != 0) {
				this.stateFlags &= ~1;
				this.pendingTile = -1;
				
				if(this.pendingFlag) {
					this.host.handleCommand(3002, this.moveDirection);
				} else {
					this.host.handleCommand(3003, this.moveDirection);
				}
			}
		}
		
		if(this.isBusy()) {
			// 0x5e0 clears all jump phase bits (0x20, 0x40, 0x80, 0x100, 0x400).
			this.stateFlags &= ~0x5e0;
		}
		
		this.renderY = this.interpY;
		this.actionTimer = 0;
		boolean flag2;

		do {
			flag2 = false;
			
			if((this.stateFlags & 2) == 0 || moveDirection == SessionState.getCurrentPlayer().getEnergy()) {
				int i = SessionState.resolveSlot(moveDirection);
				
				switch(i) {
					
					default:
						break;
					
					case -6:
						if(pendingTile == moveDirection) {
						warningTile = -1;
						pendingTile = -1;
						
						if(pendingFlag) {
							host.handleCommand(3002, moveDirection);
							break;
						}
						
						host.handleCommand(3003, moveDirection);
						flag2 = true;
						}
				
					break;
					
					case -1: host.handleCommand(3001, playerCar); break;
				}
			}

			this.stateFlags &= ~2;
			
			if(!flag && moveDirection == SessionState.getCurrentPlayer().getEnergy() || flag && moveDirection == SessionState.getCurrentPlayer().getEnergy() && !flag2) {
				computeTileTarget(sortedPosition[moveDirection], playerCar, false);
				updateTurnState(playerCar, moveDirection);
				baseX = targetX;
				baseY = targetY;
				viewX = baseX;
				viewY = baseY;
				warningTimer = 0;
				playerCar = -1;
				moveDirection = 0;
				actionTimer = 0;
				stateFlags &= ~0x10000;
				return;
			}
			
			if(flag2 && flag) {
				computeTileTarget(sortedPosition[moveDirection], playerCar, false);
				actionTimer = 0;
				renderX = targetX;
				renderY = targetY;
				viewX = renderX;
				viewY = renderY;
				updateTurnState(playerCar, moveDirection);
			}
			
			moveDirection++;
			
			if(moveDirection == SessionState.getSlotCount()) {
				moveDirection = 0;
			}
			
			if(SessionState.resolveSlot(moveDirection) == -7) {
				moveDirection = (moveDirection + 2) % SessionState.getSlotCount();
			}
		} while(!flag2 || !flag);
	}
	
	public final boolean hasActiveMove() {
		return this.playerCar != -1;
	}
	
	public final boolean isBusy() {
		return (this.stateFlags & 0x20) != 0 || (this.stateFlags & 0x40) != 0 || (this.stateFlags & 0x80) != 0 || (this.stateFlags & 0x100) != 0 || (this.stateFlags & 0x400) != 0;
	}
	
	public final void setPendingTile(int i, boolean flag) {
		
		this.pendingTile = i;
		this.pendingFlag = flag;
	}

	public final boolean hasPendingTile() {
		return this.warningTile != -1;
	}
	
	public final void spawnSparks(int[] ai) {
		
		// Sparks spread 100 px apart around centerX; for 3 sparks, the offsets are -100, 0 and
		// 100.
		int i = -(100 * (this.sparkCount - 1) >> 1);
		
		for(int j = 0; j < this.sparkCount; j++) {
			this.sparkKinds[j] = ai[j];
			this.sparkTimers[j] = 1494 + GameUtil.randomInt(150);
			this.sparkStartX[j] = this.centerX + i;
			this.sparkStartY[j] = this.centerY;
			this.sparkEndX[j] = this.sparkStartX[j] + GameUtil.randomInt(70) - 35;
			this.sparkEndY[j] = this.sparkStartY[j] + GameUtil.randomInt(70) - 35;
			this.stateFlags |= 0x8000;
			i += 100;
		}
	}
	
	public final boolean anySparkActive() {
		
		for(int i = 0; i < this.sparkCount; i++) {
			if(this.sparkTimers[i] != 0) {
				return true;
			}
		}
		
		return false;
	}
	
	public final void startBanner() {
		
		if(this.isBannerActive()) {
			return;
		}
		
		this.stateFlags |= 0x800;
		this.fromX = this.viewX;
		this.fromY = this.viewY;
		this.toX = this.bannerX + 70;
		this.toY = this.bannerY + 58;
		this.updateSpeed();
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
	
	public final void startHeldMove(int i, int j) {
		
		this.heldTile = this.findTileIndex(i, j);
		this.centerOnTile(this.heldTile, false);
		this.stateFlags |= 0x20000;
		this.heldOffsetY = this.screenHeight;
		this.holdTimer = 0;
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

	public final void paintRegion(DrawContext d1, boolean flag, int i, int j) {
		this.paintLayers(d1, true, flag, i, j);
	}
	
	public final void paint(DrawContext d1) {
		this.paintLayers(d1, false, true, 0, 0);
	}
	
	/**
	 * flag draws the minimap layout; flag2 includes cars. Tiles are drawn in sorted order so lower
	 * rows overlap upper ones.
	 */
	private void paintLayers(DrawContext d1, boolean flag, boolean flag2, int i, int j) {
		
		if(!flag) {
			d1.setClipRect(0, 0, this.screenWidth, this.screenHeight);
			d1.setOffset(-this.viewX + (this.screenWidth >> 1), -this.viewY + (this.screenHeight >> 1));
			int l = this.backgroundTiles.getWidth();
			int l1 = this.backgroundTiles.getHeight();
			// Division rounds toward zero, so one tile is stepped back for non-positive values to
			// cover the left and top screen edge.
			int k = (this.viewX - (this.screenWidth >> 1)) / l;
			
			if(k <= 0) {
				k--;
			}
		    
			k *= l;
			int j1 = (this.viewY - (this.screenHeight >> 1)) / l1;
			
			if(j1 <= 0) {
				j1--;
			}
			
			j1 *= l1;
			int i1 = j1;
			
			for(; k < this.viewX + (this.screenWidth >> 1); k += l) {
				for(; i1 < this.viewY + (this.screenHeight >> 1); i1 += l1) {
					d1.drawImage(this.backgroundTiles, k, i1);
				}
				
				i1 = j1;
			}
			
		} else {
			
			d1.setOffset(-this.miniOffsetX + i, -this.miniOffsetY + j);
			
		}
		
		int highlighted = this.host.getRoundId();
		
		if(!flag && (this.stateFlags & 4) != 0) {
			
			this.markerSprite.setSequence(62);
			
			for(int i2 = 0; i2 < this.pathLength; i2++) {
				int l5 = this.pathCols[i2] * 84;
				int j8 = this.pathRows[i2] * 56 + ((this.pathCols[i2] & 1) != 1 ? 28 : 0);
				
				if(this.isOnScreen(-1, l5, j8) && i2 != this.pathIndex) {
					this.markerSprite.drawSprite(d1, l5, j8);
				}
			}
		}
		
		for(int j2 = 0; j2 < this.tileCount; j2++) {
			
			if(flag || j2 != this.markedIndex) {
				int i3;
				int k6;
				
				if(!flag) {
					i3 = this.tileCols[j2] * 84;
					k6 = this.tileRows[j2] * 56 + ((this.tileCols[j2] & 1) != 1 ? 28 : 0);
					
					if(j2 == this.heldTile) {
						k6 -= this.heldOffsetY;
					}
				} else {
					i3 = this.tileCols[j2] * 15;
					k6 = this.tileRows[j2] * 18 + ((this.tileCols[j2] & 1) != 1 ? 9 : 0);
				}
				
				if(!flag && !this.isOnScreen(j2, i3, k6)) {
					continue;
				}
				
				if(SessionState.getPieceId(this.sortedOrder[j2]) > 0 && j2 != this.currentTile) {
					int j12 = SessionState.getPieceId(this.sortedOrder[j2]) - 1;
					boolean flag1 = !flag && SessionState.isSlotLocked(this.sortedOrder[j2]);
				
					switch(flag ? 4 : this.tileVariants[j2]) {
						
						default: break;
		
						case 0: 
							this.trackSprite.setSequence(flag1 ? 61 : 1);
							this.trackSprite.drawSprite(d1, i3, k6);
							this.markerSprite.setSequence(43 + (j12 << 1));
							this.markerSprite.drawSprite(d1, i3, k6);
							
							int i16;
							if((i16 = SessionState.getSlotOwner(this.sortedOrder[j2])) != -1) {
								this.carSpriteOverlays[i16].setSequence(1);
								this.carSpriteOverlays[i16].drawSprite(d1, i3, k6);
							}
						break;
		
						case 1: 
							this.trackSprite.setSequence(flag1 ? 60 : 0);
							this.trackSprite.drawWithFlags(d1, i3, k6, 536870912);
							this.markerSprite.setSequence(42 + (j12 << 1));
							this.markerSprite.drawWithFlags(d1, i3, k6, 536870912);
							
							int i17;
							if((i17 = SessionState.getSlotOwner(this.sortedOrder[j2])) != -1) {
								this.carSpriteOverlays[i17].setSequence(0);
								this.carSpriteOverlays[i17].drawWithFlags(d1, i3, k6, 536870912);
							}
						break;
		
						case 2: 
							this.trackSprite.setSequence(flag1 ? 61 : 1);
							this.trackSprite.drawWithFlags(d1, i3, k6, 536870912);
							this.markerSprite.setSequence(43 + (j12 << 1));
							this.markerSprite.drawWithFlags(d1, i3, k6, 536870912);
							
							int i18;
							if((i18 = SessionState.getSlotOwner(this.sortedOrder[j2])) != -1) {
								this.carSpriteOverlays[i18].setSequence(1);
								this.carSpriteOverlays[i18].drawWithFlags(d1, i3, k6, 536870912);
							}
						break;
		
						case 3: 
							this.trackSprite.setSequence(flag1 ? 60 : 0);
							this.trackSprite.drawSprite(d1, i3, k6);
							this.markerSprite.setSequence(42 + (j12 << 1));
							this.markerSprite.drawSprite(d1, i3, k6);
							
							int i19;
							if((i19 = SessionState.getSlotOwner(this.sortedOrder[j2])) != -1) {
								this.carSpriteOverlays[i19].setSequence(0);
								this.carSpriteOverlays[i19].drawSprite(d1, i3, k6);
							}
						break;
		
						case 4: 
							this.iconSprite.setSequence(j12);
							this.iconSprite.drawSprite(d1, i3, k6);
							
							int i20;
							if(flag2 && (i20 = SessionState.getSlotOwner(this.sortedOrder[j2])) != -1) {
								int k20 = SessionState.getPlayer(i20).getScore();
								this.iconSprite.setSequence(26 + k20);
								this.iconSprite.drawSprite(d1, i3, k6);
							}
						break;
					}
				} else if(flag) {
					
					switch(this.tileTypes[j2]) {
		
						default:
							this.iconSprite.setSequence(15 + this.tileTypes[j2]);
							this.iconSprite.drawSprite(d1, i3, k6);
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
					
				} else if(this.tileTypes[j2] == -7) {
					
					switch(this.tileVariants[j2]) {
						
						default: break;
						
						case 0:
							this.trackSprite.setSequence(7);
							this.trackSprite.drawSprite(d1, i3, k6);
						break;
						
						case 1:
							this.trackSprite.setSequence(8);
							this.trackSprite.drawWithFlags(d1, i3, k6, 536870912);
						break;
						
						case 2:
							this.trackSprite.setSequence(7);
							this.trackSprite.drawWithFlags(d1, i3, k6, 536870912);
						break;
						
						case 3:
							this.trackSprite.setSequence(8);
							this.trackSprite.drawSprite(d1, i3, k6);
						break;
					}
					
				} else if(this.tileTypes[j2] == -6) {
					
					this.trackSprite.setSequence(9);
					this.trackSprite.drawSprite(d1, i3, k6);
					
				} else if(this.tileTypes[j2] == -1) {
					
					this.trackSprite.setSequence(2);
					this.trackSprite.drawSprite(d1, i3, k6);
					this.arrowSprite.setSequence(0);
					this.arrowSprite.drawSprite(d1, i3, k6);
					
				} else if(this.tileTypes[j2] < -1 && this.tileTypes[j2] >= -4) {
					
					this.trackSprite.setSequence(2);
					this.trackSprite.drawSprite(d1, i3, k6);
					
					// Types -2..-4 map to sequences 26..28.
					int i6 = 25 + -1 * (this.tileTypes[j2] - -1);
					this.trackSprite.setSequence(i6);
					this.trackSprite.drawSprite(d1, i3, k6);
					
				} else if(this.tileTypes[j2] == -5) {
					
					this.trackSprite.setSequence(5);
					this.trackSprite.drawSprite(d1, i3, k6);
					
				} else if(this.tileTypes[j2] == -14 || this.tileTypes[j2] == -15 || this.tileTypes[j2] == -16) {
					
					this.trackSprite.setSequence(4);
					this.trackSprite.drawSprite(d1, i3, k6);
					
				} else if(this.tileTypes[j2] == -11 || this.tileTypes[j2] == -12 || this.tileTypes[j2] == -13 || this.tileTypes[j2] == -8) {
					
					this.trackSprite.setSequence(3);
					this.trackSprite.drawSprite(d1, i3, k6);
					
				} else if(this.tileTypes[j2] == -9 || this.tileTypes[j2] == -10) {
					
					this.trackSprite.setSequence(6);
					this.trackSprite.drawSprite(d1, i3, k6);
				}
			}
		}
		
		if(!flag) {
			for(int k2 = 0; k2 < this.tileCount; k2++) {
				if(k2 == this.markedIndex) {
					continue;
				}
				
				if(highlighted != -1 && this.sortedPosition[highlighted] == k2 || k2 == this.currentTile) {
					int j3 = this.tileCols[k2] * 84;
					int l6 = this.tileRows[k2] * 56 + ((this.tileCols[k2] & 1) != 1 ? 28 : 0);
					
					this.markerSprite.setSequence(29);
					this.markerSprite.drawSprite(d1, j3, l6);
				}
			}
		}
		
		highlighted = this.host.getRoundId();
		int[] ai = new int[4];

		if(flag2) {
			for(int k2 = 0; k2 < 4; k2++) {
				if(k2 < this.carCount) {
					if(this.playerCar == k2) {
						if((this.stateFlags & 0x80) == 0) {
							ai[k2] = this.leadCarIndex;
						} else {
							ai[k2] = -1;
						}
					} else {
						ai[k2] = SessionState.getPlayer(k2).getEnergy();
					}
				} else {
					ai[k2] = -1;
				}
			}
		}
		
		if(!flag && flag2 && this.playerCar != -1 && (this.stateFlags & 0x80) == 0) {
			d1.drawImage(this.tileMap, this.renderX - (this.tileMap.getWidth() >> 1), this.interpY - (this.tileMap.getHeight() >> 1));
		}
		for(int k2 = 0; k2 < this.tileCount; k2++) {
			if(flag) {
				if(flag2) {
					for(int j5 = 0; j5 < 4; j5++) {
						// remapIndex fixes the order in which cars sharing a tile are layered.
						if(ai[TrackRacer.remapIndex[j5]] == this.sortedOrder[k2]) {
							this.paintCar(d1, flag, TrackRacer.remapIndex[j5]);
						}
					}
				}
			} else if(k2 != this.markedIndex) {
				int j7 = this.tileCols[k2] * 84;
				int k8 = this.tileRows[k2] * 56 + ((this.tileCols[k2] & 1) != 1 ? 28 : 0);
				
				if(k2 == this.heldTile) {
					k8 -= this.heldOffsetY;
				}
				// tiles below the bottom edge are not skipped here
				if(j7 + 112 < this.viewX - (this.screenWidth >> 1) || j7 > this.viewX + (this.screenWidth >> 1) || k8 + 66 + (this.isFixedTile(k2) ? 2 : 0) < this.viewY - (this.screenHeight >> 1)) {
					continue;
				}
				
				if(SessionState.getPieceId(this.sortedOrder[k2]) > 0 && k2 != this.currentTile) {
					int statA = SessionState.getSlotStat(this.sortedOrder[k2], 0);
					int l12 = 0;
					if(SessionState.isInTrial() && highlighted != -1 && k2 == this.sortedPosition[highlighted]) {
						l12 = SessionState.getPendingStat(highlighted, 0);
					}
					
					int statB = SessionState.getSlotStat(this.sortedOrder[k2], 1);
					int i13 = 0;
					if(SessionState.isInTrial() && highlighted != -1 && k2 == this.sortedPosition[highlighted]) {
						i13 = SessionState.getPendingStat(highlighted, 1);
					}
					
					if(this.tileVariants[k2] == 0) {
						
						this.trackSprite.setSequence(15);
						
						for(int l16 = 0; l16 < statA + l12; l16++) {
							if(l16 == statA) {
								this.trackSprite.setSequence(58);
							}
							this.trackSprite.drawSprite(d1, j7 + TrackRacer.sideOffsetsB[0], k8 + TrackRacer.sideOffsetsB[1] - l16 * 10);
						}
						
						this.trackSprite.setSequence(14);
						
						for(int i17 = 0; i17 < statB + i13; i17++) {
							if(i17 == statB) {
								this.trackSprite.setSequence(59);
							}
							this.trackSprite.drawSprite(d1, j7 + TrackRacer.sideOffsetsB[2], k8 + TrackRacer.sideOffsetsB[3] - i17 * 10);
						}
						
					} else if(this.tileVariants[k2] == 2) {
						
						this.trackSprite.setSequence(15);
						
						for(int j17 = 0; j17 < statA + l12; j17++) {
							if(j17 == statA) {
								this.trackSprite.setSequence(58);
							}
							this.trackSprite.drawWithFlags(d1, j7 + (112 - TrackRacer.sideOffsetsB[0]), k8 + TrackRacer.sideOffsetsB[1] - j17 * 10, -2147483648);
						}
						
						this.trackSprite.setSequence(14);
						
						for(int k17 = 0; k17 < statB + i13; k17++) {
							if(k17 == statB) {
								this.trackSprite.setSequence(59);
							}
							this.trackSprite.drawWithFlags(d1, j7 + (112 - TrackRacer.sideOffsetsB[2]), k8 + TrackRacer.sideOffsetsB[3] - k17 * 10, -2147483648);
						}
						
					}
					
					if(flag2) {
						for(int k18 = 0; k18 < 4; k18++) {
							if(ai[TrackRacer.remapIndex[k18]] == this.sortedOrder[k2]) {
								this.paintCar(d1, flag, TrackRacer.remapIndex[k18]);
							}
						}
					}
					
					if(this.tileVariants[k2] == 1) {
						
						this.trackSprite.setSequence(15);
						
						for(int l18 = 0; l18 < statA + l12; l18++) {
							if(l18 == statA) {
								this.trackSprite.setSequence(58);
							}
							this.trackSprite.drawWithFlags(d1, j7 + (112 - TrackRacer.sideOffsetsA[0]), k8 + TrackRacer.sideOffsetsA[1] - l18 * 10, -2147483648);
						}
						
						this.trackSprite.setSequence(14);
						
						for(int i19 = 0; i19 < statB + i13; i19++) {
							if(i19 == statB) {
								this.trackSprite.setSequence(59);
							}
							this.trackSprite.drawWithFlags(d1, j7 + (112 - TrackRacer.sideOffsetsA[2]), k8 + TrackRacer.sideOffsetsA[3] - i19 * 10, -2147483648);
						}
						
					} else if(this.tileVariants[k2] == 3) {
						
						this.trackSprite.setSequence(15);
						
						for(int j19 = 0; j19 < statA + l12; j19++) {
							if(j19 == statA) {
								this.trackSprite.setSequence(58);
							}
							this.trackSprite.drawSprite(d1, j7 + TrackRacer.sideOffsetsA[0], k8 + TrackRacer.sideOffsetsA[1] - j19 * 10);
						}
						
						this.trackSprite.setSequence(14);
						
						for(int k19 = 0; k19 < statB + i13; k19++) {
							if(k19 == statB) {
								this.trackSprite.setSequence(59);
							}
							this.trackSprite.drawSprite(d1, j7 + TrackRacer.sideOffsetsA[2], k8 + TrackRacer.sideOffsetsA[3] - k19 * 10);
						}
						
					}
				} else {
					
					switch(tileTypes[k2]) {
		
						default: break;
		
						case -6:
						
						AnimatedSprite sprite;
						
						if(this.warningTile == k2) {
							sprite = this.hazardSprite;
							sprite.setSequence(warningFrame);
						} else if(this.pendingTile == -1 || this.sortedPosition[this.pendingTile] != k2) {
							sprite = this.hazardSprite;
							sprite.setSequence(SessionState.isSlotLockedAt(this.sortedOrder[k2]) ? 13 : 10);
						} else {
							sprite = this.hazardSprite;
							sprite.setSequence(this.pendingFlag ? 10 : 13);
						}
						
						if(this.tileVariants[k2] == 0 || this.tileVariants[k2] == 3) {
							sprite.drawSprite(d1, j7, k8);
						} else {
							sprite.drawWithFlags(d1, j7, k8, 536870912);
						}
						
						if(flag2) {
							for(int l19 = 0; l19 < 4; l19++) {
								if(ai[TrackRacer.remapIndex[l19]] == this.sortedOrder[k2]) {
									this.paintCar(d1, flag, TrackRacer.remapIndex[l19]);
								}
							}
						}
						break;
		
						case -16: 
						this.hazardSprite.setSequence(24);
						this.hazardSprite.drawSprite(d1, j7, k8);
						
						if(this.flickerFrame > 0) {
							this.hazardSprite.setSequence(this.flickerFrame);
							this.hazardSprite.drawSprite(d1, j7, k8);
						}
						break;
		
						case -15: 
						this.hazardSprite.setSequence(23);
						this.hazardSprite.drawSprite(d1, j7, k8);
						break;
		
						case -14: 
						this.hazardSprite.setSequence(22);
						this.hazardSprite.drawSprite(d1, j7, k8);
						
						if(this.badgeFrames[0] > 0) {
							this.hazardSprite.setSequence(this.badgeFrames[0]);
							this.hazardSprite.drawSprite(d1, j7, k8);
						}
						break;
		
						case -13: 
						this.hazardSprite.setSequence(21);
						this.hazardSprite.drawSprite(d1, j7, k8);
						break;
		
						case -12: 
						this.hazardSprite.setSequence(20);
						this.hazardSprite.drawSprite(d1, j7, k8);
						break;
		
						case -11:
						this.hazardSprite.setSequence(this.pulseFrame);
						this.hazardSprite.drawSprite(d1, j7, k8);
						break;
		
						case -10:
						this.hazardSprite.setSequence(16);
						this.hazardSprite.drawSprite(d1, j7, k8);
						
						if(this.badgeFrames[2] > 0) {
							this.hazardSprite.setSequence(this.badgeFrames[2]);
							this.hazardSprite.drawSprite(d1, j7, k8);
						}
						break;
		
						case -9:
						this.hazardSprite.setSequence(17);
						this.hazardSprite.drawSprite(d1, j7, k8);
						
						if(this.badgeFrames[3] > 0) {
							this.hazardSprite.setSequence(this.badgeFrames[3]);
							this.hazardSprite.drawSprite(d1, j7, k8);
						}
						break;
		
						case -8:
						this.hazardSprite.setSequence(18);
						this.hazardSprite.drawSprite(d1, j7, k8);
						
						if(this.badgeFrames[1] > 0) {
							this.hazardSprite.setSequence(this.badgeFrames[1]);
							this.hazardSprite.drawSprite(d1, j7, k8);
						}
						break;
		
						case -5:
						case -4:
						case -3:
						case -1:
						if(flag2) {
							for(int i5 = 0; i5 < 4; i5++) {
								if(ai[TrackRacer.remapIndex[i5]] == this.sortedOrder[k2]) {
									this.paintCar(d1, flag, TrackRacer.remapIndex[i5]);
								}
							}
		
						}
						break;
		
						case -2:
						if((this.stateFlags & 0x200) != 0) {
							
							this.trackSprite.setSequence(63);
							this.trackSprite.drawSprite(d1, j7, k8 + this.bounceOffset);
							
							if(flag2) {
								for(int i8 = 0; i8 < 4; i8++) {
									if(ai[TrackRacer.remapIndex[i8]] == this.sortedOrder[k2]) {
										this.paintCar(d1, flag, TrackRacer.remapIndex[i8]);
									}
								}
							}
							
							this.trackSprite.setSequence(64);
							this.trackSprite.drawSprite(d1, j7, k8 + this.bounceOffset);
							
						} else if(flag2) {
							for(int l8 = 0; l8 < 4; l8++) {
								if(ai[TrackRacer.remapIndex[l8]] == this.sortedOrder[k2]) {
									this.paintCar(d1, flag, TrackRacer.remapIndex[l8]);
								}
							}
		
						}
						break;
					}
				}
			}
		}

		Sprite font = this.effects.getTile(2);
		
		if(!flag) {
			if((this.stateFlags & 8) != 0) {
				for(int l2 = 0; l2 < this.pathLength; l2++) {
					int k3 = this.pathCols[l2] * 84 + 56;
					int i7 = this.pathRows[l2] * 56 + ((this.pathCols[l2] & 1) != 1 ? 28 : 0) + 38;
					
					if(this.isOnScreen(-1, k3, i7) && l2 != this.pathIndex) {
						font.drawCenter(d1, this.host.numberToText(this.pathExtras[l2]), k3, i7);
					}
				}
			}
			
			if(this.bannerX <= this.viewX + (this.screenWidth >> 1) && this.bannerX + 141 >= this.viewX - (this.screenWidth >> 1) && this.bannerY <= this.viewY + (this.screenHeight >> 1) && this.bannerY + 117 >= this.viewY - (this.screenHeight >> 1)) {
				
				this.trackSprite.setSequence(65);
				this.trackSprite.drawSprite(d1, this.bannerX, this.bannerY);
			}
			
			if(this.bannerTimer > 0) {
				
				this.trackSprite.setSequence(66);
				this.trackSprite.drawSprite(d1, this.bannerX, this.bannerDrawY);
			}
			
			for(int i3 = 0; i3 < this.sparkCount; i3++) {
				this.explosionSprite.setSequence(this.sparkFrames[i3]);
				this.explosionSprite.drawSprite(d1, this.sparkX[i3], this.sparkY[i3]);
			}
		}
		
		d1.setOffset(0, 0);
	}
	
	private void paintCar(DrawContext d1, boolean flag, int i) {
		
		int j = SessionState.getPlayer(i).getScore();
		
		if(flag) {
			this.computeTileTarget(this.sortedPosition[SessionState.getPlayer(i).getEnergy()], i, true);
			this.iconSprite.setSequence(j + 20);
			this.iconSprite.drawSprite(d1, this.targetX, this.targetY);
			return;
			
			
		} else {
			
			int x, y;
			
			if(this.playerCar == i) {
				x = this.renderX;
				y = this.renderY;
			} else {
				this.computeTileTarget(this.sortedPosition[SessionState.getPlayer(i).getEnergy()], i, false);
				x = this.targetX;
				y = this.targetY;
			}
			
			int k;
			
			if(this.playerCar == i && (this.stateFlags & 0x80000000) != 0) {
				k = this.slowLevel;
			} else if(this.playerCar == i) {
				k = 0;
			} else {
				k = this.carFlashes[i];
			}
			
			switch(this.carTurnStates[i]) {
				
				default: break;
				case 2: k += 60; break;
				case 3: k += 90; break;
				case 4: k += 30; break;
			}
			
			this.carSprites[i].setSequence(k);
			this.carSprites[i].drawSprite(d1, x, y);
		}
	}
	
	public final void paintCarSprite(DrawContext d1, int i, int j, int k) {
		
		this.carSprites[i].setSequence(0);
		this.carSprites[i].drawSprite(d1, j, k);
	}
	
	public final void paintHazardMarker(DrawContext d1, int i, int j, int k) {
		
		int l = 0;
		
		switch(i) {
			
			default: break;
			case -16: l = 24; break;
			case -15: l = 23; break;
			case -14: l = 22; break;
			case -13: l = 21; break;
			case -12: l = 20; break;
			case -11: l = 19; break;
			case -10: l = 16; break;
			case -9: l = 17; break;
			case -8: l = 18; break;
		}
		
		this.hazardSprite.setSequence(l);
		this.hazardSprite.drawWithFlags(d1, j, k, 268435456);
	}

	public final void paintDirectionArrow(DrawContext d1, int i, int j, int k) {
		
		this.trackSprite.setSequence(i == 0 ? 15 : 14);
		this.trackSprite.drawSprite(d1, j, k);
	}
	
	private boolean isOnScreen(int i, int j, int k) {
		
		if(j + 112 < this.viewX - (this.screenWidth >> 1)) {
			return false;
		}
		
		if(j > this.viewX + (this.screenWidth >> 1)) {
			return false;
		}
		
		if(k > this.viewY + (this.screenHeight >> 1)) {
			return false;
		}
		
		if(k + 66 + (this.isFixedTile(i) ? 2 : 0) < this.viewY - (this.screenHeight >> 1)) {
			return false;
		}
		
		return true;
	}
	
	private boolean isFixedTile(int i) {
		
		if(i < 0 || i >= this.tileCount) {
			return false;
		}
		
		if(this.tileTypes[i] == -1 || this.tileTypes[i] == -2 || this.tileTypes[i] == -3 || this.tileTypes[i] == -4) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Moves the path cursor to the entry best aligned with input direction i. l3 is the cosine to
	 * the axis; i4 weighs distance by (1.5 - cosine). Candidates with cosine above 0.6 (39322)
	 * compete on i4.
	 */
	public final void steerTowardDirection(int i) {
		
		if(this.pathLength <= 1) {
			return;
		}
		
		int j = 0;
		int k = 0;
		int l = -65536;
		int i1 = 0x7fffffff;
		int j1 = -1;
		
		switch(i) {
			
			default: break;
			case 1: 
			case 512: 
				k = -1;
			break;
			
			case 2: 
			case 32768: 
				k = 1;
			break;
			
			case 4: 
			case 2048: 
				j = -1;
			break;
			
			case 8: 
			case 8192: 
				j = 1;
			break;
		}
		
		for(int k1 = 0; k1 < this.pathLength; k1++) {
			
			if(k1 == this.pathIndex) {
				continue;
			}
			
			int i2;
			
			if(j == 1 && this.pathCols[k1] <= this.pathCols[this.pathIndex] || j == -1 && this.pathCols[k1] >= this.pathCols[this.pathIndex]) {
				continue;
			}
			
			i2 = (this.pathCols[k1] - this.pathCols[this.pathIndex]) * 3;
			int k2 = ((this.pathRows[k1] - this.pathRows[this.pathIndex]) << 2) + ((this.pathCols[k1] & 1) != 1 ? 2 : 0) - ((this.pathCols[this.pathIndex] & 1) != 1 ? 2 : 0);
			
			if((k != 1 || k2 > 0) && (k != -1 || k2 < 0)) {
				
				int j2 = GameUtil.intToFixed(i2);
				int l2 = GameUtil.intToFixed(k2);
				int i3 = GameUtil.fixedMultiply(j2, j2) + GameUtil.fixedMultiply(l2, l2);
				int k3 = GameUtil.fixedSqrt(i3);
				int j3 = GameUtil.fixedReciprocal(k3);
				int l3 = j == 1 ? GameUtil.fixedMultiply(j3, j2) : j == -1 ? GameUtil.fixedMultiply(j3, -j2) : k == 1 ? GameUtil.fixedMultiply(j3, l2) : GameUtil.fixedMultiply(j3, -l2);
				// 98304 is 1.5 in 16.16.
				int i4 = GameUtil.fixedMultiply(98304 - l3, i3);
				if((l3 > l || l3 > 39322) && i4 < i1) {
					l = l3;
					j1 = k1;
					
					if(l3 > 39322) {
						i1 = i4;
					}
				}
			}
		}
		
		if(j1 != -1) {
			if((this.stateFlags & 0x10) == 0) {
				this.removeTile();
			}
			
			this.pathIndex = j1;
			
			if((this.stateFlags & 0x10) == 0) {
				this.insertTile();
			} else {
				this.currentTile = this.findTileIndex(this.pathCols[this.pathIndex], this.pathRows[this.pathIndex]);
			}
			
			this.centerOnTile(this.currentTile, false);
		}
	}
	
	private static final int[] tileAnchors = {
		
		28115, 22479, 35127, 33227, 21627, 11731, 41550, 44040
	};
	
	private static final int[] miniAnchors = {
		
		21845, 15839, 43691, 49152, 43691, 15839, 21845, 49152
	};
	
	private static final int[] hazardAnchors = {
		
		15204, 32244, 28049, 39124, 7602, 26345, 38601, 45023
	};
	
	private static final int[] angleTableD = {
			
		8777, 43301, 17554, 60855
	};
	
	private static final int[] angleTableE = {
		
		43886, 21065, 52078, 37449
	};
	
	private static final int[] colorTable = {
		
		9786422, 11264506, 14171542, 16225309, 15539236, 16773632, 41297, 29372
	};
	
	private static final int[] colorTableShort = {
		
		29372, 9786422, 41297, 16225309, 15539236, 16773632
	};
	
	private static final int[] remapIndex = {
		
		2, 0, 1, 3
	};
	
	private static final int[] badgeFrameSpans = {
		
		16, 15, 8, 18, 8, 8
	};
	
	private static final int[] cooldownBases = {
		
		1600, 1500, 800, 1800, 800, 800
	};
	
	private static final int[] slowSpans = {
		5, 5, 5, 5, 5, 5
	};
	
	private static int[] sideOffsetsA = new int[4];
	private static int[] sideOffsetsB = new int[4];
	
	private static final int[] badgeWindows = { 500, 1100, 500, 500 };
	
	private static final int[] badgeBaseTimes = { 2500, 4000, 3000, 3000 };
	
	private static final int[] badgeRandomRanges = { 1000, 2000, 2000, 2000 };
	
	private Board host;
	private GameScreen effects;
	
	private int viewX;
	private int viewY;
	private int screenWidth;
	private int screenHeight;
	private int moveTimer;
	private int moveDuration;
	private int fromX;
	private int fromY;
	private int toX;
	private int toY;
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
	private AnimatedSprite explosionSprite;
	private ImageSource tileMap;
	private AnimatedSprite iconSprite;
	private int tileTypes[] = new int[46];
	private int sortedOrder[] = new int[46];
	private int sortedPosition[] = new int[46];
	private int tileCols[] = new int[46];
	private int tileRows[] = new int[46];
	private int tileVariants[] = new int[46];
	private int tileCount;
	private int slideRange;
	private int pathCols[];
	private int pathRows[];
	private int pathExtras[];
	private int pathLength;
	private int pathIndex;
	private int currentTile;
	private int markedIndex;
	private int carTypes[] = new int[4];
	private int carTurnStates[] = new int[4];
	private int carCount;
	private int playerCar;
	private int actionTimer;
	private int moveDirection;
	private int leadCarIndex;
	private int turnKind;
	private int turnTarget;
	private int prevX;
	private int prevY;
	private int baseX;
	private int baseY;
	private int renderX;
	private int renderY;
	private int interpY;
	private int targetX;
	private int targetY;
	private int slowTimer;
	private int slowLevel;
	private int slowMax;
	private int slowDuration;
	
	private int carCooldowns[] = new int[4];
	private int carFlashes[] = new int[4];
	
	private int warningTile;
	private int warningTimer;
	private int warningFrame;
private boolean warningRed;
	
	private int pendingTile;
private boolean pendingFlag;
private int[] sparkX;
private int[] sparkStartX;
private int[] sparkEndX;
private int[] sparkY;
private int[] sparkStartY;
private int[] sparkEndY;
private int[] sparkTimers;
private int[] sparkFrames;
private int[] sparkKinds;
private int sparkCount;
private int centerX;
private int centerY;
private int bannerX;
private int bannerY;
private int bannerTimer;
private int bannerDrawY;
	private int badgeFrames[] = new int[4];
	private int badgeTimers[] = new int[4];
	private int badgeDurations[] = new int[4];
	private int badgeFrameMin[];
	private int badgeFrameMax[];
private int bounceOffset;

	private int stateFlags;
	private int pulseFrame;
	private int pulseTimer;
	private int flickerFrame;
	private int flickerTimer;
private int heldTile;
private int heldOffsetY;
private int holdTimer;
private int savedX;
private int savedY;
}
