/*
 * Maps a composite score onto four ordered levels and can cap a level at a given order.
 */
package com.evvoro.engine

import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import com.evvoro.R

/**
 * 风险等级：SAFE / LOW / MID / HIGH，各自对应标签与颜色资源，order 用于比较高低。
 */
enum class RiskLevel(@StringRes val labelRes: Int, @ColorRes val colorRes: Int, val order: Int) {
    SAFE(R.string.risk_safe, R.color.risk_safe, 0),
    LOW(R.string.risk_low, R.color.risk_low, 1),
    MID(R.string.risk_mid, R.color.risk_mid, 2),
    HIGH(R.string.risk_high, R.color.risk_high, 3);

    companion object {
        /** 从复合风险分映射到等级（0..1）。*/
        fun fromScore(composite: Float): RiskLevel = when {
            // Upper bounds are exclusive: 0.45 gives MID, scores below 0 give SAFE, and scores
            // above 1 or NaN fall to HIGH.
            composite < 0.20f -> SAFE
            composite < 0.45f -> LOW
            composite < 0.72f -> MID
            else -> HIGH
        }

        /** 将等级限制在 maxOrder 以内：超过时返回 order 等于 maxOrder 的等级。*/
        fun cappedByOrder(level: RiskLevel, maxOrder: Int): RiskLevel {
            if (level.order <= maxOrder) return level
            // For example, HIGH capped at 2 gives MID. A maxOrder below 0 makes first throw, since
            // no level has that order.
            return values().first { it.order == maxOrder }
        }
    }
}
