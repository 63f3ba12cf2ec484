/*
 * Wraps Glide so a caller can load an image into an ImageView with one static call. Each load
 * method builds a RequestOptions (placeholder and error images, and optionally size, priority,
 * cache rule or bitmap transforms), then runs
 * Glide.with(mContext).load(model).apply(options).into(view). Every request starts from the stored
 * mContext, so init must run before any of them. The shared placeholderImage and errorImage fields
 * supply the defaults for overloads that take no drawable resource of their own.
 */
package com.jalvivia.linaction.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.jalvivia.linaction.R;

import java.io.File;

import jp.wasabeef.glide.transformations.BlurTransformation;
import jp.wasabeef.glide.transformations.CropCircleWithBorderTransformation;
import jp.wasabeef.glide.transformations.GrayscaleTransformation;
import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

/**
 * 图片加载 封装
 */
public class GlideUtils {
    /**
     * Resource shown while a request is loading, for every overload without its own resource; it
     * is public and static, so changing it affects all later requests.
     */
    public static int placeholderImage = R.mipmap.ic_launcher;//你项目的默认图片
    /**
     * Resource shown when a load fails, with the same sharing rule as placeholderImage.
     */
    public static int errorImage = R.mipmap.ic_launcher;//你项目的错误图片
    /**
     * Set by init and passed to Glide.with in every request; it stays null until init runs.
     */
    private static Context mContext;

    public static void init(Context context){
        mContext = context;
    }

    /**
     * The placeholder is drawn at once and the loaded image replaces it; errorImage is drawn
     * instead if the load fails, for example on a bad URL.
     */
    public static void loadImage(String url, ImageView imageView) {
        RequestOptions options = new RequestOptions()
                .placeholder(placeholderImage)
                .error(errorImage);

        Glide.with(mContext)
                .load(url)
                .apply(options)
                .into(imageView);
    }

    /**
     * One resource covers both states, e.g. passing an avatar icon shows that icon before the
     * image arrives and also if it never does.
     */
    public static void loadImage(String url, ImageView imageView,int defaultIcon) {
        RequestOptions options = new RequestOptions()
                .placeholder(defaultIcon)
                .error(defaultIcon);

        Glide.with(mContext)
                .load(url)
                .apply(options)
                .into(imageView);
    }

    /**
     * override makes Glide use width by height pixels as the target size instead of the view's
     * measured size, e.g. 200, 200 asks for a 200x200 result; Priority.HIGH moves this request
     * ahead of normal-priority ones.
     */
    public static void loadImageSize(String url, ImageView imageView, int width, int height) {
        RequestOptions options = new RequestOptions()
                .placeholder(placeholderImage)
                .error(errorImage)
                .override(width, height)
                .priority(Priority.HIGH);

        Glide.with(mContext)
                .load(url)
                .apply(options)
                .into(imageView);
    }

    /**
     * skipMemoryCache(true) neither reads from nor writes to Glide's in-memory cache, so each call
     * decodes again; the disk cache is not turned off here.
     */
    public static void loadImageSizeKipMemoryCache(String url, ImageView imageView) {
        RequestOptions options = new RequestOptions()
                .placeholder(placeholderImage)
                .error(errorImage)
                .skipMemoryCache(true);

        Glide.with(mContext)
                .load(url)
                .apply(options)
                .into(imageView);
    }

    /**
     * Fetches and decodes the URL with no view attached, so a later load of the same URL with
     * matching options can be served from cache.
     */
    public static void preloadImage(String url) {
        Glide.with(mContext)
                .load(url)
                .preload();
    }

    /**
     * Crops the image to a circle, as for an avatar, at HIGH priority.
     */
    public static void loadCircleImage(String url, ImageView imageView) {
        RequestOptions options = new RequestOptions()
                .centerCrop()
                .circleCrop()
                .placeholder(placeholderImage)
                .error(errorImage)
                .priority(Priority.HIGH);

        Glide.with(mContext)
                .load(url)
                .apply(options)
                .into(imageView);
    }

    /**
     * Takes any model Glide can load, such as a URL string, File or resource id, and uses
     * defaultIcon as both placeholder and error image.
     */
    public static void loadCircleImage(Object url, ImageView imageView,int defaultIcon) {
        RequestOptions options = new RequestOptions()
                .centerCrop()
                .circleCrop()
                .placeholder(defaultIcon)
                .error(defaultIcon)
                .priority(Priority.HIGH);

        Glide.with(mContext)
                .load(url)
                .apply(options)
                .into(imageView);
    }

    /**
     * Loads a Bitmap already in memory, so nothing is fetched and only the crop is applied.
     */
    public static void loadCircleImage(Bitmap bitmap, ImageView imageView) {
        RequestOptions options = new RequestOptions()
                .centerCrop()
                .circleCrop()
                .placeholder(placeholderImage)
                .error(errorImage)
                .priority(Priority.HIGH);


        Glide.with(mContext)
                .load(bitmap)
                .apply(options)
                .into(imageView);
    }


    /**
     * MultiTransformation runs its parts in order: CenterCrop first fills the target size, then
     * the border transformation cuts a circle and draws a ring border pixels wide; colorId is
     * passed straight to that transformation as its border color.
     */
    public static void loadCircleWithBorderImage(String url, ImageView imageView, int border, int colorId) {
        RequestOptions options = RequestOptions.bitmapTransform(new MultiTransformation<>(
                new CenterCrop(),
                new CropCircleWithBorderTransformation(border, colorId)))
                .placeholder(placeholderImage)
                .error(errorImage);

        Glide.with(mContext)
                .load(url)
                .apply(options)
                .into(imageView);
    }


    /**
     * Center-crops, then rounds all four corners with radius corner and margin 0, e.g. corner 20
     * gives 20-pixel rounded corners on a bitmap that fills the view.
     */
    public static void loadRoundCircleImage(String url, ImageView imageView, int corner) {
        RequestOptions options = RequestOptions.bitmapTransform(new MultiTransformation<>(
                new CenterCrop(),
                new RoundedCornersTransformation(corner, 0, RoundedCornersTransformation.CornerType.ALL)))
                .placeholder(placeholderImage)
                .error(errorImage);

        Glide.with(mContext)
                .load(url)
                .apply(options)
                .into(imageView);
    }

    /**
     * Same crop and rounding, with drawable used as both placeholder and error image.
     */
    public static void loadRoundCircleImage(String url, ImageView imageView, int corner,int drawable) {
        RequestOptions options = RequestOptions.bitmapTransform(new MultiTransformation<>(
                new CenterCrop(),
                new RoundedCornersTransformation(corner, 0, RoundedCornersTransformation.CornerType.ALL)))
                .placeholder(drawable)
                .error(drawable);

        Glide.with(mContext)
                .load(url)
                .apply(options)
                .into(imageView);
    }

    /**
     * Applies the same crop and rounding to an in-memory Bitmap.
     */
    public static void loadRoundCircleImage(Bitmap bitmap, ImageView imageView, int corner) {
        RequestOptions options = RequestOptions.bitmapTransform(new MultiTransformation<>(
                new CenterCrop(),
                new RoundedCornersTransformation(corner, 0, RoundedCornersTransformation.CornerType.ALL)))
                .placeholder(placeholderImage)
                .error(errorImage);

        Glide.with(mContext)
                .load(bitmap)
                .apply(options)
                .into(imageView);
    }

    /**
     * cornerType picks which corners get rounded, e.g. CornerType.TOP rounds only the top two and
     * leaves the bottom ones square.
     */
    public static void loadRoundCircleImage(String url, ImageView imageView, int corner, RoundedCornersTransformation.CornerType cornerType) {
        RequestOptions options = RequestOptions.bitmapTransform(new MultiTransformation<>(
                new CenterCrop(),
                new RoundedCornersTransformation(corner, 0, cornerType)))
                .placeholder(placeholderImage)
                .error(errorImage);

        Glide.with(mContext)
                .load(url)
                .apply(options)
                .into(imageView);
    }


    /**
     * Center-crops, then blurs with the given radius, where a larger radius gives a stronger blur;
     * the library's default sampling is used.
     */
    public static void loadBlurImage(String url, ImageView imageView, int radius) {
        RequestOptions options = RequestOptions.bitmapTransform(new MultiTransformation<>(
                new CenterCrop(),
                new BlurTransformation(radius)))
                .placeholder(placeholderImage)
                .error(errorImage);

        Glide.with(mContext)
                .load(url)
                .apply(options)
                .into(imageView);
    }


    /**
     * sampling is the blur's downscale factor: the bitmap is shrunk by that factor before
     * blurring, so 4 blurs a quarter-size copy, which is faster and softer.
     */
    public static void loadBlurImage(String url, ImageView imageView, int radius, int sampling) {
        RequestOptions options = RequestOptions.bitmapTransform(new MultiTransformation<>(
                new CenterCrop(),
                new BlurTransformation(radius, sampling)))
                .placeholder(placeholderImage)
                .error(errorImage);

        Glide.with(mContext)
                .load(url)
                .apply(options)
                .into(imageView);
    }


    /**
     * Center-crops, then turns the image to grayscale.
     */
    public static void loadBlackImage(String url, ImageView imageView) {
        RequestOptions options = RequestOptions.bitmapTransform(new MultiTransformation<>(
                new CenterCrop(),
                new GrayscaleTransformation()))
                .placeholder(placeholderImage)
                .error(errorImage);

        Glide.with(mContext)
                .load(url)
                .apply(options)
                .into(imageView);
    }


    private void loadGif(String url, ImageView imageView) {
        RequestOptions options = new RequestOptions()
                .placeholder(placeholderImage)
                .error(errorImage);
        Glide.with(mContext)
                .load(url)
                .apply(options)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(imageView);
    }

    /**
     * downloadOnly skips decoding and fetches the source into Glide's disk cache; listener
     * receives the cached File in onResourceReady, or a GlideException in onLoadFailed.
     */
    public void downloadImage(String url, RequestListener<File> listener) {
        Glide.with(mContext)
                .downloadOnly()
                .load(url)
                .addListener(listener)
                .preload();
    }
}
