import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * ScriptVm runs scripts in the .XSE layout (built here, loaded from the class path as the game
 * loads its own): arithmetic, jumps, calls with parameters and locals, and the natives the shipped
 * scripts use, with their arguments pushed in order and popped by the native.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptVmTest {

    private static final int MOV = 0, ADD = 1, SUB = 2, MUL = 3, DIV = 4, MOD = 5, POW = 6, NEG = 7,
        INC = 8, DEC = 9, AND = 10, OR = 11, XOR = 12, SHL = 14, SHR = 15, STRCAT = 16, JMP = 19,
        JEQ = 20, JNE = 21, JGT = 22, JLT = 23, JGE = 24, JLE = 25, PUSH = 26, CALL = 28, RET = 29,
        NATIVE = 30;

    private ScriptVm vm;

    /** A script: instructions, strings, functions (the first, MAIN, only ends) and natives. */
    private static final class Xse {
        final List<byte[]> code = new ArrayList<>();
        final List<String> strings = new ArrayList<>();
        final List<Object[]> funcs = new ArrayList<>();
        final List<String> names = new ArrayList<>();

        Xse() {
            func("MAIN", 0, 0);
            op(JMP, imm(-1));
        }

        int here() {
            return code.size();
        }

        void func(String label, int params, int locals) {
            funcs.add(new Object[] {here(), params, locals, label});
        }

        /** Operands as {kind, payload}; returns the instruction's index. */
        int op(int opcode, int[]... operands) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            try {
                out.writeShort(opcode);
                out.writeByte(operands.length);
                for (int[] operand : operands) {
                    out.writeByte(operand[0]);
                    out.writeInt(operand[1]);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            code.add(bytes.toByteArray());
            return code.size() - 1;
        }

        int[] str(String text) {
            if (!strings.contains(text)) {
                strings.add(text);
            }
            return new int[] {2, strings.indexOf(text)};
        }

        void call(String name, Object... args) {
            for (Object arg : args) {
                op(PUSH, arg instanceof String ? str((String) arg) : imm((Integer) arg));
            }
            if (!names.contains(name)) {
                names.add(name);
            }
            op(NATIVE, imm(names.indexOf(name)));
        }

        byte[] bytes(int globals) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF("XSE0");
            out.write(new byte[] {0, 8});
            out.writeInt(0);
            out.writeInt(globals);
            out.writeByte(1);
            out.writeInt(0);
            out.writeByte(1);
            out.writeInt(20);
            out.writeInt(code.size());
            for (byte[] instruction : code) {
                out.write(instruction);
            }
            out.writeInt(strings.size());
            for (String text : strings) {
                out.writeUTF(text);
            }
            out.writeInt(funcs.size());
            for (Object[] f : funcs) {
                out.writeInt((Integer) f[0]);
                out.writeByte((Integer) f[1]);
                out.writeInt((Integer) f[2]);
                out.writeUTF((String) f[3]);
            }
            out.writeInt(names.size());
            for (String name : names) {
                out.writeUTF(name);
            }
            return bytes.toByteArray();
        }
    }

    private static int[] imm(int value) {
        return new int[] {0, value};
    }

    private static int[] var(int index) {
        return new int[] {3, index};
    }

    private static final int[] RESULT = {8, 0};

    @Before
    public void newVm() {
        vm = new ScriptVm(null);
        vm.initialize();
        vm.resetEvents();
        Game.player = new GameSession();
    }

    /** Loads the script from the class path as Game.loadScript does, then fires its event E01. */
    private void run(Xse script, int globals) throws IOException {
        File file = new File("target/test-classes/VMTEST.XSE");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(script.bytes(globals));
        }
        assertEquals(0, vm.loadScript("/VMTEST.XSE", 0));
        vm.stopThread(0);
        vm.startThread(0);
        vm.fireEvent(0, "e01");
        vm.runFor(-1);
    }

    private static void letGo() {
        try {
            java.lang.reflect.Field level = Game.class.getDeclaredField("menuState");
            level.setAccessible(true);
            level.setInt(null, 0);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int global(int index) {
        return ScriptVm.validate[0].codes[index * 2 + 1];
    }

    @Test
    public void arithmeticOnIntegersAndStrings() throws IOException {
        Xse x = new Xse();
        x.func("E01", 0, 0);
        x.op(MOV, var(0), imm(7));
        x.op(ADD, var(0), imm(5));
        x.op(MUL, var(0), imm(3));
        x.op(SUB, var(0), imm(6));
        x.op(DIV, var(0), imm(5));
        x.op(MOD, var(0), imm(4));
        x.op(MOV, var(1), imm(12));
        x.op(AND, var(1), imm(10));
        x.op(OR, var(1), imm(3));
        x.op(XOR, var(1), imm(6));
        x.op(SHL, var(1), imm(2));
        x.op(SHR, var(1), imm(1));
        x.op(NEG, var(1));
        x.op(INC, var(1));
        x.op(DEC, var(1));
        x.op(DEC, var(1));
        // An integer operand may be a numeric string.
        x.op(MOV, var(2), imm(5));
        x.op(ADD, var(2), x.str("12"));
        x.op(MOV, var(3), x.str("赵"));
        x.op(STRCAT, var(3), x.str("云"));
        // an integer joins as its digits; add appends a string after the target's
        x.op(STRCAT, var(3), imm(2));
        x.op(MOV, var(4), x.str("关"));
        x.op(ADD, var(4), x.str("羽"));
        x.op(MOV, var(5), imm(3));
        x.op(POW, var(5), imm(4));
        x.op(MOV, var(6), imm(7));
        x.op(POW, var(6), imm(0));
        x.op(RET);
        run(x, 7);

        assertEquals(((7 + 5) * 3 - 6) / 5 % 4, global(0));
        assertEquals(-((((12 & 10) | 3) ^ 6) << 2 >> 1) - 1, global(1));
        assertEquals(17, global(2));
        assertEquals("赵云2", vm.strings[0][global(3)]);
        assertEquals("关羽", vm.strings[0][global(4)]);
        assertEquals(81, global(5));
        assertEquals(1, global(6));
    }

    @Test
    public void jumpsLoopAndBranchOnEachComparison() throws IOException {
        Xse x = new Xse();
        x.func("E01", 0, 0);
        // sum 1..5 in global 0, counting in global 1
        x.op(MOV, var(1), imm(1));
        int loop = x.op(ADD, var(0), var(1));
        x.op(INC, var(1));
        x.op(JLE, var(1), imm(5), imm(loop));
        // an unconditional jump over one instruction
        x.op(JMP, imm(x.here() + 2));
        x.op(MOV, var(2), imm(99));
        // globals 3..8: 1 where JEQ, JNE, JGT, JLT, JGE, JLE take 3 against 4
        for (int j = JEQ; j <= JLE; j++) {
            int branch = x.here();
            x.op(j, imm(3), imm(4), imm(branch + 2));
            x.op(JMP, imm(branch + 3));
            x.op(MOV, var(3 + j - JEQ), imm(1));
        }
        // strings compare by content for equality
        x.op(JEQ, x.str("刘备"), x.str("刘备"), imm(x.here() + 2));
        x.op(JMP, imm(x.here() + 2));
        x.op(MOV, var(9), imm(1));
        x.op(RET);
        run(x, 10);

        assertEquals(15, global(0));
        assertEquals(0, global(2));
        int[] taken = {0, 1, 0, 1, 0, 1};
        for (int i = 0; i < taken.length; i++) {
            assertEquals("comparison " + i, taken[i], global(3 + i));
        }
        assertEquals(1, global(9));
    }

    @Test
    public void callsPassParametersKeepLocalsAndReturn() throws IOException {
        Xse x = new Xse();
        x.func("E01", 0, 0);
        x.op(PUSH, imm(6));
        x.op(CALL, imm(2));
        x.op(MOV, var(1), imm(1));
        x.op(RET);
        // function 2 (one parameter, one local): global 0 = p * p + 1, then a nested call
        x.func("SQUARE", 1, 1);
        x.op(MOV, var(-2), var(-4));
        x.op(MUL, var(-2), var(-4));
        x.op(INC, var(-2));
        x.op(MOV, var(0), var(-2));
        x.op(CALL, imm(3));
        x.op(MOV, var(3), var(-4));
        x.op(RET);
        // function 3: counts its calls in global 2
        x.func("COUNT", 0, 0);
        x.op(INC, var(2));
        x.op(RET);
        run(x, 4);

        assertEquals(37, global(0));
        assertEquals(1, global(1));
        assertEquals(1, global(2));
        // the parameter is still there after the nested call returned
        assertEquals(6, global(3));
        assertTrue(vm.stopped);
    }

    @Test
    public void nativesTakeTheirArgumentsInOrderAndPopThem() throws IOException {
        GameSession.currentIndex = 1;
        Game.frozen = false;
        int gold = Game.player.gold;
        Xse x = new Xse();
        x.func("E01", 0, 0);
        x.call("H02");
        x.op(MOV, var(0), RESULT);
        x.call("H03", 1000, "你好");
        x.call("H02");
        x.op(MOV, var(1), RESULT);
        // the task: given, then its script waits on the task's box
        x.call("H07", "讨伐山贼", "讨伐三名山贼。", 1);
        x.call("H16", 0, 1, 2, 0, 3);
        x.call("H17");
        x.op(MOV, var(2), RESULT);
        x.call("H18", 1, 2, 0, 300, 1, 40);
        x.call("H29", 7);
        x.call("H05");
        x.op(MOV, var(3), RESULT);
        x.op(RET);
        run(x, 4);

        // H02 read 1 with no box, then 0 while H03's box shows its line.
        assertEquals(1, global(0));
        assertEquals(0, global(1));
        assertEquals(2, UiKit.mode);
        // H07 gave the task and stopped the thread under its box, which waits for a key (level 3).
        assertFalse(ScriptVm.isThreadRunning(0));
        assertEquals(1, Game.player.questCount);
        Trail task = Game.player.quests[0];
        assertEquals(1, task.index);
        assertEquals("讨伐山贼", task.name);
        assertEquals("讨伐三名山贼。", Game.player.statusText);
        assertEquals("讨伐山贼", Game.messageQueue.elementAt(1));

        // A key lets the box go (Game.updateAnimationProgress) and the script goes on.
        letGo();
        vm.startThread(0);
        vm.runFor(-1);
        // H16's goal (type 2, 3 of them, no notice), H17 (not done), then H18 stops again.
        assertEquals(2, task.keys[0]);
        assertEquals(0, task.extraKeys[0]);
        assertEquals(3, task.values[0]);
        assertEquals(0, global(2));
        assertEquals(gold + 300, Game.player.gold);
        assertTrue(Game.player.totalExp > 0);
        assertEquals("金钱  +300", Game.messageQueue.elementAt(1));
        assertFalse(ScriptVm.isThreadRunning(0));

        vm.startThread(0);
        vm.runFor(-1);
        // H29 marks stage 7's event done; H05 reads the current stage.
        assertTrue(Game.player.bagIndexOf(GameSession.offsetId(7)) >= 0);
        assertEquals(1, global(3));
        assertTrue(vm.stopped);
    }
}
