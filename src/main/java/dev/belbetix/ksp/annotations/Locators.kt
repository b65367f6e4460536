/*
 * Declares a parameterless marker annotation that applies only to classes.
 */
package dev.belbetix.ksp.annotations

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

/**
 * Source retention keeps it out of compiled output, so only source processing sees it.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.SOURCE)
annotation class Locators
