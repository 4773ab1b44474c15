/*
 * Turns key taps from a Baybayin keypad into text, writing either Baybayin characters or Latin
 * letters depending on a mode flag that the layout toggle key flips. onKey sends each tap to one
 * of two handlers. A consonant tap writes a preview and fills the first five keys with
 * vowel-marked variants. A tap on one of those keys swaps the preview for the chosen form, or
 * appends it. The handlers share baseKey, finalKey and lastKey, and the keyboard and keyboardView
 * fields, which only exist after onCreateInputView has run.
 */
package com.ralrezo.baybayinplus_keyboard

import android.content.Context
import android.inputmethodservice.InputMethodService
import android.inputmethodservice.Keyboard
import android.inputmethodservice.KeyboardView
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds

class BayPlusInputMethodService : InputMethodService(), KeyboardView.OnKeyboardActionListener {
    private lateinit var keyboardView: BaybayinKeyboardView

    private lateinit var keyboard: Keyboard
    /**
     * Key codes that the handlers compare against each tap's primaryCode. The letter codes for a,
     * i, o, e and u also appear in both key maps, but the handlers test for vowels before they
     * look a code up, so these codes never reach the map lookup.
     */
    private val DeleteCode = 35
    private val AbakadaCode = 40
    private val SpaceCode = 41
    private val EnterCode = 42
    private val SwitchInputCode = 43
    private val PeriodCode = 34
    /**
     * Codes from 0 to this value count as taps on the suggestion row, and the handlers pass them
     * on as the suggestion order. Only orders 0 to 4 change the text; for 5 to 9 the base comes
     * back unchanged.
     */
    private val FirstRowMax = 9
    private val LetterACode = 20
    private val LetterICode = 15
    private val LetterOCode = 16
    private val LetterECode = 11
    private val LetterUCode = 14
    /**
     * Marks that suggestKey appends to a Baybayin consonant for orders 1 to 4. The same marks are
     * used to build the labels of suggestion keys 1 to 4.
     */
    private val SuffixE = "\u0304"
    private val SuffixO = "\u0325"
    private val SuffixI = "\u030a"
    private val SuffixU = "\u0331"
    /**
     * Two characters long. This is why the Baybayin handler deletes 3 characters instead of 2 when
     * it replaces this consonant's preview.
     */
    private val BayLetterR = "\u1707\u0335"
    /**
     * Baybayin output for each letter key code, searched in order until the first match. Code 0
     * maps to an empty string, and its tap is handled apart when lastKey holds text.
     */
    private val baybayKeyMap: Array<Pair<Int, String>> = arrayOf(
        Pair(0, ""),
        Pair(10, "\u170F"),
        Pair(11, "\u1701"),
        Pair(12, "\u1706"),
        Pair(13, "\u170C"),
        Pair(14, "\u1702\u0329"),
        Pair(15, "\u1701\u030D"),
        Pair(16, "\u1702"),
        Pair(17, "\u1709"),
        Pair(18, BayLetterR),
        Pair(20, "\u1700"),
        Pair(21, "\u1710"),
        Pair(22, "\u1707"),
        Pair(23, "\u1704"),
        Pair(24, "\u1711"),
        Pair(25, "\u1703"),
        Pair(26, "\u170E"),
        Pair(30, "\u170A"),
        Pair(31, "\u1708"),
        Pair(32, "\u170B"),
        Pair(33, "\u1705")
    )

    /**
     * Latin output for the same letter codes in the other mode. The value for 33 has two
     * characters, and the normal handler deletes baseKey.length characters to cover this.
     */
    private val abakadaMap: Array<Pair<Int, String>> = arrayOf(
        Pair(10, "w"),
        Pair(11, "e"),
        Pair(12, "t"),
        Pair(13, "y"),
        Pair(14, "u"),
        Pair(15, "i"),
        Pair(16, "o"),
        Pair(17, "p"),
        Pair(18, "r"),
        Pair(20, "a"),
        Pair(21, "s"),
        Pair(22, "d"),
        Pair(23, "g"),
        Pair(24, "h"),
        Pair(25, "k"),
        Pair(26, "l"),
        Pair(30, "b"),
        Pair(31, "n"),
        Pair(32, "m"),
        Pair(33, "ng")
    )
    /**
     * The consonant most recently written as a preview. clearSuggestion empties it, and the
     * suggestion functions build their results from it.
     */
    private var baseKey:String = ""
    /**
     * Text waiting to be committed by a later letter tap. Each path shown either commits it or
     * resets it to empty.
     */
    private var lastKey:String = ""
    /**
     * Empty right after a consonant tap, which means the preview is still in the text and must be
     * deleted. After a suggestion tap it is set back to baseKey, so the next suggestion tap
     * appends instead of deleting.
     */
    private var finalKey:String = ""
    private lateinit var keyboard_holder: LinearLayout
    /**
     * True means taps write Baybayin. updateLayout flips this flag and the key labels together.
     */
    private var isInBaybayinMode = true
    lateinit var mAdView : AdView

    override fun onCreate() {
        super.onCreate()
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000")
    }

    override fun onCreateInputView(): View {
        // The holder layout contains the ad view. The keyboard view is added to it as child 0, so
        // it comes before the ad.
        keyboard_holder = layoutInflater.inflate(R.layout.keyboard_holder_view, null) as LinearLayout
        keyboardView = layoutInflater.inflate(R.layout.keyboard_view, null) as BaybayinKeyboardView
        // Labels are later set by index into keyboard.keys, so those indexes depend on the order
        // of keys in this XML.
        keyboard = Keyboard(this, R.xml.baybayin_pad)
        keyboardView.isPreviewEnabled = true
        keyboardView.keyboard = keyboard
        keyboardView.setOnKeyboardActionListener(this)
        mAdView = keyboard_holder.findViewById<AdView>(R.id.adView);
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest);
        keyboard_holder.addView(keyboardView,0)
        return keyboard_holder
    }

    override fun onPress(keycode: Int) {
        // Previews stay off while a key is held, even though onCreateInputView turns them on.
        keyboardView.isPreviewEnabled = false
    }

    override fun onRelease(primaryCode: Int) {
        keyboardView.isPreviewEnabled = false
    }

    override fun onKey(primaryCode: Int, keyCodes: IntArray?) {
        // Taps that arrive with no input connection are dropped, and no state changes.
        val ic = currentInputConnection
        if (ic != null) {
            if(!isInBaybayinMode){
                handleOnKeyNormal(primaryCode, keyCodes)
            }else{
                handleOnKeyBaybayin(primaryCode, keyCodes)
            }
        }
    }
    /**
     * Empties suggestion keys 0 to 4 and forgets the pending consonant. finalKey is not reset, so
     * it can still steer the next suggestion tap.
     */
    private fun clearSuggestion(){
        baseKey = ""
        lastKey = ""
        keyboard.keys[0].label = ""
        keyboard.keys[1].label = ""
        keyboard.keys[2].label = ""
        keyboard.keys[3].label = ""
        keyboard.keys[4].label = ""
        keyboardView.invalidateAllKeys()
    }

    // Adds the vowel mark of the chosen suggestion key to a consonant; vowels stay as they are
    private fun suggestKey(base:String, order:Int ): String {
        var suggested = base
        // Bases in this list are returned unchanged, whatever the order.
        if(suggested == "\u1700"
            || suggested == "\u1702\u0329" + SuffixO
            || suggested == "\u1702"
            || suggested == "\u1701\u030D"
            || suggested == "\u1701"
        ){

        }else{
            when(order){
                0-> {

                }
                1->{
                    suggested = base + SuffixE
                }
                2->{
                    suggested = base + SuffixI
                }
                3->{
                    suggested = base + SuffixO
                }
                4->{
                    suggested = base + SuffixU
                }
            }
        }
        return suggested
    }

    /**
     * Same scheme as suggestKey for Latin letters, except that order 0 appends "a". For example,
     * base "d" with order 3 gives "do". A lone vowel comes back unchanged.
     */
    private fun suggestAbakadaKey(base:String, order:Int ): String {
        var suggested = base
        if(suggested == "a"
            || suggested == "e"
            || suggested == "o"
            || suggested == "i"
            || suggested == "u"
        ){

        }else{
            when(order){
                0 -> {
                    suggested = base + "a"
                }
                1->{
                    suggested = base + "e"
                }
                2->{
                    suggested = base + "i"
                }
                3->{
                    suggested = base + "o"
                }
                4->{
                    suggested = base + "u"
                }
            }
        }
        return suggested
    }

    override fun onText(text: CharSequence?) {
    }

    override fun swipeDown() {
    }

    override fun swipeLeft() {
    }

    override fun swipeRight() {
    }

    override fun swipeUp() {
    }

    /**
     * Relabels letter keys 5 to 24 and key 27 for the mode being entered, then flips the flag. Key
     * codes are left alone, so each letter key keeps its map entry in both modes.
     */
    private fun updateLayout(){
        if(isInBaybayinMode) {
            keyboard.keys[5].label  = "w"
            keyboard.keys[6].label = "e"
            keyboard.keys[7].label = "r"
            keyboard.keys[8].label = "t"
            keyboard.keys[9].label = "y"
            keyboard.keys[10].label = "u"
            keyboard.keys[11].label = "i"
            keyboard.keys[12].label = "o"
            keyboard.keys[13].label = "p"
            keyboard.keys[14].label = "a"
            keyboard.keys[15].label = "s"
            keyboard.keys[16].label = "d"
            keyboard.keys[17].label = "g"
            keyboard.keys[18].label = "h"
            keyboard.keys[19].label = "k"
            keyboard.keys[20].label = "l"
            keyboard.keys[21].label = "b"
            keyboard.keys[22].label = "n"
            keyboard.keys[23].label = "m"
            keyboard.keys[24].label = "ng"
            keyboard.keys[27].label = "\u1700\u170A\u1703" // ᜀᜊᜃ
            isInBaybayinMode = false
        }else{
            keyboard.keys[5].label  = "\u170F\u031f" // ᜏ
            keyboard.keys[6].label  = "\u1701"//ᜁ
            keyboard.keys[7].label  = BayLetterR//ᜇ̵
            keyboard.keys[8].label  = "\u1706\u031f"//ᜆ
            keyboard.keys[9].label  = "\u170C\u031f"//ᜌ
            keyboard.keys[10].label = "\u1702\u0329"//ᜂ̩
            keyboard.keys[11].label = "\u1701\u030D"//ᜁ̍
            keyboard.keys[12].label = "\u1702"//ᜂ
            keyboard.keys[13].label = "\u1709\u031F"//ᜉ
            keyboard.keys[14].label = "\u1700"//ᜀ
            keyboard.keys[15].label = "\u1710\u031F"//ᜐ
            keyboard.keys[16].label = "\u1707\u031F"//ᜇ
            keyboard.keys[17].label = "\u1704\u031F"//ᜄ
            keyboard.keys[18].label = "\u1711\u031F"//ᜑ
            keyboard.keys[19].label = "\u1703\u031F"//ᜃ
            keyboard.keys[20].label = "\u170E\u031F"//ᜎ
            keyboard.keys[21].label = "\u170A\u031F"//ᜊ
            keyboard.keys[22].label = "\u1708\u031F"//ᜈ
            keyboard.keys[23].label = "\u170B\u031F"//ᜋ
            keyboard.keys[24].label = "\u1705\u031F"//ᜅ
            keyboard.keys[27].label = "abakada"
            isInBaybayinMode = true
        }
        keyboardView.invalidateAllKeys();
    }

    fun handleOnKeyNormal(primaryCode: Int, keyCodes: IntArray?) {
        // Opens the system input method picker. This happens before the input connection is read,
        // and no state changes.
        if (primaryCode == SwitchInputCode) {
            val imm: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showInputMethodPicker()
            return
        }
        val ic = currentInputConnection
        // Control keys first clear the suggestion row, so a pending consonant cannot be completed
        // after a space, delete, enter, period or layout switch.
        if (primaryCode == SpaceCode || primaryCode == DeleteCode || primaryCode == EnterCode || primaryCode == PeriodCode || AbakadaCode == primaryCode) {
            clearSuggestion()
            if (primaryCode == SpaceCode) {
                ic.commitText(" ", 1)
            }else if(primaryCode == DeleteCode){
                ic.deleteSurroundingText(1,0)
            }else if(primaryCode == EnterCode){
                ic.commitText("\r\n", 1)
            }else if(primaryCode == PeriodCode){
                ic.commitText(".", 1)
            }else if(primaryCode == AbakadaCode){
                updateLayout()
            }
        }else if(LetterACode == primaryCode||
            LetterECode == primaryCode ||
            LetterICode == primaryCode ||
            LetterOCode == primaryCode ||
            LetterUCode == primaryCode ){
            clearSuggestion()
                if (primaryCode == LetterACode) {
                    ic.commitText("a", 1)
                }else if(primaryCode == LetterECode){
                    ic.commitText("e", 1)
                }else if(primaryCode == LetterICode){
                    ic.commitText("i", 1)
                }else if(primaryCode == LetterOCode){
                    ic.commitText("o", 1)
                }else if(primaryCode == LetterUCode){
                    ic.commitText("u", 1)
                }
        }else{
            // Suggestion tap in Latin mode. For example, after "d" is written, tap 1 gives "de",
            // and a further tap 3 gives "do".
            if(primaryCode <= FirstRowMax) {
                if (finalKey.isEmpty()) {
                    finalKey = suggestAbakadaKey(baseKey, primaryCode)
                    // Removes the whole preview before the suggestion replaces it. For example,
                    // "ng" removes 2 characters and "d" removes 1.
                    ic.deleteSurroundingText(baseKey.length,0)
                    ic.commitText(finalKey, 1)
                } else {
                        baseKey = finalKey
                        finalKey = suggestAbakadaKey(baseKey, primaryCode)
                        ic.commitText(finalKey, 1)
                }
                lastKey = ""
                // Sets finalKey back to the bare baseKey, so later suggestion taps take the else
                // branch and append a new syllable.
                finalKey = baseKey
            }else{
                // A letter tap starts a new consonant, so the next suggestion tap must delete its
                // preview.
                finalKey = ""
            for ((key, value) in abakadaMap) {
                if (key == primaryCode) {
                    if (lastKey.isEmpty()) {
                        baseKey = value
                        // The labels show every syllable this consonant can form. For example, "d"
                        // gives "da", "de", "di", "do", "du".
                        keyboard.keys[0].label = baseKey + "a"
                        keyboard.keys[1].label = baseKey + "e"//E
                        keyboard.keys[2].label = baseKey + "i"//I
                        keyboard.keys[3].label = baseKey + "o"//O
                        keyboard.keys[4].label = baseKey + "u"//U
                        ic.commitText(baseKey, 1)
                        keyboardView.invalidateAllKeys();
                    } else {
                        // Commits the waiting text instead of starting a new consonant, then
                        // clears it.
                        ic.commitText(lastKey, lastKey.length)
                        lastKey = ""
                    }
                    break
                }
            }
            }
        }
    }
    /**
     * Follows the same flow as handleOnKeyNormal, but with Baybayin output. Space and period write
     * separator marks, and each consonant preview carries a trailing U+031F that suggestion taps
     * remove.
     */
    fun handleOnKeyBaybayin(primaryCode: Int, keyCodes: IntArray?) {
        if (primaryCode == SwitchInputCode) {
            val imm: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showInputMethodPicker()
            return
        }
        val ic = currentInputConnection
        if (primaryCode == SpaceCode || primaryCode == DeleteCode || primaryCode == EnterCode || primaryCode == PeriodCode || AbakadaCode == primaryCode) {
            Log.d("InputService", "debug 1 primaCode:" + primaryCode)
            clearSuggestion()
            if (primaryCode == SpaceCode) {
                // In this mode space writes "|" and period writes "||".
                ic.commitText("|", 1)
            }else if(primaryCode == DeleteCode){
                ic.deleteSurroundingText(1,0)
            }else if(primaryCode == EnterCode){
                ic.commitText("\r\n", 1)
            }else if(primaryCode == PeriodCode){
                ic.commitText("||", 1)
            }else if(primaryCode == AbakadaCode){
                updateLayout()
            }
        }else if(LetterACode == primaryCode||
            LetterECode == primaryCode ||
            LetterICode == primaryCode ||
            LetterOCode == primaryCode ||
            LetterUCode == primaryCode ){
            Log.d("InputService", "debug 1 primaCode:" + primaryCode)
            clearSuggestion()
            // Vowel taps write fixed forms and never become a baseKey, so a suggestion tap right
            // after one writes nothing.
            if (primaryCode == LetterACode) {
                ic.commitText("\u1700", 1)
            }else if(primaryCode == LetterECode){
                ic.commitText("\u1701", 1)
            }else if(primaryCode == LetterICode){
                ic.commitText("\u1701\u030d", 1)
            }else if(primaryCode == LetterOCode){
                ic.commitText("\u1702", 1)
            }else if(primaryCode == LetterUCode){
                ic.commitText("\u1702\u0329", 1)
            }
        }else{
            Log.d("InputService", "debug 2 primaCode:" + primaryCode)
            if(primaryCode <= FirstRowMax) {
                print("debug 3 primaCode:" + primaryCode)
                // With no consonant pending there is nothing to mark, so the tap writes nothing.
                if (baseKey.isEmpty()) return
                if (finalKey.isEmpty()) {
                    Log.d("InputService", "debug 4 primaCode:" + primaryCode)
                    finalKey = suggestKey(baseKey, primaryCode)
                    if(baseKey == BayLetterR) {
                        // Removes the consonant written as a preview, together with its trailing
                        // U+031F, before the vowel-marked form replaces it. For a one-char
                        // consonant this is 2 chars. The BayLetterR base is two chars, so 3 are
                        // removed.
                        ic.deleteSurroundingText(3,0)
                    }else{
                        ic.deleteSurroundingText(2,0)
                    }
                    ic.commitText(finalKey, 1)
                } else {
                    Log.d("InputService", "debug 5 primaCode:" + primaryCode)
                    baseKey = finalKey
                    // The else branch is taken on a second suggestion tap. baseKey is already the
                    // bare consonant, so another variant is added after the first.
                    finalKey = suggestKey(baseKey, primaryCode)
                    ic.commitText(finalKey, 1)
                }
                lastKey = ""
                // After a suggestion tap, finalKey holds the bare baseKey. A further suggestion
                // tap then takes the else branch and appends without deleting.
                finalKey = baseKey
            }else{
                Log.d("InputService", "debug 6 primaCode:" + primaryCode)
                finalKey = ""
                // The first entry whose key equals the code wins. If no entry matches, nothing is
                // written, and the suggestion row keeps its labels.
                for ((key, value) in baybayKeyMap) {
                    if (key == primaryCode) {
                        if (lastKey.isEmpty()) {
                            baseKey = value
                            // Label 0 shows the bare consonant, which matches order 0 in
                            // suggestKey.
                            keyboard.keys[0].label = baseKey
                            keyboard.keys[1].label = baseKey + SuffixE
                            keyboard.keys[2].label = baseKey + SuffixI
                            keyboard.keys[3].label = baseKey + SuffixO
                            keyboard.keys[4].label = baseKey + SuffixU
                            // The trailing U+031F is part of the preview. This is why replacing it
                            // deletes one character more than baseKey has.
                            ic.commitText(baseKey + "\u031F", 1)
                            keyboardView.invalidateAllKeys();
                        } else {
                            // With text waiting in lastKey, code 0 deletes one character before
                            // the cursor instead of committing that text.
                            if(primaryCode == 0) {
                                ic.deleteSurroundingText(1,0)
                            }else {
                                ic.commitText(lastKey, lastKey.length)
                            }
                            lastKey = ""
                        }
                        break
                    }
                }
            }
        }
    }

}
