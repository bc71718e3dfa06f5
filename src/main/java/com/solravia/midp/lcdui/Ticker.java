package com.solravia.midp.lcdui;

/** 滚动指示器。A screen keeps its ticker; this device shows none. */
public class Ticker {
}
