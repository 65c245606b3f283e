package com.vmware.beacon.ui.console;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.vmware.mobile.helper.GlobalHelper;
import com.vmware.mobile.share.Logger;

/**@file
 * @brief helper class for keyboard
 */
public class KeyboardHelper {
    private final static Logger _Logger = Logger.getLogger(KeyboardHelper.class);

    private WebView _WebView;
    private Activity _Activity;

    /**
     * constructor
     *
     * @param act acitivty
     * @param view  webview
     */
    public KeyboardHelper(Activity act, WebView view) {
        _WebView = view;
        _Activity = act;
    }

    /**
     * To show or hide the console keyboard
     *
     * @param enable enable keyboard
     */
    public void enableKeyBoard(boolean enable) {
        if (enable) {
            // Focus is requested before the script and the synthetic tap, so the WebView holds
            // focus when they arrive.
            _WebView.requestFocus();
            _WebView.loadUrl("javascript:_wmks.wmks('showKeyboard')");
            // The tap lands at half the display size, e.g. 540,960 on a 1080x1920 display.
            simulateEventDown(_WebView, GlobalHelper.getDisplayWidth() / 2, GlobalHelper.getDisplayHeight() / 2);
        } else {
            _WebView.loadUrl("javascript:_wmks.wmks('hideKeyboard')");
        }
    }

    /**
     * Sends a down then an up at the same point with meta state 0. Each event comes from the
     * shared pool and is recycled right after dispatch, so it must not be used afterwards.
     */
    private void simulateEventDown(View v, long x, long y) {
          MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0);
        v.dispatchTouchEvent(e);
          e.recycle();
          e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
        v.dispatchTouchEvent(e);
          e.recycle();

    }

    /**
     * initialize keyboard (currently does nothing)
     */
    public void initKeyboardControl() {
    }

    /**
     * Send keycode to WS.
     *
     * @param kcodes keycode list
     */
    public void sendKeycode(Keycode ... kcodes) {
        // Order is kept, so the codes reach the console in argument order.
        int[] codes = new int[kcodes.length];
        for (int icode=0;icode<kcodes.length;icode++) {
            codes[icode] = kcodes[icode].getCode();
        }
        sendKeycode(codes);
    }

    /**
     * Send keycode to WS.
     *
     * @param codes keycode array
     */
    public void sendKeycode(int ... codes) {
        // Every code gets a trailing comma, e.g. 17,18,46 gives "17,18,46,". JavaScript array
        // literals ignore the final comma, so the array still has three entries. No codes yields
        // an empty array.
        StringBuffer strbuff = new StringBuffer();
        for (int code: codes) {
            strbuff.append(code);
            strbuff.append(',');
        }
        String strCodes = strbuff.toString();
        _Logger.infoCat("****Send keycodes="+strCodes);
        String js = String.format("javascript:_wmks.wmks('sendKeyCodes', [%s]);", strCodes);
        _WebView.loadUrl(js);
    }

    /**
     * Enum type for defining virtual key code
     *
     */
    public enum Keycode {
        /**
         * Several constants share a code: COMMAND, COMMAND_LEFT and WINDOWS are 91, and
         * COMMAND_RIGHT and MENU are 93.
         */
        ALT(18),
        BACKSPACE(8),
        CAPS_LOCK(20),
        COMMA(188),
        COMMAND(91),       // aka.Win
        COMMAND_LEFT(91),
        COMMAND_RIGHT(93), // aka Menu
        CONTROL(17),
        DELETE(46),
        DOWN(40, "\u2193"),
        END(35),
        ENTER(13),
        ESCAPE(27),
        HOME(36),
        INSERT(45),
        LEFT(37, "\u2190"),
        MENU(93), // Menu, same to COMMAND_RIGHT
        NUMPAD_ADD(107),
        NUMPAD_DECIMAL(110),
        NUMPAD_DIVIDE(111),
        NUMPAD_ENTER(108),
        NUMPAD_MULTIPLY(106),
        NUMPAD_SUBTRACT(109),
        PAGE_DOWN(34),
        PAGE_UP(33),
        PERIOD(190),
        RIGHT(39, "\u2192"),
        SHIFT(16),
        SPACE(32),
        TAB(9),
        UP(38, "\u2191"),
        WINDOWS(91), // aka. Command
        // funcation keys
        F1(112),
        F2(113),
        F3(114),
        F4(115),
        F5(116),
        F6(117),
        F7(118),
        F8(119),
        F9(120),
        F10(121),
        F11(122),
        F12(123),
        // printable lower case chars
        A(-97),
        B(-98),
        C(-99),
        D(-100),
        E(-101),
        F(-102),
        G(-103),
        H(-104),
        I(-105),
        J(-106),
        K(-107),
        L(-108),
        M(-109),
        N(-110),
        O(-111),
        P(-112),
        Q(-113),
        R(-114),
        S(-115),
        T(-116),
        U(-117),
        V(-118),
        W(-119),
        X(-120),
        Y(-121),
        Z(-122),
        LAST(255);

        private int _Code;
        private String _Title;

        Keycode(int code, String title) {
            _Code = code;
            _Title = title;
        }

        Keycode(int code) {
            this(code, null);
        }

        /**
         * Method to get keycode
         *
         * @return keycode
         */
        public int getCode() {
            return _Code;
        }

        /**
         * Method to get title
         *
         * @return title
         */
        public String getTitle() {
            // Falls back to the constant name, e.g. "F1". Only the arrow keys carry a glyph title.
            return _Title == null ? name() : _Title;
        }

        /**
         * create Keycode array by given keycodes range
         * @param from  start keycode
         * @param to    end keycode
         * @return array of Keycode
         */
        public static Keycode[] getArray(Keycode from, Keycode to) {
            // Inclusive range by declaration order, not by code, e.g. getArray(F1, F12) gives 12
            // entries. to must not be declared before from, and reordering constants changes the
            // result.
            Keycode[] array = new Keycode[to.ordinal() - from.ordinal() + 1];
            Keycode[] values = Keycode.values();
            for (int index=0,start=from.ordinal();index < array.length;index++, start++) {
                array[index] = values[start];
            }
            return array;
        }
    }
}
