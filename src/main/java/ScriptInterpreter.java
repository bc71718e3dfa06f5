/**
 * 脚本解释器类，负责执行游戏脚本指令
 */
public final class ScriptInterpreter {
	/** 脚本运行时状态*/
	public ScriptVm program;
	
	/** 游戏引擎引用 */
	public Game engine;
	
	/** 当前操作码 */
	public int opcode = -1; // 默认无操作
	
	/** 脚本等待计数器 */
	public int waitTicks;
	
	/** 是否忙碌状态 */
	public boolean busy;
	
	/** 文本内容 */
	public String text;

	/** 标签名称数组 */
	public static final String[] stepLabels = { "h01", "h02", "h03", "h04", 
			"h05", "h06", "h07", "h08",
			"h09", "h10", "h11", "h12",
			"h13", "h14", "h15", "h16", 
			"h17", "h18", "h19", "h20",
			"h21", "h22", "h23", "h24",
			"h25", "h26", "h27", "h28", 
			"h29", "h30", "h31", "h32",
			"h33", "h34", "h35", "h36",
			"h37", "h38", "h39", "h40", 
			"h41", "h42", "h43", "h44" };

	/**
	 * 构造函数
	 * @param engine 游戏引擎实例
	 * @param program 脚本运行时实例
	 */
	public ScriptInterpreter(Game engine, ScriptVm program) {
		// execute dereferences both references on every opcode, so each must be non-null before
		// the first call; handlers reach script arguments only through program and game state only
		// through engine.
		this.engine = engine;
		this.program = program;
	}

	/**
	 * 写入检查结果到 VM 临时寄存器
	 * @param pos 当前执行位置
	 */
	private void writeCheckResult(int pos) {
		// The quest lookup keys on GameSession.currentIndex, which showDialog overwrites whenever
		// its speaker id is not 1000, so the result depends on which dialog ran last; the index
		// goes to isQuestDone exactly as returned.
		int index = engine.player.questIndexOf(GameSession.currentIndex);
		boolean valid = engine.player.isQuestDone(index);
		// The write* handlers pop their arguments through setCallResult instead of popStackSlots.
		program.setCallResult(pos, 0, valid ? 1 : 0);
	}

	/**
	 * 写入当前选中 ID 到 VM 临时寄存器
	 * @param pos 当前执行位置
	 */
	private void writeSelectedId(int pos) {
		program.setCallResult(pos, 0, GameSession.currentIndex);
	}

	/**
	 * 发放奖励（金钱、经验、物品、兵器谱）并显示获得提示
	 * @param pos 当前执行位置
	 */
	private void applyRewards(int pos) {
		// Argument layout: slot 0 is the mode, slot 1 the entry count, and entries follow from
		// slot 2. Types 0, 1 and 3 take two slots (type, value) and type 2 takes three (type, key,
		// count). offset advances per slot, so it ends as the total read. Example: count 2 with
		// (0, 50) and (2, 3005, 2) reads slots 2–3 and 4–6, so offset ends at 7.
		int mode = program.readIntResult(pos, 0);
		int count = program.readIntResult(pos, 1);
		
		String message = "";
		int offset = 2;
		for (int i = 0; i < count; i++) {
			int type = program.readIntResult(pos, offset++);
			int value = program.readIntResult(pos, offset++);
			switch (type) {
				// Gold is added in every mode; the mode only decides whether a "金钱" line joins the
				// notice.
				case 0:
					if (mode == 0) {
						engine.player.addGold(value);
					} else {
						engine.player.addGold(value);
						message = message + ("金钱  +" + value + "|");
					}
					break;
				// Mode 0 grants the raw value silently and mode 1 lists what grantExp returns; any
				// other mode grants no experience at all.
				case 1:
					if (mode == 0) {
						engine.player.grantExp(value);
					} else if (mode == 1) {
						// In mode 1 the experience granted is also listed in the notice text.
						value = engine.player.grantExp(value);
						message = message + ("经验  +" + value + "|");
					}
					break;
				case 2:
					// The key packs type and item as type * 1000 + item, so 3005 splits into type2
					// 3 and item 5.
					int type2 = value / 1000;
					int item = value % 1000;
					// The count slot is read before the mode check so offset stays aligned for
					// later entries whatever the mode.
					int count2 = program.readIntResult(pos, offset++);
					if (mode == 0) {
						engine.player.tryGiveItemSimple(type2, item, count2);
					} else {
						String name = Item.getName(type2, item);
						// Outside mode 0 nothing is given directly: the item is listed and queued
						// to pendingRewards as {type, item, count} only when compactItems returns
						// more than 0, otherwise it is dropped from both.
						if (engine.player.compactItems() > 0) {
							if (count2 == 1) {
								message = message + (name + "|");
							} else {
								message = message + (name + " x" + count2 + "|");
							}
							GameSession.pendingRewards.addElement(new int[] {type2, item, count2});
						}
					}
					break;
				// Type 3 runs in every mode and is always listed; types other than 0 to 3 still
				// consume their two slots but change nothing.
				case 3:
					GameSession.markUnitSlot(value);
					message = message + (Item.getNameById(value) + "兵器谱" + " x 1" + "|");
					break;
			}
		}
		// The notice appears only when at least one line was built; each entry keeps its trailing
		// "|" separator.
		if (!message.equals("")) {
			engine.queueMessage2("获得|" + message, 2);
		}
		// The thread is stopped before popping, and offset covers the mode and count slots too, so
		// the stack ends balanced (7 slots in the example above).
		this.program.stopThread(pos);
		this.program.popStackSlots(pos, offset);
	}

	/**
	 * 设置引擎模式
	 * @param pos 当前执行位置
	 */
	private void setMode(int pos) {
		// a of 0 or 1 stores b into stageSetting; any other a leaves it unchanged, but inputLocked
		// is cleared in every case.
		int a = readInt(pos, 0);
		int b = readInt(pos, 1);
		if (a == 0) {
			engine.stageSetting = b;
		} else if (a == 1) {
			engine.stageSetting = b;
		}
		engine.inputLocked = false;
		program.popStackSlots(pos, 2);
	}

	/**
	 * 设置 Unit 启用标志
	 * @param pos 当前执行位置
	 */
	private void setEnabledFlag(int pos) {
		// id must be a valid index into Unit.units; a flag of 0 hides the unit and any non-zero
		// flag shows it.
		int id = readInt(pos, 0);
		int flag = readInt(pos, 1);
		Unit npc = Unit.units[id];
		npc.hidden = flag == 0;
		program.popStackSlots(pos, 2);
	}

	/**
	 * 分配槽索引
	 * @param pos 当前执行位置
	 */
	private void assignSlot(int pos) {
		int index = readInt(pos, 0);
		engine.player.setQuestLimit(GameSession.currentIndex, index);
		program.popStackSlots(pos, 1);
	}

	/**
	 * 移动 Unit 并可能触发动画/拍摄逻辑
	 * @param pos 当前执行位置
	 */
	private void moveUnit(int pos) {
		// Eight slots in order: unit index, direction, x, y, duration, channel, fallback
		// direction, target unit; all eight are popped whichever path runs.
		int npcIndex = readInt(pos, 0);
		int direction = readInt(pos, 1);
		int posX = readInt(pos, 2);
		int posY = readInt(pos, 3);
		int duration = readInt(pos, 4);
		int channel = readInt(pos, 5);
		int fallback = readInt(pos, 6);
		int targetNpc = readInt(pos, 7);
		
		Unit npc = Unit.units[npcIndex];
		int curX = npc.x;
		int curY = npc.y;
		
		// With direction 1 the duration slot doubles as the MIDI track id, and only unit 0 gets
		// true as the first sprite flag.
		if (direction == 1) {
			engine.selectMidiTrack(duration);
			if (npcIndex == 0) {
				engine.setPendingSprite(npc, true, true);
			} else {
				engine.setPendingSprite(npc, false, true);
			}
		}
		
		// A fresh four-element array replaces any earlier one and holds [targetX, targetY,
		// duration, channel].
		npc.frameTimes = null;
		npc.frameTimes = new int[4];
		
		// 目标坐标为 (0, 0) 时改用目标 Unit 的位置
		if (posX == 0 && posY == 0) {
			// Because (0, 0) means "go to the target unit", that literal point cannot be
			// addressed. Example: targetNpc 3 standing at (40, 80) stores 40 and 80, and posX/posY
			// are rewritten so the direction below points at that unit.
			npc.frameTimes[0] = (posX = Unit.units[targetNpc].x);
			posY = Unit.units[targetNpc].y;
			npc.frameTimes[1] = posY;
		} else {
			npc.frameTimes[0] = posX;
			npc.frameTimes[1] = posY;
		}
		
		// The facing comes from the delta to the destination; a negative result from directionOf
		// falls back to the script-supplied direction.
		int dir = engine.directionOf(posX - curX, posY - curY);
		int calculatedDir = dir < 0 ? fallback : dir;
		
		npc.frameTimes[2] = duration;
		npc.frameTimes[3] = channel;
		engine.pushActorAction(npc, calculatedDir);
		engine.queueActor(npc);
		
		npc.active = true;
		npc.hidden = false;
		
		// Only channel 1 blocks the script, by clearing finished and stopping the thread; other
		// channels let it continue.
		engine.menuFocus = 2;
		if (channel == 1) {
			engine.finished = false;
			program.stopThread(pos);
		}
		
		program.popStackSlots(pos, 8);
	}

	/**
	 * 设置 Unit 动作目标
	 * @param pos 当前执行位置
	 */
	private void setUnitTarget(int pos) {
		// How the slots are used depends on channel: 4 treats height as a unit index to jump to, 3
		// just hides, 2 uses duration and height as x and y, and anything else passes duration to
		// setAction. Example: channel 2, duration 100, height 60 places the unit at (100, 60).
		int id = readInt(pos, 0);
		int channel = readInt(pos, 1);
		int duration = readInt(pos, 2);
		int height = readInt(pos, 3);
		int direction = readInt(pos, 4);
		
		Unit npc = Unit.units[id];
		engine.scoreBonus = id;
		
		if (channel == 4) {
			// A unit with an owner is moved through owner.updateAt rather than by writing x and y
			// directly.
			if (npc.owner != null) {
				npc.owner.updateAt(Unit.units[height].x, Unit.units[height].y);
			} else {
				npc.x = Unit.units[height].x;
				npc.y = Unit.units[height].y;
			}
			npc.finished = true;
		} else if (channel == 3) {
			npc.hidden = true;
			npc.finished = true;
		} else if (channel == 2) {
			if (npc.owner != null) {
				npc.owner.updateAt(duration, height);
			} else {
				npc.x = duration;
				npc.y = height;
			}
			npc.finished = true;
		} else {
			npc.setAction(duration, true);
		}
		
		// These run after every channel branch; direction 1 additionally blocks the script.
		npc.active = false;
		engine.changeScreen(9);
		engine.menuFocus = 4;
		if (direction == 1) {
			engine.finished = false;
			program.stopThread(pos);
		}
		program.popStackSlots(pos, 5);
	}

	/**
	 * 添加任务条目
	 * @param pos 当前执行位置
	 */
	private void addTask(int pos) {
		// Three slots: name, description, and a flag where any non-zero value means true.
		String name = readString(pos, 0);
		String desc = readString(pos, 1);
		boolean flag = readInt(pos, 2) != 0;
		engine.player.createQuest(GameSession.currentIndex, name, desc, flag);
		// The task is given at once: it joins the task list, its goals (H16) filled in after.
		engine.player.commitQuest(GameSession.currentIndex);
		// The notice text is "任务|" followed by the name, and the script thread stops once the task
		// is committed.
		engine.queueMessage2("任务|" + name + "", 3);
		program.stopThread(pos);
		program.popStackSlots(pos, 3);
	}

	/**
	 * 按参数的 100 倍设置脚本延时
	 * @param pos 当前执行位置
	 */
	private void sleepScaled(int pos) {
		// The argument is scaled by 100 before sleeping, so 1 becomes 100 and 25 becomes 2500;
		// very large arguments overflow int.
		int ms = readInt(pos, 0) * 100;
		program.sleepThread(pos, ms);
		program.popStackSlots(pos, 1);
	}

	/**
	 * 添加命名条目
	 * @param pos 当前执行位置
	 */
	private void addNamedEntry(int pos) {
		// Only the key is trimmed, and a blank or whitespace-only key reaches upsertQuest as null;
		// the value string is passed untouched.
		String key = readString(pos, 0).trim();
		String value = readString(pos, 1);
		int flag = readInt(pos, 2);
		String name = key.equals("") ? null : key;
		boolean marked = flag != 0;
		engine.player.upsertQuest(GameSession.currentIndex, name, value, marked);
		program.popStackSlots(pos, 3);
	}

	/**
	 * 设置自动模式
	 * @param pos 当前执行位置
	 */
	private void setAutoMode(int pos) {
		// A flag of 1 enables auto mode and blocks the script; any other value disables it and
		// sleeps 2000 instead of stopping.
		int flag = readInt(pos, 0);
		if (flag == 1) {
			engine.autoMode = true;
			engine.finished = false;
			engine.setCameraLocked(true);
			engine.resetTurnFlags();
			program.stopThread(pos);
		} else {
			engine.autoMode = false;
			engine.setCameraLocked(false);
			int delay = 2000;
			program.sleepThread(pos, delay);
		}
		program.popStackSlots(pos, 1);
	}

	/**
	 * 重置游戏会话状态
	 * @param pos 当前执行位置
	 */
	private void resetState(int pos) {
		// No arguments are read, so zero slots are popped.
		engine.player.resetAll();
		engine.refreshUnitMarkers();
		program.popStackSlots(pos, 0);
	}

	/**
	 * 设置 Unit 状态
	 * @param pos 当前执行位置
	 */
	private void setUnitState(int pos) {
		int id = readInt(pos, 0);
		int state = readInt(pos, 1);
		Unit npc = Unit.units[id];
		engine.doAction(npc, state);
		program.popStackSlots(pos, 2);
	}

	/**
	 * 刷新游戏视图
	 * @param pos 当前执行位置
	 */
	private void refreshView(int pos) {
		// The sleep is queued before switching to screen 9 and clearing counters.
		program.sleepThread(pos, 100);
		engine.changeScreen(9);
		engine.clearCounters();
		program.popStackSlots(pos, 0);
	}

	/**
	 * 开始游戏会话
	 * @param pos 当前执行位置
	 */
	private void beginSession(int pos) {
		// Only an argument of 1 adds the current dialog id's offset key to the bag; the ambient,
		// music and screen 4 steps always run.
		if (readInt(pos, 0) == 1) {
			int key = GameSession.offsetId(GameSession.currentIndex);
			engine.player.addBagEntry(key);
			engine.refreshUnitMarkers();
		}
		engine.ambientOn = true;
		engine.selectMidiTrack(engine.player.musicId);
		engine.clearActorFlags();
		engine.changeScreen(4);
		program.popStackSlots(pos, 1);
	}

	/**
	 * 将当前拥有物品索引写入 VM 临时寄存器
	 * @param pos 当前执行位置
	 */
	private void writeItemCount(int pos) {
		// Negative counts are clamped to 0, so the script never receives a negative value.
		int index = engine.player.questCountFor(GameSession.currentIndex);
		if (index < 0) {
			index = 0;
		}
		program.setCallResult(pos, 0, index);
	}

	/**
	 * 使用物品
	 * @param pos 当前执行位置
	 */
	private void useItem(int pos) {
		int id = readInt(pos, 0);
		// The same offsetId mapping is used by writeHasItem, so an entry added here is what that
		// check finds.
		int itemKey = GameSession.offsetId(id);
		engine.player.addBagEntry(itemKey);
		engine.refreshUnitMarkers();
		program.popStackSlots(pos, 1);
	}

	/**
	 * 从 VM 读取字符串参数
	 * @param pos 当前执行位置
	 * @param index 参数索引
	 * @return 字符串值
	 */
	private String readString(int pos, int index) {
		return program.readStringResult(pos, index);
	}

	/**
	 * 设置暂停标志
	 * @param pos 当前执行位置
	 */
	private void setPauseFlag(int pos) {
		// Any non-zero argument opens the menu flag; 0 clears it.
		boolean flag = readInt(pos, 0) != 0;
		engine.menuOpen = flag;
		program.popStackSlots(pos, 1);
	}

	/**
	 * 设置玩家名称
	 * @param pos 当前执行位置
	 */
	private void setPlayerName(int pos) {
		String name = readString(pos, 0);
		engine.player.playerName = name;
		program.popStackSlots(pos, 1);
	}

	/**
	 * 设置会话值
	 * @param pos 当前执行位置
	 */
	private void applyBatch(int pos) {
		// Layout: mode, count, then count triples (a, b, c); d is always zero-filled. Example:
		// count 2 reads slots 2–4 and 5–7 and pops 2 * 3 + 2 = 8. A count of 0 passes empty arrays
		// and pops 2.
		int mode = program.readIntResult(pos, 0);
		int count = program.readIntResult(pos, 1);
		int[] a = new int[count];
		int[] b = new int[count];
		int[] c = new int[count];
		int[] d = new int[count];
		
		for (int i = 0; i < count; i++) {
			a[i] = program.readIntResult(pos, i * 3 + 2);
			b[i] = program.readIntResult(pos, i * 3 + 3);
			c[i] = program.readIntResult(pos, i * 3 + 4);
			d[i] = 0;
		}
		
		// Mode 0 updates the current quest; any other mode updates the one at
		// GameSession.currentIndex.
		if (mode == 0) {
			engine.player.updateCurrentQuest(a, b, c, d);
		} else {
			engine.player.updateQuest(GameSession.currentIndex, a, b, c, d);
		}
		
		program.popStackSlots(pos, count * 3 + 2);
	}

	/**
	 * 从 VM 读取整型参数
	 * @param pos 当前执行位置
	 * @param index 参数索引
	 * @return 整型值
	 */
	private int readInt(int pos, int index) {
		return program.readIntResult(pos, index);
	}

	/**
	 * 结束关卡
	 * @param pos 当前执行位置
	 */
	private void finishStage(int pos) {
		// restartSteps(4) always runs; the flag only decides whether the script waits with
		// menuFocus 6.
		boolean flag = readInt(pos, 0) == 1;
		engine.restartSteps(4);
		if (flag) {
			engine.menuFocus = 6;
			engine.finished = false;
			program.stopThread(pos);
		}
		program.popStackSlots(pos, 1);
	}

	/**
	 * 设置过渡
	 * @param pos 当前执行位置
	 */
	private void setTransition(int pos) {
		// The flash starts regardless; a second argument of 1 also blocks with menuFocus 5.
		int ticks = readInt(pos, 0);
		boolean flag = readInt(pos, 1) == 1;
		engine.startFlash(ticks);
		if (flag) {
			engine.menuFocus = 5;
			engine.finished = false;
			program.stopThread(pos);
		}
		program.popStackSlots(pos, 2);
	}

	/**
	 * 打开对话框
	 * @param pos 当前执行位置
	 */
	private void openDialog(int pos) {
		int targetNpc = readInt(pos, 0);
		int camp = readInt(pos, 1);
		int variedId = readInt(pos, 2);
		int type = readInt(pos, 3);
		int level = readInt(pos, 4);
		int notify = readInt(pos, 5);
		int rewardId = readInt(pos, 6);
		// A reward id of 1000 is passed as -1 to setViewport; any other value passes through
		// unchanged.
		int icon = rewardId == 1000 ? -1 : rewardId;
		engine.player.setSpeedLevel(level);
		if (notify == 1) {
			engine.forceRedraw = true;
		}
		engine.setViewport(targetNpc, camp, variedId, icon, type != 0, notify != 0);
		// This handler always blocks the script after setting up the viewport.
		program.stopThread(pos);
		program.popStackSlots(pos, 7);
	}

	/**
	 * 设置锚点
	 * @param pos 当前执行位置
	 */
	private void setAnchor(int pos) {
		int anchorIndex = readInt(pos, 0);
		engine.anchorIndex = anchorIndex;
		engine.setAnchorMode(0);
		engine.anchorLocked = false;
		program.popStackSlots(pos, 1);
	}

	/**
	 * 清除当前目标
	 * @param pos 当前执行位置
	 */
	private void clearTarget(int pos) {
		// Both arguments are read and popped, but only targetIndex changes, set to -1.
		int id = readInt(pos, 0);
		String label = readString(pos, 1);
		engine.targetIndex = -1;
		program.popStackSlots(pos, 2);
	}

	/**
	 * 设置等级值
	 * @param pos 当前执行位置
	 */
	private void setLevelValue(int pos) {
		int token = readInt(pos, 0);
		int level = readInt(pos, 1);
		engine.player.setLevel(token, level);
		program.popStackSlots(pos, 2);
	}

	/**
	 * 将摄像机定位到指定 Unit 或坐标
	 * @param pos 当前执行位置
	 */
	private void centerCamera(int pos) {
		int targetNpc = readInt(pos, 0);
		int directX = readInt(pos, 1);
		int directY = readInt(pos, 2);
		int channel = readInt(pos, 3);
		// Unit id 1000 means use the direct coordinates. In both branches 160 and 120 are
		// subtracted, so a unit at (400, 300) gives setTransition(240, 180, channel, false).
		if (targetNpc == 1000) {
			engine.ambientOn = false;
			engine.setTransition(directX - 160, directY - 120, channel, false);
		} else {
			engine.ambientOn = false;
			Unit npc = Unit.units[targetNpc];
			engine.setTransition(npc.x - 160, npc.y - 120, channel, false);
		}
		engine.menuFocus = 1;
		engine.finished = false;
		program.stopThread(pos);
		program.popStackSlots(pos, 4);
	}

	/**
	 * 聚焦主 Unit（索引 0）
	 * @param pos 当前执行位置
	 */
	private void focusMainUnit(int pos) {
		// One slot is popped; the focus always goes to unit 0, and the script blocks with
		// menuFocus 1.
		int adjacent = readInt(pos, 0);
		engine.ambientOn = false;
		engine.setPendingSprite(Unit.units[0], true, false);
		engine.menuFocus = 1;
		engine.finished = false;
		program.stopThread(pos);
		program.popStackSlots(pos, 1);
	}

	/**
	 * 跳过参数（读取并丢弃）
	 * @param pos 当前执行位置
	 */
	private void skipArgs(int pos) {
		// The four values are read and discarded so the pop count matches what the script pushed.
		readInt(pos, 0);
		readInt(pos, 1);
		readInt(pos, 2);
		readInt(pos, 3);
		program.popStackSlots(pos, 4);
	}

	/**
	 * 显示消息
	 * @param pos 当前执行位置
	 */
	private void showMessage(int pos) {
		// frozen is set here, so writeMessageIdle reports 0 until something clears it.
		engine.messageTimer = -102;
		String text = readString(pos, 0);
		engine.frozen = true;
		engine.menuOpen = true;
		UiKit.showHint(text, 50);
		program.popStackSlots(pos, 1);
	}

	/**
	 * 写入统计值
	 * @param pos 当前执行位置
	 */
	private void writeStatValue(int pos) {
		int value = engine.player.bestValue;
		program.setCallResult(pos, 0, value);
	}

	/**
	 * 检查是否拥有物品
	 * @param pos 当前执行位置
	 */
	private void writeHasItem(int pos) {
		// The id is mapped through offsetId as in useItem; any bag index above -1 counts as owned.
		int id = readInt(pos, 0);
		int index = engine.player.bagIndexOf(GameSession.offsetId(id));
		int result = index > -1 ? 1 : 0;
		// Pops the one argument, the item id read above, before leaving the result.
		program.setCallResult(pos, 1, result);
	}

	/**
	 * 设置待定值
	 * @param pos 当前执行位置
	 */
	private void setPendingValue(int pos) {
		int value = readInt(pos, 0);
		engine.pendingValue = value;
		program.popStackSlots(pos, 1);
	}

	/**
	 * 刷新视图
	 * @param pos 当前执行位置
	 */
	private void flushView(int pos) {
		UiKit.reset();
		program.popStackSlots(pos, 0);
	}

	/**
	 * 重置选中数据
	 * @param pos 当前执行位置
	 */
	private void resetSelection(int pos) {
		engine.player.clearItemAt(0);
		engine.player.recalcStats();
		program.popStackSlots(pos, 0);
	}

	/**
	 * 装备物品
	 * @param pos 当前执行位置
	 */
	private void equipItem(int pos) {
		// The key is split like applyRewards type 2: 2015 gives weapon 2, item 15. Order matters:
		// slot 0 is read after tryAddItem, slot insertIndex - 3 is reset before the item is stored
		// there, and recalcStats runs last so it sees the new placement.
		int key = readInt(pos, 0);
		int variedId = readInt(pos, 1);
		int weapon = key / 1000;
		int item = key % 1000;
		engine.player.tryAddItem(weapon, item, 1, variedId, -1);
		
		Item equipment = engine.player.itemAt(0);
		engine.player.setSlot(engine.player.insertIndex - 3, 0);
		engine.player.setItemAt(equipment, engine.player.insertIndex - 3);
		engine.layoutMessageText("成功装备", 1, 0);
		engine.player.recalcStats();
		
		program.popStackSlots(pos, 2);
	}

	/**
	 * 授予物品奖励流
	 * @param pos 当前执行位置
	 */
	private void grantItem(int pos) {
		int key = readInt(pos, 0);
		int variedId = readInt(pos, 1);
		PurchaseFlow.startReward(key, variedId);
		program.popStackSlots(pos, 2);
	}

	/**
	 * 将 activeIndex 标志写入 VM 临时寄存器
	 * @param pos 当前执行位置
	 */
	private void writeActiveFlag(int pos) {
		// Yields 1 whenever activeIndex is 0 or more, and 0 for -1 or below.
		boolean active = engine.activeIndex > -1;
		int value = active ? 1 : 0;
		program.setCallResult(pos, 0, value);
	}

	/**
	 * 移除物品
	 * @param pos 当前执行位置
	 */
	private void removeItem(int pos) {
		int type = readInt(pos, 0);
		engine.player.removeItem(type);
		engine.refreshUnitMarkers();
		program.popStackSlots(pos, 1);
	}

	/**
	 * 设置 Unit 攻击索引
	 * @param pos 当前执行位置
	 */
	private void setUnitFlag(int pos) {
		// unitId 1000 targets the main unit, below 1000 a table unit that also becomes
		// secondaryUnit, and above 1000 the existing secondaryUnit; the cast to short truncates
		// values outside its range. Every branch blocks with menuFocus 0.
		int attackIndex = readInt(pos, 0);
		int unitId = readInt(pos, 1);
		if (unitId == 1000) {
			engine.player.mainUnit.attackIndex = (short) attackIndex;
			engine.hudImageE.setAction(attackIndex, true);
		} else if (unitId < 1000) {
			Unit npc = Unit.units[unitId];
			npc.attackIndex = (short) attackIndex;
			engine.hudImageE.setAction(attackIndex, true);
			engine.player.secondaryUnit = npc;
		} else {
			engine.player.secondaryUnit.attackIndex = (short) attackIndex;
			engine.hudImageE.setAction(attackIndex, true);
		}
		engine.finished = false;
		engine.menuFocus = 0;
		program.stopThread(pos);
		program.popStackSlots(pos, 2);
	}

	/**
	 * 显示对话 UI（带头像）
	 * @param pos 当前执行位置
	 */
	private void showDialog(int pos) {
		// Speaker id 1000 shows the notice with a null name and -1 level, leaving currentIndex
		// unchanged.
		engine.messageTimer = -102;
		int conId = readInt(pos, 0);
		String text = readString(pos, 1);
		engine.frozen = true;
		engine.menuOpen = true;
		if (conId == 1000) {
			UiKit.showNotice(null, text, -1);
		} else {
			// Changing currentIndex affects later calls to writeSelectedId and to the target lookup
			// on the next line.
			GameSession.currentIndex = conId;
			UiKit.showNotice(GameSession.currentName(), text, GameSession.stageLevel());
		}
		program.popStackSlots(pos, 2);
	}

	/**
	 * 写入消息空闲状态到 VM 临时寄存器
	 * @param pos 当前执行位置
	 */
	private void writeMessageIdle(int pos) {
		// frozen yields 0, so 1 means the message layer is idle.
		int busy = engine.frozen ? 0 : 1;
		program.setCallResult(pos, 0, busy);
	}

	/**
	 * 按当前操作码分派到对应的处理方法
	 * @param pos 当前执行位置
	 */
	public final void execute(int pos) {
		// opcode must be set before each call; the default -1, 0x20, and anything above 0x2B match
		// no case, so nothing is read or popped.
		switch (opcode) {
			case 0x00: writeItemCount(pos); break;
			case 0x01: writeMessageIdle(pos); break;
			case 0x02: showDialog(pos); break;
			case 0x03: setPauseFlag(pos); break;
			case 0x04: writeSelectedId(pos); break;
			case 0x05: assignSlot(pos); break;
			case 0x06: addTask(pos); break;
			case 0x07: addNamedEntry(pos); break;
			case 0x08: resetState(pos); break;
			case 0x09: removeItem(pos); break;
			case 0x0A: setUnitFlag(pos); break;
			case 0x0B: setUnitState(pos); break;
			case 0x0C: refreshView(pos); break;
			case 0x0D: beginSession(pos); break;
			case 0x0E: setPlayerName(pos); break;
			case 0x0F: applyBatch(pos); break;
			case 0x10: writeCheckResult(pos); break;
			case 0x11: applyRewards(pos); break;
			case 0x12: setMode(pos); break;
			case 0x13: setEnabledFlag(pos); break;
			case 0x14: moveUnit(pos); break;
			case 0x15: sleepScaled(pos); break;
			case 0x16: setUnitTarget(pos); break;
			case 0x17: setAutoMode(pos); break;
			case 0x18: finishStage(pos); break;
			case 0x19: setTransition(pos); break;
			case 0x1A: openDialog(pos); break;
			case 0x1B: setAnchor(pos); break;
			case 0x1C: useItem(pos); break;
			case 0x1D: clearTarget(pos); break;
			case 0x1E: setLevelValue(pos); break;
			case 0x1F: centerCamera(pos); break;
			case 0x21: skipArgs(pos); break;
			case 0x22: showMessage(pos); break;
			case 0x23: focusMainUnit(pos); break;
			case 0x24: writeStatValue(pos); break;
			case 0x25: writeHasItem(pos); break;
			case 0x26: setPendingValue(pos); break;
			case 0x27: flushView(pos); break;
			case 0x28: resetSelection(pos); break;
			case 0x29: equipItem(pos); break;
			case 0x2A: grantItem(pos); break;
			case 0x2B: writeActiveFlag(pos); break;
		}
	}
}
