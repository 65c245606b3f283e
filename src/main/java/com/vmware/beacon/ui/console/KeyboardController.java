/*
 * Drives an on-screen KeyboardView for the console by keeping one Keyboard layout per KeyboardType
 * and switching between them. The action listener installed in the constructor receives every key
 * touch. Layout-switch and shift keys are handled locally through changeKeyboard and
 * toggleShiftLock. Every other code goes to the caller's KeyEventListener, uppercased first when
 * the view is shifted. The show and hide methods change the view's visibility and enabled state,
 * and can also dismiss the system soft keyboard so that only one keyboard is on screen.
 */
package com.vmware.beacon.ui.console;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.vmware.beacon.R;
import com.vmware.mobile.share.Logger;

/**@file
 *  This class is responsible for handling keyboard show/hide events 
 *  and switching between the QWERTY and symbol keyboards
 *
 */
public class KeyboardController {

    private final static Logger _Logger = Logger.getLogger(KeyboardController.class);
    
    /**
     * Same value as Keyboard.KEYCODE_SHIFT, which onKey switches on, so a layout key declared with
     * this code reaches the shift branch and is never forwarded to the listener.
     */
    public static final int KEYCODE_QWERTY_SHIFT         = -1;
    public static final int KEYCODE_QWERTY_BACKSPACE     = -100;
    public static final int KEYCODE_QWERTY_ENTER         = -101;
    public static final int KEYCODE_QWERTY_ALT           = -103;
    public static final int KEYCODE_QWERTY_KBD           = -104; // show hide keyboard
    public static final int KEYCODE_QWERTY_CLOSE         = -105;
    public static final int KEYCODE_QWERTY_EMOJI         = -106;
    public static final int KEYCODE_QWERTY_ZEN_HIRA      = -107;
    public static final int KEYCODE_QWERTY_ZEN_NUM       = -108;
    public static final int KEYCODE_QWERTY_ZEN_ALPHA     = -109;
    public static final int KEYCODE_QWERTY_ZEN_KATA      = -110;
    public static final int KEYCODE_QWERTY_HAN_KATA      = -111;
    public static final int KEYCODE_QWERTY_HAN_NUM       = -112;
    public static final int KEYCODE_QWERTY_HAN_ALPHA     = -113;
    public static final int KEYCODE_QWERTY_TOGGLE_MODE   = -114;
    public static final int KEYCODE_QWERTY_PINYIN        = -115;

    public static final int KEYCODE_JP12_1               = -201;
    public static final int KEYCODE_JP12_2               = -202;
    public static final int KEYCODE_JP12_3               = -203;
    public static final int KEYCODE_JP12_4               = -204;
    public static final int KEYCODE_JP12_5               = -205;
    public static final int KEYCODE_JP12_6               = -206;
    public static final int KEYCODE_JP12_7               = -207;
    public static final int KEYCODE_JP12_8               = -208;
    public static final int KEYCODE_JP12_9               = -209;
    public static final int KEYCODE_JP12_0               = -210;
    public static final int KEYCODE_JP12_SHARP           = -211;
    public static final int KEYCODE_JP12_ASTER          = -213;
    public static final int KEYCODE_JP12_BACKSPACE       = -214;
    public static final int KEYCODE_JP12_SPACE           = -215;
    public static final int KEYCODE_JP12_ENTER           = -216;
    public static final int KEYCODE_JP12_RIGHT           = -217;
    public static final int KEYCODE_JP12_LEFT            = -218;
    public static final int KEYCODE_JP12_REVERSE         = -219;
    public static final int KEYCODE_JP12_CLOSE           = -220;
    public static final int KEYCODE_JP12_KBD             = -221;
    public static final int KEYCODE_JP12_EMOJI           = -222;
    public static final int KEYCODE_JP12_ZEN_HIRA        = -223;
    public static final int KEYCODE_JP12_ZEN_NUM         = -224;
    public static final int KEYCODE_JP12_ZEN_ALPHA       = -225;
    public static final int KEYCODE_JP12_ZEN_KATA        = -226;
    public static final int KEYCODE_JP12_HAN_KATA        = -227;
    public static final int KEYCODE_JP12_HAN_NUM         = -228;
    public static final int KEYCODE_JP12_HAN_ALPHA       = -229;
    public static final int KEYCODE_JP12_TOGGLE_MODE     = -230;

    public static final int KEYCODE_4KEY_MODE            = -300;
    public static final int KEYCODE_4KEY_UP              = -301;
    public static final int KEYCODE_4KEY_DOWN            = -302;
    public static final int KEYCODE_4KEY_CLEAR           = -303;

    public static final int KEYCODE_CHANGE_LANG          = -500;


    // ctrl-alt-delete
    public static final int KEYCODE_CAD             = -900;
    public static final int KEYCODE_NAV             = -901;
    public static final int KEYCODE_FN_KEYS         = -902;
    public static final int KEYCODE_CTRL_KEYS       = -903;

    // switch keyboards
    public enum KeyboardType {
        /**
         * Each constant's ordinal is its index in _Keyboards, so the declaration order must match
         * the order in which the constructor fills the array.
         */
        English(R.xml.default_en_qwerty),
        Symbol(R.xml.default_en_symbols),
        SymbolShift(R.xml.default_en_symbols_shift),
        /**
         * Sentinel with no layout: its ordinal (3) sizes _Keyboards, and the constructor stops at
         * it, so resource id -1 is never loaded.
         */
        Last(-1);

        private int _ResId;

        /**
         * Constructor
         * @param id Resource XML id of the keyboard layout
         */
        private KeyboardType(int id) {
            _ResId = id;
        }

        /**
         * Gets resource XML id of the keyboard layout
         * @return resource XML id of the keyboard layout
         */
        public int getResId() {
            return _ResId;
        }
    }
    /**
     * Starts as English, which is also the layout the constructor first puts on the view; the two
     * must agree for the emoji and shift logic to read the right state.
     */
    private KeyboardType _CurrentKeyboardType = KeyboardType.English;
    private boolean _ShiftOn = false;
    /**
     * Always set to the same value as _ShiftOn by toggleShiftLock.
     */
    private boolean _CapsLock = false;

    public interface KeyEventListener {
        /**
         * function to handle keyevent
         * @param code      keycode 
         */
        public void onKeyEvent(int code);
    }

    /**
     * Declared before _KeyEventListener because field initializers run in order; it is the
     * fallback used so that onKey can call the listener without a null check.
     */
    private KeyEventListener EmptyListener = new KeyEventListener() {
        @Override
        public void onKeyEvent(int code) {
        }
    };

    private KeyboardView _KeyboardView = null;
    private KeyEventListener _KeyEventListener = EmptyListener;
    private Context _Context = null;
    /**
     * Length is KeyboardType.Last.ordinal(), which is 3, giving one slot each for English, Symbol
     * and SymbolShift.
     */
    private Keyboard[] _Keyboards = new Keyboard[KeyboardType.Last.ordinal()]; 

    // handle keyboards touch events
    //
    private KeyboardView.OnKeyboardActionListener _OnKeyboardActionListener = 
            new KeyboardView.OnKeyboardActionListener() {
        @Override
        public void onKey(int primaryCode, int[] keyCodes) {
            switch (primaryCode) {
                // Toggles the page: from English it goes to Symbol, and from either Symbol or
                // SymbolShift it goes back to English.
                case KEYCODE_QWERTY_EMOJI: { // qwerty emoji
                    boolean isEN = _CurrentKeyboardType == KeyboardType.English;
                    changeKeyboard(isEN ? KeyboardType.Symbol : KeyboardType.English);
                }  
                break;
                case Keyboard.KEYCODE_SHIFT:
                    toggleShiftLock();
                    break;
                default:
                    // Only non-negative codes are characters, so only they are uppercased, for
                    // example 97 becomes 65 while the view is shifted; negative control codes pass
                    // through unchanged.
                    if (primaryCode >= 0 && _KeyboardView.isShifted()) {
                        primaryCode = Character.toUpperCase(primaryCode);
                    }
                    // handling virtual keyboard event by ourself
                    _KeyEventListener.onKeyEvent(primaryCode);
                    break;
            }
            if (!_CapsLock && primaryCode != Keyboard.KEYCODE_SHIFT) {
            }
        }

        @Override
        public void onPress(int primaryCode) {
            // Vibrates on key down; this takes effect because the constructor enables haptic
            // feedback on the view.
            _KeyboardView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        }

        @Override
        public void onRelease(int primaryCode) {
        }

        @Override public void swipeDown() {
        }

        /* (non-Javadoc)
         * @see android.inputmethodservice.KeyboardView.OnKeyboardActionListener
         * #swipeLeft()
         */
        @Override public void swipeLeft() {
        }

        /* (non-Javadoc)
         * @see android.inputmethodservice.KeyboardView.OnKeyboardActionListener
         * #swipeRight()
         */
        @Override public void swipeRight() {
        }

        /* (non-Javadoc)
         * @see android.inputmethodservice.KeyboardView.OnKeyboardActionListener
         * #swipeUp()
         */
        @Override public void swipeUp() {
        }

        @Override
        public void onText(CharSequence text) {
        }
    };

    /**
     * Constructor for KeyboardController
     * @param ctx   Context
     * @param vkeyboard keyboardView object
     * @param listener function for hanlding key events (from keyboard)
     */
    public KeyboardController(Context ctx, KeyboardView vkeyboard, KeyEventListener listener) {
        _Context = ctx;
        _KeyboardView = vkeyboard;
        // A null listener is replaced by the no-op EmptyListener, so key events are dropped rather
        // than causing a NullPointerException.
        _KeyEventListener = (listener==null) ? EmptyListener : listener;
        // Builds every layout once up front, so switching later only swaps an already inflated
        // Keyboard onto the view.
        for (KeyboardType type: KeyboardType.values()) {
            if (type==KeyboardType.Last) {
                break;
            }
            Keyboard keyboard = new Keyboard(ctx, type.getResId());
            _Keyboards[type.ordinal()] = keyboard;
        }
        // Shows the layout matching _CurrentKeyboardType, which starts as English.
        _KeyboardView.setKeyboard(_Keyboards[_CurrentKeyboardType.ordinal()]);
        _KeyboardView.setOnKeyboardActionListener(_OnKeyboardActionListener);
        _KeyboardView.setHapticFeedbackEnabled(true);
    }


    /**
     * hides and disables the keyboard view
     */
    public void hideKeyboard() {
        // GONE rather than INVISIBLE, so the view stops taking up layout space as well as being
        // hidden.
        _KeyboardView.setVisibility(View.GONE);
        _KeyboardView.setEnabled(false);
    }

    public void showKeyboard(boolean on) {
        if (on) {
            // Passing null skips the soft-input step, so the system keyboard is left as it is.
            showKeyboard(null);
        } else {
            hideKeyboard();
        }
    }

    public void showKeyboard(View v) {
        _KeyboardView.setVisibility(View.VISIBLE);
        _KeyboardView.setEnabled(true);

        // When a view is given, its window token is used to dismiss the system soft keyboard, so
        // that it and this keyboard are not both shown.
        if (v != null) {
            ((InputMethodManager)_Context.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    public boolean isKeyboardVisible() {
        return _KeyboardView.getVisibility() == View.VISIBLE;
    }

    /**
     * Returns true only if the layout was actually swapped; asking for the current type does
     * nothing and returns false. Passing Last would index past the end of _Keyboards.
     */
    protected boolean changeKeyboard(KeyboardType type) {
        boolean changed = false;
        if (_CurrentKeyboardType != type) {
            Keyboard keyboard = _Keyboards[type.ordinal()];
            _KeyboardView.setKeyboard(keyboard);
            _CurrentKeyboardType = type;
            changed = true;
        }
        return changed;
    }

    /**
     * Each call flips _ShiftOn and sets _CapsLock to match. On English only the view's shifted
     * state changes. On a symbol page the layout swaps instead: Symbol becomes SymbolShift, and
     * SymbolShift becomes Symbol.
     */
    protected void toggleShiftLock() {
        if (!_ShiftOn) {
            // Turn on shift
            _ShiftOn = true;
            KeyboardType type = getShiftChangeKeyboard(true);
            if (type != null) {
                changeKeyboard(type);
            }
            _CapsLock = true;
        } else {
            // Turn off shift
            _ShiftOn = false;
            KeyboardType type = getShiftChangeKeyboard(false);
            if (type!=null) {
                changeKeyboard(type);
            }
            _CapsLock = false;
        }
    }

    /**
     * Has a side effect on the view as well as returning a value. On English it sets the shifted
     * flag and returns null, meaning no layout change. On a symbol page it clears the flag,
     * because the shifted symbols are a separate layout, and returns that layout.
     */
    private KeyboardType getShiftChangeKeyboard(boolean shiftOn) {
        KeyboardType type = null;
        if (_CurrentKeyboardType == KeyboardType.English) {
            _KeyboardView.setShifted(shiftOn);
        } else {
            _KeyboardView.setShifted(false);
            type = shiftOn ? KeyboardType.SymbolShift : KeyboardType.Symbol;
        }
        return type;
    }
}
