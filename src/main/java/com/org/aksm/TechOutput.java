/*
 * One local work of the tech studio. draft makes a hidden file in the account's works folder for a
 * tool to write; finish moves it into place beside a small JSON note of its title, tool title and
 * time, which saved reads back for 本机作品, and discard deletes it. render draws the image tools'
 * results from TechEditor's choices, and voice speaks text into a file with TextToSpeech.
 */
package com.org.aksm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class TechOutput {
    /** Receives null once the speech is in the file, or the error to show. */
    interface Spoken { void done(String error); }

    private static final String DRAFT = ".draft-";

    final File file;
    final String title;
    /** The tool's title, such as 海报生图, shown beside the work in 本机作品. */
    final String tool;
    final long time;

    private TechOutput(File file, String title, String tool, long time) {
        this.file = file; this.title = title; this.tool = tool; this.time = time;
    }

    static TechOutput draft(File root, String title, String tool, String ext) throws IOException {
        long time = System.currentTimeMillis();
        return new TechOutput(File.createTempFile(DRAFT + time + "-", "." + ext, root), title, tool, time);
    }

    /** The note is written first and removed if the move fails; saved lists only works that have both. */
    TechOutput finish() throws IOException, JSONException {
        File saved = new File(file.getParentFile(), file.getName().substring(DRAFT.length()));
        File note = new File(file.getParentFile(), saved.getName() + ".json");
        try (OutputStream output = new FileOutputStream(note)) {
            output.write(NativeApi.body("title", title, "tool", tool, "time", time).toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!file.renameTo(saved)) {
            note.delete();
            throw new IOException("作品保存失败");
        }
        return new TechOutput(saved, title, tool, time);
    }

    void discard() { file.delete(); }

    /** The finished works in root, newest first; unreadable notes and missing files are skipped. */
    static List<TechOutput> saved(File root) {
        List<TechOutput> works = new ArrayList<>();
        File[] notes = root.listFiles((folder, name) -> name.endsWith(".json"));
        if (notes == null) return works;
        for (File note : notes) {
            File file = new File(root, note.getName().substring(0, note.getName().length() - 5));
            try {
                JSONObject data = new JSONObject(new String(Files.readAllBytes(note.toPath()), StandardCharsets.UTF_8));
                if (file.isFile()) works.add(new TechOutput(file, data.getString("title"), data.getString("tool"), data.getLong("time")));
            } catch (IOException | JSONException ignored) { }
        }
        works.sort((a, b) -> Long.compare(b.time, a.time));
        return works;
    }

    /**
     * Draws a new bitmap, never one of the inputs, since TechEditor recycles the result. option
     * indexes TechEditor's choices: poster 鎏金/冰蓝/暖霞, style 暖色电影/黑白/复古棕, collage
     * 左右并列/上下排列/画中画, edit 镜像翻转/正方形裁切/竖屏裁切.
     */
    static Bitmap render(String key, Bitmap first, Bitmap second, int option, String title) {
        int width = first.getWidth(), height = first.getHeight();
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        switch (key) {
            case "poster": {
                int accent = new int[]{0xffffcf31, 0xff8fd8ff, 0xffffa07a}[option];
                int shade = new int[]{0xee3a2a00, 0xee0a2540, 0xee4a1020}[option];
                Bitmap result = Bitmap.createBitmap(720, 1080, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(result);
                // The photo covers the poster, cropped evenly on the longer side.
                float scale = Math.max(720f / width, 1080f / height);
                float left = (720 - width * scale) / 2, top = (1080 - height * scale) / 2;
                canvas.drawBitmap(first, null, new RectF(left, top, left + width * scale, top + height * scale), paint);
                Paint fade = new Paint();
                fade.setShader(new LinearGradient(0, 540, 0, 1080, 0x00000000, shade, Shader.TileMode.CLAMP));
                canvas.drawRect(0, 540, 720, 1080, fade);
                Paint frame = new Paint(Paint.ANTI_ALIAS_FLAG);
                frame.setColor(accent);
                frame.setStyle(Paint.Style.STROKE);
                frame.setStrokeWidth(12);
                canvas.drawRect(18, 18, 702, 1062, frame);
                Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
                text.setColor(accent);
                text.setTextSize(64);
                text.setTypeface(Typeface.DEFAULT_BOLD);
                text.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(title, 360, 960, text);
                return result;
            }
            case "style": {
                ColorMatrix matrix = new ColorMatrix();
                if (option == 0) matrix.setScale(1.12f, 1f, .82f, 1f);
                else if (option == 1) matrix.setSaturation(0);
                else matrix.set(new float[]{.393f, .769f, .189f, 0, 0, .349f, .686f, .168f, 0, 0, .272f, .534f, .131f, 0, 0, 0, 0, 0, 1, 0});
                paint.setColorFilter(new ColorMatrixColorFilter(matrix));
                Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                new Canvas(result).drawBitmap(first, 0, 0, paint);
                return result;
            }
            case "collage": {
                Bitmap result;
                if (option == 0) {
                    // Side by side at the first photo's height.
                    int secondWidth = Math.round(second.getWidth() * (float) height / second.getHeight());
                    result = Bitmap.createBitmap(width + secondWidth, height, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(result);
                    canvas.drawBitmap(first, 0, 0, paint);
                    canvas.drawBitmap(second, null, new RectF(width, 0, width + secondWidth, height), paint);
                } else if (option == 1) {
                    // Stacked at the first photo's width.
                    int secondHeight = Math.round(second.getHeight() * (float) width / second.getWidth());
                    result = Bitmap.createBitmap(width, height + secondHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(result);
                    canvas.drawBitmap(first, 0, 0, paint);
                    canvas.drawBitmap(second, null, new RectF(0, height, width, height + secondHeight), paint);
                } else {
                    // The second photo, a third as wide, framed in the lower right corner.
                    result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(result);
                    canvas.drawBitmap(first, 0, 0, paint);
                    float insetWidth = width / 3f, insetHeight = insetWidth * second.getHeight() / second.getWidth();
                    float margin = width / 24f;
                    RectF inset = new RectF(width - margin - insetWidth, height - margin - insetHeight, width - margin, height - margin);
                    Paint border = new Paint();
                    border.setColor(0xffffffff);
                    canvas.drawRect(inset.left - 4, inset.top - 4, inset.right + 4, inset.bottom + 4, border);
                    canvas.drawBitmap(second, null, inset, paint);
                }
                return result;
            }
            default: {
                // edit: a mirror image, or a centred square or 9:16 crop.
                if (option == 0) {
                    Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(result);
                    canvas.scale(-1, 1, width / 2f, 0);
                    canvas.drawBitmap(first, 0, 0, paint);
                    return result;
                }
                int cropWidth = option == 1 ? Math.min(width, height) : Math.min(width, height * 9 / 16);
                int cropHeight = option == 1 ? cropWidth : Math.min(height, cropWidth * 16 / 9);
                Bitmap result = Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.ARGB_8888);
                int left = (width - cropWidth) / 2, top = (height - cropHeight) / 2;
                new Canvas(result).drawBitmap(first, new Rect(left, top, left + cropWidth, top + cropHeight),
                        new Rect(0, 0, cropWidth, cropHeight), paint);
                return result;
            }
        }
    }

    /** Must start on the UI thread; done runs once, on whichever thread the engine reports from. */
    static void voice(MainActivity activity, String text, float speed, File file, Spoken done) {
        TextToSpeech[] engine = new TextToSpeech[1];
        engine[0] = new TextToSpeech(activity, status -> {
            TextToSpeech speech = engine[0];
            if (status != TextToSpeech.SUCCESS) {
                speech.shutdown();
                done.done("此设备没有可用的语音合成引擎");
                return;
            }
            speech.setLanguage(Locale.SIMPLIFIED_CHINESE);
            speech.setSpeechRate(speed);
            speech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String id) { }
                @Override public void onDone(String id) { speech.shutdown(); done.done(null); }
                @Override public void onError(String id) { speech.shutdown(); done.done("配音合成失败"); }
            });
            if (speech.synthesizeToFile(text, null, file, "tech-voice") != TextToSpeech.SUCCESS) {
                speech.shutdown();
                done.done("配音合成失败");
            }
        });
    }
}
