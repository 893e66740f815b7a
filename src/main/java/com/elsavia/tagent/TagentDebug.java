/*
 * A single static flag read by LogUtil on every call, so toggling it takes effect at once.
 */
package com.elsavia.tagent;

/**
 * 调试开关：打开后输出日志并记录监控数据，默认关闭。
 */
public final class TagentDebug {

    public static boolean enabled = false;

    private TagentDebug() {
    }
}
