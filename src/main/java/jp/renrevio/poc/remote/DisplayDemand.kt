/*
 * Levels of display demand that DisplayDemandPolicy assigns to each device.
 */
package jp.renrevio.poc.remote

enum class DisplayDemand { ACTIVE, PREVIEW, HIDDEN }
