/*
 * Stand-in for the Baidu mobile statistics SDK's SendStrategyEnum (the analytics SDK, which no
 * package registry serves). Only the strategy the app passes; the stand-in sends nothing.
 */
package com.baidu.mobstat;

public enum SendStrategyEnum {
    SET_TIME_INTERVAL
}
