package unnamed;
import java.io.IOException;

public final class Board {

	private int flags;
	private int timer;
	private int cooldown;
	private int state;
	private int cursorRow;
	private int blinkTimer;
	private boolean flagged;
	private TrackRacer board;
	private boolean dirty2;
	private MenuScreen footer;
	private DrawContext position;
	private int partnerIndex;
	private int depth;
	private int lastPhase;
	private boolean wasLocked;
	private int nextPhase;
	private boolean hasOption;
	private boolean dualPanel;
	private boolean isLocked;
	private boolean counterEnabled;
	private boolean reversed;
	private int dragStep;
	private int caretOffset;
	private Dialog listPanel = new Dialog();
	private int[] itemCounts = new int[4];
	private int[] itemLevels = new int[4];
	private int baseIndex;
	private int direction;
	private int fieldType;
	private boolean changed;
	private int countA;
	private int countB;
	private int counter;
	private int choiceCount;
	private int choiceIndex;
	private int[] matchList = new int[3];
	private boolean[] dialogFlags = new boolean[4];


	public final boolean processKey(int keyCode) throws IOException {
		// Key releases in states 0, 1 and 2 are ignored. Every path reports the key as handled.
		if (state != 0 && state != 1 && state != 2) {
			if (keyCode == 16 || keyCode == 4096) {
				flags &= ~0x10000;
				if (blinkTimer > 0) {
					// fire released: try to skip the running animation
					boolean consumed = false;
					if (board != null && (flags & 0x200000) == 0 && dialogFlags[3] && !dirty2 && flagged) {
						if (state == 8 && board.hasActiveMove()) {
							flags |= 0x200000;
							timer = 1000;
							board.finishCurrentMove(true);
							consumed = true;
						} else if (state == 62 || state == 40) {
							if (!dirty2) {
								flags |= 0x200000;
								if (state == 62) {
									gotoState(40);
								}
								board.finishCurrentMove(true);
								consumed = true;
							}
						} else if (state == 41) {
							board.clearBanner();
							board.moveToTile(SessionState.getCurrentPlayerIndex(), true);
							flags |= 0x200000;
							gotoState(42);
							consumed = true;
						} else if (state == 42) {
							// Setting timer to 1 lets it expire on the next tick instead of
							// cutting it off now. The release is not consumed, so normal release
							// handling continues.
							if (timer > 0) {
								timer = 1;
							}
							setIconIndices(56, -1);
							consumed = false;
						} else if (state == 63) {
							board.clearHeld();
							board.moveToTile(SessionState.getCurrentPlayerIndex(), true);
							consumed = true;
						} else if (state == 7 && !dirty2) {
							timer = 0;
							flags |= 0x200000;
						}
					}
					if (consumed) {
						return true;
					}
				}
			}
			// While the bottom bar is open it swallows releases, so movement counters and
			// direction are left untouched.
			if (cooldown > 0) {
				return true;
			}
			switch (keyCode) {
			case 1:
			case 2:
			case 512:
			case 32768:
				resetCounter(false);
				break;
			// Releasing a horizontal key also cancels any drag in progress.
			case 4:
			case 8:
			case 2048:
			case 8192:
				resetCounter(true);
				dragStep = -1;
				caretOffset = 0;
				break;
			}
			if (footer != null) {
				footer.handleKeyReleased(keyCode);
			}
			switch (state) {
			case 19:
				switch (keyCode) {
				case 1:
				case 512:
					// Direction is cleared only when the released key is the one that set it.
					// Releasing the opposite key keeps the current motion.
					if (direction == 1) {
						direction = 0;
					}
					break;
				case 2:
				case 32768:
					if (direction == -1) {
						direction = 0;
					}
					break;
				}
				break;

			case 20:
			case 26:
			case 27:
			case 55:
				switch (keyCode) {
				case 4:
				case 2048:
					if (direction == 1) {
						direction = 0;
					}
					break;
				case 8:
				case 8192:
					if (direction == -1) {
						direction = 0;
					}
					break;
				}
				break;
			}
			return true;
		}
		return true;
	}



	/**
	 * This always reports the key as handled, including keys that match no case.
	 */
	private boolean handleBattleKey(int keyCode) throws IOException {
		switch (state) {
		case 30:
			switch (keyCode) {
			case 4:
			case 2048:
				dispatch(812);
				break;
			case 8:
			case 8192:
				dispatch(813);
				break;
			case 16:
			case 32:
			case 4096:
				SessionState.performActionWithTarget(2000, SessionState.getCurrentPlayerIndex(), partnerIndex);
				gotoState(31);
				break;
			case 64:
			case 524288:
				gotoState(cursorRow);
				break;
			}
			break;

		case 31:
			switch (keyCode) {
			case 1:
			case 512:
				// lastPhase holds the last vertical move as 0 or 1 and the last horizontal move as
				// 6 or 7. Pressing the opposite way returns to the previous slot instead of
				// searching again.
				if (lastPhase == 1) {
					selectSlot(nextPhase);
					lastPhase = 0;
				} else if (seekTarget(true)) {
					lastPhase = 0;
				}
				queueHint();
				break;

			case 2:
			case 32768:
				if (lastPhase == 0) {
					selectSlot(nextPhase);
					lastPhase = 1;
				} else if (seekTarget(false)) {
					lastPhase = 1;
				}
				queueHint();
				break;

			case 4:
			case 2048:
				if (depth == 22) {
					dispatch(810);
					break;
				}
				if (depth != 27) {
					if (depth == 28) {
						depth = 27;
					} else if (lastPhase == 7) {
						selectSlot(nextPhase);
						swapSide();
						lastPhase = 6;
					} else if (seekTargetInColumn(true)) {
						lastPhase = 6;
					}
				}
				break;

			case 8:
			case 8192:
				if (depth == 22) {
					dispatch(811);
					break;
				}
				if (depth == 27) {
					depth = 28;
					break;
				}
				if (depth != 28) {
					if (lastPhase == 6) {
						selectSlot(nextPhase);
						swapSide();
						lastPhase = 7;
					} else if (seekTargetInColumn(false)) {
						lastPhase = 7;
					}
				}
				break;

			case 16:
			case 32:
			case 4096:
				if (depth == 22) {
					if (lastPhase == 0) {
						selectSlot(nextPhase);
						lastPhase = 1;
					} else if (seekTarget(false)) {
						lastPhase = 1;
					}
					queueHint();
					break;
				}
				// In dual panel mode, slot 28 goes on to the redraw or dialog checks below instead
				// of showing this dialog.
				if ((!dualPanel && (depth == 27 || depth == 28)) || (dualPanel && depth == 27)) {
					if (dualPanel && !counterEnabled) {
						showDialog(null, GameScreen.getString(206), 804, -1);
						break;
					}
					showDialog(null, GameScreen.getString(205), 805, -1);
					break;
				}
				if (dualPanel && counterEnabled && depth == 28) {
					SessionState.performSimpleAction(2102);
					drawCardRow(position, SessionState.getBattleSide(0), reversed ? 1 : 0, true);
					drawCardRow(position, SessionState.getBattleSide(1), reversed ? 0 : 1, true);
					counterEnabled = false;
					break;
				}
				if (dualPanel && !counterEnabled && depth == 28) {
					showDialog(null, GameScreen.getString(207), 803, -1);
					break;
				}
				gotoState(32);
				break;

			case 64:
			case 524288:
				if (!dualPanel) {
					SessionState.performSimpleAction(2001);
					if (SessionState.getPlayerCount() > 2) {
						drawCardRow(position, SessionState.getCurrentPlayerIndex(), reversed ? 1 : 0, false);
						drawCardRow(position, partnerIndex, reversed ? 0 : 1, false);
						gotoState(30);
					} else {
						gotoState(cursorRow);
					}
				}
				break;
			}
			break;

		case 32:
			switch (keyCode) {
			case 16:
			case 32:
			case 4096:
				if (depth < 23 || depth >= 27) {
					// The card image depends on the transfer. A transfer shows image 5; otherwise
					// a piece with id 3 shows 21 + 2 = 23.
					boolean transferred = !SessionState.isSlotAccepted(depth);
					int[] cards = new int[2];
					SessionState.performActionWithTarget(2005, depth, transferred ? 1 : 0);
					drawCenteredCards(
							position,
							transferred ? 5 : 21 + (SessionState.getPieceId(SessionState.getPieceIndex(depth)) - 1),
									cards,
									isOpposite());
				}
				// Slots 27 and 28 can be reached only while hasOption is set.
				hasOption = SessionState.hasTransferContent() || dualPanel;
				counterEnabled = dualPanel;
				gotoState(31);
				break;

			case 64:
			case 524288:
				gotoState(31);
				break;
			}
			break;
		}
		return true;
	}

	private int pickAlternative(int reasonA, int reasonB, int reasonC) {
		if (baseIndex == -1) {
			return -1;
		}
		int a;
		if (reasonA != -1 && (a = board.findNextTile(baseIndex, reasonA)) != -1) {
			return a;
		}
		// The first search is used whenever it finds a tile whose slot resolves outside -16..-8.
		// The third search is returned only when the second finds nothing, so a tile resolving
		// inside -16..-8 is still returned.
		int b = board.findNextTile(baseIndex, reasonB);
		if (b != -1 && (SessionState.resolveSlot(b) < -16 || SessionState.resolveSlot(b) > -8)) {
			return b;
		}
		int c = board.findNextTile(baseIndex, reasonC);
		if (b == -1 && c != -1) {
			return c;
		}
		if (b == -1 || (SessionState.resolveSlot(b) >= -16 && SessionState.resolveSlot(b) <= -8)) {
			return b;
		}
		return c;
	}

	private void cycleSelection(boolean forward) {
		if (state == 20) {
			boolean found = false;
			int oldField = fieldType;
			// At least one of the three bonuses must be available, or this loop never ends.
			// fieldType stays within -10..-8 and wraps at either end.
			do {
				if (forward) {
					fieldType++;
					if (fieldType > -8) fieldType = -10;
				} else {
					fieldType--;
					if (fieldType < -10) fieldType = -8;
				}
				switch (fieldType) {
				default:
					break;
				case -10:
					found = SessionState.hasBoardWidth();
					break;
				case -9:
					found = SessionState.hasBoardHeight();
					break;
				case -8:
					found = SessionState.hasHandSize();
					break;
				}
			} while (!found);
			changed = oldField != fieldType;
			// The string index follows from fieldType, so -10 gives 137 and -8 gives 139.
			listPanel.setText(GameScreen.getString(fieldType + 10 + 137));
			return;
		}
		if (forward) {
			// count must be above zero here, or the modulo fails. A single match still reselects
			// but reports no change.
			choiceIndex = (choiceIndex + 1) % choiceCount;
		} else {
			choiceIndex--;
			if (choiceIndex < 0) {
				choiceIndex = choiceCount - 1;
			}
		}
		fieldType = matchList[choiceIndex];
		changed = (choiceCount > 1);
	}

	private boolean seekTarget(boolean forward) {
		// From 22 only a backward search is possible. It returns to the previous selection first,
		// then takes the first piece 0..21 owned by either player, then player slots, then the
		// option slot.
		if (depth == 22) {
			if (forward) {
				return false;
			}
			if (nextPhase != depth) {
				wasLocked = isLocked;
				selectSlot(nextPhase);
				return true;
			}
			Player playerA = SessionState.getBattlePlayer(0);
			Player playerB = SessionState.getBattlePlayer(1);
			for (int i = 0; i < 22; i++) {
				int piece = SessionState.getPieceIndex(i);
				if (playerA.ownsUnit(piece)) {
					setSide(true);
					selectSlot(i);
					return true;
				}
				if (playerB.ownsUnit(piece)) {
					setSide(false);
					selectSlot(i);
					return true;
				}
			}
			for (int i = 0; i < 4; i++) {
				if (playerA.hasSlot(i)) {
					setSide(true);
					selectSlot(i + 23);
					return true;
				}
				if (playerB.hasSlot(i)) {
					setSide(false);
					selectSlot(i + 23);
					return true;
				}
			}
			if (hasOption) {
				if (isOpposite()) {
					selectSlot(27);
				} else {
					selectSlot(28);
				}
				return true;
			}
			return false;
		}
		// Slots 23 to 26 stand for player slots 0 to 3, so depth minus 23 gives the slot index.
		if (depth >= 23 && depth < 27) {
			Player playerA = SessionState.getBattlePlayer(isLocked ? 0 : 1);
			if (forward) {
				for (int i = depth - 23 - 1; i >= 0; i--) {
					if (playerA.hasSlot(i)) {
						wasLocked = isLocked;
						selectSlot(i + 23);
						return true;
					}
				}
				wasLocked = isLocked;
				selectSlot(22);
				return true;
			}
			for (int i = depth - 23 + 1; i < 4; i++) {
				if (playerA.hasSlot(i)) {
					wasLocked = isLocked;
					selectSlot(i + 23);
					return true;
				}
			}
			if (hasOption) {
				wasLocked = isLocked;
				if (isOpposite()) {
					selectSlot(27);
				} else {
					selectSlot(28);
				}
				return true;
			}
			return false;
		} else if (depth == 27 || depth == 28) {
			if (!forward) {
				return false;
			}
			wasLocked = isLocked;
			selectSlot(nextPhase);
			return true;
		} else {
			int column = SessionState.getPieceId(SessionState.getPieceIndex(depth));
			int pos = SessionState.findSlotIndex(column, depth);
			boolean backward = forward;
			int i = pos;
			boolean found = false;
			int foundSlot = -1;
			Player playerB = SessionState.getBattlePlayer(isLocked ? 0 : 1);
			// Rows run outward from the current column, only through rows 1 to 8. Within a row the
			// first owned piece at or after the current position wins; otherwise the last owned
			// piece before it is kept.
			for (int row = column + (backward ? -1 : 1); backward ? row > 0 : row < 9; row += backward ? -1 : 1) {
				for (int col = 0; col < 3; col++) {
					if (SessionState.getPieceIndex(SessionState.getSlotPiece(row, col)) != -1
							&& playerB.ownsUnit(SessionState.getPieceIndex(SessionState.getSlotPiece(row, col)))) {
						found = true;
						foundSlot = SessionState.getSlotPiece(row, col);
						if (col >= i) {
							break;
						}
					}
				}
				if (found) {
					wasLocked = isLocked;
					selectSlot(foundSlot);
					return true;
				}
			}
			if (backward) {
				wasLocked = isLocked;
				selectSlot(22);
				return true;
			}
			if (hasOption) {
				wasLocked = isLocked;
				if (isOpposite()) {
					selectSlot(27);
				} else {
					selectSlot(28);
				}
				return true;
			}
			return false;
		}
	}

	private boolean seekTargetInColumn(boolean forward) {
		Player playerA = SessionState.getBattlePlayer(isLocked ? 0 : 1);
		Player playerB = SessionState.getBattlePlayer(isLocked ? 1 : 0);
		if (depth == 22) {
			return false;
		} else if (depth >= 23 && depth < 27) {
			if (isOpposite() && !forward || !isOpposite() && forward) {
				if (depth == 23 || depth == 24) {
					for (int i = 0; i < 4; i++) {
						if (playerB.hasSlot(i)) {
							setSide(!isLocked);
							selectSlot(i + 23);
							return true;
						}
					}
				} else {
					for (int i = 3; i >= 0; i--) {
						if (playerB.hasSlot(i)) {
							setSide(!isLocked);
							selectSlot(i + 23);
							return true;
						}
					}
				}
			}
			Player player = (isOpposite() && forward) || (!isOpposite() && !forward) ? playerA : playerB;
			for (int i = 0; i < 3; i++) {
				for (int j = 8; j > 0; j--) {
					if (SessionState.getPieceIndex(SessionState.getSlotPiece(j, i)) != -1 && player.ownsUnit(SessionState.getPieceIndex(SessionState.getSlotPiece(j, i)))) {
						if (player == playerB) {
							setSide(!isLocked);
						} else {
							wasLocked = isLocked;
						}
						selectSlot(SessionState.getSlotPiece(j, i));
						return true;
					}
				}
			}
			return false;
		} else if (depth == 27) {
			return false;
		} else if (depth == 28) {
			return false;
		} else {
			int column = SessionState.getPieceId(SessionState.getPieceIndex(depth));
			int pieces = SessionState.findSlotIndex(column, depth);
			// Columns 1 and 8 hold two pieces; every other column holds three.
			int limit = (column == 1 || column == 8) ? 2 : 3;
			if ((isOpposite() && forward) || (!isOpposite() && !forward)) {
				if ((pieces + 1) < limit) {
					do {
						pieces++;
						if (playerA.ownsUnit(SessionState.getPieceIndex(SessionState.getSlotPiece(column, pieces)))) {
							wasLocked = isLocked;
							selectSlot(SessionState.getSlotPiece(column, pieces));
							return true;
						}
					} while ((pieces + 1) < limit);
				}
			} else {
				if (pieces > 0) {
					do {
						pieces--;
						if (playerA.ownsUnit(SessionState.getPieceIndex(SessionState.getSlotPiece(column, pieces)))) {
							wasLocked = isLocked;
							selectSlot(SessionState.getSlotPiece(column, pieces));
							return true;
						}
					} while (pieces > 0);
				}
				for (int i = 0; i < 4; i++) {
					if (playerA.hasSlot(i)) {
						wasLocked = isLocked;
						selectSlot(i + 23);
						return true;
					}
				}
				for (int i = 0; i < 4; i++) {
					if (playerB.hasSlot(i)) {
						setSide(!isLocked);
						selectSlot(i + 23);
						return true;
					}
				}
				int i = column - 1;
				// This scans columns outward from the current one, alternating sides. From column
				// 4 the order is 4, 3, 5, 2, 6, 1, 7, 8, and it stops once both directions leave
				// the range 1 to 8.
				for (int k = column; k < 9 || i > 0; k++, i--) {
					if (k < 9) {
						int size = (k == 1 || k == 8) ? 2 : 3;
						for (int j = 0; j < size; j++) {
							if (playerB.ownsUnit(SessionState.getPieceIndex(SessionState.getSlotPiece(k, j)))) {
								setSide(!isLocked);
								selectSlot(SessionState.getSlotPiece(k, j));
								return true;
							}
						}
					}
					if (i > 0) {
						int size = (i == 1 || i == 8) ? 2 : 3;
						for (int j = 0; j < size; j++) {
							if (playerB.ownsUnit(SessionState.getPieceIndex(SessionState.getSlotPiece(i, j)))) {
								setSide(!isLocked);
								selectSlot(SessionState.getSlotPiece(i, j));
								return true;
							}
						}
					}
				}
				return false;
			}
			return false;
		}
	}

	/**
	 * Only one step of history is kept: the old depth goes to nextPhase, so going back twice
	 * returns to the start.
	 */
	private void selectSlot(int newDepth) {
		nextPhase = depth;
		depth = newDepth;
	}

	private void setSide(boolean locked) {
		wasLocked = isLocked;
		isLocked = locked;
	}

	/**
	 * Calling this twice restores both flags.
	 */
	private void swapSide() {
		boolean tmp = isLocked;
		isLocked = wasLocked;
		wasLocked = tmp;
	}

	private boolean isOpposite() {
		// This is true when exactly one of isLocked and reversed is set.
		return (isLocked && !reversed) || (!isLocked && reversed);
	}

	private void resetCounter(boolean forward) {
		if (forward) {
			countA = 0;
		} else {
			countB = 0;
		}
		if (state == 17 &&
				((!forward && countA == 0) || (forward && countB == 0))) {
			counter = 0;
			if ((flags & 0x200) == 0 && (flags & 0x400) == 0 &&
				(flags & 0x800) == 0 && (flags & 0x1000) == 0 &&
				(flags & 0x2000) == 0) {
				board.snapToNearestTile();
				flags |= 0x20000;
			}
		}
	}

	private void rotateSlot(int slot, boolean forward) {
		int value = itemLevels[slot];
		itemLevels[slot] = -1;
		// The slot's own level is cleared first so its current value does not block itself. At
		// most three other slots hold a level out of six values, so the loop always ends.
		do {
			if (forward) {
				value += 1;
				if (value >= 6) {
					value = 0;
				}
			} else {
				value -= 1;
				if (value < 0) value = 5;
			}
		} while (!isSlotFree(value));
		itemLevels[slot] = value;
	}

	private void assignFirstSlot(int slot) {
		// The slot stays at -1 if no value from 0 to 5 is free.
		itemLevels[slot] = -1;
		for (int i = 0; i < 6; i++) {
			if (isSlotFree(i)) {
				itemLevels[slot] = i;
				return;
			}
		}
	}

	private boolean isSlotFree(int value) {
		for (int i = 0; i < 4; i++) {
			// Only slots with a nonzero count reserve their level.
			if (itemCounts[i] != 0 && itemLevels[i] == value) return false;
		}
		return true;
	}
}
