/*
 * Shows a block of text in a blocking loop and returns how the user left it. run builds an
 * instance, which lays out a fixed 240x298 area, wraps the text into line segments with the
 * TextRenderer, decides whether scrolling is needed and registers touch areas with GameDisplay.
 * run then stores the instance in view.currentScreen and loops until running is cleared. Each pass
 * drains pointer events in 80 ms steps, applies held scrolling, asks the view to repaint and then
 * reads key events. scrollUp and scrollDown keep scrollOffset in pixels, and paint turns it into a
 * first line and a sub-line shift.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * 阅读器界面视图类
 * <p>
 * 一个支持滚动、翻页、按钮交互的文本阅读视图。
 */
public final class ReaderScreen{
    private int screenType; // 屏幕类型
    private int backgroundMode; // 背景模式：0=纯黑 其他=平铺背景图
    /**
     * Bit 1 lets the select keys close types 0 and 3, and bit 4 lets key '\001' close type 0. For
     * type 3, run overwrites this value on every 80 ms step.
     */
    private int softKeyFlags;// 软键标志（位掩码），同时用于绘制软键栏

    private char[] content; // 主文本内容（正文）
    private char[] title = new char[0]; // 标题

    private int offsetX = 0;
    private int headerHeight = 0;
    private int screenWidth = 0;
    private int bodyHeight = 0;
    private int topEdge = 0;
    private int bottomEdge = 0;
    private int arrowWidth = 0;
    private int arrowHeight = 0;
    private int textX = 0;
    private int textY = 0;
    private int textWidth = 0;
    private int textHeight = 0;
    /**
     * -1 means no held scroll, 1 means up and 2 means down. It is set on a key press and cleared
     * on release or by any key event, and each 80 ms step scrolls again while it is 1 or 2, so
     * holding a key keeps scrolling.
     */
    public int scrollDirection;

    private int pendingAction; // 挂起待处理的动作：0=继续 1=下一步 2=上一步
    private GameDisplay view; // 所属游戏视图
    private TextRenderer textRenderer;  // 文本渲染器（用于换行、绘制）
    private int footerY = 0;

    // 滚动行数据
    private short[][] lines; // 所有行的分段数据
    private boolean scrollable; // 是否可滚动
    /**
     * Kept between 0 and (lines.length - linesPerPage) times the line step by scrollUp and
     * scrollDown.
     */
    private int scrollOffset = 0; // 当前滚动偏移（像素）
    private int linesPerPage = 0; // 每页显示多少行
    private static int dragCount = 0; // 拖动事件计数（触屏用）
    private boolean running;
    private StringBuffer inputText = new StringBuffer(); // 输入文本


    /**
     * 私有构造函数，由 {@link #run} 调用
     *
     * @param screenType     屏幕类型
     * @param bgMode         背景模式
     * @param content        正文内容
     * @param textRenderer   文本渲染器
     * @param softKeys       软键标志
     */
    private ReaderScreen(int screenType, int bgMode, char[] content, char[] title, TextRenderer textRenderer,
                         GameDisplay view, int softKeys) {
        this.screenType = screenType;
        this.backgroundMode = bgMode;
        this.content = content;
        this.title = title;
        // The byte cast keeps only the low 8 bits, so a value with bit 7 set becomes negative.
        this.softKeyFlags = (byte) softKeys;
        this.textRenderer = textRenderer;
        this.view = view;
        // 计算布局
        switch (bgMode) {
            case 1:
                offsetX = 0;
                headerHeight = 18;
                break;
            case 2:
                offsetX = 0;
                headerHeight = 18;
                break;
            case 0:
                headerHeight = 0;
                offsetX = 0;
                break;
        }
        screenWidth = 240;
        // With an 18-pixel header, bodyHeight = 298 - 18 - 18 = 262, topEdge = 20, bottomEdge =
        // 278, textY = 20 + 5 + 2 = 27 and textHeight = 262 - 4 - 10 - 4 = 244. In mode 0 these
        // become 280, 2, 278, 9 and 262.
        bodyHeight = 298 - headerHeight - 18;
        topEdge = headerHeight + 2;
        bottomEdge = headerHeight + bodyHeight - 2;
        arrowHeight = 5;
        arrowWidth = arrowHeight << 1;
        textX = 2;
        textY = topEdge + arrowHeight + 2;
        textWidth = screenWidth - 4;
        textHeight = bodyHeight - 4 - (arrowHeight << 1) - 4;
        // 对主文本进行自动换行
        lines = textRenderer.wrapText(content, textWidth);
        // Each line takes lineHeight + lineGap, and the last gap is not counted. With lineHeight
        // 12 and lineGap 2, 20 lines give 280 - 2 = 278, which exceeds 244, so the text scrolls.
        int totalTextHeight = (lines.length * (textRenderer.lineHeight + textRenderer.lineGap)) - textRenderer.lineGap;
        scrollDirection = -1; // 重置滚动方向

        // 判断是否需要滚动
        if (totalTextHeight > textHeight) {
            scrollable = true;
        }

        // 计算每页最多可显示的行数
        linesPerPage = textHeight / (textRenderer.lineHeight + textRenderer.lineGap);

        // 背景模式 2 时垂直居中正文，并设置底部位置
        switch (bgMode) {
            case 2: {
                // 垂直居中：剩余高度减去菜单栏高度，再除以 2
                int remainingHeight = textHeight - totalTextHeight - 25 - 8;
                textY += remainingHeight >> 1;
                footerY = textY + totalTextHeight + 8;

                break;
            }
        }
        // 清空画布，准备绘制命令按钮
        GameDisplay.clearTouchAreas();
        // 根据屏幕类型绘制对应的软键按钮
        switch (screenType) {
            case 3: {
                // Types 0, 2, 3 and 5 each register the same right-half button (x 120, width 120)
                // with code 1, and type 1 also adds a 60-pixel button with code 0 at the left.
                // Other types register no buttons.
                GameDisplay.addTouchArea(120, 298 - GameDisplay.buttonHeight, 120, GameDisplay.buttonHeight, 1, 1, -1,
                        -1, -1, -1, -1);
                break;
            }
            case 1:
                GameDisplay.addTouchArea(0, 298 - GameDisplay.buttonHeight, 60, GameDisplay.buttonHeight, 0, 1, -1, -1, -1,
                        -1, -1);
                GameDisplay.addTouchArea(120, 298 - GameDisplay.buttonHeight, 120, GameDisplay.buttonHeight, 1, 1, -1, -1,
                        -1, -1, -1);
                break;
            case 2:
            case 5:
                GameDisplay.addTouchArea(120, 298 - GameDisplay.buttonHeight, 120, GameDisplay.buttonHeight, 1, 1, -1, -1,
                        -1, -1, -1);
                break;
            case 0: {
                GameDisplay.addTouchArea(120, 298 - GameDisplay.buttonHeight, 120, GameDisplay.buttonHeight, 1, 1, -1, -1,
                        -1, -1, -1);
                break;
            }
        }
        // 如果可滚动，绘制向上/向下滚动区域

        if (scrollable) {
            // Both areas cover the same text rectangle and differ only in their code and last
            // argument. They are added only when the text overflows.
            GameDisplay.addTouchArea(textX, textY, textWidth, textHeight, 34, 1, -1, -1, -1, -1, 0);
            GameDisplay.addTouchArea(textX, textY, textWidth, textHeight, 35, 1, -1, -1, -1, -1, 1);
        }
    }

    /**
     * 重绘阅读界面
     * 绘制背景、标题、文本内容、滚动箭头、软键栏
     *
     * @param g 绘图上下文
     */
    public final void paint(Graphics g) {
        // Type 9 paints black over the whole view size, and every other type is limited to the
        // fixed 240x298 area.
        g.setClip(0, 0, 240, 298);

        if (backgroundMode == 0) {
            g.setColor(0);
            if (screenType == 9) {
                g.setClip(0, 0, view.getWidth(), view.getHeight());
                g.fillRect(0, 0, view.getWidth(), view.getHeight());
            } else {
                g.fillRect(0, 0, 240, 298);
            }
        } else {
            GameDisplay.drawBackground(g, false);
            // Tiles bandImage downward from y = 0 in steps of its own height until it reaches 298.
            for (int i = 0; i < 298; i += GameDisplay.bandImage.getHeight()) {
                g.drawImage(GameDisplay.bandImage, 0, i, Graphics.TOP + Graphics.LEFT);
            }
        }

        if (title!=null&&!title.equals("")&&screenType!=9) {
            GameDisplay.menuFont.setStyle(0);
            GameDisplay.menuFont.drawText(g, title, 0, 0, 240, 18, 3);
        }

        // The clip keeps lines that are partly scrolled from drawing past the text rectangle.
        g.setClip(textX, textY, textWidth, textHeight);
        if (GameDisplay.smallFont == textRenderer) {
            textRenderer.setStyle(3);
        }

        // 绘制主文本
        switch (screenType) {
            case 2:
            case 1:
            case 0:
                if (scrollable) {
                    textRenderer.drawLines(g, content, lines, textX,//
                            textY - (scrollOffset % (textRenderer.lineHeight + textRenderer.lineGap)), textWidth, 1,//
                            scrollOffset / (textRenderer.lineHeight + textRenderer.lineGap),
                            linesPerPage + 1);
                } else {
                    textRenderer.drawText(g, content, textX, textY, textWidth, textHeight, 3);
                }
                break;
            case 3:
                textRenderer.drawText(g, content, textX, textY, textWidth, textHeight, 17);
                break;

            // Type 9 ignores the scrollable flag. It clips to the whole view, draws 2 pixels lower
            // using the view width, and adds two lines beyond a page.
            case 9:
                g.setClip(0, 0, view.getWidth(), view.getHeight());
                textRenderer.drawLines(g, content, lines, textX,//
                        textY + 2 - (scrollOffset % (textRenderer.lineHeight + textRenderer.lineGap)), view.getWidth(), 1,//
                        scrollOffset / (textRenderer.lineHeight + textRenderer.lineGap),
                        linesPerPage + 2);
                break;
        }

        g.setClip(0, 0, 240, 298);
        switch (screenType) {
            case 3:
                // The input box for type 3 sits at footerY, which is set only in background mode
                // 2.
                g.drawRect(4, footerY, 231, 24);
                textRenderer.drawText(g, inputText.toString(), //
                        4, footerY, 232, 25, 3);
                break;
        }

        // 绘制顶部/底部箭头（表示可滚动）
        if (scrollable) {
            g.setColor(0xFFFFFF);
            // Each arrow has arrowHeight rows that shrink by 2 pixels and are centred on 240: the
            // row at j = 0 is 10 pixels wide from x 115, and the row at j = 4 is 2 pixels wide
            // from x 119. The up arrow narrows toward the top and is drawn only when the offset is
            // above 0.
            for (int j = 0; j < arrowHeight; j++) {
                int width = arrowWidth - j * 2;
                int startX = (240 - width) >> 1;

                if (scrollOffset > 0) {
                    g.drawLine(startX, topEdge + arrowHeight - j - 1,
                            startX + width - 1, topEdge + arrowHeight - j - 1);
                }
                // Uses the same maximum as scrollDown, so the down arrow disappears exactly when
                // no further scrolling is possible.
                if (scrollOffset < (lines.length - linesPerPage) * (textRenderer.lineHeight + textRenderer.lineGap)) {
                    g.drawLine(startX, bottomEdge - arrowHeight + j,
                            startX + width - 1, bottomEdge - arrowHeight + j);
                }
            }
            g.setColor(0);
        }

        // 在部分类型上绘制虚拟软键
        if (screenType != 2 && screenType != 9) {
            g.setClip(0, 0, 240, 298);
            GameDisplay.drawOverlay(g, softKeyFlags);
        }
    }

    /**
     * 启动阅读器并阻塞等待用户操作
     *
     * @param screenType     屏幕类型
     * @param bgMode         背景模式
     * @param content       正文内容
     * @param textRenderer   文本渲染器
     * @return 用户操作结果：0=继续 1=下一步 2=上一步
     */
    public static int run(int screenType, int bgMode,  char[] content, char[] title, TextRenderer textRenderer,
                          GameDisplay view, int softKeys) {
        // 创建唯一实例
        view.currentScreen = new ReaderScreen(screenType, bgMode, content, title, textRenderer, view, softKeys);
        // The new screen replaces whatever view.currentScreen held. The loop works on the local
        // reference, and the result is read back from view.currentScreen at the end.
        ReaderScreen screen = view.currentScreen;

        // 重置事件队列
        GameDisplay.keyHandler.reset();
        // Clearing accum means time spent before this screen is not replayed as a burst of 80 ms
        // steps.
        GameDisplay.loopStartTime = System.currentTimeMillis();
        GameDisplay.accum = 0;

        screen.running = true;
        while (screen.running && GameDisplay.running) {
            // Time from updateFrameTime builds up in accum and is used in 80 ms steps. For
            // example, an accum of 170 runs two steps and carries 10 forward. frameRendered
            // records whether any step ran, so a repaint happens only after one did.
            GameDisplay.frameRendered = false;

            // 计算时间增量（用于帧率同步）
            GameDisplay.accum += screen.view.updateFrameTime();
            // -----------------------------
            while (GameDisplay.accum > 80 && screen.running) {
                GameDisplay.frameRendered = true;

                // 处理指针（触屏）事件

                if (GameDisplay.gameInput != null) {
                    while (GameDisplay.gameInput.hasEvents) {
                        GameDisplay.gameInput.poll();

                        switch (GameDisplay.gameInput.eventType) {
                            case 1:
                                // A tap acts only if fewer than 8 drag events came before it, so
                                // lifting the pointer at the end of a long drag is not also taken
                                // as a tap. Because dragCount is static, the count carries across
                                // screens until the next tap resets it.
                                if (dragCount < 8) {
                                    screen.view.selectSlot(GameDisplay.gameInput.eventX,
                                            GameDisplay.gameInput.eventY, false, (byte) 2);
                                    screen.runPendingCommand();
                                }
                                GameDisplay.gameInput.eventType = -1;
                                GameDisplay.lastPointerY = GameDisplay.gameInput.eventY;
                                GameDisplay.gameInput.eventX = GameDisplay.gameInput.eventY = -1;
                                dragCount = 0;
                                break;

                            case 2: // ---- 拖动
                                if (GameDisplay.pointerMode == 1) {
                                    // Drag direction comes from comparing with the previous Y,
                                    // which GameDisplay.lastPointerY holds between events.
                                    if (GameDisplay.gameInput.eventY > GameDisplay.lastPointerY) {
                                        screen.view.selectSlot(GameDisplay.gameInput.eventX,
                                                GameDisplay.gameInput.eventY, true, (byte) 1);
                                    } else if (GameDisplay.gameInput.eventY < GameDisplay.lastPointerY) {
                                        screen.view.selectSlot(GameDisplay.gameInput.eventX,
                                                GameDisplay.gameInput.eventY, true, (byte) 0);
                                    }
                                    screen.runPendingCommand();
                                    GameDisplay.gameInput.eventType = -1;
                                }
                                GameDisplay.lastPointerY = GameDisplay.gameInput.eventY;
                                GameDisplay.gameInput.eventX = GameDisplay.gameInput.eventY = -1;
                                // Every drag event is counted, whatever the pointerMode.
                                dragCount++;
                                break;
                        }
                    }
                }

                // 处理连续滚动
                if (screen.scrollable) {
                    // Held scrolling moves 16 pixels on each 80 ms step, which is about 200 pixels
                    // per second.
                    if (screen.scrollDirection == 1) {
                        screen.scrollUp();
                    } else if (screen.scrollDirection == 2) {
                        screen.scrollDown();
                    }
                }

                switch (screen.screenType) {
                    case 3: // 可编辑文本
                        // An empty input gives 4, 1 or 2 characters give 8, and 3 or more give 9.
                        // Only 9 has bit 1 set, so the select keys close type 3 only once at least
                        // 3 characters are entered.
                        if (screen.inputText.length() == 0) {
                            screen.softKeyFlags = 4;
                        } else if (screen.inputText.length() < 3) {
                            screen.softKeyFlags = 8;
                        } else if (screen.inputText.length() >= 3) {
                            screen.softKeyFlags = 9;
                        }
                        break;
                }

                GameDisplay.accum -= 80;
            }

            // 实际绘制
            if (GameDisplay.frameRendered) {
                // serviceRepaints blocks until the requested paint has finished, so each frame is
                // drawn before the 5 ms sleep and the key handling.
                screen.view.repaint();
                screen.view.serviceRepaints();
            }
            try {
                Thread.sleep(5L);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

            // 处理键盘事件
            if (GameDisplay.keyHandler != null) {
                // Every key event first cancels any held scroll, and a press of '2', '\005', '8'
                // or '\006' then starts it again.
                while (GameDisplay.keyHandler.hasKeys) {

                    screen.scrollDirection = -1;
                    char key = GameDisplay.keyHandler.nextKey();

                    switch (GameDisplay.keyHandler.lastAction) {
                        case 0: // ---- 按下
                            switch (key) {
                                // The select keys close types 0 and 3 only when bit 1 is set. Type
                                // 1 closes with result 1, and other types ignore these keys.
                                case '5':
                                case '\000':
                                case '\002':
                                    switch (screen.screenType) {
                                        case 0:
                                        case 3:
                                            if ((screen.softKeyFlags & 1) == 1) {
                                                screen.running = false;
                                            }
                                            break;
                                        case 1: // 确认，返回下一步
                                            screen.pendingAction = 1;
                                            screen.running = false;
                                            break;
                                    }

                                    break;

                                // For type 3 this key deletes the last input character, or closes
                                // the screen when there is no input left.
                                case '\001':
                                    switch (screen.screenType) {
                                        case 0:
                                            if ((screen.softKeyFlags & 4) == 4) {
                                                screen.running = false;
                                            }
                                            break;
                                        case 1: // 返回上一步
                                            screen.pendingAction = 2;
                                            screen.running = false;
                                            break;
                                        case 3:
                                            screen.handleBack();
                                            break;
                                    }
                                    break;
                                case '2':
                                case '\005': // 上
                                    // Scrolls once right away, and the direction it sets keeps the
                                    // per-step scrolling going until the key is released.
                                    if (screen.scrollable) {
                                        screen.scrollDirection = 1;
                                        screen.scrollUp();
                                    }
                                    break;
                                case '8':
                                case '\006': // 下
                                    if (screen.scrollable) {
                                        screen.scrollDirection = 2;
                                        screen.scrollDown();
                                    }
                                    break;
                                case '\t':
                                    if (screen.screenType == 5 || screen.screenType == 3) {
                                        screen.handleBack();
                                    }
                                    break;
                            }
                            break;

                        case 1: // ---- 释放
                            screen.scrollDirection = -1;//
                            break;
                    }
                }
                // Set once after the drain, so a key handled above is not seen again in the next
                // pass.
                GameDisplay.keyHandler.lastAction = -100;// 重置事件类型
            }
        }

        // 清理事件
        GameDisplay.keyHandler.reset();

        // The result is read before currentScreen is cleared. Exits other than type 1's keys leave
        // the result at 0.
        int result = screen.view.currentScreen.pendingAction;
        screen.view.currentScreen = null;
        System.gc();

        return result;
    }

    /**
     * 执行挂起命令
     * （用于处理命令菜单项）
     */
    private void runPendingCommand() {
        // A value of -1 in inputCodes[4] means no command is waiting. The slot is reset before
        // dispatch, so each command is handled once.
        if (GameDisplay.inputCodes[4] != -1) {
            int command = GameDisplay.inputCodes[4];
            GameDisplay.inputCodes[4] = -1;
            view.handleCommand(command, GameDisplay.inputCodes[6], GameDisplay.inputCodes[7], GameDisplay.inputCodes[9],
                    GameDisplay.inputCodes[10]);
        }
    }

    /**
     * 处理删除字符
     */
    private void handleBack() {
        // Removes one character from the end, and closes the screen once the input is empty.
        if (inputText.length() > 0) {
            inputText.deleteCharAt(inputText.length() - 1);
        } else {
            running = false;
        }
    }

    // ================== 滚动控制 ==================

    /**
     * 向下滚动（直到底部）
     */
    public final void scrollDown() {
        // Stops at the offset where the last page fills the area. With 20 lines, 17 per page and a
        // 14-pixel step, the maximum is 42, so an offset of 32 plus 16 is clamped to 42.
        scrollOffset += 16;
        if (scrollOffset >= (lines.length - linesPerPage) * (textRenderer.lineHeight + textRenderer.lineGap)) {
            scrollOffset = (lines.length - linesPerPage) * (textRenderer.lineHeight + textRenderer.lineGap);
        }
    }


    /**
     * 向上滚动（直到顶部）
     */
    public final void scrollUp() {
        // Moves up 16 pixels and stops at 0, the first line.
        scrollOffset -= 16;
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
    }
}
