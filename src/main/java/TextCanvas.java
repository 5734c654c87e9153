import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class TextCanvas extends Canvas implements Runnable {
    private static int[] lineBreaks = null;
    private boolean copied;
    public static int[] imageIds = new int[10];
    public static int maxLines = 1;
    int stringIndex;
    private int imageIndex;
    private short[] glyphX;
    private short[] glyphRow;
    private byte[] glyphWidth;
    private short charSpacing;
    public int lineHeight;
    private int glyphCount;
    public int padLeft;
    public int padRight;
    public boolean loaded;
    protected static String[] strings;
    protected boolean[] hasMarkup;
    static StringBuffer workBuffer = new StringBuffer();
    private static boolean wrapHard = false;
    public int alignFlags;
    public int savedAlign;
    public boolean singleLine;
    private static int[] lineInfo = new int[5];
    private static int[] pageInfo = new int[2];
    private static int[] lineMetrics = new int[6];
    private static int[] resultArray = new int[200];
    static String[] lines = new String[100];
    private static StringBuffer[] tempBuffers;
    Font font;
    String charset;

    public static void initBuffers() {
        tempBuffers = new StringBuffer[10];
        int i = 0;
        while (i < 10) {
            tempBuffers[i] = new StringBuffer();
            i += 1;
        }
        lineBreaks = new int[400];
    }

    public TextCanvas(int imageId, String resName, boolean singleLine) {
        copied = false;
        lineHeight = 0;
        glyphCount = 0;
        stringIndex = -1;
        charset = null;
        padLeft = 0;
        padRight = 0;
        loaded = false;
        alignFlags = 4;
        savedAlign = 4;
        font = Font.getFont(0, 0, 8);
        this.singleLine = singleLine;
        InputStream in = null;
        DataInputStream dis = null;
        try {
            imageIndex = imageId;
            GameScreen.loadImage(imageIndex);
            int imageWidth = GameScreen.imageCache[imageIndex].getWidth();
            in = TextCanvas.openResource(getClass(), resName);
            if (in == null) throw new IOException();
            dis = new DataInputStream(in);
            int charCount = dis.readByte() & 255;
            glyphCount = dis.readByte() & 255;
            lineHeight = dis.readByte() & 255;
            if (singleLine) lineHeight = 18;
            padLeft = dis.readByte();
            padRight = dis.readByte();
            charSpacing = dis.readByte();
            glyphCount = glyphCount + 5;
            glyphX = new short[glyphCount];
            glyphRow = new short[glyphCount];
            glyphWidth = new byte[glyphCount];
            int i = 0;
            while (i < glyphCount - 5) {
                glyphWidth[i] = dis.readByte();
                glyphX[i] = dis.readShort();
                while (glyphX[i] >= imageWidth) {
                    glyphX[i] = (short)(glyphX[i] - imageWidth);
                    glyphRow[i] = (short)(glyphRow[i] + lineHeight);
                }
                i++;
            }
            i = 0;
            while (i < 5) {
                int idx = glyphCount + i;
                glyphWidth[idx - 5] = 0;
                glyphX[idx - 5] = -1;
                glyphRow[idx - 5] = -1;
                i++;
            }
            glyphWidth[glyphCount - 5] = (byte)padLeft;
            glyphWidth[glyphCount - 4] = (byte)padRight;
        } catch (IOException e) {
        } finally {
            int i = 0;
            while (i < 2) {
                try {
                    switch (i) {
                        case 0:
                            if (in != null) { in.close(); in = null; }
                            break;
                        case 1:
                            if (dis != null) { dis.close(); dis = null; }
                            break;
                    }
                } catch (IOException ignored) {}
                i++;
            }
        }
    }

    public void loadStrings(String filename, int selectIndex) {
        InputStream in = null;
        DataInputStream dis = null;
        strings = null;
        try {
            in = TextCanvas.openResource(getClass(), filename);
            if (in == null) throw new IOException();
            dis = new DataInputStream(in);
            short count = dis.readShort();
            strings = new String[count];
            hasMarkup = new boolean[strings.length];
            int i = 0;
            while (i < strings.length) {
                strings[i] = dis.readUTF();
                if (i == 40) {
                    System.out.println("i: " + i + " dataString[ i ]: " + strings[i]);
                }
                if (i == 354) {
                    strings[i] = "ic0- |升级玩家主力武器.|ic1- |升级玩家特殊武器.|ic2- |提升玩家特殊武器防御能力.|ic3- |提升玩家史前能量 10%.|ic4- |提升玩家防御能力 25%.|ic5- |给玩家增加一条生命.|ic6- |合并组成贝塔变形战斗机.|ic7- |添加两架无人战斗机帮助战斗.|ic8- |暂时隐身.";
                }
                if (i == 353) {
                    strings[i] = "斯科特-ic0 -| |导弹（小）：发射小排导弹.导弹（大）：发射大排导弹.导弹弹幕：终极杀伤力导弹.|雷德-ic2 -| |反射弹头阿尔法：竖向光束反射弹头贝它：横向光束反射弹头终极：全屏破坏.|罗克-ic4 -| |汽油弹抛手：飞船发射蛇形火焰蛇形汽油弹：多个蛇形汽油弹波浪汽油弹：波浪形汽油弹";
                }
                if (i == 352) {
                    strings[i] = "战船自动开火;使用2，4，6，8 或者上下左右键移动战船.按下雷图标下面的键来释放特殊武器.当你的史前能量表满格后,按下5或中键实现变身.按下暂停或菜单图标下的键来暂停游戏.";
                }
                if (i == 9) {
                    strings[i] = " ";
                }
                if (i == 11) {
                    strings[i] = " ";
                }
                if (i == 39) {
                    strings[i] = "回主菜单?";
                }
                if (i == 3) {
                    strings[i] = "太空堡垒:(正版)|发行商:示例发行|提供商：Sample Studio|客服电话：000-00000000|客服信箱：help@publisher.example|公司网站：www.publisher.example";
                }
                hasMarkup[i] = expandCodes(strings[i]);
                i++;
            }
            selectString(selectIndex);
        } catch (IOException e) {
        } finally {
            int i = 0;
            while (i < 2) {
                try {
                    switch (i) {
                        case 0:
                            if (in != null) { in.close(); in = null; }
                            break;
                        case 1:
                            if (dis != null) { dis.close(); dis = null; }
                            break;
                    }
                } catch (IOException ignored) {}
                i++;
            }
        }
        loaded = true;
    }

    public void selectString(int idx) {
        stringIndex = idx;
        workBuffer.setLength(0);
        workBuffer.append(strings[stringIndex]);
        workBuffer.append(' ');
        workBuffer.append('\u00a0');
        workBuffer.append('\n');
        charset = workBuffer.toString();
    }

    public void copyFrom(TextCanvas other) {
        copied = true;
        strings = other.strings;
        hasMarkup = other.hasMarkup;
        loaded = true;
    }

    public void copyFromAndSelect(TextCanvas other, int idx) {
        copyFrom(other);
        selectString(idx);
    }

    public String getString(int index) {
        if (!loaded) return null;
        return strings[index];
    }

    public static void setTempText(int idx, String text) {
        tempBuffers[idx].setLength(0);
        tempBuffers[idx].append(text);
    }

    public static StringBuffer getTemp(int idx) {
        return tempBuffers[idx];
    }

    public static void setTempNumber(int idx, int num) {
        tempBuffers[idx].setLength(0);
        tempBuffers[idx].append(num);
    }

    public void setAlign(int flags) {
        savedAlign = alignFlags;
        alignFlags = flags;
    }

    public void restoreAlign() {
        alignFlags = savedAlign;
    }

    private boolean expandCodes(String text) {
        workBuffer.setLength(0);
        workBuffer.append(text);
        return expandCodes(workBuffer);
    }

    private boolean expandCodes(StringBuffer sb) {
        boolean modified = false;
        int i = 0;
        while (i < sb.length()) {
            char ch = sb.charAt(i);
            if (ch == '\u0002') { i++; i++; }
            if (ch != '\u0001') { i++; continue; }
            if (i + 1 >= sb.length()) {
                sb.deleteCharAt(i);
                return modified;
            }
            char code = sb.charAt(i + 1);
            sb.delete(i, i + 2);
            if (code < '\n') {
                int j = tempBuffers[code].length() - 1;
                while (j >= 0) {
                    sb.insert(i, tempBuffers[code].charAt(j));
                    j--;
                }
                i += tempBuffers[code].length();
            }
            modified = true;
        }
        return modified;
    }

    private void measureLine(int[] result, StringBuffer sb, int maxWidth, int start) {
        int limit = maxWidth <= 0 ? Integer.MAX_VALUE : maxWidth;
        int lineWidth = 0;
        int imageWidth = 0;
        int maxH = lineHeight;
        result[4] = lineHeight;
        result[3] = 0;
        int drawn = 0;
        int i = start;
        while (i < sb.length()) {
            result[2] = lineWidth;
            if (drawn > 0) lineWidth += charSpacing;
            drawn++;
            char ch = sb.charAt(i);
            if (ch == '\u0002') {
                i++;
                char imgId = sb.charAt(i++);
                final Image img = GameScreen.imageCache[imageIds[imgId]];
                if (img != null) {
                    imageWidth += img.getWidth();
                    lineWidth += img.getWidth();
                    if (img.getHeight() > lineHeight && img.getHeight() > result[4]) {
                        maxH = result[4];
                        result[4] = img.getHeight();
                    }
                    result[3] = 1;
                    if (lineWidth > limit) {
                        result[4] = maxH;
                        if (i > start) {
                            i -= 3;
                            lineWidth -= imageWidth;
                            if (drawn > 0) lineWidth -= charSpacing;
                        }
                        break;
                    }
                }
            } else {
                int ci = charset.indexOf(ch);
                if (ci >= 0) {
                    lineWidth += glyphWidth[ci];
                    if (ch == '\n') {
                        result[3] = 4;
                        break;
                    }
                    if (" \u200b".indexOf(ch) >= 0) {
                        if (wrapHard) { result[3] = 1; break; }
                        result[3] = 0;
                        break;
                    }
                    if ("".indexOf(ch) >= 0) { result[3] = 1; break; }
                    if ("".indexOf(ch) >= 0) { result[3] = 2; break; }
                    if (lineWidth <= limit) {
                        result[3] = 1;
                    } else if (lineWidth > limit) {
                        if (imageWidth > 0) result[4] = maxH;
                        if (i > start) {
                            i--;
                            lineWidth -= glyphWidth[ci];
                            lineWidth -= imageWidth;
                            if (drawn > 0) lineWidth -= charSpacing;
                            break;
                        }
                        result[3] = 1;
                        break;
                    }
                }
            }
            i++;
            continue;
        }
        result[0] = i;
        result[1] = lineWidth;
        if (i == sb.length()) {
            result[3] = 5;
            result[2] = lineWidth;
        }
    }

    private void measureWrapped(int[] out, int maxWidth, StringBuffer sb, int start) {
        int limit = maxWidth <= 0 ? Integer.MAX_VALUE : maxWidth;
        int width = 0;
        int totalWidth = 0;
        int lineCount = 0;
        int breakType = -1;
        int wsWidth = 0;
        int cumWidth = 0;
        int lineStart = start;
        int i = start;
        out[5] = lineHeight;
        while (i < sb.length() && i >= 0) {
            boolean commitLine = false;
            measureLine(lineInfo, sb, limit, i);
            ++lineCount;
            int minBreak = lineInfo[0];
            int bt = lineInfo[3];
            if (!wrapHard && minBreak == lineStart && bt == 0) {
                ++i;
                lineStart = lineStart + 1;
                continue;
            }
            int spaceWidth = lineInfo[1];
            int forcedWidth = lineInfo[2];
            int wc = totalWidth + spaceWidth + width;
            int fc = totalWidth + forcedWidth + width;
            int wsc = spaceWidth - forcedWidth;
            if (totalWidth > 0) { wc += charSpacing; fc += charSpacing; }
            if (bt == 4) {
                if (fc <= limit) {
                    if (lineInfo[4] > out[5]) out[5] = lineInfo[4];
                    totalWidth = fc;
                    i = minBreak + 1;
                }
                width = 0;
                cumWidth = 0;
                commitLine = true;
                break;
            }
            if (bt == 0) {
                if (wc > limit) {
                    if (!(fc <= limit || lineCount == 1)) break;
                    totalWidth = fc;
                    i = minBreak + 1;
                    width = 0;
                    cumWidth = 0;
                    commitLine = true;
                    break;
                }
                commitLine = true;
                if (breakType == 0 && minBreak == i) cumWidth += wsc;
                else cumWidth = wsc;
                totalWidth = wc;
                width = 0;
                i = minBreak + 1;
            } else if (bt == 1) {
                if (wc > limit && lineCount != 1) break;
                commitLine = true;
                totalWidth = wc;
                i = minBreak + 1;
                width = 0;
                cumWidth = 0;
            } else if (bt == 2) {
                if (wc > limit) {
                    if (!(fc <= limit || lineCount == 1)) break;
                    commitLine = true;
                    totalWidth = fc;
                    i = minBreak + 1;
                    width = 0;
                    cumWidth = 0;
                    break;
                }
                commitLine = true;
                totalWidth = wc;
                i = minBreak + 1;
                width = 0;
                cumWidth = 0;
            } else if (bt == 5) {
                if (fc > limit && lineCount != 1) break;
                commitLine = true;
                totalWidth = fc;
                i = minBreak;
                width = 0;
                cumWidth = 0;
                break;
            }
            if (commitLine && lineInfo[4] > out[5]) out[5] = lineInfo[4];
            breakType = bt;
            wsWidth = wsc;
        }
        if (breakType == 0) totalWidth -= cumWidth;
        out[4] = breakType;
        out[0] = lineStart;
        out[2] = i;
        switch (breakType) {
            case 0:
            case 4:
                out[1] = i;
                i--;
                break;
            default:
                out[1] = i;
                break;
        }
        out[3] = totalWidth + width;
        if (breakType == 3) out[3] += wsWidth;
    }

    public int[] wrapText(StringBuffer sb, int maxWidth, int linesPerPage, int pages, int start) {
        int limit = maxWidth <= 0 ? Integer.MAX_VALUE : maxWidth;
        int lc = 0;
        int lineLimit = linesPerPage * pages;
        int i = start;
        int textWidth = 0;
        while (i < sb.length()) {
            if (sb.charAt(i) == '\n' && linesPerPage > 1 && lc % linesPerPage == 0) ++i;
            if (lc >= lineLimit) { pageInfo[0] = i; pageInfo[1] = textWidth; return pageInfo; }
            measureWrapped(lineMetrics, limit, sb, i);
            if (lineMetrics[5] > lineHeight) {
                int h = lineMetrics[5] - lineHeight;
                while (h > 0) {
                    h -= lineHeight;
                    ++lc;
                }
            }
            if (lc >= lineLimit && linesPerPage != 1) { ++lc; continue; }
            if (lineMetrics[3] > textWidth) textWidth = lineMetrics[3];
            i = lineMetrics[2];
            ++lc;
        }
        pageInfo[0] = -1;
        pageInfo[1] = textWidth;
        return pageInfo;
    }

    public int[] layoutString(boolean newArray, int index, int width, int linesPerPage, int start) {
        if (!loaded) return null;
        workBuffer.setLength(0);
        workBuffer.append(strings[index]);
        if (hasMarkup[index]) expandCodes(workBuffer);
        return layoutBuffer(newArray, workBuffer, width, linesPerPage, Integer.MAX_VALUE, start);
    }

    public int[] layoutBuffer(boolean newArray, StringBuffer sb, int maxWidth, int linesPerPage, int maxPages, int start) {
        int limit = maxWidth > 0 ? maxWidth : Integer.MAX_VALUE;
        int idx = 0;
        int[] ret = null;
        int pageCount = 0;
        lineBreaks[idx++] = start;
        int pos = start;
        while (linesPerPage > 0 && pageCount < maxPages && (ret = wrapText(sb, limit, linesPerPage, 1, pos))[0] >= 0) {
            lineBreaks[idx++] = ret[1];
            lineBreaks[idx++] = ret[0];
            ++pageCount;
            pos = ret[0];
        }
        lineBreaks[idx++] = ret[1];
        int count = idx;
        int[] out = newArray ? new int[count + 1] : resultArray;
        out[0] = count >> 1;
        idx = 0;
        while (idx < count) {
            out[idx + 1] = lineBreaks[idx];
            ++idx;
        }
        return out;
    }

    public void drawText(Graphics g, int x, int y, int index, int page) {
        drawStringIndex(g, x, y, GameScreen.canvasWidth - ((alignFlags & 1) != 0 ? 0 : x), index, 0, page);
    }

    public void drawStringIndex(Graphics g, int x, int y, int width, int index, int startChar, int page) {
        if (!loaded) return;
        workBuffer.setLength(0);
        workBuffer.append(strings[index]);
        if (hasMarkup[index]) expandCodes(workBuffer);
        drawBufferAt(g, x, y, width, workBuffer, startChar, page);
    }

    public void drawBuffer(Graphics g, int x, int y, StringBuffer sb, int page) {
        drawBufferAt(g, x, y, GameScreen.canvasWidth - ((alignFlags & 1) != 0 ? 0 : x), sb, 0, page);
    }

    public void drawBufferAt(Graphics g, int x, int y, int width, StringBuffer sb, int startChar, int page) {
        drawLines(g, x, y, width, sb, 0, layoutBuffer(false, sb, width, 1, Integer.MAX_VALUE, startChar), page);
    }

    public static int countLines(String text, int maxWidth) {
        lines = new String[100];
        int count = 0;
        String str = text;
        if (str.length() > 2) {
            int pos = 1;
            while (pos <= str.length()) {
                if (pos > 1 && str.substring(pos - 1, pos).equals("|")) {
                    lines[0 + count++] = str.substring(0, pos - 1);
                    str = str.substring(pos);
                    pos = 0;
                }
                if (pos != 0 && textWidth(str.substring(0, pos)) > maxWidth) {
                    lines[0 + count++] = str.substring(0, pos - 1);
                    str = str.substring(pos - 1);
                    pos = 0;
                }
                ++pos;
            }
            if (str.length() > 0) lines[0 + count++] = str;
        } else {
            lines[0 + count++] = str;
        }
        return count;
    }

    void drawSingle(Graphics g, String text, int x, int y, int flags, int maxW, int page) {
        lines = new String[100];
        int count = countLines(text, maxW);
        int prevColor = g.getColor();
        g.setFont(font);
        g.setColor(0xffffff);
        if (count == 1) {
            if ((flags & 2) != 0) y -= font.getHeight() / 2;
            if ((flags & 1) != 0) x -= textWidth(text) / 2;
            if ((flags & 8) != 0) x -= textWidth(text);
            if ((flags & 32) != 0) y -= font.getHeight();
            g.drawString(text, x, y, 0);
        } else {
            for (int i = 0; i < maxLines; i++) {
                try {
                    Image img = null;
                    String s = lines[page * maxLines + i];
                    if (s != null) {
                        int iconPos = 0;
                        if (s.length() > 2) {
                            for (int j = 0; j <= s.length(); j++) {
                                if (j < s.length() - 2 && s.substring(j, j + 2).equals("ic")) {
                                    iconPos = j;
                                    int idx = Integer.parseInt(s.substring(j + 2, j + 3));
                                    img = GameScreen.imageCache[imageIds[idx]];
                                }
                            }
                        }
                        int yy = y + 20 * i;
                        if (img == null) {
                            g.drawString(s, x, yy, 0);
                        } else {
                            String left = s.substring(0, iconPos);
                            String right = s.substring(iconPos + 4, s.length() - 1);
                            g.drawString(left, x, yy, 0);
                            g.drawImage(img, x + textWidth(left), yy, 0);
                            g.drawString(right, x + textWidth(left) + img.getWidth(), yy, 0);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        g.setColor(prevColor);
    }

    static int textWidth(String s) {
        return s.length() * 20;
    }

    public void drawLines(Graphics g, int x, int y, int width, StringBuffer sb, int start, int[] lb, int page) {
        if (singleLine) {
            drawSingle(g, sb.toString(), x, y, alignFlags, width, page);
            return;
        }
        Image txt = GameScreen.imageCache[imageIndex];
        int limit = width;
        if (limit <= 0) limit = Integer.MAX_VALUE;
        int idx = lb == null ? 0 : start;
        int lineCount = lb == null ? Integer.MAX_VALUE : lb[0];
        int moreLines = 0;
        int posY = y;
        int pos = start;
        while (idx - (lb == null ? 0 : start) < lineCount && idx - (lb == null ? 0 : start) < maxLines - moreLines) {
            if (lb == null && pos < sb.length() && sb.charAt(pos) == '\n' && idx == 0) ++pos;
            int lineStart;
            int lineEnd;
            if (lb == null) {
                measureWrapped(lineMetrics, limit, sb, pos);
                pos = lineMetrics[2];
                lineStart = lineMetrics[0];
                lineEnd = lineMetrics[1];
            } else {
                lineStart = lb[1 + (idx << 1)];
                lineEnd = idx + 1 < lineCount ? lb[1 + (idx + 1 << 1)] : sb.length();
            }
            int ox = x;
            if (lb == null && (alignFlags & 1) != 0) ox -= lineMetrics[3] >> 1;
            else if (lb == null && (alignFlags & 8) != 0) ox -= lineMetrics[3];
            if (lb != null && (alignFlags & 1) != 0) ox -= lb[1 + (idx << 1) + 1] >> 1;
            else if (lb != null && (alignFlags & 8) != 0) ox -= lb[1 + (idx << 1) + 1];

            int extra = 0;
            int anchor = 0;
            int k = lineStart;
            while (k < lineEnd) {
                char ch = sb.charAt(k);
                if (ch == '\u0002') {
                    ch = sb.charAt(++k);
                    char code = sb.charAt(++k);
                    Image im = GameScreen.imageCache[imageIds[ch]];
                    if (im != null && im.getHeight() > lineHeight) {
                        int pe = extra;
                        extra = im.getHeight() - lineHeight;
                        if (extra < pe) extra = pe;
                        else anchor = (code == '\u0002') ? 1 : 0;
                    }
                }
                ++k;
            }
            if (extra > 0) {
                int rem = extra;
                int rows = 0;
                while (rem > 0) {
                    rem -= lineHeight;
                    ++rows;
                }
                if (idx >= maxLines - moreLines - rows) break;
                moreLines += rows;
            }
            int ny = anchor != 0 ? posY + (extra >> 1) : posY + extra;
            int blockH = lineHeight + extra;
            k = lineStart;
            int cx = ox;
            while (k < lineEnd) {
                char ch = sb.charAt(k);
                if (ch == '\u0002') {
                    char imgCode = sb.charAt(++k);
                    char place = sb.charAt(++k);
                    final Image im = GameScreen.imageCache[imageIds[imgCode]];
                    if (im != null) {
                        int dh = im.getHeight() - lineHeight;
                        int my = place == '\u0001' ? ny + dh : (place == '\u0002' ? ny + ((lineHeight - im.getHeight()) >> 1) : ny + lineHeight - im.getHeight());
                        GameScreen.drawClippedImage(g, im, cx, my, im.getWidth(), im.getHeight(), 0, 0);
                        cx += im.getWidth();
                    }
                } else {
                    int cp = charset.indexOf(ch);
                    if (cp >= 0) {
                        if (glyphWidth[cp] > 0 && (glyphX[cp] >= 0 || glyphRow[cp] >= 0)) {
                            if ("\u00ad".indexOf(sb.charAt(k)) < 0 || k == lineEnd - 1) {
                                GameScreen.drawClippedImage(g, txt, cx, ny, glyphWidth[cp], lineHeight, glyphX[cp], glyphRow[cp]);
                                cx += glyphWidth[cp] + charSpacing;
                            }
                        } else {
                            cx += glyphWidth[cp] + charSpacing;
                        }
                    }
                }
                ++k;
            }
            posY = anchor != 0 ? ny + lineHeight + (extra >> 1) : ny + lineHeight;
            ++idx;
        }
    }

    public int getStringWidth(int index) {
        if (!loaded) return 0;
        workBuffer.setLength(0);
        workBuffer.append(strings[index]);
        if (hasMarkup[index]) expandCodes(workBuffer);
        return measureWidth(workBuffer);
    }

    public int measureWidth(StringBuffer sb) {
        measureWrapped(lineMetrics, 0, sb, 0);
        if (singleLine) return sb.length() * 20;
        return lineMetrics[3];
    }

    private static int checkSeed0 = 1294978629;
    private static long checkSeed1 = 154875313;
    private static int checkSeed2 = -1882539868;
    private static long checkSeed3 = 163930757;
    private static int checkSeed4 = -1357843586;
    private static long checkSeed5 = 62326079;
    private static int checkSeed6 = -925476108;
    private static long checkSeed7 = 163930757;
    private static int checkSeed8 = -302347280;
    private static long checkSeed9 = -1724573912;
    private static int checkSeed10 = -624049017;
    private static long checkSeed11 = -302347280;
    private static int checkSeed12 = 19526;
    private static long checkSeed13 = 748620826;
    private static int checkSeed14 = -108680866;
    private static long checkSeed15 = 906735317;
    private static int checkSeed16 = 2084609879;
    private static long checkSeed17 = -1923128348;
    private static int checkSeed18 = -1634563036;
    private static long checkSeed19 = -925476108;

    private byte magic = 2;
    private final byte[] rc4State = new byte[256];
    private int rc4I;
    private int rc4J;
    private int digestA;
    private int digestB;
    private int digestC;
    private int digestD;
    private int digestE;
    private long byteCount;
    private int bufferLen;
    private byte[] block;
    private int[] schedule;
    private static int stage = 0;

    private void initRc4(byte[] key) {
        int i = 0;
        while (i < 256) {
            rc4State[i] = (byte)i;
            ++i;
        }
        int j = 0;
        i = 0;
        while (i < 256) {
            int k = j + rc4State[i] + key[i % key.length] & 255;
            byte t = rc4State[i];
            rc4State[i] = rc4State[k];
            rc4State[k] = t;
            j = k;
            ++i;
        }
        rc4I = 0;
        rc4J = 0;
    }

    private static final int hashString(String s) {
        byte[] b = s.getBytes();
        int h = 147;
        try {
            int i = b.length;
            while (i > 0) { --i; h = h * 147 ^ b[i]; }
        } catch (Exception ignored) {}
        return h;
    }

    public static long getTime() {
        if (stage < 1) return 0L;
        return System.currentTimeMillis();
    }

    public static InputStream openResource(Class c, String name) {
        if (stage < 1) return null;
        if (c != null) return c.getResourceAsStream(name);
        if (!name.startsWith("/")) name = "/" + name;
        return "".getClass().getResourceAsStream(name);
    }

    private String unscramble(String s) {
        char[] chars = new char[s.length()];
        s.getChars(0, s.length(), chars, 0);
        char n = 0;
        int i = 0;
        while (i < chars.length) {
            chars[i] = (char)((chars[i] - 1) ^ n++);
            ++i;
        }
        return new String(chars);
    }

    private void rc4Crypt(byte[] in, int inOff, byte[] out, int outOff, int len) {
        int x = rc4I;
        int y = rc4J;
        int i = 0;
        while (i < len) {
            x = x + 1 & 255;
            y = y + rc4State[x] & 255;
            byte tmp = rc4State[x];
            rc4State[x] = rc4State[y];
            rc4State[y] = tmp;
            out[outOff + i] = (byte)(in[inOff + i] ^ rc4State[rc4State[x] + rc4State[y] & 255]);
            ++i;
        }
        rc4I = x;
        rc4J = y;
    }

    private final void sha1Init() {
        digestA = 1732584193;
        digestB = -271733879;
        digestC = -1732584194;
        digestD = 271733878;
        digestE = 0;
        byteCount = 0L;
        bufferLen = 0;
        digestE = -1009589776;
        block = new byte[64];
        schedule = new int[80];
    }

    private static void putInt(byte[] b, int pos, int v) {
        b[pos] = (byte)(v >>> 24);
        b[pos + 1] = (byte)(v >>> 16);
        b[pos + 2] = (byte)(v >>> 8);
        b[pos + 3] = (byte)v;
    }

    private void sha1Block(byte[] data, int start) {
        int[] w = schedule;
        int i = 0;
        while (i < 16) {
            w[i] = data[start] << 24 | (data[start + 1] & 255) << 16 | (data[start + 2] & 255) << 8 | data[start + 3] & 255;
            ++i; start += 4;
        }
        while (i < 80) {
            int t = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
            w[i] = t << 1 | t >>> 31;
            ++i;
        }
        int a = digestA;
        int b = digestB;
        int c = digestC;
        int d = digestD;
        int e = digestE;
        i = 0;
        while (i < 20) {
            int k = a << 5 | a >>> 27;
            int f = b & c | ~b & d;
            int tmp = k + f + e + w[i] + 1518500249;
            e = d; d = c; c = b << 30 | b >>> 2; b = a; a = tmp;
            ++i;
        }
        while (i < 40) {
            int k = a << 5 | a >>> 27;
            int f = b ^ c ^ d;
            int tmp = k + f + e + w[i] + 1859775393;
            e = d; d = c; c = b << 30 | b >>> 2; b = a; a = tmp;
            ++i;
        }
        while (i < 60) {
            int k = a << 5 | a >>> 27;
            int f = b & c | b & d | c & d;
            int tmp = k + f + e + w[i] + -1894007588;
            e = d; d = c; c = b << 30 | b >>> 2; b = a; a = tmp;
            ++i;
        }
        while (i < 80) {
            int k = a << 5 | a >>> 27;
            int f = b ^ c ^ d;
            int tmp = k + f + e + w[i] + -899497514;
            e = d; d = c; c = b << 30 | b >>> 2; b = a; a = tmp;
            ++i;
        }
        digestA += a;
        digestB += b;
        digestC += c;
        digestD += d;
        digestE += e;
        byteCount += 512L;
    }

    private final void sha1Finish(byte[] out, int pos) {
        byte[] buf = block;
        if (buf != null) {
            int mlen = bufferLen;
            long total = byteCount + (mlen << 3);
            buf[mlen++] = (byte)-128;
            if (mlen > 56) {
                while (mlen < 64) buf[mlen++] = 0;
                sha1Block(buf, 0);
                mlen = 0;
            }
            while (mlen < 56) buf[mlen++] = 0;
            putInt(buf, 56, (int)(total >> 32));
            putInt(buf, 60, (int)total);
            sha1Block(buf, 0);
            block = null;
            schedule = null;
        }
        putInt(out, pos, digestA);
        putInt(out, pos + 4, digestB);
        putInt(out, pos + 8, digestC);
        putInt(out, pos + 12, digestD);
        putInt(out, pos + 16, digestE);
    }

    private final byte[] sha1Digest() {
        byte[] d = new byte[20];
        sha1Finish(d, 0);
        return d;
    }

    private final void sha1Update(byte[] in, int off, int len) {
        int toCopy;
        if (bufferLen > 0) {
            toCopy = 64 - bufferLen;
            if (len >= toCopy) {
                System.arraycopy(in, off, block, bufferLen, toCopy);
                sha1Block(block, 0);
                bufferLen = 0;
                off += toCopy;
                len -= toCopy;
            }
        }
        while (len >= 64) {
            sha1Block(in, off);
            off += 64;
            len -= 64;
        }
        System.arraycopy(in, off, block, bufferLen, len);
        bufferLen += len;
    }

    public static Displayable getCurrentDisplayable() {
        if (Display.getDisplay(midlet).getCurrent() == null) return null;
        if (stage < 1) return null;
        return Display.getDisplay(midlet).getCurrent();
    }

    private void advanceStage() {
        ++stage;
    }

    private static int readInt(byte[] b, int pos) {
        return (b[pos] & 255) << 24 | (b[pos + 1] & 255) << 16 | (b[pos + 2] & 255) << 8 | b[pos + 3] & 255;
    }

    private byte[] decrypt(byte[] key, byte[] data) {
        int len = data.length;
        if (len < 36) throw new IllegalArgumentException();
        if (data[0] != magic) throw new IllegalArgumentException();
        sha1Init();
        sha1Update(data, 1, 7);
        sha1Update(key, 0, key.length);
        byte[] k2 = sha1Digest();
        initRc4(k2);
        byte[] tmp = new byte[len - 8];
        rc4Crypt(data, 8, tmp, 0, len - 8);
        sha1Init();
        sha1Update(data, 0, 8);
        sha1Update(tmp, 0, len - 28);
        byte[] digest = sha1Digest();
        int i = 0;
        while (i < 20) {
            if (digest[i] != tmp[len - 28 + i]) throw new IllegalArgumentException();
            ++i;
        }
        int outLen = readInt(tmp, 0);
        int marker = readInt(tmp, 4);
        byte[] result = new byte[outLen];
        if (marker == -1) {
            System.arraycopy(tmp, 8, result, 0, len - 36);
            return result;
        }
        throw new IllegalArgumentException();
    }

    private byte[] loadResourceData() {
        try {
            byte[] keyMat = new byte[16];
            System.arraycopy(unscramble("gh6<48c7").getBytes(), 0, keyMat, 0, 8);
            System.arraycopy(unscramble("e713=3e5").getBytes(), 0, keyMat, 8, 8);
            return decrypt(keyMat, data);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] data = new byte[1925];

    // Reads the packed splash resource into data.
    static {
        try {
            InputStream in = "".getClass().getResourceAsStream("/_bb");
            in.read(data);
            in.close();
        } catch (Exception e) {}
    }

    private void loadImages() {
        try {
            data = loadResourceData();
            int pos = 0;
            for (int i = 0; i < textTable.length; i++) {
                int v = (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255;
                textTable[i] = "" + v;
                pos += 4;
            }
            splashImage = Image.createImage(data, 80, data.length - 80);
            data = null;
            if (splashImage == null) midlet.notifyDestroyed();
        } catch (Exception e) {
            data = null;
            midlet.notifyDestroyed();
        }
    }

    private static final void DrawEffect(Graphics g, String s, int x, int y) {
        g.setColor(0);
        g.drawString(s, x, y - 1, 20);
        g.drawString(s, x - 1, y, 20);
        g.drawString(s, x + 1, y, 20);
        g.drawString(s, x, y + 1, 20);
        g.setColor(0xffffff);
        g.drawString(s, x, y, 20);
    }

    public void runGame() throws Exception {
        ((Robotech) midlet).initDisplay();
        ((Robotech) midlet).resumeGame();
    }

    private void update() {}

    private int paintCount = 0;

    private int frameDelay;

    private long frameLimit;

    private static long elapsedTime;

    private static MIDlet midlet;

    private static String[] textTable = new String[20];

    private Image splashImage;

    public TextCanvas(MIDlet m, int first, int second, int third) {
        frameDelay = 64;
        frameLimit = 2048L;
        elapsedTime = 0L;
        midlet = m;
        loadImages();
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    public void run() {
        while (elapsedTime < frameLimit) {
            if (isShown()) {
                long startTime = System.currentTimeMillis();
                update();
                repaint();
                serviceRepaints();
                int duration = (int)(System.currentTimeMillis() - startTime);
                if (duration < frameDelay) {
                    try {
                        Thread.sleep(frameDelay - duration);
                    } catch (Exception ignored) {}
                    elapsedTime += frameDelay;
                } else {
                    elapsedTime += frameDelay;
                }
            }
        }
        advanceStage();
        try {
            runGame();
        } catch (Exception ignored) {}
    }

    public void start2() {
        new Thread((Runnable)this).start();
    }

    public void paint(Graphics g) {
        if (stage < 1) {
            if (paintCount < 20) {
                textTable[paintCount] = unscramble(textTable[paintCount]);
                ++paintCount;
            }
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xffffff);
            if (splashImage != null) {
                g.drawImage(splashImage, getWidth() / 2, getHeight() / 2, 3);
            }
        }
    }

    public static boolean verifyText0() {
        return checkSeed10 != hashString(textTable[10]) - elapsedTime;
    }

    public static boolean verifyText1() {
        return checkSeed13 != hashString(textTable[13]) - elapsedTime;
    }

    public static boolean verifyText2() {
        return checkSeed5 != hashString(textTable[5]) - elapsedTime;
    }
}
