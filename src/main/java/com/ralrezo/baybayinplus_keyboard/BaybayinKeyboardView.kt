/*
 * Gives the keyboard its own view type on top of the platform KeyboardView.
 */
package com.ralrezo.baybayinplus_keyboard

import android.content.Context
import android.inputmethodservice.KeyboardView
import android.util.AttributeSet

class BaybayinKeyboardView(context: Context, attrs: AttributeSet?) : KeyboardView(context, attrs)
