/*
 * Runs a 176 by 210 pixel menu screen in one of three modes held in mode: 0 is a list that shows
 * up to five items at a time, 1 is multi-tap text entry of at most 8 letters, and 2 is paged text
 * whose lines end in ';'. One of initList, initInput or initScroll must run before handleKey or
 * paint. Each of them sets the mode, the title, the soft-key labels and the state that its mode
 * reads. handleKey turns key codes into selection moves, text edits or page moves, and passes
 * selections and OK or EXIT commands on to IM.instance. paint redraws the whole screen from the
 * same fields on every call.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen {
    private String title;
    private static Image arrowImage;
    protected int mode = 0;
    private String[] items;
    private int itemCount;
    /**
     * firstIndex and endIndex bound the visible items as the half-open range [firstIndex,
     * endIndex), at most five wide, and handleKey keeps selectedIndex inside it.
     */
    private int firstIndex;
    private int endIndex;
    private int selectedIndex;
    private String leftLabel = "";
    protected String rightLabel = "";
    private String text = "";
    /**
     * Index of the first line on the last 9-line page, always a multiple of 9; scrollPos stays
     * between 0 and this value.
     */
    private int maxScroll;
    private int scrollPos;
    /**
     * A value of 1 makes select toggle a settings bit and makes each row show that bit's state;
     * any other value passes the selection to IM.instance.selectItem.
     */
    private int type;

    /**
     * Insertion point in buffer, from 0 to length; while pending is true, the pending letter sits
     * at buffer index cursor.
     */
    private int cursor;
    /**
     * Position within the current digit key's letter group that the next press of that key gives;
     * it wraps to 0 after the group's last letter.
     */
    private int charIndex;
    protected int length;
    /**
     * True while the letter at cursor can still be replaced by pressing the same key again. A
     * different digit, the cursor keys, backspace or 1000 ms without a key commit it.
     */
    private boolean pending;
    /**
     * Time of the last letter press, used both for the 1000 ms commit timeout and for the cursor
     * blink phase.
     */
    private long lastKeyTime;

    private StringBuffer buffer;
    /**
     * Digit of the previous press, compared with the next digit to decide whether that press
     * cycles the pending letter or starts a new one.
     */
    private int lastKey;

    MenuScreen() {
    }

    /**
     * Clears the buffer and all entry state, so each input session starts empty with the cursor at
     * 0.
     */
    protected void initInput(String title, String leftLabel, String rightLabel) {
        mode = 1;
        this.title = title;
        this.leftLabel = leftLabel;
        this.rightLabel = rightLabel;
        cursor = 0;
        lastKey = 0;
        charIndex = 0;
        length = 0;
        pending = false;
        lastKeyTime = 0L;
        buffer = new StringBuffer();
    } //editInit

    protected void initScroll(String title, String text, String leftLabel, String rightLabel) {
        mode = 2;
        this.title = title;
        this.text = text;
        this.leftLabel = leftLabel;
        this.rightLabel = rightLabel;
        scrollPos = 0;
        maxScroll = 0;
        // Each ';' ends one display line, so maxScroll first holds the line count.
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == ';') {
                maxScroll++;
            }
        }
        // Text with no ';' gets one appended, so that it forms one line whose end paintScrollText
        // can find.
        if (maxScroll <= 0) {
            maxScroll = 1;
            this.text = this.text + ";";
        }
        // Rounds the line count down to the start of the last 9-line page. For example, 20 lines
        // give 18 (pages at 0, 9 and 18), 18 lines give 9, and 1 line gives 0, so neither arrow is
        // active.
        if (maxScroll % 9 == 0) {
            maxScroll -= 9;
        } else {
            maxScroll -= maxScroll % 9;
        }
        buffer = new StringBuffer();

        length = 0;
    } //initScroll

    protected void initList(String title, String[] list, String leftLabel, String rightLabel, int type) {
        arrowImage = IM.loadImage(arrowImage, "/arrows.png");
        mode = 0;
        this.type = type;
        this.title = title;
        this.itemCount = list.length;

        this.items = new String[this.itemCount];

        for (int i = 0; i < this.itemCount; i++) {
            this.items[i] = list[i];
        }
        this.leftLabel = leftLabel;
        this.rightLabel = rightLabel;
        this.firstIndex = 0;
        this.selectedIndex = 0;
        // The window starts at the top and holds five items, or all of them when there are fewer.
        this.endIndex = this.itemCount < 5 ? this.itemCount : 5;
    } //initList

    public void handleKey(int keyCode) {
        // Select keys are -6, -8, or a negative code whose game action is FIRE.
        if ((keyCode == -6) || ((keyCode < 0) && (IM.canvas.getGameAction(keyCode) == Canvas.FIRE)) || (keyCode == -8)) {
            if (this.mode == 1) {
                // The entered text goes out as the OK command's label.
                IM.instance.commandAction(new Command(this.buffer.toString(), Command.OK, 10), null);
                return;
            }
            if (this.mode == 2) {
                // Only -6 depends on IM.currentScreen being 5 here; the other select keys always
                // close the text.
                if ((keyCode == 8) || (keyCode == -6)) {
                    if (IM.currentScreen != 5) {
                        return;
                    }
                }

                IM.instance.commandAction(new Command("", Command.OK, 10), null);
                return;
            }

            // An empty left label turns off selection in list mode.
            if (this.leftLabel.length() > 0) {
                if (this.type == 1) {
                    //toggle the option bit of the selected item
                    int val = 1;
                    // Item i maps to bit position 29 + i, counted from the most significant end of
                    // 32 bits. Item 0 is therefore the 4s bit, item 1 the 2s bit and item 2 the 1s
                    // bit, and the result is narrowed back to a byte.
                    if (AnimatedSprite.unpackBits(IM.settings, 29 + this.selectedIndex, 1, false) == 1) {
                        val = 0;
                    }
                    IM.settings = (byte) AnimatedSprite.packBits(IM.settings, 29 + this.selectedIndex, 1, val);
                } else {
                    IM.instance.selectItem(this.selectedIndex);
                }
            }
        } else if (keyCode == -7) {
            // While text is entered, -7 deletes a letter instead of exiting, and paintLabels shows
            // a different right label in that case.
            if ((this.mode == 1) && (this.length > 0)) {
                backspace();
                return;
            }

            // An empty right label turns off exiting.
            if (this.rightLabel.length() > 0) {
                IM.instance.commandAction(new Command("", Command.EXIT, 10), null);
            }
        } else {
            if (this.mode == 1) {
                handleKeyCode(keyCode);
                return;
            }
            if (this.mode == 2) {
                // -1 and -2 move a whole 9-line page, clamped to 0 and maxScroll; other keys do
                // nothing here.
                switch (keyCode) {
                    case -1:
                        this.scrollPos -= 9;
                        if (this.scrollPos < 0) {
                            this.scrollPos = 0;
                        }
                        break;
                    case -2:
                        this.scrollPos += 9;
                        if (this.scrollPos > this.maxScroll) {
                            this.scrollPos = this.maxScroll;
                        }
                        break;
                }
                return;

            } else {
                switch (keyCode) {
                    case -1:
                        if (this.selectedIndex > 0) {
                            this.selectedIndex -= 1;
                        } else {
                            this.selectedIndex = (this.itemCount - 1);
                        } //wrap
                        // The selection wraps at both ends. The 5-item window moves just far
                        // enough to show the selection when it leaves the window.
                        if (this.selectedIndex < this.firstIndex) {
                            this.endIndex -= this.firstIndex - this.selectedIndex;
                            this.firstIndex = this.selectedIndex;
                        } else if (this.selectedIndex >= this.endIndex) {
                            this.firstIndex += this.selectedIndex + 1 - this.endIndex;
                            this.endIndex = this.selectedIndex + 1;
                        } //scroll
                        break;

                    case -2:
                        if (this.selectedIndex < (this.itemCount - 1)) {
                            this.selectedIndex += 1;
                        } else {
                            this.selectedIndex = 0;
                        } //wrap
                        // Example with 8 items and window [0,5): pressing -1 at item 0 wraps the
                        // selection to 7, so firstIndex grows by 7+1-5 to 3 and endIndex becomes
                        // 8. Pressing -2 then wraps to 0, so endIndex drops by 3 to 5 and
                        // firstIndex becomes 0.
                        if (this.selectedIndex < this.firstIndex) {
                            this.endIndex -= this.firstIndex - this.selectedIndex;
                            this.firstIndex = this.selectedIndex;
                        } else if (this.selectedIndex >= this.endIndex) {
                            this.firstIndex += this.selectedIndex + 1 - this.endIndex;
                            this.endIndex = this.selectedIndex + 1;
                        } //scroll
                        break;
                }
            } //control
        }
    } //keyPressed

    protected void paint(Graphics g) {
        paintBackground(g);
        if (this.mode == 1) {
            // Commits a pending letter whose 1000 ms have passed before drawing, so repaints alone
            // end a letter's cycle even when no further key arrives.
            expireTimeout();
            paintTitle(g);
            paintEntry(g);
            paintLabels(g);
        } else if (this.mode == 2) {
            //scroll
            paintTitle(g);
            g.setFont(LevelScreen.smallFont);
            paintScrollText(g, true, this.text);
            paintLabels(g);
            paintArrows(g, this.scrollPos > 0, this.scrollPos < this.maxScroll);
        } else {
            paintTitle(g);
            paintItems(g);
            paintLabels(g);
            paintArrows(g, this.firstIndex > 0, this.endIndex < this.itemCount);
        }
    } //paint

    private void paintBackground(Graphics g) {
        g.setColor(0);
        // Black over the full 176 by 210 area, so each paint starts from a blank screen.
        g.fillRect(0, 0, 176, 210);
    }

    private void paintTitle(Graphics g) {
        if (this.title.length() <= 0) {
            return;
        }
        g.setColor(16777215);
        g.setFont(LevelScreen.boldFont);
        // Centred at the screen's middle, x 88.
        g.drawString(this.title, 88, 6, Graphics.TOP | Graphics.HCENTER);
    }

    private void paintItems(Graphics g) {
        g.setFont(LevelScreen.smallFont);
        //paint menu items
        for (int i = this.firstIndex,
                tY = 50; i < this.endIndex; i++, tY += 26) {
            if (i == this.selectedIndex) {
                g.setColor(65280);
            } else {
                g.setColor(16777215);
            }

            if (this.type == 1) {
                g.drawString(this.items[i], 20, tY, Graphics.TOP | Graphics.LEFT);
                // Option rows show the item name on the left and texts[43] or texts[44]
                // right-aligned at x 156, chosen by the same settings bit that select toggles.
                g.drawString(AnimatedSprite.unpackBits(IM.settings, 29 + i, 1, false) == 1 ? IM.instance.texts[43]
                        : IM.instance.texts[44], 156, tY, Graphics.TOP | Graphics.RIGHT);
            } else {
                g.drawString(this.items[i], 88, tY, Graphics.TOP | Graphics.HCENTER);
            }
        }
        //end of paint menu items
    }//paint

    private void paintLabels(Graphics g) {
        //paint labels
        g.setColor(16777215);
        g.setFont(LevelScreen.smallFont);
        if (this.leftLabel.length() >= 0) {
            g.drawString(this.leftLabel, 5, 205, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (this.rightLabel.length() >= 0) {
            // This matches the -7 handling in handleKey, where entered text makes that key delete
            // instead of exit.
            if ((this.mode == 1) && (this.length > 0)) {
                g.drawString(IM.instance.texts[52], 171, 205, Graphics.BOTTOM | Graphics.RIGHT);
            } else {
                g.drawString(this.rightLabel, 171, 205, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
        //end of paint labels
    }

    /**
     * Each arrow is an 11 by 7 cell of arrowImage, the up arrow from source column 0 and the down
     * arrow from column 11. A cell comes from row 0 when scrolling that way is possible and from
     * row 7 when it is not, and the two are drawn side by side at y 194.
     */
    private void paintArrows(Graphics g, boolean upArrow, boolean downArrow) {
        if (upArrow) {
            AnimatedSprite.drawClipped(g, arrowImage, false, 0, 0, 11, 7, 80, 194);
        } else {
            AnimatedSprite.drawClipped(g, arrowImage, false, 0, 7, 11, 7, 80, 194);
        }
        if (downArrow) {
            AnimatedSprite.drawClipped(g, arrowImage, false, 11, 0, 11, 7, 89, 194);
        } else {
            AnimatedSprite.drawClipped(g, arrowImage, false, 11, 7, 11, 7, 89, 194);
        } //paint

    }

    private void paintScrollText(Graphics g, boolean center, String text) {
        // paint scroll document
        if (null == text) {
            return;
        }
        int pos = 0;
        int tY = 50;
        int i = 0;

        char[] data = text.toCharArray();
        g.setColor(11974583);

        g.setFont(LevelScreen.smallFont);

        //skip the lines above the scroll position
        for (; i < this.scrollPos; i++) {
            // Each pass moves pos just past the next line end.
            pos += text.indexOf(';', pos) - pos + 1;
        }

        // Draws at most 9 lines, 15 pixels apart from y 50, and stops early at the end of the
        // text. An empty line draws nothing but still takes up its 15 pixels.
        for (i = this.scrollPos; i < this.scrollPos + 9; i++, tY += 15) {

            if (pos >= data.length) {
                break;
            }

            // len runs from pos up to the next ';', which is not drawn; pos then moves just past
            // it.
            int len = text.indexOf(';', pos) - pos;
            if (len > 0) {
                if (center) {
                    g.drawChars(data, pos, len, 88, tY, Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.drawChars(data, pos, len, 10, tY, Graphics.TOP | Graphics.LEFT);
                }
            }
            pos += len + 1;
        }
        //end scroll text

        data = null;
    }

    private void paintEntry(Graphics g) {
        int tX = 20;
        int tY = 107;
        Font f = g.getFont();
        int tempWidth = 0;
        int w = 0;

        g.setColor(16777215);
        // The box spans x 16 to 160 and adds 2 pixels above and below the font height; texts[18]
        // is centred just above it.
        g.drawRect(tX - 4, tY - 2, 176 - (tX << 1) + 8, f.getHeight() + 4);
        g.drawString(IM.instance.texts[18], 88, tY - 8, Graphics.BOTTOM | Graphics.HCENTER);
        if (!this.pending) {
            g.setColor(16777215);
            g.drawString(this.buffer.toString(), tX, tY, Graphics.TOP | Graphics.LEFT);

            //blinking cursor
            for (int i = 0; i <= this.length; i++) {
                if (i == this.length) {
                    w = 7;
                } else {
                    w = f.charWidth(this.buffer.charAt(i));
                }
                if (i == this.cursor) {
                    // Shifting the elapsed time right by 9 counts 512 ms steps. The cursor
                    // therefore shows for 512 ms and hides for 512 ms, and it is visible right
                    // after each key press.
                    if (((System.currentTimeMillis() - this.lastKeyTime) >> 9) % 2L == 0L) {
                        g.setColor(65280);
                        g.drawRect(tX + tempWidth - 1, tY, 1, f.getHeight());
                    }
                    break;
                }
                tempWidth += w;
            }
        } else {
            //pending character is highlighted
            String pre = this.buffer.toString();
            g.setColor(16777215);
            // The text is drawn in three runs: the part before cursor in white, the pending letter
            // in green and the rest in white, with each x found by adding charWidth values.
            g.drawString(pre.substring(0, this.cursor), tX, tY, Graphics.TOP | Graphics.LEFT);
            for (int i = 0; i < this.cursor; i++) {
                tX += f.charWidth(this.buffer.charAt(i));
            }
            g.setColor(65280);
            g.drawString(pre.substring(this.cursor, this.cursor + 1), tX, tY, Graphics.TOP | Graphics.LEFT);
            tX += f.charWidth(this.buffer.charAt(this.cursor));
            g.setColor(16777215);
            g.drawString(pre.substring(this.cursor + 1, this.length), tX, tY, Graphics.TOP | Graphics.LEFT);
        }
    } //paintEntry

    /**
     * Returns the letter at position cursor in the digit's letter group; here cursor is the
     * multi-tap index, not the field. Positions past the group's end and digits outside 2 to 9
     * give '\000'.
     */
    private char keyChar(int keyCode, int cursor) {
        switch (keyCode) {
            case 2:
                return cursor < 3 ? "ABC".charAt(cursor) : '\000';
            case 3:
                return cursor < 3 ? "DEF".charAt(cursor) : '\000';
            case 4:
                return cursor < 3 ? "GHI".charAt(cursor) : '\000';
            case 5:
                return cursor < 3 ? "JKL".charAt(cursor) : '\000';
            case 6:
                return cursor < 3 ? "MNO".charAt(cursor) : '\000';
            case 7:
                return cursor < 4 ? "PQRS".charAt(cursor) : '\000';
            case 8:
                return cursor < 3 ? "TUV".charAt(cursor) : '\000';
            case 9:
                return cursor < 4 ? "WXYZ".charAt(cursor) : '\000';
        }
        return '\000';
    } //switch

    /**
     * Gives the group size for digit keys 2 to 9, which pressDigit uses to wrap charIndex; other
     * keys give -1.
     */
    private int keyCharCount(int keyCode) {
        switch (keyCode) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
                return 3;
            case 7:
            case 9:
                return 4;
        }
        return -1;
    } //switch

    /**
     * Ends the pending letter by moving the cursor past it, capped at 8, and restarts the next
     * key's cycle at that key's first letter.
     */
    private synchronized void commitPendingChar() {
        this.pending = false;
        if (this.cursor < 8) {
            this.cursor += 1;
        }
        this.charIndex = 0;
    }

    private void expireTimeout() {
        if (this.pending) {
            long now = System.currentTimeMillis();
            if (now - this.lastKeyTime >= 1000L) {
                commitPendingChar();
            }
        }
    }

    /**
     * A pending letter is committed first, so the cursor is past it. At cursor 0 the character
     * after the cursor is removed; otherwise the one before it is removed and the cursor moves
     * back, so "ABC" with cursor 3 becomes "AB" with cursor 2.
     */
    protected void backspace() {
        if (this.pending) {
            commitPendingChar();
        }
        if (this.length > 0) {
            if (this.cursor == 0) {
                this.buffer.deleteCharAt(0);
            } else if (this.cursor == this.length - 1) {
                this.buffer.deleteCharAt(--this.cursor);
            } else {
                this.buffer.deleteCharAt(--this.cursor);
            }
            this.length -= 1;
        }
    }

    private void pressDigit(int digit) {
        if (this.pending) {
            long now = System.currentTimeMillis();
            long delta = now - this.lastKeyTime;
            // A pending letter older than 1000 ms is committed, so the next press of the same key
            // starts a new letter instead of cycling.
            if (delta >= 1000L) {
                commitPendingChar();
            }

        }

        // A new letter needs a length under 8. At length 8 the only press allowed is the same key
        // cycling the pending letter.
        if ((this.length < 8) || ((this.length == 8) && (this.pending) && (digit == this.lastKey))) {
            // A different key ends the pending letter first, which resets charIndex to 0, so the
            // new key starts at its first letter.
            if ((this.pending) && (this.lastKey != digit)) {
                commitPendingChar();
            }
            char ch = keyChar(digit, this.charIndex);
            if (ch == 0) {
                return;
            }
            // Pressing the same key replaces the pending letter in place, so length grows only
            // when a new letter is inserted. Pressing 2 three times, each within a second of the
            // last, gives A, then B, then C at one position; charIndex then wraps to 0, so a
            // fourth press gives A.
            if (this.pending) {
                this.buffer.deleteCharAt(this.cursor);
                this.buffer.insert(this.cursor, ch);
            } else {
                this.buffer.insert(this.cursor, ch);
                this.length += 1;
            }

            // The letter stays pending with a fresh timestamp, and charIndex steps to the next
            // letter of the group for a repeat press.
            if (digit > 1) {
                this.pending = true;

                this.lastKeyTime = System.currentTimeMillis();

                this.charIndex += 1;
                if (this.charIndex >= keyCharCount(digit)) {
                    this.charIndex = 0;
                }
            } else {
                if (this.cursor < 8) {
                    this.cursor += 1;
                }
            }
        }
        this.lastKey = digit;
    } //pressDigit

    private void handleKeyCode(int keyCode) {
        // Only key codes 50 to 57 (the characters '2' to '9') enter letters, mapped to digits 2 to
        // 9; other positive codes are ignored.
        if (keyCode > 0) {
            switch (keyCode) {
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                    pressDigit(keyCode - 48);
                    break;
            }
        } else {
            switch (keyCode) {
                // -3 and -4 commit any pending letter and then move the cursor one place left or
                // right, clamped to 0 and length.
                case -3:
                    if (this.pending) {
                        commitPendingChar();
                    }
                    this.cursor -= 1;
                    if (this.cursor < 0) {
                        this.cursor = 0;
                    }
                    break;
                case -4:
                    if (this.pending) {
                        commitPendingChar();
                    }
                    this.cursor += 1;
                    if (this.cursor > this.length) {
                        this.cursor = this.length;
                    }
                    break;
            }
        }
    } //handleKeyCode
}
