/*
 * Robolectric tests drive BayPlusInputMethodService the way a host would: they create the service,
 * take its input view (a LinearLayout whose first child is the keyboard view and whose second is
 * the ad view) and bind an EditText through startInput. Each test then taps key codes and checks
 * the field's text and the labels of the first five keys, which serve as the suggestion row. JUnit
 * builds a new test instance per test, so every test gets a fresh service, view and field. The
 * picker flag lives in the companion and outlives a test, so a test that reads it must reset it
 * first.
 */
package com.ralrezo.baybayinplus_keyboard

import android.inputmethodservice.KeyboardView
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BayPlusInputMethodServiceTest.PickerShadow::class])
class BayPlusInputMethodServiceTest {
    /**
     * Replaces the manager's picker call so a test can see that the service asked for it, with no
     * picker really shown.
     */
    @Implements(InputMethodManager::class)
    class PickerShadow {
        @Implementation
        fun showInputMethodPicker() {
            pickerShown = true
        }
    }

    companion object {
        var pickerShown = false
        /**
         * Labels of a suggestion row that has nothing to offer.
         */
        val emptyRow = List(5) { "" }
        /**
         * Expected labels of keys 5 to 24 while the pad is in Baybayin mode, in key order.
         */
        val baybayinLetters = listOf("\u170F\u031F", "\u1701", "\u1707\u0335", "\u1706\u031F", "\u170C\u031F",
            "\u1702\u0329", "\u1701\u030D", "\u1702", "\u1709\u031F", "\u1700", "\u1710\u031F", "\u1707\u031F",
            "\u1704\u031F", "\u1711\u031F", "\u1703\u031F", "\u170E\u031F", "\u170A\u031F", "\u1708\u031F",
            "\u170B\u031F", "\u1705\u031F")
    }

    private val service = Robolectric.setupService(BayPlusInputMethodService::class.java)
    private val holder = service.onCreateInputView() as LinearLayout
    private val view = holder.getChildAt(0) as KeyboardView
    private val field = EditText(service)

    /**
     * Without this call the service has no editor, and taps leave the labels unchanged.
     */
    private fun bind() {
        val info = EditorInfo()
        (service.onCreateInputMethodInterface() as InputMethod).startInput(field.onCreateInputConnection(info), info)
    }

    /**
     * Each tap runs press, key and release in that order, the same order a KeyboardView reports to
     * its listener.
     */
    private fun tap(vararg codes: Int) = codes.forEach {
        service.onPress(it)
        service.onKey(it, intArrayOf(it))
        service.onRelease(it)
    }

    /**
     * Labels come in layout order; a null label becomes an empty string so blank slots compare
     * equal to emptyRow.
     */
    private fun labels(range: IntRange) = view.keyboard.keys.slice(range).map { it.label?.toString() ?: "" }

    private fun text() = field.text.toString()

    @Test
    fun opensWithTheBaybayinPadAboveTheAdPlaceholder() {
        assertTrue(view is BaybayinKeyboardView)
        assertTrue(holder.getChildAt(1) is AdView)
        // Keys 0 to 4 carry codes 0 to 4, so tapping code 2 picks the third suggestion.
        assertEquals(listOf(0, 1, 2, 3, 4, 10, 11, 18, 12, 13, 14, 15, 16, 17, 20, 21, 22, 23, 24, 25, 26,
            30, 31, 32, 33, 35, 43, 40, 41, 34, 42), view.keyboard.keys.map { it.codes[0] })
        assertEquals(emptyRow, labels(0..4))
        assertEquals(baybayinLetters, labels(5..24))
        assertEquals("abakada", labels(27..27)[0])
    }

    @Test
    fun baybayinConsonantPreviewsThenSuggestionsMarkIt() {
        bind()
        // Code 25 sits at index 19, so it types that key's label as a preview and fills the row
        // with five choices.
        tap(25)
        assertEquals("\u1703\u031F", text())
        assertEquals(listOf("\u1703", "\u1703\u0304", "\u1703\u030a", "\u1703\u0325", "\u1703\u0331"), labels(0..4))
        tap(2)
        assertEquals("\u1703\u030a", text())
        tap(0)
        assertEquals("\u1703\u030a\u1703", text())
        tap(20)
        assertEquals("\u1703\u030a\u1703\u1700", text())
        assertEquals(emptyRow, labels(0..4))
        // With an empty row, a suggestion code types nothing.
        tap(2)
        assertEquals("\u1703\u030a\u1703\u1700", text())
    }

    @Test
    fun baybayinLetterRSuggestionReplacesOnlyItsPreview() {
        bind()
        // The typed preview gets a mark that its key label lacks, and picking a suggestion
        // replaces only that preview, not the earlier "|".
        tap(41, 18)
        assertEquals("|\u1707\u0335\u031F", text())
        tap(0)
        assertEquals("|\u1707\u0335", text())
    }

    @Test
    fun baybayinPunctuationAndDeleteClearTheRow() {
        bind()
        tap(25, 41)
        assertEquals("\u1703\u031F|", text())
        assertEquals(emptyRow, labels(0..4))
        tap(2)
        assertEquals("\u1703\u031F|", text())
        tap(34, 42, 35)
        assertEquals("\u1703\u031F|||\r", text())
    }

    @Test
    fun typingInsideTextKeepsTheCursorAfterEachInsertion() {
        field.setText("xy")
        // The cursor starts between "x" and "y", and it must stay just before "y" after all the
        // taps.
        field.setSelection(1)
        bind()
        tap(41, 18, 2, 20, 40, 33, 0, 42)
        assertEquals("x|\u1707\u0335\u030a\u1700nga\r\ny", text())
        assertEquals(text().length - 1, field.selectionStart)
    }

    @Test
    fun abakadaKeySwitchesEveryLetterLabelBothWays() {
        bind()
        tap(40)
        assertEquals("w e r t y u i o p a s d g h k l b n m ng".split(" "), labels(5..24))
        assertEquals("\u1700\u170A\u1703", labels(27..27)[0])
        tap(40)
        assertEquals(baybayinLetters, labels(5..24))
        assertEquals("abakada", labels(27..27)[0])
    }

    @Test
    fun abakadaTypesLettersSyllablesVowelsAndPunctuation() {
        bind()
        tap(40, 25)
        assertEquals("k", text())
        assertEquals(listOf("ka", "ke", "ki", "ko", "ku"), labels(0..4))
        tap(2)
        assertEquals("ki", text())
        tap(0, 11)
        assertEquals("kikae", text())
        assertEquals(emptyRow, labels(0..4))
        tap(41, 34, 42, 35)
        assertEquals("kikae .\r", text())
    }

    @Test
    fun switchInputKeyAsksForThePickerAndTypesNothing() {
        pickerShown = false
        bind()
        // Code 43 is the key at index 26.
        tap(43)
        assertTrue(pickerShown)
        assertEquals("", text())
    }

    @Test
    fun previewsAreOnWhenMadeAndOffFromTheFirstPress() {
        assertTrue(view.isPreviewEnabled)
        // A single press turns previews off.
        service.onPress(25)
        assertFalse(view.isPreviewEnabled)
    }

    @Test
    fun withNoEditorAKeyChangesNothing() {
        // No bind, so there is no editor.
        tap(25)
        assertEquals(emptyRow, labels(0..4))
    }
}
