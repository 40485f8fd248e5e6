/*
 * Two values, START and END, visible only inside this file.
 */
package com.drarevo.app.ui.campaign

private enum class PickerTarget { START, END }
