/*
 * Loads compiled XSE0 script bytecode into a single thread slot and interprets it one instruction
 * at a time. loadScript reads the header, instruction, string, function and name tables into the
 * slot's StateData. resetThread then points the program counter at the entry function, and runFor
 * steps it until the time budget runs out, the outermost call returns or the thread stops. Each
 * variable is a pair of ints, a type (0 integer, 2 string-table index) and a value, stored in the
 * codes array with globals at the bottom and call frames above them. Opcode 30 hands named events
 * to matching ScriptInterpreter objects, and the public frame readers and setCallResult let
 * outside code read arguments and post a result. initialize must run before loading, and dispose
 * drops all shared state.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.enhance.MIDPHelper;

public final class ScriptVm
{

	/**
	 * One interpreter exists per step label, so the interpreters table has exactly as many entries
	 * as ScriptInterpreter.stepLabels.
	 */
	public static final int eventCount = ScriptInterpreter.stepLabels.length;

	/**
	 * Per-thread script state, created in the static block with a single slot, so index 0 is the
	 * only slot and every thread loop here stops at 1.
	 */
	public static StateData[] validate;

	/**
	 * Event handlers created by initialize and named by registerEvent; opcode 30 scans them by
	 * name.
	 */
	public static ScriptInterpreter[] interpreters;

	/**
	 * Zero makes runFor switch threads when the current slice has elapsed or the thread has
	 * stopped; initialize sets 1, which keeps the current thread.
	 */
	public int sliceMode;

	/**
	 * Thread whose registers, stack and string table every operand helper uses; startThread and
	 * the slice switch in runFor change it.
	 */
	public int currentThread;

	/**
	 * Time of the last thread switch, compared against the thread's timestamp slice when sliceMode
	 * is 0.
	 */
	public long lastSwitchTime;

	/**
	 * String table per thread, filled by loadScript; string-typed variables hold indices into it,
	 * and the concatenation opcodes overwrite entries in place.
	 */
	public String[][] strings;

	/**
	 * Set when a return leaves the outermost call, which ends runFor; runFor clears it on entry.
	 */
	public boolean stopped = false;

	public ScriptVm(Game host)
	{
		this.host = host;
	}

	/**
	 * Writes the type half of operand index's variable. Kind 3 names the variable directly, kind 4
	 * reaches it through resolveRelativeTarget and kind 8 is the result register; any other kind
	 * is an immediate, so the write is dropped.
	 */
	private final void setOperandLeft(int index, int val)
	{
		int type = readOperandKind(index);
		if (type == 3)
		{
			int slot = slotIndex(readRawInt(index), true);
			validate[currentThread].codes[slot] = val;
		}
		else if (type == 4)
		{
			int slot = slotIndex(resolveRelativeTarget(index), true);
			validate[currentThread].codes[slot] = val;
		}
		else if (type == 8)
		{
			operandSlots[currentThread][0] = val;
		}
	}

	/**
	 * Same lookup as setOperandLeft, but writes the value half of the pair, or the value entry of
	 * the result register.
	 */
	private final void setOperandRight(int index, int val)
	{
		int type = readOperandKind(index);
		if (type == 3)
		{
			int slot = slotIndex(readRawInt(index), false);
			validate[currentThread].codes[slot] = val;
		}
		else if (type == 4)
		{
			int slot = slotIndex(resolveRelativeTarget(index), false);
			validate[currentThread].codes[slot] = val;
		}
		else if (type == 8)
		{
			operandSlots[currentThread][1] = val;
		}
	}

	/**
	 * Reserves amount slots and moves the frame base up to the new top, so the reserved slots end
	 * up below the frame base. Overflow is only printed by reportError; the top still moves.
	 */
	private void growStack(int thread, int amount)
	{
		threadRegs[thread * 7 + 2] += amount;
		if (threadRegs[thread * 7 + 2] >= validate[thread].codes.length)
		{
			reportError((byte) -2);
		}
		threadRegs[thread * 7 + 3] = threadRegs[thread * 7 + 2];
	}

	/**
	 * Drops amount slots and resets the frame base to the new top.
	 */
	private void shrinkStack(int thread, int amount)
	{
		threadRegs[thread * 7 + 2] -= amount;
		threadRegs[thread * 7 + 3] = threadRegs[thread * 7 + 2];
	}

	/**
	 * name must already be upper case, since only the array entries are upper-cased before
	 * comparing; a null array or no match gives -1.
	 */
	private static int indexOfIgnoreCase(String[] array, String name)
	{
		int counter;
		if (array != null)
		{
			for (counter = 0; counter < array.length; counter++)
			{
				if (name.equals(array[counter].toUpperCase()))
				{
					return counter;
				}
			}
		}
		counter = -1;
		return counter;
	}

	/**
	 * Reads a count, then for each instruction a short opcode kept as its low byte, an operand
	 * count and five bytes per operand. Each instruction becomes one array laid out as opcode,
	 * count, then kind plus four data bytes per operand, so two operands take 2 + 2*5 = 12 bytes.
	 */
	private static void readInstructions(int thread, DataInputStream stream) throws IOException
	{
		int counter = stream.readInt();
		validate[thread].blobs = new byte[counter][];
		counter = -1;
		while (++counter < validate[thread].blobs.length)
		{
			byte opcode = (byte) stream.readShort();
			byte operandCount = stream.readByte();
			validate[thread].blobs[counter] = new byte[operandCount * 5 + 2];
			validate[thread].blobs[counter][0] = opcode;
			validate[thread].blobs[counter][1] = operandCount;
			int counter2 = -1;
			while (++counter2 < operandCount)
			{
				byte kind = stream.readByte();
				validate[thread].blobs[counter][counter2 * 5 + 2] = kind;
				validate[thread].blobs[counter][counter2 * 5 + 2 + 1] = stream.readByte();
				validate[thread].blobs[counter][counter2 * 5 + 2 + 2] = stream.readByte();
				validate[thread].blobs[counter][counter2 * 5 + 2 + 3] = stream.readByte();
				validate[thread].blobs[counter][counter2 * 5 + 2 + 4] = stream.readByte();
			}
		}
	}

	/**
	 * Reads, in order, the tag, two format bytes, the codes array size (0 means 1024 slots), the
	 * global count, the dirty flag, the entry function index, a speed mode byte and the default
	 * slice time. A failed check is only printed, so reading continues with whatever follows.
	 */
	private void readHeader(int thread, DataInputStream stream, int speedOverride) throws IOException
	{
		String header = stream.readUTF();
		if (!header.equals("XSE0"))
		{
			reportError((byte) 2);
		}
		int headerValue = stream.read();
		int headerByte = stream.read();
		if (headerValue != 0 || headerByte != 8)
		{
			reportError((byte) 3);
		}
		headerValue = stream.readInt();
		if (headerValue == 0)
		{
			validate[thread].codes = new int[1024];
		}
		else
		{
			validate[thread].codes = new int[headerValue];
		}
		threadRegs[thread * 7 + 4] = stream.readInt();
		validate[thread].dirty = stream.readByte() == 1 ? true : false;
		threadRegs[thread * 7 + 1] = stream.readInt();
		headerByte = stream.readByte();
		validate[thread].timestamp = stream.readInt();
		int modeLocal = headerByte;
		// A nonzero speedOverride replaces the file's mode. Modes 1, 2 and 3 set the slice to 20,
		// 40 and 80 in both timestamp and the slice register; any other mode keeps the timestamp
		// read from the file and leaves the register unchanged.
		if (speedOverride != 0)
		{
			modeLocal = speedOverride;
		}
		switch (modeLocal)
		{
			case 1:
				validate[thread].timestamp = threadRegs[thread * 7 + 6] = 20;
				break;
			case 2:
				validate[thread].timestamp = threadRegs[thread * 7 + 6] = 40;
				break;
			case 3:
				validate[thread].timestamp = threadRegs[thread * 7 + 6] = 80;
		}
	}

	/**
	 * Replaces a shared string-table entry, so every variable holding that index sees the new
	 * text.
	 */
	private void setString(int index, String str)
	{
		strings[currentThread][index] = str;
	}

	/**
	 * Pops the top pair into savedOperands, with the type (upper slot) in [0] and the value in
	 * [1]. It never pops below the frame base: with frame base 10 the top must be at least 12,
	 * otherwise error -5 is printed and nothing moves.
	 */
	private void popTwo(int thread)
	{
		if (threadRegs[thread * 7 + 3] <= threadRegs[thread * 7 + 2] - (1 + 1))
		{
			savedOperands[thread][0] = validate[thread].codes[threadRegs[thread * 7 + 2] - 1];
			savedOperands[thread][1] = validate[thread].codes[threadRegs[thread * 7 + 2] - (1 + 1)];
			threadRegs[thread * 7 + 2] -= 1 + 1;
		}
		else
		{
			reportError((byte) -5);
		}
	}

	/**
	 * Pushes the return address, one past the current instruction, as an integer pair. It then
	 * reserves the callee's locals, which lifts the frame base above them, records index at the
	 * current call depth and jumps to the function's address. Arguments pushed earlier stay below
	 * the return address for opcode 29 to remove. Stack work uses currentThread, while the
	 * function table comes from thread.
	 */
	private void invokeCall(int thread, int index)
	{
		int entryPoint = validate[thread].counts[index * 3];
		pushPair(currentThread, 0, ++threadRegs[currentThread * 7]);
		growStack(currentThread, validate[thread].counts[index * 3 + 2] * 2);
		callStack[currentThread][threadRegs[currentThread * 7 + 5]] = (short) index;
		threadRegs[currentThread * 7 + 5]++;
		threadRegs[currentThread * 7] = entryPoint;
	}

	/**
	 * Sets the counter to the entry function's address, or to -1 when dirty is clear, which makes
	 * runFor finish on its first step. The stack is rebuilt from empty with globals first, then
	 * the entry function's locals, two slots each; for example 3 globals and 2 locals leave top
	 * and frame base at 10.
	 */
	private void resetThread(int thread)
	{
		if (validate[thread].dirty)
		{
			threadRegs[thread * 7] = validate[thread].counts[threadRegs[thread * 7 + 1] * 3];
		}
		else
		{
			threadRegs[thread * 7] = -1;
		}
		validate[thread].lastUpdate = 0l;
		validate[thread].locked = false;
		threadRegs[thread * 7 + 2] = 0;
		threadRegs[thread * 7 + 5] = 0;
		threadRegs[thread * 7 + 3] = 0;
		growStack(thread, threadRegs[thread * 7 + 4] * 2);
		growStack(thread, validate[thread].counts[threadRegs[thread * 7 + 1] * 3 + 2] * 2);
		validate[thread].enabled = true;
	}

	/**
	 * Reads a count and then that many UTF strings; string-typed values index this table.
	 */
	private void readStrings(int thread, DataInputStream stream) throws IOException
	{
		int count = stream.readInt();
		strings[thread] = new String[count];
		for (int i = 0; i < count; i++)
		{
			strings[thread][i] = stream.readUTF();
		}
	}

	/**
	 * This computes value ^ exponent, one squared factor per half of the exponent and one more
	 * factor for an odd exponent. For example, power(2, 4) is 16, and exponent 0 gives 1.
	 */
	private static int power(int value, int exponent)
	{
		// Integer division truncates toward zero, so a negative exponent skips the loop. For -3
		// the remainder is -1, so a single factor is applied and power(5, -3) gives 5; large
		// results wrap as int arithmetic does.
		int halfExponent = exponent / 2;
		int remainder = exponent % 2;
		int step = -1;
		int result = 1;
		while (++step < halfExponent)
		{
			result *= value * value;
		}
		if (remainder != 0)
		{
			result *= value;
		}
		return result;
	}

	/**
	 * Each function record holds an entry address, a one-byte parameter count, a local count and a
	 * name. counts keeps three ints per function, so function 2's local count sits at counts[8].
	 */
	private static void readImports(int thread, DataInputStream stream) throws IOException
	{
		int count = stream.readInt();
		validate[thread].counts = new int[count * 3];
		validate[thread].labels = new String[count];
		int index = -1;
		while (++index < count)
		{
			int address = stream.readInt();
			byte paramCount = stream.readByte();
			int localCount = stream.readInt();
			validate[thread].labels[index] = stream.readUTF();
			validate[thread].counts[index * 3] = address;
			validate[thread].counts[index * 3 + 1] = paramCount;
			validate[thread].counts[index * 3 + 2] = localCount;
		}
	}

	/**
	 * Pushes a variable pair with the value in the lower slot and the type above it, the layout
	 * that slotIndex and the frame readers expect. With fewer than three free slots, error -2 is
	 * printed and nothing is pushed.
	 */
	private void pushPair(int thread, int leftVal, int rightVal)
	{
		if (threadRegs[thread * 7 + 2] + (1 + 1) >= validate[thread].codes.length)
		{
			reportError((byte) -2);
		}
		else
		{
			validate[thread].codes[threadRegs[thread * 7 + 2]] = rightVal;
			threadRegs[thread * 7 + 2]++;
			validate[thread].codes[threadRegs[thread * 7 + 2]] = leftVal;
			threadRegs[thread * 7 + 2]++;
		}
	}

	/**
	 * Reads the name table in which opcode 30 looks up event names.
	 */
	private static void readNames(int thread, DataInputStream stream) throws IOException
	{
		int count = stream.readInt();
		validate[thread].titles = new String[count];
		for (int i = 0; i < count; i++)
		{
			validate[thread].titles[i] = stream.readUTF();
		}
	}

	/**
	 * Reads the value half of the operand's variable, or the result register's value for kind 8.
	 * Any other kind returns the operand's four data bytes as an immediate.
	 */
	private int readOperandValue(int index)
	{
		int retVal;
		int type = readOperandKind(index);
		if (type == 3)
		{
			int slot = slotIndex(readRawInt(index), false);
			retVal = validate[currentThread].codes[slot];
		}
		else if (type == 4)
		{
			int slot = slotIndex(resolveRelativeTarget(index), false);
			retVal = validate[currentThread].codes[slot];
		}
		else if (type == 8)
		{
			retVal = operandSlots[currentThread][1];
		}
		else
		{
			retVal = readRawInt(index);
		}
		return retVal;
	}

	/**
	 * Returns 1 only for 0 or 1, so checkThreadActive accepts just those indices.
	 */
	private static int normalizeFlag(int i)
	{
		return i < 0 || i > 1 ? 0 : 1;
	}

	/**
	 * Builds a variable index from two shorts in the operand: an offset in the first, and in the
	 * second the index of a variable whose value is the base. Offset 2 with base 5 gives 7, while
	 * offset -2 with base 5 gives -7, a frame-relative index. A negative base prints -8 but is
	 * still used.
	 */
	private int resolveRelativeTarget(int i)
	{
		int instruction = threadRegs[currentThread * 7];
		short offset = GfxUtil.readShort(validate[currentThread].blobs[instruction], i * 5 + 2 + 1);
		int slot = slotIndex(GfxUtil.readShort(validate[currentThread].blobs[instruction], i * 5 + 2 + 3), false);
		int base = validate[currentThread].codes[slot];
		if (base < 0)
		{
			reportError((byte) -8);
		}
		if (offset < 0)
		{
			base = offset - base;
		}
		else
		{
			base = base + offset;
		}
		return base;
	}

	private String lookupName(int val)
	{
		return validate[currentThread].titles[val];
	}

	/**
	 * For kinds 3, 4 and 8, returns the stored type. For an immediate, the kind byte itself is
	 * returned, so an immediate's kind doubles as its type, 0 for integers and 2 for string
	 * indices.
	 */
	private byte readOperandType(int index)
	{
		int slot;
		int type = readOperandKind(index);
		if (type == 3)
		{
			slot = slotIndex(readRawInt(index), true);
			type = (byte) validate[currentThread].codes[slot];
		}
		else if (type == 4)
		{
			slot = slotIndex(resolveRelativeTarget(index), true);
			type = (byte) validate[currentThread].codes[slot];
		}
		else if (type == 8)
		{
			type = (byte) operandSlots[currentThread][0];
		}
		return (byte) type;
	}

	/**
	 * Returns 1 when i passes normalizeFlag and that slot is enabled, 0 otherwise.
	 */
	private byte checkThreadActive(int i)
	{
		return normalizeFlag(i) != 1 || !validate[i].enabled ? (byte) 0 : (byte) 1;
	}

	// Negative indices address the current frame, non-negative ones the globals; each variable takes two slots.
	private int slotIndex(int index, boolean leftSide)
	{
		int retVal = 0;
		if (index < 0)
		{
			if (leftSide)
			{
				// Local -1 maps its value to the frame base and its type one above. Local -2 maps
				// to frame base - 2 and frame base - 1, so each further local lies one pair lower.
				retVal = threadRegs[currentThread * 7 + 3] - (Math.abs(index + 1) * 2 - 1);
			}
			else
			{
				retVal = threadRegs[currentThread * 7 + 3] - Math.abs(index + 1) * 2;
			}
		}
		else if (leftSide)
		{
			// Global 3 maps its type to slot 6 and its value to slot 7.
			retVal = Math.abs(index) * 2;
		}
		else
		{
			retVal = Math.abs(index) * 2 + 1;
		}
		return retVal;
	}

	/**
	 * Only prints the code and the current thread; it neither throws nor stops anything, so every
	 * caller carries on after it.
	 */
	private void reportError(byte ecode)
	{
		String msg = "VM ERROR: " + ecode;
		System.out.println(msg);
		msg = "Could not run thread: " + currentThread;
		System.out.println(msg);
		System.out.println("==========================================================");
	}

	/**
	 * Type 0 yields the value. Type 2 parses the indexed string with Integer.parseInt, which
	 * throws NumberFormatException on non-numeric text. Any other type prints -7 and yields 0.
	 */
	private int readIntOperand(int operand)
	{
		int value;
		switch (readOperandType(operand))
		{
			case 0:
				value = readOperandValue(operand);
				break;
			case 2:
				value = Integer.parseInt(lookupString(readOperandValue(operand)));
				break;
			default:
				reportError((byte) -7);
				value = 0;
		}
		return value;
	}

	/**
	 * Four data bytes starting one past the operand's kind byte, decoded by GfxUtil.readInt.
	 */
	private int readRawInt(int i)
	{
		int instruction = threadRegs[currentThread * 7];
		return GfxUtil.readInt(validate[currentThread].blobs[instruction], i * 5 + 2 + 1);
	}

	/**
	 * Jumps, calls and returns set the program counter themselves; after any other opcode, runFor
	 * advances to the next instruction. An opcode with no case here does nothing.
	 */
	private void executeInstruction()
	{
		int otherValue = 0;
		byte opcode = validate[currentThread].blobs[threadRegs[currentThread * 7]][0];
		switch (opcode)
		{
			// The second operand's type and value replace the first operand's variable, so copying
			// a string variable shares its string-table index.
			case 0: // '\0'
				byte firstOperand = readOperandType(0);
				int firstValue = readOperandValue(0);
				otherValue = readOperandType(1);
				int secondValue = readOperandValue(1);
				setOperandLeft(0, otherValue);
				setOperandRight(0, secondValue);
				break;
			case 8: // '\b'
				// Increment and decrement act only on type 0; type 1 is left unchanged and other
				// types print -6.
				switch (readOperandType(0))
				{
					case 0: // '\0'
						setOperandRight(0, readIntOperand(0) + 1);
						break;
					case 1: // '\001'
						break;
					default:
						reportError((byte) -6);
				}
				break;
			case 9: // '\t'
				switch (readOperandType(0))
				{
					case 0: // '\0'
						setOperandRight(0, readIntOperand(0) - 1);
						break;
					case 1: // '\001'
						break;
					default:
						reportError((byte) -6);
				}
				break;
			// Integers add with 32-bit wraparound. For a string target, the second operand, in
			// decimal if it is an integer, is appended and the joined text replaces the target's
			// string-table entry.
			case 1: // '\001'
				firstOperand = readOperandType(0);
				firstValue = readOperandValue(0);
				switch (firstOperand)
				{
					case 0: // '\0'
						otherValue = readIntOperand(1);
						setOperandRight(0, firstValue + otherValue);
						break;
					case 1: // '\001'
						break;
					case 2: // '\002'
						String appendText = readStringOperand(1);
						String baseText = readStringOperand(0);
						String joinedText = baseText + appendText;
						setString(readOperandValue(0), joinedText);
						break;
					default:
						reportError((byte) -6);
				}
				break;
			case 2: // '\002'
				firstOperand = readOperandType(0);
				firstValue = readOperandValue(0);
				switch (firstOperand)
				{
					case 0: // '\0'
						setOperandRight(0, firstValue - readIntOperand(1));
						break;
					case 1: // '\001'
						break;
					default:
						reportError((byte) -6);
				}
				break;
			case 3: // '\003'
				firstOperand = readOperandType(0);
				firstValue = readOperandValue(0);
				switch (firstOperand)
				{
					case 0: // '\0'
						otherValue = readIntOperand(1);
						setOperandRight(0, otherValue * firstValue);
						break;
					case 1: // '\001'
						break;
					default:
						reportError((byte) -6);
				}
				break;
			case 4: // '\004'
				firstOperand = readOperandType(0);
				firstValue = readOperandValue(0);
				switch (firstOperand)
				{
					case 0: // '\0'
						// Division and remainder truncate toward zero, and a zero divisor throws
						// ArithmeticException out of runFor.
						setOperandRight(0, firstValue / readIntOperand(1));
						break;
					case 1: // '\001'
						break;
					default:
						reportError((byte) -6);
				}
				break;
			case 5: // '\005'
				firstOperand = readOperandType(0);
				firstValue = readOperandValue(0);
				switch (firstOperand)
				{
					case 0: // '\0'
						setOperandRight(0, firstValue % readIntOperand(1));
						break;
					case 1: // '\001'
					case 2: // '\002'
				}
				break;
			case 6: // '\006'
				firstOperand = readOperandType(0);
				firstValue = readOperandValue(0);
				switch (firstOperand)
				{
					case 0: // '\0'
						otherValue = readIntOperand(1);
						// Raises the first operand to the second through power, so 3 and 4 give
						// 81.
						setOperandRight(0, power(firstValue, otherValue));
						break;
					case 1: // '\001'
						break;
					default:
						reportError((byte) -6);
				}
				break;
			case 7: // '\007'
				switch (readOperandType(0))
				{
					case 0: // '\0'
						setOperandRight(0, -readIntOperand(0));
						break;
					case 1: // '\001'
						break;
					default:
						reportError((byte) -6);
				}
				break;
			// The bitwise and shift opcodes read the second operand as an integer and never check
			// the first operand's type. The result goes to its value half and its type is kept.
			case 10: // '\n'
				firstOperand = readOperandType(0);
				firstValue = readOperandValue(0);
				otherValue = readIntOperand(1);
				setOperandRight(0, otherValue & firstValue);
				break;
			case 11: // '\013'
				firstOperand = readOperandType(0);
				firstValue = readOperandValue(0);
				otherValue = readIntOperand(1);
				setOperandRight(0, otherValue | firstValue);
				break;
			case 12: // '\f'
				firstOperand = readOperandType(0);
				firstValue = readOperandValue(0);
				otherValue = readIntOperand(1);
				setOperandRight(0, otherValue ^ firstValue);
				break;
			case 13: // '\r'
				setOperandRight(0, ~readIntOperand(0));
				break;
			case 14: // '\016'
				firstOperand = readOperandType(0);
				firstValue = readOperandValue(0);
				otherValue = readIntOperand(1);
				setOperandRight(0, firstValue << otherValue);
				break;
			case 15: // '\017'
				firstOperand = readOperandType(0);
				firstValue = readOperandValue(0);
				otherValue = readIntOperand(1);
				// This is an arithmetic shift, so -8 shifted by 1 gives -4.
				setOperandRight(0, firstValue >> otherValue);
				break;
			case 16: // '\u0010'
				firstOperand = readOperandType(0);
				// The joined text replaces the target's string, so only a string target is joined
				// to; the other operand may be an integer, which joins as its digits.
				if (firstOperand != 2)
				{
					break;
				}
				firstValue = readOperandValue(0);
				String firstText = lookupString(firstValue);
				String secondText = readStringOperand(1);
				String combinedText = firstText + secondText;
				setString(firstValue, combinedText);
				break;
			// The target is an instruction index; runFor adds nothing afterwards unless the target
			// equals the current index.
			case 19: // '\023'
				firstValue = readOperandValue(0);
				threadRegs[currentThread * 7] = firstValue;
				break;
			// Conditional jumps take the compared type from the first operand only and the target
			// from the third; types other than 0 and 2 never jump. Equality compares string
			// contents, but opcodes 22 to 25 compare string lengths, so "abc" counts as greater
			// than "zz".
			case 20: // '\024'
				firstOperand = readOperandType(0);
				firstValue = readOperandValue(2);
				byte shouldJump = 0;
				switch (firstOperand)
				{
					case 0: // '\0'
						if (readIntOperand(0) == readIntOperand(1))
						{
							shouldJump = 1;
						}
						break;
					case 2: // '\002'
						if (readStringOperand(0).equals(readStringOperand(1)))
						{
							shouldJump = 1;
						}
						break;
					default:
						shouldJump = 0;
				}
				if (shouldJump != 0)
				{
					threadRegs[currentThread * 7] = firstValue;
				}
				break;
			case 21: // '\025'
				firstOperand = readOperandType(0);
				firstValue = readOperandValue(2);
				shouldJump = 0;
				switch (firstOperand)
				{
					case 0: // '\0'
						if (readIntOperand(0) != readIntOperand(1))
						{
							shouldJump = 1;
						}
						break;
					case 2: // '\002'
						if (!readStringOperand(0).equals(readStringOperand(1)))
						{
							shouldJump = 1;
						}
						break;
					default:
						shouldJump = 0;
				}
				if (shouldJump != 0)
				{
					threadRegs[currentThread * 7] = firstValue;
				}
				break;
			case 22: // '\026'
				firstOperand = readOperandType(0);
				firstValue = readOperandValue(2);
				shouldJump = 0;
				switch (firstOperand)
				{
					case 0: // '\0'
						if (readIntOperand(0) > readIntOperand(1))
						{
							shouldJump = 1;
						}
						break;
					case 1: // '\001'
					default:
						shouldJump = 0;
						break;
					case 2: // '\002'
						String leftText = readStringOperand(0);
						String rightText = readStringOperand(1);
						if (leftText.length() > rightText.length())
						{
							shouldJump = 1;
						}
						break;
				}
				if (shouldJump != 0)
				{
					threadRegs[currentThread * 7] = firstValue;
				}
				break;
			case 23: // '\027'
				firstOperand = readOperandType(0);
				firstValue = readOperandValue(2);
				shouldJump = 0;
				switch (firstOperand)
				{
					case 0: // '\0'
						if (readIntOperand(0) < readIntOperand(1))
						{
							shouldJump = 1;
						}
						break;
					case 1: // '\001'
					default:
						shouldJump = 0;
						break;
					case 2: // '\002'
						String leftText = readStringOperand(0);
						String rightText = readStringOperand(1);
						if (leftText.length() < rightText.length())
						{
							shouldJump = 1;
						}
						break;
				}
				if (shouldJump != 0)
				{
					threadRegs[currentThread * 7] = firstValue;
				}
				break;
			case 24: // '\030'
				firstOperand = readOperandType(0);
				firstValue = readOperandValue(2);
				shouldJump = 0;
				switch (firstOperand)
				{
					case 0: // '\0'
						if (readIntOperand(0) >= readIntOperand(1))
						{
							shouldJump = 1;
						}
						break;
					case 1: // '\001'
					default:
						shouldJump = 0;
						break;
					case 2: // '\002'
						String leftText = readStringOperand(0);
						String rightText = readStringOperand(1);
						if (leftText.length() >= rightText.length())
						{
							shouldJump = 1;
						}
						break;
				}
				if (shouldJump != 0)
				{
					threadRegs[currentThread * 7] = firstValue;
				}
				break;
			case 25: // '\031'
				firstOperand = readOperandType(0);
				firstValue = readOperandValue(2);
				shouldJump = 0;
				switch (firstOperand)
				{
					case 0: // '\0'
						if (readIntOperand(0) <= readIntOperand(1))
						{
							shouldJump = 1;
						}
						break;
					case 1: // '\001'
					default:
						shouldJump = 0;
						break;
					case 2: // '\002'
						String leftText = readStringOperand(0);
						String rightText = readStringOperand(1);
						if (leftText.length() <= rightText.length())
						{
							shouldJump = 1;
						}
						break;
				}
				if (shouldJump != 0)
				{
					threadRegs[currentThread * 7] = firstValue;
				}
				break;
			// Pushes operand 0's type and value as a new pair above the top.
			case 26: // '\032'
				firstOperand = readOperandType(0);
				firstValue = readOperandValue(0);
				pushPair(currentThread, firstOperand, firstValue);
				break;
			// Moves the top pair into operand 0's variable, type and value both.
			case 27: // '\033'
				popTwo(currentThread);
				setOperandLeft(0, savedOperands[currentThread][0]);
				setOperandRight(0, savedOperands[currentThread][1]);
				break;
			case 28: // '\034'
				otherValue = readOperandValue(0);
				invokeCall(currentThread, otherValue);
				break;
			// The callee's index comes off the call stack, and its local count locates the return
			// address below the locals. With 2 locals and the top at 30, the address is read from
			// slot 30 - (2*2 + 2) = 24. Then (parameters + locals + 1) pairs are removed, which
			// also takes the caller's pushed arguments.
			case 29: // '\035'
				otherValue = callStack[currentThread][--threadRegs[currentThread * 7 + 5]];
				int localCount = validate[currentThread].counts[otherValue * 3 + 2];
				int returnAddress = validate[currentThread].codes[threadRegs[currentThread * 7 + 2] - ((1 + 1) * localCount + 2)];
				threadRegs[currentThread * 7] = returnAddress;
				int frameSize = (validate[currentThread].counts[otherValue * 3 + 1] + localCount + 1) * 2;
				shrinkStack(currentThread, frameSize);
				// Leaving the outermost call ends the script: stopped ends this runFor, and
				// counter -1 makes the next runFor finish the thread.
				if (threadRegs[currentThread * 7 + 5] < 1)
				{
					stopped = true;
					threadRegs[currentThread * 7] = -1;
				}
				break;
			// The first operand's raw data indexes the name table. The first interpreter with
			// exactly that text, owned by this thread or by -1, runs it; with no match nothing
			// happens. registerEvent upper-cases interpreter texts, so only upper-case names can
			// match.
			case 30: // '\036'
				eventName = lookupName(readRawInt(0));
				for (int index = 0; index < eventCount; index++)
				{
					candidateName = interpreters[index].text;
					if (eventName.equals(candidateName))
					{
						int owner = interpreters[index].waitTicks;
						if (owner == currentThread || owner == -1)
						{
							interpreters[index].execute(currentThread);
							break;
						}
					}
				}
				break;
			// Locks the thread until now plus the raw delay in milliseconds. runFor still advances
			// past this instruction, so the script resumes at the next one once the delay has
			// passed.
			case 31: // '\037'
				if (!validate[currentThread].locked)
				{
					int delay = readRawInt(0);
					validate[currentThread].lastUpdate = nowMillis() + delay;
					validate[currentThread].locked = true;
				}
				break;
			// Clears visible, so runFor's running check ends the loop on its next pass.
			case 32: // ' '
				readOperandValue(0);
				validate[currentThread].visible = false;
				break;
		}
	}

	/**
	 * True when i is within the slot table and that slot's visible flag is set.
	 */
	public static boolean isThreadRunning(int i)
	{
		return i <= validate.length - 1 && validate[i].visible;
	}

	/**
	 * Type 0 is formatted in decimal and type 2 is looked up in the string table; other types
	 * print -7 and yield an empty string.
	 */
	private String readStringOperand(int index)
	{
		String text;
		switch (readOperandType(index))
		{
			case 0:
				text = String.valueOf(readOperandValue(index));
				break;
			case 2:
				text = lookupString(readOperandValue(index));
				break;
			default:
				reportError((byte) -7);
				text = "";
		}
		return text;
	}

	private String lookupString(int i)
	{
		return strings[currentThread][i];
	}

	/**
	 * Exact, case-sensitive search of the function names, returning the first match or -1.
	 */
	private static int indexOfSymbol(int thread, String name)
	{
		int i;
		for (i = 0; i < validate[thread].labels.length; i++)
		{
			if (name.equals(validate[thread].labels[i]))
			{
				return i;
			}
		}
		i = -1;
		return i;
	}

	/**
	 * Operand i starts at byte i*5 + 2 of the current instruction.
	 */
	private byte readOperandKind(int i)
	{
		int instruction = threadRegs[currentThread * 7];
		return validate[currentThread].blobs[instruction][i * 5 + 2];
	}

	/**
	 * Claims the first interpreter not marked busy. It stores the owner thread (-1 for any) in
	 * waitTicks, the upper-cased name, and the name's position in stepLabels as opcode. When every
	 * interpreter is busy the call does nothing.
	 */
	private void registerEvent(int waitTicks, String name)
	{
		int i = 0;
		while (i < eventCount)
		{
			if (interpreters[i].busy)
			{
				++i;
				continue;
			}
			interpreters[i].waitTicks = waitTicks;
			interpreters[i].text = name.toUpperCase();
			interpreters[i].opcode = indexOfIgnoreCase(ScriptInterpreter.stepLabels, name.toUpperCase());
			interpreters[i].busy = true;
			break;
		}
	}

	private static long nowMillis()
	{
		return System.currentTimeMillis();
	}

	/**
	 * Removes slotCount variable pairs without touching the frame base.
	 */
	public final void popStackSlots(int thread, int slotCount)
	{
		threadRegs[thread * 7 + 2] -= slotCount * 2;
	}

	/**
	 * Allocates registers for one thread (seven ints and a call stack 32 deep), fresh state and
	 * idle interpreters. It must run before loadScript, which reads validate[0].enabled; sliceMode
	 * 1 keeps runFor on the current thread.
	 */
	public final void initialize()
	{
		operandSlots = new int[1][2];
		savedOperands = new int[1][2];
		threadRegs = new int[7];
		callStack = new short[1][32];
		int i = 0;
		while (i < 1)
		{
			validate[i] = new StateData(this);
			validate[i].enabled = false;
			validate[i].visible = false;
			validate[i].dirty = false;
			validate[i].locked = false;
			++i;
		}
		i = 0;
		while (i < eventCount)
		{
			interpreters[i] = new ScriptInterpreter(host, this);
			interpreters[i].busy = false;
			interpreters[i].text = null;
			++i;
		}
		strings = new String[1][];
		sliceMode = 1;
		currentThread = 0;
	}

	/**
	 * Frees the tables of an enabled slot and disables it; a disabled slot is left as is, so a
	 * second call does nothing.
	 */
	public final void releaseThread(int i)
	{
		if (validate[i] != null && validate[i].enabled)
		{
			validate[i].codes = null;
			validate[i].enabled = false;
			validate[i].visible = false;
			validate[i].blobs = (byte[][]) null;
			strings[i] = null;
			validate[i].counts = null;
			validate[i].labels = null;
			validate[i].titles = null;
		}
	}

	/**
	 * Clears visible on an active thread so runFor stops executing it; the loaded tables stay for
	 * startThread.
	 */
	public final void stopThread(int i)
	{
		if (checkThreadActive(i) != 0)
		{
			validate[i].visible = false;
		}
	}

	/**
	 * Reads argument index of the current frame, taking its value from frameBase + 2*index and its
	 * type from one slot above; index 1 with frame base 20 reads slots 22 and 23. An index past
	 * the top prints -10 but is still read. Type 0 is formatted, type 2 is looked up, and any
	 * other type gives an empty string.
	 */
	public final String readStringResult(int thread, int index)
	{
		String text;
		int top = threadRegs[thread * 7 + 2];
		int frameBase = threadRegs[thread * 7 + 3];
		if (index > (top - frameBase) / (1 + 1))
		{
			reportError((byte) -10);
		}
		int type = validate[thread].codes[index * (1 + 1) + 1 + frameBase];
		int raw = validate[thread].codes[frameBase + index * (1 + 1)];
		switch (type)
		{
			case 0:
				text = String.valueOf(raw);
				break;
			case 2:
				text = strings[thread][raw];
				break;
			default:
				text = "";
		}
		return text;
	}

	/**
	 * Integer form of the same frame argument: a string argument is parsed with Integer.parseInt,
	 * and any other type gives 0.
	 */
	public final int readIntResult(int thread, int index)
	{
		int retVal = 0;
		int top = threadRegs[thread * 7 + 2];
		int frameBase = threadRegs[thread * 7 + 3];
		if (index > (top - frameBase) / (1 + 1))
		{
			reportError((byte) -10);
		}
		int type = validate[thread].codes[index * (1 + 1) + 1 + frameBase];
		int raw = validate[thread].codes[frameBase + index * (1 + 1)];
		switch (type)
		{
			case 0:
				retVal = raw;
				break;
			case 2:
				retVal = Integer.parseInt(strings[thread][raw]);
				break;
			default:
				retVal = 0;
		}
		return retVal;
	}

	/**
	 * Releases the slot and drops every shared table and interpreter; initialize must run again
	 * before any further use.
	 */
	public final void dispose()
	{
		int i = 0;
		while (i < 1)
		{
			if (validate[i] != null)
			{
				releaseThread(i);
				validate[i] = null;
			}
			++i;
		}
		i = 0;
		while (i < eventCount)
		{
			interpreters[i] = null;
			++i;
		}
		operandSlots = (int[][]) null;
		savedOperands = (int[][]) null;
		threadRegs = (int[]) null;
		callStack = (short[][]) null;
		strings = (String[][]) null;
	}

	/**
	 * Pops slotCount pairs and stores value with type 0 in the result register, where a following
	 * kind-8 operand reads it.
	 */
	public final void setCallResult(int thread, int slotCount, int value)
	{
		threadRegs[thread * 7 + 2] -= slotCount * 2;
		operandSlots[thread][0] = 0;
		operandSlots[thread][1] = value;
	}

	/**
	 * Sets the same lock as opcode 31 from outside; runFor skips the thread until delay
	 * milliseconds from now.
	 */
	public final void sleepThread(int i, int delay)
	{
		if (checkThreadActive(i) != 0)
		{
			validate[i].locked = true;
			validate[i].lastUpdate = nowMillis() + delay;
		}
	}

	/**
	 * Registers every step label with owner -1. Each call claims the next free interpreter, so
	 * after initialize interpreter i gets label i; once all are busy, further calls change
	 * nothing.
	 */
	public final void resetEvents()
	{
		for (int i = 0; i < eventCount; i++)
		{
			registerEvent(-1, ScriptInterpreter.stepLabels[i]);
		}
	}

	/**
	 * budgetMillis -1 runs until the script stops. Otherwise the loop ends after the first step
	 * that starts more than budgetMillis after entry, so that step still runs.
	 */
	public final void runFor(int budgetMillis)
	{
		long startTime = lastSwitchTime = nowMillis();
		stopped = false;
		long now;
		do
		{
			boolean running = false;
			int i = 0;
			while (i < 1)
			{
				// Only slot 0 is checked, so the loop ends as soon as that thread is disabled or
				// no longer visible.
				if (validate[0].enabled && validate[0].visible)
				{
					running = true;
				}
				++i;
			}
			if (!running)
			{
				break;
			}
			now = nowMillis();
			// Round-robin switch when the slice has run out or the thread stopped. The running
			// check above guarantees an enabled, visible slot, so the search ends.
			if (sliceMode == 0)
			{
				if (now > lastSwitchTime + validate[currentThread].timestamp || !validate[currentThread].visible)
				{
					do
					{
						currentThread++;
						if (currentThread >= 1)
						{
							currentThread = 0;
						}
					}
					while (!validate[currentThread].enabled || !validate[currentThread].visible);
					lastSwitchTime = now;
				}
			}
			boolean canRun;
			// A sleeping thread stays put until its wake time, and its counter does not move while
			// canRun is false.
			if (validate[currentThread].locked)
			{
				if (now >= validate[currentThread].lastUpdate)
				{
					validate[currentThread].locked = false;
					canRun = true;
				}
				else
				{
					canRun = false;
				}
			}
			else
			{
				canRun = true;
			}
			if (canRun)
			{
				int pc = threadRegs[currentThread * 7];
				// A negative counter means the script ended or never started: the thread is
				// stopped and the host notified before returning.
				if (pc < 0)
				{
					stopThread(currentThread);
					host.onScriptFinished();
					return;
				}
				executeInstruction();
				// Advances only when the instruction left the counter alone, so taken jumps, calls
				// and returns land on their target.
				if (pc == threadRegs[currentThread * 7])
				{
					threadRegs[currentThread * 7]++;
				}
			}
		}
		while ((budgetMillis == -1 || now <= budgetMillis + startTime) && !stopped);
	}

	/**
	 * Returns 5 without reading when the slot is already enabled, and 0 on success. The tables
	 * must be read in this order: header, instructions, strings, functions, names.
	 */
	public final int loadScript(String fileName, int speedOverride) throws IOException
	{
		int retVal = 0;
		int counter = 0;
		boolean foundSlot;
		while (true)
		{
			if (counter >= 1)
			{
				foundSlot = false;
				break;
			}
			if (!validate[counter].enabled)
			{
				foundSlot = true;
				break;
			}
			counter++;
		}
		if (!foundSlot)
		{
			retVal = 5;
		}
		else
		{
			// A read error closes the file and reaches the caller, so a truncated file leaves the
			// slot disabled instead of running partially filled tables.
			DataInputStream fileStream = new DataInputStream(MIDPHelper.b(fileName.getClass(), fileName));
			try
			{
				readHeader(0, fileStream, speedOverride);
				readInstructions(0, fileStream);
				readStrings(0, fileStream);
				readImports(0, fileStream);
				readNames(0, fileStream);
			}
			catch (Exception e)
			{
				fileStream.close();
				throw e;
			}
			fileStream.close();

			// The slot is marked loaded and running only after every table is read; resetThread
			// then places the counter and builds the stack.
			validate[0].enabled = true;
			validate[0].visible = true;
			resetThread(0);
		}
		return retVal;
	}

	/**
	 * Resumes an active thread, makes it current and restarts its time slice.
	 */
	public final void startThread(int i)
	{
		if (checkThreadActive(i) != 0)
		{
			validate[i].visible = true;
			currentThread = i;
			lastSwitchTime = nowMillis();
		}
	}

	/**
	 * Calls the function whose name equals the upper-cased name, as opcode 28 would, and ignores
	 * an unknown name. The pushed return address is the thread's current counter plus one.
	 */
	public final void fireEvent(int i, String name)
	{
		if (checkThreadActive(i) != 0)
		{
			int index = indexOfSymbol(i, name.toUpperCase());
			if (index != -1)
			{
				invokeCall(i, index);
			}
		}
	}

	/**
	 * Notified through onScriptFinished when runFor meets a negative counter.
	 */
	public Game host;

	/**
	 * Pair removed by popTwo, with the type in [0] and the value in [1].
	 */
	private int[][] savedOperands;

	// Seven registers per thread: program counter, entry function, stack top, frame base,
	// global count, call depth and time slice.
	private int[] threadRegs;

	/**
	 * Function indices of active calls per thread, 32 deep, indexed by the call depth register.
	 */
	private short[][] callStack;

	/**
	 * Result register per thread, read and written by kind-8 operands, with the type in [0] and
	 * the value in [1].
	 */
	private int[][] operandSlots;

	/**
	 * Scratch fields for opcode 30's name comparison.
	 */
	private String eventName;

	private String candidateName;

	/**
	 * Creates the one-slot state table and the interpreter table when the class loads; initialize
	 * fills them.
	 */
	static
	{
		validate = new StateData[1];
		interpreters = new ScriptInterpreter[eventCount];
	}
}
