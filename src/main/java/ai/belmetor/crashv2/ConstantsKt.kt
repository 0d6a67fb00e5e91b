/*
 * Declares a top-level log area constant, exposed to Java as ConstantsKt.
 */
@file:JvmName("ConstantsKt")

package ai.belmetor.crashv2

const val LOG_AREA = "crashes"
