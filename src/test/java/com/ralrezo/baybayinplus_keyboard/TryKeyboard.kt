package com.ralrezo.baybayinplus_keyboard

import android.inputmethodservice.KeyboardView
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start: does only the host's part. Creates the keyboard service, takes its input view, binds
 * it to an editor's field, taps the key codes given in -Dkeys and prints the field and the
 * suggestion row. Run it with: mvn -q test -Dtest=TryKeyboard -Dkeys="25 2 41"
 */
@RunWith(RobolectricTestRunner::class)
class TryKeyboard {
    @Test
    fun tryKeys() {
        val service = Robolectric.setupService(BayPlusInputMethodService::class.java)
        val keyboardView = (service.onCreateInputView() as ViewGroup).getChildAt(0) as KeyboardView
        val field = EditText(service)
        val editorInfo = EditorInfo()
        (service.onCreateInputMethodInterface() as InputMethod).startInput(field.onCreateInputConnection(editorInfo), editorInfo)
        for (code in System.getProperty("keys", "").split(" ").filter { it.isNotBlank() }.map { it.toInt() }) {
            service.onPress(code)
            service.onKey(code, intArrayOf(code))
            service.onRelease(code)
        }
        println()
        println("text: " + field.text)
        println("suggestions: " + keyboardView.keyboard.keys.take(5).map { it.label })
    }
}
