/*
 * A Glide bitmap transformation that blurs an image. It draws the source, scaled down by sampling,
 * into a pooled ARGB_8888 bitmap and passes that bitmap to FastBlur.blur with the given radius.
 * equals, hashCode and updateDiskCacheKey all derive from radius and sampling, so Glide treats
 * transformations with the same settings as one cache entry.
 */
package com.talsavel.calm.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

public class BlurTransformation extends BitmapTransformation {

    private static int DEFAULT_RADIUS = 25;
    private static int DEFAULT_SAMPLING = 1;
    private int radius;
    private int sampling;

    public BlurTransformation() {
        this(DEFAULT_RADIUS, DEFAULT_SAMPLING);
    }

    public BlurTransformation(int radius, int sampling) {
        this.radius = radius;
        this.sampling = sampling;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap source, int outWidth, int outHeight) {
        // Integer division: for example, 1080x1920 with sampling 10 gives 108x192. A sampling of 0
        // would throw ArithmeticException here.
        int scaledWidth = source.getWidth() / sampling;  //抽样采集
        int scaledHeight = source.getHeight() / sampling;
        Bitmap bitmap = pool.get(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Scaling the canvas by 1/sampling fits the whole source into the smaller bitmap, and the
        // bitmap filter flag smooths the downscale.
        canvas.scale(1 / (float) sampling, 1 / (float) sampling);
        Paint paint = new Paint();
        paint.setFlags(Paint.FILTER_BITMAP_FLAG);  //设置过滤器
        canvas.drawBitmap(source, 0, 0, paint);  //将要模糊的内容映照到创建的缓存图片bitmap上，此时的bitmap就为要模糊的图片了
        return FastBlur.blur(bitmap, radius, true);
    }

    @Override
    public String toString() {
        return "BlurTransformation(radius=" + radius + ", sampling=" + sampling + ")";
    }

    @Override
    public boolean equals(Object o) {  //重写equals方法
        return o instanceof BlurTransformation
                && ((BlurTransformation) o).radius == radius
                && ((BlurTransformation) o).sampling == sampling;
    }

    @Override
    public int hashCode() {  //重写hashCode
        // For example, radius 40 and sampling 10 add 40000 + 100 to the hash of the fixed name.
        return "BlurTransformation.1".hashCode() + radius * 1000 + sampling * 10;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // Radius and sampling are appended as plain digits, so 40 and 10 give the text
        // BlurTransformation.14010 before encoding.
        messageDigest.update(("BlurTransformation.1" + radius + sampling).getBytes(CHARSET));
    }
}
