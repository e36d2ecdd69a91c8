/*
 * Draws a picture captcha. Each getBitmap call first picks a new code of codeLength characters
 * from a fixed alphabet. It then paints each character in its own column, in a random dark colour
 * with a small vertical shift, over a light grey background, and adds four random lines. getCode
 * returns the code of the most recent picture and returns null before the first getBitmap.
 */
package com.welneto.maomao.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

/**
 * Draws a picture captcha: each call to getBitmap makes a new random code, which getCode then
 * returns.
 */
public class CaptchaGenerator {
    private static final String CHARS = "23456789abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ";
    private final int height;
    private final int width;
    private final int fontSize;
    private final int codeLength;
    private final Random random = new Random();
    private String code;

    private CaptchaGenerator(int height, int width, int fontSize, int codeLength) {
        this.height = height;
        this.width = width;
        this.fontSize = fontSize;
        this.codeLength = codeLength;
    }

    public static CaptchaGenerator create(int height, int width, int fontSize, int codeLength) {
        return new CaptchaGenerator(height, width, fontSize, codeLength);
    }

    public Bitmap getBitmap() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < codeLength; i++) {
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        code = sb.toString();

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(230, 230, 230));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(fontSize);
        // The width is split into codeLength + 1 columns: with width 200 and four characters, step
        // is 40 and the characters start at x = 20, 60, 100 and 140.
        int step = width / (codeLength + 1);
        for (int i = 0; i < codeLength; i++) {
            // Each channel stays below 150, so the text is darker than the background grey of 230.
            paint.setColor(Color.rgb(random.nextInt(150), random.nextInt(150), random.nextInt(150)));
            // The baseline is centred and then raised by 0 to height/4: with height 60 and font 30
            // it falls between 30 and 45. The +1 keeps nextInt's bound positive when height is
            // under 4.
            canvas.drawText(code.substring(i, i + 1), step * i + step / 2,
                    (height + fontSize) / 2 - random.nextInt(height / 4 + 1), paint);
        }
        for (int i = 0; i < 4; i++) {
            // The noise lines can take any colour.
            paint.setColor(Color.rgb(random.nextInt(255), random.nextInt(255), random.nextInt(255)));
            canvas.drawLine(random.nextInt(width), random.nextInt(height), random.nextInt(width),
                    random.nextInt(height), paint);
        }
        return bitmap;
    }

    public String getCode() {
        return code;
    }
}
