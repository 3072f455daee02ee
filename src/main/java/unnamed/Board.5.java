package unnamed;
import java.io.IOException;

/**
 * Hub class holding most game state while a board-game session is in progress: players, dialogs, the in-board map, and key handling using the flags and timers maintained elsewhere in the class.
 */
public final class Board	
{
	private int enteredNumber;
	private int flags;
	private int counter2;
	private int timer;
	private int cooldown;
	private int state;
	private int pauseTicks;
	private int returnState;
	private int column;
	private int blinkTimer;
	private boolean flagged;
	private boolean dirty;
	private TrackRacer board;
	private CompactString dialogTemplate;
	private CompactString compiledOp;
	private CompactString[] args;
	private boolean dirty2;
	private int dialogArg1;
	private int dialogArg2;
	private int delayedPhase;
	private int lastCount;
	private int maxRows;
	private boolean cursorAtEnd;
	private MenuScreen footer;
	private int dragStep;
	private int caretOffset;
	private int dayOfWeek;
	private CompactString dayLabel;
	private Dialog actionPanel;
	private int homeIndex;
	private boolean alertShown;
	private int[] itemCounts = new int[4];
	private int[] itemLevels = new int[4];
	private int[][] cellGrid = new int[4][2];
	private int cursorSlot;
	private int cursorSlot2;
	private int chosenSlot;
	private int baseIndex;
	private int alignment;
	private int direction;
	private int fieldType;
	private int countA;
	private int countB;
	private int altCount;
	private int choiceCount;
	private boolean[] dialogFlags = new boolean[4];
	private boolean autoMode;
	private static TextBox audioMixer;
	private boolean bottomVisible;

	/**
	 * Handles a hardware or soft key event for the board, menus, dialogs, and in-level map navigation.
	 */
	public final boolean handleKey(int Board_handleKey_keys)
		throws IOException
	{
		// States 0 to 2 take no keys. The return value is true when the key is consumed; false
		// comes only from a one-button confirmation given a non-confirm key, or from
		// handleListKey.
		if (state == 0 || state == 1 || state == 2) return true;
		// This runs before the cooldown check, so keys 16 and 4096 set bit 0x10000 and clear
		// flagged even while other keys are swallowed.
		if (Board_handleKey_keys == 16 || Board_handleKey_keys == 4096)
		{
			this.flags |= 0x10000;
			this.flagged = false;
			// The hint icon is offered only with a board, bit 0x200000 clear, dialogFlags[3] set
			// and no confirmation open.
			if (this.board != null && (this.flags & 0x200000) == 0 && this.dialogFlags[3] && !this.dirty2)
			{
				if (this.state == 8 && this.board.hasActiveMove())
				{
					this.blinkTimer = 230;
					this.flagged = true;
				}
				else if ((this.state == 62) || (this.state == 40 && !this.dirty2))
				{
					this.blinkTimer = 230;
					this.flagged = true;
				}
				else if (this.state == 41)
				{
					this.blinkTimer = 230;
					this.flagged = true;
				}
				else if (this.state == 42)
				{
					this.blinkTimer = 230;
					this.flagged = true;
				}
				else if (this.state == 63)
				{
					this.blinkTimer = 230;
					this.flagged = true;
				}
				else if (this.state == 7 && !this.dirty2)
				{
					this.blinkTimer = 230;
					this.flagged = true;
				}
			}
		}

		// Keys are swallowed while the cooldown runs.
		if (this.cooldown > 0) return true;

		// These are reset on every key that gets past the cooldown, whichever handler takes it.
		this.dragStep = -1;
		this.caretOffset = 0;
		// Key 524288 first tries to suspend. Only when toggleSuspend refuses does it reach the
		// dialogs and states below.
		if (Board_handleKey_keys == 524288 && this.setMenuOpen(true))
		{
			return true;
		}

		// When the bottom bar is active, it gets all keys except back.
		if (this.dirty && this.footer.isActive() && this.counter2 == 0)
		{
			if (Board_handleKey_keys != 64 && Board_handleKey_keys != 524288)
			{
				footer.handleKey(Board_handleKey_keys);
				return true;
			}
			// Back keys here resume instead of reaching the bar.
			this.setMenuOpen(false);
			return true;
		}
		// When a message box is active, it's the only thing that gets keypresses.
		if (this.alertShown)
		{
			if (Board_handleKey_keys == 32 || Board_handleKey_keys == 16 || Board_handleKey_keys == 4096)
			{
				dispatch(237);
			}
			return true;
		}
		// When a confirmation is active, it's the only thing that gets keypresses.
		if (this.dirty2)
		{
			// A dialogArg1 of -1 marks a one-button box. Only confirm keys close it, and
			// fallbackAction runs unless it is -1.
			if (this.dialogArg1 == -1)
			{
				if (Board_handleKey_keys != 32 && Board_handleKey_keys != 16 && Board_handleKey_keys != 4096)
				{
					return false;
				}
				// The action is copied out before clearDialog and dispatched only after the icons
				// are restored.
				int opCode = delayedPhase;
				clearDialog();
				setIconIndices(lastCount, maxRows);
				if (opCode != -1) dispatch(opCode);
				return true;
			}
			// Two-button box: confirm always dispatches dialogArg1, back dispatches dialogArg2
			// unless it is -1, and other keys are swallowed.
			if (Board_handleKey_keys != 32 && Board_handleKey_keys != 16 && Board_handleKey_keys != 4096)
			{
				if (Board_handleKey_keys == 64 || Board_handleKey_keys == 524288)
				{
					int opCode = dialogArg2;
					clearDialog();
					setIconIndices(lastCount, maxRows);
					if (opCode != -1) dispatch(opCode);
				}
			}
			else
			{
				int opCode = dialogArg1;
				clearDialog();
				setIconIndices(lastCount, maxRows);
				dispatch(opCode);
			}
			return true;
		}

		if (this.bottomVisible)
		{
			if (Board_handleKey_keys == 64 || Board_handleKey_keys == 524288)
			{
				dispatch(239);
			}
			return true;
		}

		// While dirty, only states 55, 56 and 57 reach the state switch below.
		if (this.dirty && this.state != 55 && this.state != 56 && this.state != 57) return true;

		if (Board_handleKey_keys == 131072)
		{
			if (!this.bottomVisible && !this.dirty && !this.dirty2 && !this.alertShown && SessionState.canShowFight()
					&& (this.state == 11 || this.state == 12 || this.state == 13 || this.state == 14 || this.state == 15
					|| this.state == 16 || this.state == 17 || this.state == 18 || this.state == 21 || this.state == 23))
			{
				dispatch(238);
				return true;
			}
		}

		// Outside states 51 and 52 the bar keeps every key but back, which falls through to the
		// state. In 51 and 52 the bar gets first try and unused keys fall through.
		if (this.footer.isActive())
		{
			if (this.state != 51 && this.state != 52)
			{
				if (Board_handleKey_keys != 64 && Board_handleKey_keys != 524288)
				{
					footer.handleKey(Board_handleKey_keys);
					return true;
				}
			}
			else if (this.footer.handleKey(Board_handleKey_keys)) return true;
		}

		switch (this.state)
		{
		case 7:
		case 8:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 36:
		case 41:
			switch (Board_handleKey_keys)
			{
			case 64:
			case 524288:
				this.setMenuOpen(true);
				break;
			default:
				break;
			}
			break;

		case 10:
			clearDialog();
			break;

		case 17:
		case 44:
			{
				switch (this.state)
				{
				case 17:
					{
						int target = -1;
						switch (Board_handleKey_keys)
						{
						case 1:
						case 512:
							// Bit 0x100 puts this state in map mode: these keys nudge
							// countA/countB with no bounds instead of moving the cursor.
							if ((flags & 0x100) != 0)
							{
								countB--;
								break;
							}
							target = pickAlternative(0, 2, 3);
							break;

						case 2:
						case 32768:
							if ((flags & 0x100) != 0)
							{
								countB++;
								break;
							}
							target = pickAlternative(1, 4, 5);
							break;

						case 4:
						case 2048:
							if ((flags & 0x100) != 0)
							{
								countA--;
								break;
							}
							target = pickAlternative(-1, 2, 4);
							break;

						case 8:
						case 8192:
							if ((flags & 0x100) != 0)
							{
								countA++;
								break;
							}
							target = pickAlternative(-1, 3, 5);
							break;

						case 16:
						case 32:
						case 4096:
							{
								// Index 0 is never jumped to here and does not set bit 0x20000.
								if (baseIndex > 0)
								{
									board.jumpToTileIndex(baseIndex, false);
									flags |= 0x20000;
								}

								if (canSelect())
								{
									if ((flags & 0x100) != 0)
									{
										int slotType;
										if ((slotType = SessionState.resolveSlot(baseIndex)) < 0)
										{
											// Negative slot types pick their title and text by
											// offset. For example, -15 gives string 121 + 1 = 122
											// with title 143. Other negative values show nothing.
											if (slotType >= -16 && slotType <= -14)
												showPrompt(GameScreen.getString(121 + (slotType - -16)), GameScreen.getString(143), -1);
											else if (slotType >= -13 && slotType <= -11)
												showPrompt(GameScreen.getString(124 + (slotType - -13)), GameScreen.getString(142), -1);
										}
										else
										{
											cursorAtEnd = false;
											gotoState(18);
										}
									}

									// There is no else above, so the flag checks below run in map
									// mode as well. With no owner both stats stay 0.
									int owner = SessionState.getSlotOwner(baseIndex);
									int pending0 = 0;
									int pending1 = 0;
									if (owner >= 0)
									{
										pending0 = SessionState.getSlotStat(baseIndex, 0);
										pending1 = SessionState.getSlotStat(baseIndex, 1);
									}

									if ((flags & 0x200) != 0)
									{
										GameScreen.getText(272, dialogTemplate);
										args[0] = GameScreen.getString(88 + SessionState.resolveSlot(baseIndex));
										compiledOp = dialogTemplate.join(args);
										showDialog(null, compiledOp, 903, -1);
									}
									else if ((flags & 0x400) != 0)
									{
										GameScreen.getText(273, dialogTemplate);
										args[0] = GameScreen.getString(88 + SessionState.resolveSlot(baseIndex));
										compiledOp = dialogTemplate.join(args);
										showDialog(null, compiledOp, 902, -1);
									}
									else if ((flags & 0x800) != 0)
									{
										// Both stats positive: state 12 lets the player choose.
										// Otherwise alignment picks the positive side, or side 1
										// when neither is.
										if (pending0 > 0 && pending1 > 0)
										{
											cursorAtEnd = false;
											emitCase(12);
										}
										else
										{
											alignment = (pending0 > 0) ? 0 : 1;
											dispatch(907);
										}
									}
									else if ((flags & 0x1000) != 0)
									{
										alignment = 0;
										dispatch(904);
									}
									else if ((flags & 0x2000) != 0)
									{
										if (pending0 > 0 && pending1 > 0)
										{
											cursorAtEnd = false;
											emitCase(12);
										}
										else
										{
											alignment = (pending0 > 0) ? 0 : 1;
											dispatch(908);
										}
									}
								}
								break;
							}

						case 64:
						case 524288:
							if ((flags & 0x100) != 0)
							{
								baseIndex = -1;
								cursorAtEnd = false;
								board.moveToTile(SessionState.getCurrentPlayerIndex(), false);
								// Return to where the map was opened from.
								gotoState(column);
							}
							else if (footer.isActive())
							{
								normalizeFooterState();
								cursorAtEnd = true;
							}
							else
							{
								setMenuOpen(true);
							}
							break;

						default:
							break;
						}
						// emitResult runs for the new index before the map jumps to it.
						if (target != -1)
						{
							baseIndex = target;
							emitResult();
							board.jumpToTileIndex(baseIndex, false);
						}
						break;
					}
				case 44:
					{
						int target = -1;
						switch (Board_handleKey_keys)
						{
						case 1:
						case 512:
							target = pickAlternative(0, 2, 3);
							break;
						case 2:
						case 32768:
							target = pickAlternative(1, 4, 5);
							break;
						case 4:
						case 2048:
							target = pickAlternative(-1, 2, 4);
							break;
						case 8:
						case 8192:
							target = pickAlternative(-1, 3, 5);
							break;
						case 16:
						case 32:
						case 4096:
							// Confirming on the home slot backs out with string 279. Anywhere else
							// the round starts first.
							if (baseIndex == homeIndex)
							{
								showDialog(null, GameScreen.getString(279), 915, -1);
							}
							else
							{
								startRound(0);
								showDialog(null, GameScreen.getString(280), 916, -1);
							}
							break;
						case 64:
						case 524288:
							showDialog(null, GameScreen.getString(279), 915, -1);
							break;
						default:
							break;
						}
						if (target != -1)
						{
							// The ring has getSlotCount slots and wraps at both ends. From home
							// the cursor moves only to a neighbour, and a -7 neighbour is skipped
							// by going two further. With 20 slots and home 5, a -7 target 6 lands
							// on 8.
							int oldIndex = baseIndex;
							if (baseIndex == homeIndex)
							{
								if (homeIndex == 0)
								{
									if (target == 1 || target == (SessionState.getSlotCount() - 1))
									{
										if (SessionState.resolveSlot(target) == -7)
										{
											if (target == 1) baseIndex = target + 2;
											else baseIndex = SessionState.getSlotCount() - 3;
										}
										else baseIndex = target;
									}
								}
								else if (homeIndex == (SessionState.getSlotCount() - 1))
								{
									if (target == 0 || target == (SessionState.getSlotCount() - 2))
									{
										if (SessionState.resolveSlot(target) == -7)
										{
											if (target == 0) baseIndex = 2;
											else baseIndex = SessionState.getSlotCount() - 4;
										}
										else baseIndex = target;
									}
								}
								else if (target == (homeIndex + 1) || target == (homeIndex - 1))
								{
									if (SessionState.resolveSlot(target) == -7)
									{
										if (target == (homeIndex + 1))
										{
											baseIndex = target + 2;
											baseIndex = baseIndex % SessionState.getSlotCount();
										}
										else
										{
											baseIndex = target - 2;
											if (baseIndex < 0) baseIndex += SessionState.getSlotCount();
										}
									}
									else baseIndex = target;
								}
							}
							else if (target == homeIndex) baseIndex = homeIndex;
							else if (SessionState.resolveSlot(target) == -7)
							{
								// Skipping over a -7 slot lands back on the home spot when home is two steps away.
								boolean stepsBack;
								// stepsBack means the target is the previous slot. From slot 0
								// that is the last slot, e.g. 19 of 20.
								if (baseIndex == 0)
								{
									stepsBack = target == SessionState.getSlotCount() - 1;
								}
								else
								{
									stepsBack = target == baseIndex - 1;
								}
								if (stepsBack)
								{
									// Example: home 5, base 8, target 7 being -7 gives 7 - 2 = 5,
									// so the cursor goes home.
									target -= 2;
									if (target < 0) target += SessionState.getSlotCount();
									if (target == homeIndex) baseIndex = homeIndex;
								}
								else if (((target + 2) % SessionState.getSlotCount()) == homeIndex) baseIndex = homeIndex;
							}
							if (baseIndex != oldIndex) board.jumpToTileIndex(baseIndex, false);
						}
						break;
					}
				default:
					break;
				}
				return true;
			}

		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
			{
				switch (this.state)
				{
				case 18:
					switch (Board_handleKey_keys)
					{
					case 64:
					case 524288:
						dispatch(611);
						break;
					default:
						break;
					}
					break;

				case 19:
					switch (Board_handleKey_keys)
					{
					case 1:
					case 512:
						dispatch(617);
						break;
					case 2:
					case 32768:
						dispatch(616);
						break;
					case 4:
					case 8:
					case 2048:
					case 8192:
						// The side toggles only while the second side is active.
						if (SessionState.isSecondSideActive())
							alignment = (alignment == 0) ? 1 : 0;
						break;
					case 16:
					case 32:
					case 4096:
						// Confirm needs at least one pending stat above zero.
						if (SessionState.getPendingStat(baseIndex, 0) <= 0 && SessionState.getPendingStat(baseIndex, 1) <= 0)
						{
							break;
						}
						GameScreen.getText(184, dialogTemplate);
						args[0] = numberToText(SessionState.getTrialCost());
						compiledOp = dialogTemplate.join(args);
						showDialog(null, compiledOp, 615, -1);
						break;
					case 64:
					case 524288:
						dispatch(612);
						break;
					default:
						break;
					}
					break;

				case 20:
				case 26:
				case 27:
					switch (Board_handleKey_keys)
					{
					case 4:
					case 2048:
						// direction keeps the sign of the first horizontal key pressed and is not
						// overwritten later.
						if (direction == 0) direction = 1;
						cycleSelection(false);
						break;

					case 8:
					case 8192:
						if (direction == 0) direction = -1;
						cycleSelection(true);
						break;

					case 16:
					case 32:
					case 4096:
						if (state == 20)
						{
							if (fieldType == -8 && SessionState.canFortifySlot(baseIndex)
									|| fieldType == -9 && SessionState.canUpgradeSlot(baseIndex)
									|| fieldType == -10 && SessionState.canTakeSlot(baseIndex))
							{
								gotoState(21);
							}
							break;
						}
						gotoState(state == 26 ? 24 : 25);
						break;

					case 64:
					case 524288:
						if (state == 20)
						{
							gotoState(18);
							break;
						}
						// With bit 0x4000 and fewer than two alternatives, back is ignored.
						if ((flags & 0x4000) != 0 && altCount < 2) break;
						cursorAtEnd = false;
						board.resetPath();
						gotoState(16);
						break;

					default:
						break;
					}
					break;

				case 21:
					switch (Board_handleKey_keys)
					{
					case 1:
					case 2:
					case 4:
					case 8:
					case 512:
					case 2048:
					case 8192:
					case 32768:
						board.steerTowardDirection(Board_handleKey_keys);
						break;

					case 16:
					case 32:
					case 4096:
						GameScreen.getText(185, dialogTemplate);
						// The type selects its name by offset: -10 gives -10 + 16 + 121 = 127.
						args[0] = GameScreen.getString(fieldType - -16 + 121);
						switch (fieldType)
						{
						case -10:
							args[1] = numberToText(SessionState.getPieceStat(baseIndex, 2));
							break;
						case -9:
							args[1] = numberToText(7000000);
							break;
						case -8:
							args[1] = numberToText(2000000);
							break;
						default:
							break;
						}
						compiledOp = dialogTemplate.join(args);
						showDialog(null, compiledOp, 613, -1);
						break;

					case 64:
					case 524288:
						board.resetPath();
						cursorAtEnd = false;
						gotoState(20);
						break;

					default:
						break;
					}
					break;

				case 22:
					switch (Board_handleKey_keys)
					{
					case 1:
					case 2:
					case 4:
					case 8:
					case 512:
					case 2048:
					case 8192:
					case 32768:
						board.steerTowardDirection(Board_handleKey_keys);
						break;

					case 16:
					case 32:
					case 4096:
						fieldType = board.getCurrentTileType();
						board.resetPath();
						cursorAtEnd = false;
						gotoState(23);
						break;

					case 64:
					case 524288:
						cursorAtEnd = false;
						board.resetPath();
						if ((flags & 0x10) != 0) gotoState(16);
						else gotoState(14);
						break;

					default:
						break;
					}
					break;

				case 23:
					switch (Board_handleKey_keys)
					{
					case 1:
					case 2:
					case 4:
					case 8:
					case 512:
					case 2048:
					case 8192:
					case 32768:
						{
							board.steerTowardDirection(Board_handleKey_keys);
							int px = board.getPathColumn();
							int py = board.getPathRow();
							int i = SessionState.findExtraIndex(fieldType);
							int i2 = 55;
							// The forward icon is hidden when bit 0x4000 is set, altCount is 1 and
							// no extra is stranded.
							if ((flags & 0x4000) != 0 && altCount == 1 && !SessionState.hasStrandedExtra()) i2 = -1;
							// No back icon while the path is at its start.
							int i1 = 54;
							if (px == SessionState.getSlotX(i) && py == SessionState.getSlotY(i)) i1 = -1;
							setIconIndices(i1, i2);
							break;
						}

					case 16:
					case 32:
					case 4096:
						{
							int px = board.getPathColumn();
							int py = board.getPathRow();
							int i = SessionState.findExtraIndex(fieldType);
							// Confirm does nothing while the path is still on the extra's own
							// slot.
							if (px == SessionState.getSlotX(i) && py == SessionState.getSlotY(i)) break;

							if (!SessionState.canAffordSelection(px, py))
							{
								showPrompt(null, GameScreen.getString(174), -1);
								break;
							}
							GameScreen.getText(173, dialogTemplate);
							args[0] = GameScreen.getString(fieldType - -16 + 121);
							args[1] = numberToText(SessionState.getSelectedCost(px, py));
							compiledOp = dialogTemplate.join(args);
							showDialog(null, compiledOp, 614, -1);
							break;
						}

					case 64:
					case 524288:
						cursorAtEnd = false;
						board.resetPath();
						if ((flags & 0x10) != 0) gotoState(16);
						else gotoState(14);
						break;

					default:
						break;
					}
					break;

				case 24:
				case 25:
					switch (Board_handleKey_keys)
					{
					case 1:
					case 2:
					case 4:
					case 8:
					case 512:
					case 2048:
					case 8192:
					case 32768:
						board.steerTowardDirection(Board_handleKey_keys);
						break;

					case 16:
					case 32:
					case 4096:
						GameScreen.getText(185, dialogTemplate);
						// These types use the second name block: -12 gives -12 + 13 + 124 = 125.
						args[0] = GameScreen.getString(fieldType - -13 + 124);
						args[1] = numberToText(0);
						compiledOp = dialogTemplate.join(args);
						showDialog(null, compiledOp, state == 24 ? 707 : 708, -1);
						break;

					case 64:
					case 524288:
						if (choiceCount > 1)
						{
							gotoState(state == 24 ? 26 : 27);
						}
						else
						{
							// A blocked back breaks before the reset below, so the path and cursor
							// flag stay as they are.
							if ((flags & 0x4000) != 0 && altCount < 2) break;
							gotoState(16);
						}
						cursorAtEnd = false;
						board.resetPath();
						break;

					default:
						break;
					}
					break;

				default:
					break;
				}
				return true;
			}

		case 30:
		case 31:
		case 32:
			return handleBattleKey(Board_handleKey_keys);

		case 34:
			switch (Board_handleKey_keys)
			{
			case 64:
			case 524288:
				gotoState(returnState);
				break;
			default:
				break;
			}
			break;

		case 37:
			switch (Board_handleKey_keys)
			{
			case 64:
			case 524288:
				// When counter2 is 8, back returns to 7 through setState rather than gotoState.
				if (this.counter2 == 8)
				{
					this.emitCase(7);
					break;
				}
				gotoState(36);
				break;
			default:
				break;
			}
			break;

		case 39:
			switch (Board_handleKey_keys)
			{
			case 16:
			case 32:
			case 64:
			case 4096:
			case 524288:
				gotoState(36);
				break;
			default:
				break;
			}
			break;

		case 42:
			switch (Board_handleKey_keys)
			{
			case 16:
			case 32:
			case 4096:
				// Confirm acts only once the timer has run out, and back only while it is still
				// running.
				if (this.timer <= 0)
					SessionState.performSimpleAction(4000);
				break;
			case 64:
			case 524288:
				if (this.timer > 0)
					this.setMenuOpen(true);
				break;
			default:
				break;
			}
			break;

		case 45:
			{
				if (Board_handleKey_keys != 32 && Board_handleKey_keys != 16 && Board_handleKey_keys != 4096)
				{
					break;
				}
				GameScreen.getText(152, dialogTemplate);
				args[0] = GameScreen.getString(110 + SessionState.getDifficulty());
				compiledOp = dialogTemplate.join(args);
				showPrompt(GameScreen.getString(151), compiledOp, 1004);
				break;
			}

		case 50:
		case 51:
		case 52:
		case 53:
		case 54:
		case 55:
		case 56:
		case 57:
		case 58:
			{
				switch (this.state)
				{
				case 50:
					switch (Board_handleKey_keys)
					{
					case 4:
					case 2048:
						dispatch(1024);
						break;
					case 8:
					case 8192:
						dispatch(1025);
						break;
					case 16:
					case 32:
					case 4096:
						dispatch(1026);
						break;
					case 64:
					case 524288:
						showDialog(null, GameScreen.getString(258), 1005, -1);
						break;
					default:
						break;
					}
					break;

				case 51:
				case 52:
					switch (Board_handleKey_keys)
					{
					case 16:
					case 32:
					case 4096:
						dispatch(1002);
						break;
					case 64:
					case 524288:
						gotoState(50);
						break;
					default:
						break;
					}
					break;

				case 53:
					switch (Board_handleKey_keys)
					{
					case 1:
					case 512:
						// cursorSlot2 runs 0 to 8: rows 2i and 2i+1 belong to slot i, and row 8 is
						// the cursorSlot row. Moving up from row 0 wraps to 8.
						if (cursorSlot2 == 0)
						{
							cursorSlot2 = 8;
							break;
						}
						cursorSlot2--;
						// Skip the second row of an empty slot.
						if (itemCounts[cursorSlot2 >> 1] == 0)
							cursorSlot2--;
						break;

					case 2:
					case 32768:
						if (cursorSlot2 == 8)
						{
							cursorSlot2 = 0;
							break;
						}
						// Moving down from an empty slot's first row skips its second row, e.g. 2
						// goes to 4.
						if (itemCounts[cursorSlot2 >> 1] == 0)
						{
							cursorSlot2 += 2;
							break;
						}
						cursorSlot2++;
						break;

					case 4:
					case 2048:
						{
							int offset = cursorSlot2 >> 1;
							if (cursorSlot2 == 8)
							{
								// cursorSlot cycles through 0 to 2 in both directions.
								if (cursorSlot == 0) cursorSlot = 2;
								else cursorSlot--;
							}
							else if ((cursorSlot2 & 1) == 0)
							{
								// Slot modes cycle 0, 1, 2. assignFirstSlot runs whenever a slot
								// leaves 0, which is 0 to 2 going left or 0 to 1 going right.
								itemCounts[offset]--;
								if (itemCounts[offset] < 0) itemCounts[offset] = 2;
								if (itemCounts[offset] == 2) assignFirstSlot(offset);
							}
							else rotateSlot(offset, false);
							break;
						}

					case 8:
					case 8192:
						{
							int offset = cursorSlot2 >> 1;
							if (cursorSlot2 == 8)
							{
								if (cursorSlot == 2) cursorSlot = 0;
								else cursorSlot++;
							}
							else if ((cursorSlot2 & 1) == 0)
							{
								itemCounts[offset]++;
								if (itemCounts[offset] >= 3) itemCounts[offset] = 0;
								if (itemCounts[offset] == 1) assignFirstSlot(offset);
							}
							else rotateSlot(offset, true);
							break;
						}

					case 16:
					case 32:
					case 4096:
						{
							int numPlayers = 0;
							int numOnes = 0;
							for (int i = 0; i < 4; i++)
							{
								if (itemCounts[i] == 1) numOnes++;
								if (itemCounts[i] != 0) numPlayers++;
							}
							// Starting needs at least two used slots, at least one of them in mode
							// 1.
							if (numOnes <= 0 || numPlayers < 2)
							{
								showPrompt(null, GameScreen.getString(256), -1);
								break;
							}

							SessionState.setPlayerCount(numPlayers);

							// Pack the used slots to the front of the arrays.
							for (int i = 0; i < numPlayers; i++)
							{
								// Each empty slot takes the next used one. Counts {0,2,0,1} become
								// {2,0,0,1} and then {2,1,0,0}. itemLevels of a source slot are
								// left as they were.
								if (itemCounts[i] == 0)
								{
									for (int j = i + 1; j < 4; j++)
									{
										if (itemCounts[j] != 0)
										{
											itemCounts[i] = itemCounts[j];
											itemLevels[i] = itemLevels[j];
											itemCounts[j] = 0;
											break;
										}
									}
								}
								SessionState.getPlayer(i).setScore(itemLevels[i]);
								// Mode 1 marks an expert player.
								SessionState.getPlayer(i).setExpert(itemCounts[i] == 1);
							}

							// Decide who goes first with two dice each; ties are rerolled.
							int winner = -1;
							int maxLevel = -1;
							for (int i = 0; i < numPlayers; i++)
							{
								// Each player rolls two dice of 1 to 6 and rerolls while the sum
								// equals another player's stored sum. The comparison stops at the
								// first unused slot.
								for (;;)
								{
									int rolled = 0;
									for (int k = 0; k < 2; k++)
									{
										cellGrid[i][k] = GameUtil.randomInt(6) + 1;
										rolled += cellGrid[i][k];
									}

									int max = 0;
									for (int k = 0; k < 2; k++)
									{
										max += cellGrid[i][k];
									}
									boolean good = true;
									for (int k = 0; k < 4; k++)
									{
										if (k == i) continue;
										if (itemCounts[k] == 0) break;

										int l = 0;
										for (int m = 0; m < 2; m++)
											l += cellGrid[k][m];

										if (max == l)
										{
											good = false;
											break;
										}
									}
									if (good)
									{
										// The strictly highest sum wins, e.g. sums 7 and 9 make
										// player 1 start.
										if (rolled > maxLevel)
										{
											maxLevel = rolled;
											winner = i;
										}
										break;
									}
								}
							}

							// The action for cursorSlot is performed before the starting player is
							// set.
							SessionState.performAction(18, cursorSlot);
							SessionState.setCurrentPlayer(winner);
							chosenSlot = winner;
							gotoState(54);
							break;
						}

					case 64:
					case 524288:
						gotoState(51);
						break;

					default:
						break;
					}
					break;

				case 54:
					if (this.timer > 0)
					{
						switch (Board_handleKey_keys)
						{
						case 16:
						case 32:
						case 4096:
							dispatch(1011);
							break;
						default:
							break;
						}
					}
					break;

				case 55:
				case 56:
					switch (Board_handleKey_keys)
					{
					case 1:
					case 512:
						this.actionPanel.previous();
						break;
					case 2:
					case 32768:
						this.actionPanel.next();
						break;
					case 4:
					case 2048:
						if (this.state == 55)
						{
							if (this.direction == 0)
								direction = 1;
							// Left steps the day forward modulo 7 and right steps it back,
							// wrapping 0 to 6. Labels are strings 290 to 296.
							dayOfWeek = (dayOfWeek + 1) % 7;
							dayLabel = GameScreen.getString(290 + dayOfWeek);
							actionPanel.setText(dayLabel);
						}
						break;
					case 8:
					case 8192:
						if (this.state == 55)
						{
							if (this.direction == 0)
								direction = -1;
							dayOfWeek = dayOfWeek - 1;
							if (dayOfWeek < 0)
								dayOfWeek = 6;
							dayLabel = GameScreen.getString(290 + dayOfWeek);
							actionPanel.setText(dayLabel);
						}
						break;
					case 64:
					case 524288:
						dayLabel = null;
						actionPanel = null;
						// The saved state is restored by direct assignment, so gotoState's entry
						// work does not run.
						state = pauseTicks;
						if (state == 50)
							setIconIndices(54, 233);
						else if (this.dirty)
							setIconIndices(54, 53);
						if (this.dirty)
							this.emitCase(0);
						break;
					default:
						break;
					}
					break;

				case 57:
					switch (Board_handleKey_keys)
					{
					case 64:
					case 524288:
						// Settings are saved before the panel is deactivated.
						saveSettings();
						this.normalizeFooterState();
						state = pauseTicks;
						if (state == 50)
							setIconIndices(54, 233);
						else if (this.dirty)
							setIconIndices(54, 53);
						// In debug mode, leaving settings also pushes some states along, depending
						// on dialogFlags[3].
						if (this.autoMode && !this.dialogFlags[3])
						{
							switch (state)
							{
							case 8:
								timer = 1000;
								board.finishCurrentMove(true);
								break;
							case 41:
								board.clearBanner();
								board.moveToTile(SessionState.getCurrentPlayerIndex(), true);
								gotoState(42);
								break;
							case 42:
								timer = 0;
								setIconIndices(56, -1);
								break;
							case 63:
								board.clearHeld();
								board.moveToTile(SessionState.getCurrentPlayerIndex(), true);
								break;
							default:
								break;
							}
						}
						else if (this.autoMode && this.dialogFlags[3])
						{
							switch (state)
							{
							case 62:
								gotoState(40);
								break;
							default:
								break;
							}
						}
						if (this.dirty)
							this.emitCase(0);
						break;
					default:
						break;
					}
					break;

				case 58:
					if (audioMixer != null && !audioMixer.isEmpty() && audioMixer.charAt(Board_handleKey_keys) == 1)
					{
						audioMixer.setText("mnu");
						Sprite.reset();
						// Returning to state 50 assigns it directly. Any other saved state enters
						// 50 through gotoState.
						if (pauseTicks == 50)
						{
							state = pauseTicks;
							break;
						}
						gotoState(50);
					}
					break;

				default:
					break;
				}
				return true;
			}

		case 100:
			{
				// Number entry: digit keys append, back removes the last digit.
				int i = -1;
				// Each power of two from 128 to 65536 maps to digits 0 to 9, so 4096 is 5 here
				// although it confirms elsewhere.
				switch (Board_handleKey_keys)
				{
				case 16:
				case 32:
					// Confirming 0 leaves without performing the action.
					if (this.enteredNumber == 0)
					{
						gotoState(this.pauseTicks);
						break;
					}
					SessionState.performAction(19, this.enteredNumber);
					gotoState(8);
					break;
				case 64:
				case 524288:
					// Back drops the last digit, e.g. 126 becomes 12. Only back pressed at 0
					// leaves.
					if (this.enteredNumber > 0)
					{
						this.enteredNumber = this.enteredNumber / 10;
						break;
					}
					this.enteredNumber = 0;
					gotoState(this.pauseTicks);
					break;
				case 128:
					i = 0;
					break;
				case 256:
					i = 1;
					break;
				case 512:
					i = 2;
					break;
				case 1024:
					i = 3;
					break;
				case 2048:
					i = 4;
					break;
				case 4096:
					i = 5;
					break;
				case 8192:
					i = 6;
					break;
				case 16384:
					i = 7;
					break;
				case 32768:
					i = 8;
					break;
				case 65536:
					i = 9;
					break;
				default:
					break;
				}

				if (i != -1)
				{
					// There is no digit limit: 12 followed by key 8192 gives 126, and the int
					// wraps past Integer.MAX_VALUE.
					this.enteredNumber = this.enteredNumber * 10;
					this.enteredNumber = this.enteredNumber + i;
				}
				break;
			}

		default:
			break;
		}

		return true;
	}

}
