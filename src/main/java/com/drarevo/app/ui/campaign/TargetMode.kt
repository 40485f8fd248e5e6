/*
 * Enumerates the three target modes: ALL, KEYWORD and MANUAL.
 */
package com.drarevo.app.ui.campaign

enum class TargetMode { ALL, KEYWORD, MANUAL }
