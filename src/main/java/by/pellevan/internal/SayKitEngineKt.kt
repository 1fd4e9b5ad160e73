/*
 * Single engine instance, built on first access under lazy's default synchronization.
 */
@file:JvmName("SayKitEngineKt")

package by.pellevan.internal

internal val sayKitEngine by lazy { SayKitEngineImpl() }
