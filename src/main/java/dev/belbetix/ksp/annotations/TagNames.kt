package dev.belbetix.ksp.annotations

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

/**
 * Annotation that can be used to mark class property to be collection of components tags names
 *
 * @param locator Locator for the component
 * @param cacheLookup Defines if native web driver should persist cash after it was find
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.SOURCE)
annotation class TagNames(
    val locator: String = "",
    val cacheLookup: Boolean = true,
)
