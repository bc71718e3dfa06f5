package com.solravia.midp.game;

import com.solravia.midp.lcdui.GameCanvas;

/**
 * 带按键状态的游戏画布（MIDP的GameCanvas）。Display reports each press and release; getKeyStates()
 * gives the bits 1 << gameAction of the keys held now or pressed since the last call.
 */
public abstract class KeyedGameCanvas extends GameCanvas {

    /** 按住的键 */
    private int keyStates;

    /** 上次读取后按下过的键 */
    private int latchedStates;

    @Override
    public int getType() {
        return GAMECANVAS;
    }

    /** state: 0 按下, 1 释放 */
    public void updateKeyState(int state, int keyCode) {
        int action = getGameAction(keyCode);
        if (action == 0) {
            return;
        }
        synchronized (this) {
            if (state == 0) {
                keyStates |= 1 << action;
                latchedStates |= 1 << action;
            } else {
                keyStates &= ~(1 << action);
            }
        }
    }

    public synchronized int getKeyStates() {
        int states = keyStates | latchedStates;
        latchedStates = 0;
        return states;
    }
}
