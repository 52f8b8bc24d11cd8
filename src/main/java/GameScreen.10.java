import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

	boolean running = false;
	GameScreen2 game;
	boolean needsRedraw = false;
	/**
	 * 可见区域左上角在地图上的列
	 */
	short originX;
	/**
	 * 可见区域左上角在地图上的行
	 */
	short originY;
	short mapWidth = 120;
	short mapHeight = 120;
	/**
	 * 可见区域宽度（格数）
	 */
	byte gridWidth;
	/**
	 * 可见区域高度（格数）
	 */
	byte gridHeight;
	byte[][] costGrid;
	/**
	 * 每格所占单位编号（负数为建筑）
	 */
	byte[][] cells;
	/**
	 * Random number generator
	 */
	Random random = new Random(1L);
	/**
	 * 单位类型
	 */
	byte[] unitTypes;
	byte[] attackTimer;
	/**
	 * 生命值数组
	 */
	byte[] activeFlag = new byte[102];
	/**
	 * 三个 5 位部件状态打包：<br>
	 * bits 0-4, bits 5-9, bits 10-14
	 */
	short[] packedPalette = new short[102];
	short[] frameX;
	short[] frameY;
	byte[] objectXs;
	byte[] objectIds;
	/**
	 * 冷却时间
	 */
	final byte[] cooldowns = {
			1, 20, 1, 1, 20, 20, 1, 20, 1, 1, 20, 20, 1, 1
	};
	/**
	 * 每个单位默认帧数
	 */
	final byte[] cycleLen = {
			4, 5, 4, 5, 5, 5, 4, 5, 4, 5, 5, 5, 4, 4
	};
	/**
	 * 攻击力基础值
	 */
	final byte[] attackValues;
	/**
	 * 伤害浮动值
	 */
	final byte[] damageRange;
	/**
	 * 单位最大生命值
	 */
	final byte[] defenseValues;
	final byte[] moveKind;
	final static byte[] unitGroups = {
			11, 15, 16, 12, 13, 14, 17
	};
	byte[] buildingPower;
	byte[] buildingSpeed;
	byte[] buildingCost;
	byte[] buildingLimit;
	final byte[] attackTable;
	final byte[] bonusTable;
	byte[] shapeWidths;
	byte[] shapeHeights;
	byte[] anchorX;
	byte[] anchorY;

	/**
	 * 建筑形状表
	 */
	byte[][][] cubeTable;
	byte damageDivisor;
	byte[] buildingEffects;
	byte[] buildingTypes;
	byte[] buildingHealth;
	byte[] barMode;
	byte[] bars;

	byte[] buildingUnitIds;
	byte[][][] cellSlots;
	byte effectTimer;
	byte bannerAlpha;
	byte bannerSpeed;
	byte bannerTimer;
	int frameCounterX;
	int frameCounterY;
	int targetX;
	int targetY;
	int cellX2;
	int cellY2;
	byte unitX;
	byte unitY;
	byte cellValue4;
	int slotIndex;
	boolean targetLocked;
	int partLow;
	int partMid;
	int partHigh;
	int damagedPart;
	byte unitId;

	/**
	 * 更新攻击目标位置
	 */
	final void updateTarget() {
		if (moveKind[bannerTimer] == 6 || moveKind[bannerTimer] == 7) {
			if (cellValue4 != 126) {
				if (unitId >= 1 && unitId <= 50 && (cellValue4 >= 51 && cellValue4 <= 100 || -cellValue4 >= 51 && -cellValue4 <= 100) && cells[unitY][unitX] == cells[targetY][targetX]) {
					targetLocked = true;
				} else if (unitId >= 51 && unitId <= 100 && (cellValue4 >= 1 && cellValue4 <= 50 || -cellValue4 >= 1 && -cellValue4 <= 50) && cells[unitY][unitX] == cells[targetY][targetX]) {
					targetLocked = true;
				}
				if (unitX == targetX && unitY == targetY) {
					targetLocked = true;
				}
				if (targetLocked) {
					objectXs[unitId] = (byte) targetX;
					objectIds[unitId] = (byte) targetY;
				}
			}
			cellX2 = targetX - originX;
			cellY2 = targetY - originY;
			// Frame offsets stay within 0..21 and 0..10.
			frameX[unitId] = (short) (frameCounterX % 22);
			frameY[unitId] = (short) (frameCounterY % 11);
		} else {
			// Without a ranged move kind, the target collapses onto the unit's own cell.
			targetX = unitX;
			targetY = unitY;
		}
	}

	/**
	 * 将小人物加入地图数据
	 */
	final void addOccupant() {
		if (cellY2 >= 0 && cellX2 >= 0 && cellY2 < gridHeight && cellX2 < gridWidth) {
			if (cellValue4 == 126 || (moveKind[bannerTimer] == 6 || moveKind[bannerTimer] == 7) && targetLocked) {
				return;
			}
			// A cell holds at most five entries, and 0 marks a free slot. When all are taken, the
			// unit is not added.
			for (slotIndex = 0; slotIndex < 5; slotIndex++) {
				if (cellSlots[cellY2][cellX2][slotIndex] == 0) {
					cellSlots[cellY2][cellX2][slotIndex] = unitId;
					return;
				}
			}
		}
	}

	/**
	 * 攻击
	 */
	final void attack() {
		// Setting -1 starts the animation that markStep advances each call until it reaches the
		// unit's cycle length and parks at -2.
		if (bannerSpeed == -3 && (bannerAlpha == cooldowns[bannerTimer] || targetLocked)) {
			bannerSpeed = -1;
			cellValue4 = cells[targetY][targetX];
			if (cellValue4 > 0) {
				if (activeFlag[cellValue4] > 0) {
					// True only when exactly one of the two ids is above 50, so the attacker is
					// recorded only for a target on the other side.
					if ((unitId > 50 || cellValue4 > 50) && (unitId < 51 || cellValue4 < 51)) {
						attackTimer[(cellValue4)] = unitId;
					}
					// Damage is the base plus a random 0..255 taken modulo the range. Base 5,
					// range 3 and random 200 give 5 + 2 = 7. A zero range throws.
					activeFlag[cellValue4] -= attackValues[bannerTimer]
							+ (random.nextInt() & 0xff) % damageRange[bannerTimer];
					if (activeFlag[cellValue4] <= 0) {
						game.removeUnit(cellValue4);
					}
				}
				if ((unitTypes[cellValue4] == 0 || unitTypes[cellValue4] == 1 || unitTypes[cellValue4] == 6 || unitTypes[cellValue4] == 7)
						&& packedPalette[cellValue4] > 0) {
					repackStats();
				}
			} else if (cellValue4 < 0 && buildingHealth[-cellValue4] > 0) {
				damageBuilding();
			}
		}
	}

	/**
	 * Unpacks the three 5-bit parts of the target's packed state, randomly
	 * replaces some of them depending on the remaining health, and packs
	 * them again.
	 */
	final void repackStats() {
		partLow = packedPalette[cellValue4] & 0x1f;
		partMid = packedPalette[cellValue4] >> 5 & 0x1f;
		partHigh = packedPalette[cellValue4] >> 10 & 0x1f;
		// Each replacement is 2 or 18, both with bit 0 clear, and a part is replaced only while
		// its own lowest bit is set, so each part is replaced at most once.
		damagedPart = ((random.nextInt() & 0xf) % 2 << 4) + 2;
		// The thresholds are cut by integer division of the type's maximum: with a maximum of 30,
		// below 20 replaces the low part, below 10 the high and low parts, and below 1 the middle
		// part.
		if (activeFlag[cellValue4] < 1) {
			if ((packedPalette[cellValue4] >> 5 & 1) != 0) {
				partMid = damagedPart;
			}
		} else if (activeFlag[cellValue4] < defenseValues[unitTypes[cellValue4]] / 3) {
			if ((packedPalette[cellValue4] >> 10 & 1) != 0) {
				damagedPart = ((random.nextInt() & 0xf) % 2 << 4) + 2;
				partHigh = damagedPart;
			}
			if ((packedPalette[cellValue4] & 1) != 0) {
				damagedPart = ((random.nextInt() & 0xf) % 2 << 4) + 2;
				partLow = damagedPart;
			}
		} else if (activeFlag[cellValue4] < defenseValues[unitTypes[cellValue4]] / 3 * 2) {
			if ((packedPalette[cellValue4] & 1) != 0) {
				damagedPart = ((random.nextInt() & 0xf) % 2 << 4) + 2;
				partLow = damagedPart;
			}
		}
		// Three 5-bit parts use 15 bits, so the short never goes negative.
		packedPalette[cellValue4] = (short) (partLow + (partMid << 5) + (partHigh << 10));
		return;
	}

	/**
	 * Applies damage to the building at the target cell, spawning an effect
	 * from time to time and removing the building's unit when it is destroyed.
	 */
	final void damageBuilding() {
		if (effectTimer > 30) {
			game.addEffect(targetX, targetY, (byte)8, buildingEffects[-cellValue4],
					unitId);
			effectTimer = 0;
		}
		// A negative bar mode sends damage to the bar first, and the building counts as destroyed
		// only once the bar is used up.
		if (barMode[-cellValue4] < 0) {
			bars[-cellValue4] -=
					(attackValues[bannerTimer] + (random.nextInt() & 0xff) % damageRange[bannerTimer])
							/ damageDivisor;
			if (bars[-cellValue4] <= 0) {
				buildingHealth[-cellValue4] = -1;
			}
		} else {
			buildingHealth[-cellValue4] -=
					(attackValues[bannerTimer] + (random.nextInt() & 0xff) % damageRange[bannerTimer])
							/ damageDivisor;
		}
		if (buildingHealth[-cellValue4] <= 0) {
			// -1 marks the building destroyed, and attack only damages buildings whose health is
			// above 0.
			buildingHealth[-cellValue4] = -1;
			if (bonusTable[buildingTypes[-cellValue4]] != 0) {
				game.removeUnit(buildingUnitIds[-cellValue4]);
			}
		}
	}

	/**
	 * 推进攻击动画，并在目标格中标记攻击效果
	 */
	final void markStep() {
		if (bannerSpeed >= -1) {
			cellX2 = objectXs[unitId] - originX;
			cellY2 = objectIds[unitId] - originY;
			bannerSpeed = (byte) (bannerSpeed + 1);
			if (cellX2 >= 0 && cellY2 >= 0 && cellX2 < gridWidth && cellY2 < gridHeight) {
				for (slotIndex = 0; slotIndex < 5; slotIndex++) {
					if (cellSlots[cellY2][cellX2][slotIndex] == 0) {
						// The unit id is stored negated, so these marks differ from the occupants
						// that addOccupant stores.
						cellSlots[cellY2][cellX2][slotIndex] = (byte) -unitId;
						break;
					}
				}
			}
			if (bannerSpeed >= cycleLen[bannerTimer]) {
				bannerSpeed = -2;
			}
		}
	}

	/**
	 * 检查建筑形状能否放在指定位置；doForce 时清除占位的 35/36 地块
	 */
	final boolean fitShape(final byte id, final short centerCellX,
			final short centerCellY, final boolean doForce) {
		try {
			boolean result = true;
			int offsetX = 0;
			int offsetY = 0;
			for (byte y = 0; y < shapeHeights[id]; ++y) {
				for (byte x = 0; x < shapeWidths[id]; ++x) {
					// The anchor shifts the shape so the given cell sits under it. Centre 10 with
					// anchor 1 covers columns from 9.
					final short tempX = (short) (centerCellX - anchorX[id] + x);
					final short tempY = (short) (centerCellY - anchorY[id] + y);
					if (cubeTable[id][y][x] == 1) {
						if (tempX < 0 || tempY < 0 || tempX >= mapWidth
								|| tempY >= mapHeight) {
							result = false;
						} else if (cells[tempY][tempX] != 0) {
							offsetX = 0;
							offsetY = 0;
							boolean flag = false;
							// These lookups reach one row up and one column right, and the forced
							// clearing reaches one row down. At the map edge they throw, and the
							// catch turns that into a fit failure.
							if (costGrid[tempY - 1][tempX] == 35
									|| costGrid[tempY - 1][tempX] == 36) {
								offsetY = -1;
								flag = true;
							} else if (costGrid[tempY - 1][tempX + 1] == 35
									|| costGrid[tempY - 1][tempX + 1] == 36) {
								offsetY = -1;
								offsetX = 1;
								flag = true;
							} else if (costGrid[tempY][tempX + 1] == 35
									|| costGrid[tempY][tempX + 1] == 36) {
								offsetX = 1;
								flag = true;
							} else if (costGrid[tempY][tempX] == 35
									|| costGrid[tempY][tempX] == 36) {
								flag = true;
							}
							if (flag) {
								if (doForce) {
									costGrid[tempY + offsetY][tempX + offsetX] = 0;
									cells[tempY + offsetY][tempX + offsetX] = 0;
									cells[tempY + offsetY][tempX + offsetX - 1] = 0;
									cells[tempY + 1 + offsetY][tempX + offsetX] = 0;
									cells[tempY + 1 + offsetY][tempX + offsetX - 1] = 0;
								}
							} else {
								result = false;
							}
						}
					}
				}
			}
			return result;
		} catch (final Exception e) {
			return false;
		}
	}

	final void drawImageRegion(final Graphics g, final Image image,
			final int x_src, final int y_src, final int width, final int height,
			final int transform, final int x_dest, final int y_dest,
			final int anchor) {
		try {
			if (image == null) {
				return;
			}
			g.drawRegion(image, x_src, y_src, width, height, transform, x_dest, y_dest,
					anchor);
		} catch (final Exception e) {
		}
	}

	final void sleepMs(int delay) {
		try {
			// Thread.sleep rejects negative delays, so they are clamped to 0.
			if (delay < 0) {
				delay = 0;
			}
			Thread.sleep(delay);
		} catch (final InterruptedException e) {
		}
	}
}
